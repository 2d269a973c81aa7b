/*
 * Builds a composed picture on one screen. The bitmap in AppState.bitmap is shown over a
 * background, which can be a bundled drawable, a gallery or camera photo, or a solid colour, and
 * image or text stickers are layered on top. onCreate requests an interstitial ad and then runs
 * initAds, initViews, setupToolbar and setListeners in order, because later steps use views found
 * earlier. Once onCreate has returned, a posted runnable loads a random background. Text is styled
 * in a full-screen dialog, rendered to a trimmed bitmap and added to the canvas as a sticker,
 * sharing the stickers list and selectedSticker with image stickers. The done menu item leads to
 * saveAndShare, either at once or after the interstitial closes, and SaveImageTask draws the
 * canvas, writes it as a JPEG and opens ShareActivity.
 */
package com.dorranex.autocutout.cutpastephoto.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorranex.autocutout.cutpastephoto.R;
import com.dorranex.autocutout.cutpastephoto.Utility.AppState;
import com.dorranex.autocutout.cutpastephoto.Utility.ImageUtils;
import com.dorranex.autocutout.cutpastephoto.Utility.ZoomTouchListener;
import com.dorranex.autocutout.cutpastephoto.adapter.FontAdapter;
import com.dorranex.autocutout.cutpastephoto.adapter.FrameAdapter;
import com.dorranex.autocutout.cutpastephoto.adapter.ItemClickListener;
import com.dorranex.autocutout.cutpastephoto.view.StickerView;
import com.dorranex.autocutout.first.FileUtil;
import com.dorranex.autocutout.first.OpenActivity;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that is also the click listener for the main screen's buttons and canvas, dispatched in
 * onClick by view id.
 */
public class MainEditActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Bitmap last produced by captureView. Because it is static, it is shared by every instance
     * and kept after this activity finishes.
     */
    public static Bitmap captureBitmap;
    /**
     * Rendered and trimmed text image from the dialog's save button, which is passed straight to
     * addBitmapSticker.
     */
    public static Bitmap resultBitmap;
    Toolbar toolbar;
    /**
     * Canvas over captureBitmap, recreated on every captureView call so it always matches the
     * newest bitmap.
     */
    private static Canvas captureCanvas;
    private RecyclerView textPatternList;
    /**
     * Maximum height a background may be scaled to, computed in setupToolbar from the screen
     * height. It is zero until then, so backgrounds must not load earlier.
     */
    private int canvasHeight;
    private int pendingAction;
    private ImageView imageView;
    private ImageView addTextButton;
    private ImageView backButton;
    private ImageView addTextDoneButton;
    private ImageView saveButton;
    private ImageView stickerButton;
    private ImageView textButton;
    private ImageView backgroundButton;
    private LinearLayout addTextLayout;
    private LinearLayout blurLayout;
    private LinearLayout colorLayout;
    private LinearLayout patternLayout;
    private LinearLayout sizeLayout;
    private LinearLayout styleLayout;
    /**
     * Sticker currently in edit mode, or null before the first sticker is added. selectSticker and
     * the listeners' onSelect clear edit mode on the old one before setting the new one.
     */
    private StickerView selectedSticker;
    private Dialog textDialog;
    private RadioGroup blurGroup;
    /**
     * Stickers on the canvas in insertion order, except that onRaise moves a sticker to the end.
     * It is created in initViews, before any sticker can be added.
     */
    private ArrayList<View> stickers;
    private RadioButton innerBlurButton;
    private RadioButton noBlurButton;
    private RadioButton normalBlurButton;
    private InterstitialAd interstitialAd;
    private AdView adView;
    private RadioButton outerBlurButton;
    private RadioButton solidBlurButton;
    private RelativeLayout canvasLayout;
    private RelativeLayout mainLayout;
    private RelativeLayout addTextPanel;
    private RelativeLayout blurPanel;
    private RelativeLayout patternPanel;
    private RelativeLayout sizePanel;
    private RelativeLayout stylePanel;
    private Uri cameraUri;
    private SeekBar textSizeSeekBar;
    private TextView blurDoneText;
    private TextView styleDoneText;
    private TextView patternDoneText;
    private TextView sizeDoneText;
    private TextView mainText;
    private Typeface currentTypeface;
    /**
     * Maximum width a background may be scaled to: screen width minus ImageUtils.dpToPx(this, 2),
     * set in setupToolbar.
     */
    private int imageWidth;
    private RecyclerView stickerList;
    private RecyclerView frameList;
    private String savedFileName;
    private String savedPath;
    private String sharePath;
    /**
     * Background bitmap now shown in imageView. loadBackground and both onActivityResult branches
     * replace it and size canvasLayout to it.
     */
    private Bitmap currentBitmap;
    private ImageView cameraButton;
    private ImageView colorButton;
    private EditText textInput;
    private ImageView erasedImage;
    /**
     * File the camera app writes its photo into. openCamera creates it and derives cameraUri from
     * it.
     */
    private File tempFile = null;
    /**
     * Asset file names listed by the font adapter. The clicked position indexes this array, so
     * order and spelling, including the upper-case extensions, must match the asset files.
     */
    private String[] fontFiles = new String[]{"font1.ttf", "font2.ttf", "font3.ttf", "font4.TTF", "font5.ttf", "font6.TTF", "font7.ttf", "font8.ttf", "font9.ttf", "font10.TTF", "font11.ttf", "font12.ttf", "font14.TTF", "font16.TTF", "font17.ttf", "font18.ttf", "font19.ttf", "font20.ttf", "font21.ttf"};
    private ImageView galleryButton;
    private RecyclerView fontStyleList;
    /**
     * Colour last confirmed in the background colour picker in onClick.
     */
    private int backgroundColor = -1;
    /**
     * Shadow offsets and radius passed to updateText. Nothing in this class changes them, and
     * setShadowLayer with radius zero removes the shadow layer, so text is drawn without a shadow.
     */
    private float shadowDx = 0.0F;
    private float shadowDy = 0.0F;
    /**
     * Drawables offered in the text pattern grid. The clicked position picks the drawable that is
     * tiled as the text's shader.
     */
    private int[] patternIds = new int[]{R.drawable.done, R.drawable.pattern_1, R.drawable.pattern_2, R.drawable.pattern_3, R.drawable.pattern_4, R.drawable.pattern_5, R.drawable.pattern_6, R.drawable.pattern_7, R.drawable.pattern_8, R.drawable.pattern_9, R.drawable.pattern_10, R.drawable.pattern_11, R.drawable.pattern_12, R.drawable.pattern_13, R.drawable.pattern_14, R.drawable.pattern_15, R.drawable.pattern_16, R.drawable.pattern_17, R.drawable.pattern_18, R.drawable.pattern_19, R.drawable.pattern_20};
    private float shadowRadius = 0.0F;
    /**
     * Text last confirmed in the add-text panel. updateText redraws the preview from it after each
     * colour, font or pattern change.
     */
    private String currentText = "";
    private int shadowColor = Color.BLACK;
    /**
     * Last text size from the seek bar, always the progress plus 30.
     */
    private int textSize = 0;

    /**
     * Draws a view into a new ARGB_8888 bitmap and returns it, also storing it in captureBitmap
     * and captureCanvas. A view with no measured height, such as an ImageView created in code and
     * never attached, is measured and laid out at the origin first, because createBitmap rejects
     * zero width or height. A measured view is drawn at its current width and height.
     */
    public static Bitmap captureView(View view)
    {
        if (view.getMeasuredHeight() <= 0)
        {
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            captureBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            captureCanvas = new Canvas(captureBitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        else
        {
            captureBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            captureCanvas = new Canvas(captureBitmap);
            // Laying out at the view's existing bounds keeps its position unchanged before it is
            // drawn.
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }

        view.draw(captureCanvas);
        return captureBitmap;
    }

    /**
     * Draws the whole layout, children included, into a bitmap of its current size and returns
     * ImageUtils.cropToContent of it. The layout must already have a non-zero width and height, or
     * createBitmap throws. It is called from SaveImageTask.onPreExecute, on the UI thread, where
     * views may be drawn.
     */
    private Bitmap captureLayout(RelativeLayout layout)
    {
        try
        {
            Bitmap bgClone = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bgClone));
            return ImageUtils.cropToContent(bgClone);
        }
        finally
        {
            // Runs whether or not drawing succeeded, releasing any drawing cache the layout holds.
            layout.destroyDrawingCache();
        }
    }

    /**
     * Puts a blur mask of the given style on the view's paint, with a radius of one tenth of the
     * text size in pixels; for example, 60 px text gets a 6 px blur. The radius is read once here,
     * so a later size change does not rescale the blur until a blur option is chosen again.
     */
    private void setTextBlur(final TextView textView, final BlurMaskFilter.Blur blur)
    {
        float size = textView.getTextSize();
        final BlurMaskFilter filter = new BlurMaskFilter(size / 10.0F, blur);
        // Mask filters set on the paint are not drawn under hardware acceleration on many
        // platform versions, so the view is switched to a software layer first.
        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textView.getPaint().setMaskFilter(filter);
    }

    /**
     * Moves edit mode to the given sticker, clearing it on the previous selection when there is
     * one. Each add method calls this last, so a newly added sticker is always the one being
     * edited.
     */
    private void selectSticker(StickerView sticker)
    {
        if (selectedSticker != null)
        {
            selectedSticker.setInEdit(false);
        }

        selectedSticker = sticker;
        sticker.setInEdit(true);
    }

    /**
     * Sets the preview text and reapplies the shadow layer in shadowColor with the given radius
     * and offsets. Every style handler passes currentText, so the preview keeps showing the last
     * confirmed text.
     */
    private void updateText(String text, float radius, float dx, float dy)
    {
        mainText.setText(text);
        mainText.setShadowLayer(radius, dx, dy, shadowColor);
    }

    /**
     * Wraps a bitmap, such as rendered text, in a new StickerView sized to the whole canvas,
     * records it in stickers and selects it. The listener keeps the list and the canvas in step:
     * delete removes the sticker from both, select moves edit mode, and raise reorders the list.
     */
    private void addBitmapSticker(Bitmap bitmap)
    {
        final StickerView sticker = new StickerView(this);
        sticker.setBitmap(bitmap);
        sticker.setOperationListener(new StickerView.OperationListener()
        {
            public void onDelete()
            {
                // Removing the view from canvasLayout also keeps the sticker out of the capture
                // that captureLayout draws when saving.
                stickers.remove(sticker);
                canvasLayout.removeView(sticker);
            }

            public void onSelect(StickerView selected)
            {
                // selectedSticker is non-null here, because adding any sticker has already set it
                // through selectSticker, and nothing here resets it to null.
                selectedSticker.setInEdit(false);
                selectedSticker = selected;
                selectedSticker.setInEdit(true);
            }

            public void onRaise(StickerView raised)
            {
                // Moves the raised sticker to the end of the list, reading the insert index before
                // the removal. With [A, B, C] and A raised, the index is 0 and the insert index is
                // 2; removing A gives [B, C], and inserting at 2 gives [B, C, A]. A sticker that
                // is already last is left alone, and only the list order changes.
                int index = stickers.indexOf(raised);
                if (index != stickers.size() - 1)
                {
                    stickers.add(stickers.size() - 1, stickers.remove(index));
                }

            }
        });
        // Each sticker view is given the full canvas size, whatever the size of its bitmap.
        canvasLayout.addView(sticker, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        stickers.add(sticker);
        selectSticker(sticker);
    }

    /**
     * Posts HideKeyboardRunnable on the view with a 100 ms delay, so the keyboard is hidden on a
     * later pass of the UI thread and not inside the current click.
     */
    public static void closeInput(View view)
    {
        view.postDelayed(new HideKeyboardRunnable(view), 100L);
    }

    /**
     * Decodes a drawable, fits it with ImageUtils.scaleToFit into imageWidth by canvasHeight and
     * shows it. canvasLayout is resized to exactly the bitmap's size, so the saved capture covers
     * just the picture. If scaleToFit returns null, the screen is left unchanged. A
     * NullPointerException inside the block is logged and the load is repeated with
     * R.drawable.bg1.
     */
    private void loadBackground(int resId)
    {
        try
        {
            // decodeResource returns null for data it cannot decode, which reaches either the null
            // check below or the catch.
            currentBitmap = BitmapFactory.decodeResource(this.getResources(), resId);
            currentBitmap = ImageUtils.scaleToFit(currentBitmap, imageWidth, canvasHeight);
            if (currentBitmap != null)
            {
                imageView.setImageBitmap(currentBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight()));
                // Transparent clears any solid colour chosen earlier, so the image shows.
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (NullPointerException ex)
        {
            ex.printStackTrace();
            loadBackground(R.drawable.bg1);
        }

    }

    /**
     * Same as addBitmapSticker, but the sticker loads a drawable resource chosen from the sticker
     * strip. The listener bodies are identical, so a change to one should be made to both.
     */
    private void addImageSticker(int resId)
    {
        final StickerView sticker = new StickerView(this);
        sticker.setImageResource(resId);
        sticker.setOperationListener(new StickerView.OperationListener()
        {
            public void onDelete()
            {
                stickers.remove(sticker);
                canvasLayout.removeView(sticker);
            }

            public void onSelect(StickerView selected)
            {
                selectedSticker.setInEdit(false);
                selectedSticker = selected;
                selectedSticker.setInEdit(true);
            }

            public void onRaise(StickerView raised)
            {
                int index = stickers.indexOf(raised);
                if (index != stickers.size() - 1)
                {
                    // Same reordering as in addBitmapSticker: the insert index is read before the
                    // removal, so the raised sticker ends up last.
                    stickers.add(stickers.size() - 1, stickers.remove(index));
                }

            }
        });
        canvasLayout.addView(sticker, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        stickers.add(sticker);
        selectSticker(sticker);
    }

    /**
     * Initialises the ads SDK, which onCreate has also done, and loads a banner into the layout's
     * ad view. The completion callback is empty, so the banner request is sent without waiting for
     * initialisation to finish.
     */
    private void initAds()
    {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });
        adView = findViewById(R.id.ad_view);
        AdRequest adRequest = (new AdRequest.Builder()).build();
        adView.loadAd(adRequest);
    }

    /**
     * If the interstitial is loaded, it is shown and saving is left to the listener's onAdClosed
     * callback registered in onCreate. Otherwise the user sees a toast and saving starts at once.
     */
    private void showInterstitial()
    {
        // isLoaded is false while a load is still in progress, so a slow ad leads to the toast and
        // an immediate save.
        if (interstitialAd != null && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        } else
        {
            Toast.makeText(this, "Ad did not load", Toast.LENGTH_SHORT).show();
            saveAndShare();
        }
    }

    /**
     * Starts a new interstitial load unless one is already loaded or loading. The sticker's
     * edit state is cleared before the async capture, so the saved image shows it out of edit
     * mode.
     */
    private void saveAndShare()
    {
        // A new request is made only when no ad is loading or loaded, so an ad already on its way
        // is not replaced.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded())
        {
            AdRequest adRequest = (new AdRequest.Builder()).build();
            interstitialAd.loadAd(adRequest);
        }

        pendingAction = 101;
        if (selectedSticker != null)
        {
            selectedSticker.setInEdit(false);
        }

        // execute must be called on the UI thread. AsyncTask then runs onPreExecute there, which
        // captures the canvas before doInBackground starts.
        new SaveImageTask().execute();
    }

    /**
     * Finds the main views and makes the canvas, main layout and image view square, with the
     * screen width as the side, for example 1080 by 1080 on a screen 1080 pixels wide. The
     * background strip calls loadBackground and the sticker strip calls addImageSticker, each
     * using the clicked position as an index into the FileUtil array its adapter was built from.
     * It also creates the stickers list and must run before setupToolbar and setListeners.
     */
    private void initViews()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        canvasLayout = findViewById(R.id.rel);
        mainLayout = findViewById(R.id.relative_main);
        // The existing LayoutParams are changed in place. They take effect at the first layout
        // pass, which has not yet run during onCreate.
        canvasLayout.getLayoutParams().width = widthPixels;
        canvasLayout.getLayoutParams().height = widthPixels;
        mainLayout.getLayoutParams().width = widthPixels;
        mainLayout.getLayoutParams().height = widthPixels;
        colorButton = findViewById(R.id.colorback);
        cameraButton = findViewById(R.id.cam1);
        galleryButton = findViewById(R.id.gal1);
        imageView = findViewById(R.id.image);
        imageView.getLayoutParams().width = widthPixels;
        imageView.getLayoutParams().height = widthPixels;
        erasedImage = findViewById(R.id.erased_image);
        toolbar = findViewById(R.id.toolbar_addbg);
        stickerButton = findViewById(R.id.imgSticker);
        backgroundButton = findViewById(R.id.imgbackground);
        textButton = findViewById(R.id.imgText);
        frameList = findViewById(R.id.frame_recycleview);
        frameList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        frameList.setAdapter(new FrameAdapter(this, FileUtil.backgroundIds, new ItemClickListener()
        {
            public void onItemClick(View view, int position)
            {
                loadBackground(FileUtil.backgroundIds[position]);
            }
        }));
        stickerList = findViewById(R.id.sticker_recycleview);
        stickerList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stickerList.setAdapter(new FrameAdapter(this, FileUtil.stickerIds, new ItemClickListener()
        {
            public void onItemClick(View view, int position)
            {
                addImageSticker(FileUtil.stickerIds[position]);
            }
        }));
        stickers = new ArrayList<>();
        AppState.styleToolbar(this, toolbar);
    }

    /**
     * Stores the launching intent's data URI in AppState.imageUri, where onBackPressed reads it,
     * and sets a white back arrow on the action bar. It then sets the background scaling limits
     * from the display metrics and posts BackgroundRunnable to canvasLayout, so the first
     * background loads after onCreate has returned. The background button starts selected.
     */
    private void setupToolbar()
    {
        AppState.imageUri = this.getIntent().getData();
        this.setSupportActionBar(toolbar);
        Drawable backIcon = this.getResources().getDrawable(R.drawable.icon_back);
        // SRC_ATOP tints only the icon's opaque pixels, so the arrow keeps its shape and turns
        // white.
        backIcon.setColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        this.getSupportActionBar().setHomeAsUpIndicator(backIcon);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(this.getResources().getColor(R.color.white));
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;
        // If ImageUtils.dpToPx(this, 2) returns 6 on a screen 1080 pixels wide, imageWidth is
        // 1074. canvasHeight likewise subtracts the pixel value of 107 dp from the screen height.
        imageWidth = metrics.widthPixels - ImageUtils.dpToPx(this, 2);
        canvasHeight = heightPixels - ImageUtils.dpToPx(this, 107);
        canvasLayout.post(new BackgroundRunnable());
        backgroundButton.setSelected(true);
    }

    /**
     * Routes the listed buttons and the canvas to onClick. initViews must have found these views
     * first, or these calls would be made on null.
     */
    private void setListeners()
    {
        colorButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        stickerButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        canvasLayout.setOnClickListener(this);
        backgroundButton.setOnClickListener(this);
    }

    // Crops the bitmap to its non-transparent pixels, keeping a margin of up to 10 px within it
    Bitmap trimBitmap(Bitmap bitmap)
    {
        // Bounds start inverted, with left and top at the far edge and right and bottom at -1, so
        // the first visible pixel sets all four. A bitmap with no visible pixel keeps right below
        // left.
        int left = bitmap.getWidth();
        int top = bitmap.getHeight();
        int right = -1;
        int bottom = -1;

        int y;
        for(y = 0; y < bitmap.getHeight(); ++y)
        {
            for(int x = 0; x < bitmap.getWidth(); ++x)
            {
                // Alpha is the top byte of the ARGB int, and any alpha above zero counts as
                // content. getPixel runs once per pixel, so the cost grows with width times
                // height.
                if ((bitmap.getPixel(x, y) >> 24 & 255) > 0)
                {
                    if (x < left)
                    {
                        left = x;
                    }

                    if (x > right)
                    {
                        right = x;
                    }

                    if (y < top)
                    {
                        top = y;
                    }

                    if (y > bottom)
                    {
                        bottom = y;
                    }
                }
            }
        }

        // For a 100 by 50 bitmap with content at x 20..60 and y 5..30: cropLeft is 10, cropTop is
        // 0, the width is min(70, 100) - 10 = 60 and the height is min(40, 50) - 0 = 40. The end
        // bounds are exclusive, so the margin is 10 px before the content and 9 px after it, each
        // cut at the bitmap edge.
        if (right >= left && bottom >= top)
        {
            int cropLeft = Math.max(left - 10, 0);
            int cropTop = Math.max(top - 10, 0);
            bitmap = Bitmap.createBitmap(bitmap, cropLeft, cropTop, Math.min(right + 10, bitmap.getWidth()) - cropLeft, Math.min(bottom + 10, bitmap.getHeight()) - cropTop);
        } else
        {
            // Returned when no pixel has any alpha at all.
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Creates temp1.jpg in the external storage root and asks a camera app to write its photo
     * there. onActivityResult reads the photo back through cameraUri under request code 9062. A
     * failure to create the file is only logged, and the camera is still launched with that file's
     * URI.
     */
    public void openCamera()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        this.tempFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");

        try
        {
            this.tempFile.createNewFile();
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }

        if (this.tempFile != null)
        {
            this.cameraUri = Uri.fromFile(this.tempFile);
            // EXTRA_OUTPUT is the key the camera app reads for the destination URI. The photo is
            // therefore read back from cameraUri, not from the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraUri);
            this.startActivityForResult(intent, 9062);
        }
    }

    /**
     * Lets the user pick any image type through a system chooser. The result arrives in
     * onActivityResult with request code 9072 and the picked URI in the result intent's data.
     */
    public void openGallery()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        this.startActivityForResult(Intent.createChooser(intent, this.getString(R.string.select_picture)), 9072);
    }

    /**
     * Results other than RESULT_OK, such as a cancelled pick, are ignored. Request codes 9072
     * (gallery) and 9062 (camera) must match the codes used when the activities were started.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 9072)
            {
                try
                {
                    // The image is decoded through ImageUtils.loadScaledBitmap with the main
                    // layout's width, then fitted into imageWidth by canvasHeight. A null decode
                    // is turned into an exception, so it ends in the same toast as any other
                    // failure.
                    currentBitmap = ImageUtils.loadScaledBitmap(data.getData(), this, mainLayout.getWidth());
                    if (currentBitmap == null)
                    {
                        throw new Exception();
                    }

                    currentBitmap = ImageUtils.scaleToFit(currentBitmap, imageWidth, canvasHeight);
                    imageView.setImageBitmap(currentBitmap);
                    // Sizing the canvas to the bitmap limits the saved capture to the photo's
                    // bounds, and the transparent background drops any colour chosen before.
                    canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight()));
                    canvasLayout.setBackgroundColor(Color.TRANSPARENT);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    Toast.makeText(this, this.getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
                }
            }

            // Checked separately from the gallery branch; a request code can match only one of the
            // two.
            if (requestCode == 9062)
            {
                try
                {
                    currentBitmap = ImageUtils.loadScaledBitmap(cameraUri, this, mainLayout.getWidth());
                    if (currentBitmap == null)
                    {
                        throw new Exception();
                    }

                    currentBitmap = ImageUtils.scaleToFit(currentBitmap, imageWidth, canvasHeight);
                    imageView.setImageBitmap(currentBitmap);
                    canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight()));
                    canvasLayout.setBackgroundColor(Color.TRANSPARENT);
                    // Requests a redraw of the canvas with its new size and background.
                    canvasLayout.invalidate();
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    Toast.makeText(this, this.getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Back does not return to an earlier screen: it opens FeatherActivity with the URI saved in
     * setupToolbar and finishes this activity, so the stickers and background chosen here are not
     * kept on screen.
     */
    public void onBackPressed()
    {
        Intent intent = new Intent(this, FeatherActivity.class);
        intent.setData(AppState.imageUri);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * The background and sticker strips share the area below the canvas, so opening one hides the
     * other. The text button hides both and opens the text dialog, and a tap on the canvas itself
     * clears edit mode on the selected sticker.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.cam1:
                this.openCamera();
                break;
            case R.id.colorback:
                // The live selection callback is empty, so the canvas changes only when OK is
                // pressed; cancel leaves everything as it was.
                ColorPickerDialogBuilder.with(this, R.style.AppDialog).setTitle("Choose color").initialColor(this.getResources().getColor(R.color.white)).wheelType(ColorPickerView.WHEEL_TYPE.FLOWER).density(12).setOnColorSelectedListener(new OnColorSelectedListener()
                {
                    public void onColorSelected(int color)
                    {
                    }
                }).setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        // A solid colour replaces the picture: the image is cleared and the canvas
                        // returns to MATCH_PARENT in place of the bitmap-sized bounds set when a
                        // picture was loaded.
                        canvasLayout.setBackgroundColor(selectedColor);
                        backgroundColor = selectedColor;
                        canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        imageView.setImageBitmap(null);
                    }
                }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).build().show();
                break;
            case R.id.gal1:
                this.openGallery();
                break;
            case R.id.imgSticker:
                // The sticker list toggles. Opening it hides the background list.
                if (stickerList.getVisibility() == View.VISIBLE)
                {
                    stickerList.setVisibility(View.GONE);
                } else
                {
                    stickerList.setVisibility(View.VISIBLE);
                    stickerList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
                }

                frameList.setVisibility(View.INVISIBLE);
                break;
            case R.id.imgText:
                frameList.setVisibility(View.INVISIBLE);
                stickerList.setVisibility(View.INVISIBLE);
                showTextDialog();
                break;
            // Toggles the background strip. When it was visible, both strips end up hidden;
            // otherwise it slides up and the sticker strip is hidden.
            case R.id.imgbackground:
                if (frameList.getVisibility() == View.VISIBLE)
                {
                    stickerList.setVisibility(View.GONE);
                    frameList.setVisibility(View.INVISIBLE);
                } else
                {
                    frameList.setVisibility(View.VISIBLE);
                    frameList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
                    stickerList.setVisibility(View.INVISIBLE);
                }
                break;
            // This case has no break, so control continues into the empty default, which does
            // nothing more.
            case R.id.rel:
                if (selectedSticker != null)
                {
                    selectedSticker.setInEdit(false);
                }
            default:
        }

    }

    /**
     * The interstitial is created and its first ad requested before the user can save, so one may
     * be loaded by the time done is pressed. onAdClosed continues the save, which is why
     * showInterstitial does not save after calling show. setupToolbar and setListeners use views
     * found by initViews, so these calls stay in this order.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mainedit);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.g_Interstitial));
        AdRequest adRequest = (new AdRequest.Builder()).build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            // onAdClosed starts the save. That is how the save continues after an interstitial has
            // been shown.
            @Override
            public void onAdClosed() {
                saveAndShare();
            }
        });
        initAds();
        initViews();
        setupToolbar();
        setListeners();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu holding menu_done, the item that starts the save in
        // onOptionsItemSelected.
        this.getMenuInflater().inflate(R.menu.add_background_activityy, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(parent, name, context, attrs);
    }

    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Home goes through onBackPressed, so the toolbar arrow and the Back key lead to the same
     * screen. The done item starts the ad-then-save flow. Every item still reaches the superclass
     * call afterwards.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            this.onBackPressed();
        }

        if (item.getItemId() == R.id.menu_done)
        {
            this.showInterstitial();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new full-screen text editor dialog on each call and rebinds every dialog field to
     * the new dialog's views, so the listeners always act on the current dialog. The add-text
     * panel confirms text into currentText and the preview. The colour, font, pattern, size and
     * blur tools change only the preview and open only once text exists and the add-text panel is
     * closed. Save renders the preview to a sticker on the canvas; Back and the back button close
     * the dialog without adding anything.
     */
    @SuppressLint({"NewApi"})
    protected void showTextDialog()
    {
        this.textDialog = new Dialog(this, R.style.AppTheme);
        // The no-title feature must be requested before setContentView.
        this.textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable background = new ColorDrawable(Color.TRANSPARENT);
        this.textDialog.getWindow().setBackgroundDrawable(background);
        // The dialog pans when the soft keyboard opens, so the focused input stays in view.
        this.textDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.textDialog.setContentView(R.layout.dialog_text);
        mainText = this.textDialog.findViewById(R.id.tvMainText);
        blurGroup = this.textDialog.findViewById(R.id.rg);
        // rbNone is checked before the change listener is attached further down, so this initial
        // state does not run the listener.
        blurGroup.check(R.id.rbNone);
        noBlurButton = this.textDialog.findViewById(R.id.rbNone);
        innerBlurButton = this.textDialog.findViewById(R.id.rbInner);
        normalBlurButton = this.textDialog.findViewById(R.id.rbNormal);
        outerBlurButton = this.textDialog.findViewById(R.id.rbOuter);
        solidBlurButton = this.textDialog.findViewById(R.id.rbSolid);
        addTextButton = this.textDialog.findViewById(R.id.imgAddText);
        sizeDoneText = this.textDialog.findViewById(R.id.tvBtnTextDone);
        blurDoneText = this.textDialog.findViewById(R.id.tvBtnBlurDone);
        patternDoneText = this.textDialog.findViewById(R.id.tvBtnPatternDone);
        styleDoneText = this.textDialog.findViewById(R.id.tvBtnFontStyleDone);
        addTextDoneButton = this.textDialog.findViewById(R.id.imgBtnAddTextDone);
        sizePanel = this.textDialog.findViewById(R.id.rlTextSize);
        blurPanel = this.textDialog.findViewById(R.id.rlTextBlur);
        patternPanel = this.textDialog.findViewById(R.id.rlTextPattern);
        stylePanel = this.textDialog.findViewById(R.id.rlTextStyle);
        addTextPanel = this.textDialog.findViewById(R.id.rlAddText);
        addTextLayout = this.textDialog.findViewById(R.id.llAddText);
        sizeLayout = this.textDialog.findViewById(R.id.llTextSize);
        colorLayout = this.textDialog.findViewById(R.id.llTextColor);
        patternLayout = this.textDialog.findViewById(R.id.llTextPattern);
        styleLayout = this.textDialog.findViewById(R.id.llTextStyle);
        blurLayout = this.textDialog.findViewById(R.id.llTextBlur);
        backButton = this.textDialog.findViewById(R.id.imgBack);
        saveButton = this.textDialog.findViewById(R.id.imgSave);
        textSizeSeekBar = this.textDialog.findViewById(R.id.skbTextSize);
        textPatternList = this.textDialog.findViewById(R.id.gvTextPattern);
        fontStyleList = this.textDialog.findViewById(R.id.gvFontstyle);
        // The pattern thumbnails form a grid of two rows that scrolls horizontally.
        textPatternList.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false));
        fontStyleList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        textInput = this.textDialog.findViewById(R.id.edtText);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                textDialog.dismiss();
            }
        });
        addTextLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The add-text panel opens only when it is hidden, and it closes the other panels.
                if (addTextPanel.getVisibility() == View.GONE)
                {
                    addTextPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                    addTextPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                    addTextPanel.setVisibility(View.VISIBLE);
                    // The input starts from the current preview text, so the user edits the
                    // existing text.
                    textInput.setText(mainText.getText());
                    blurPanel.setVisibility(View.GONE);
                    sizePanel.setVisibility(View.GONE);
                    patternPanel.setVisibility(View.GONE);
                    stylePanel.setVisibility(View.GONE);
                }

            }
        });
        // The preview's touches go to a detector whose listener reports double taps as handled.
        // The detector's result tells the view whether the touch was consumed.
        final GestureDetector gestureDetector = new GestureDetector(new DoubleTapListener());
        mainText.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                return gestureDetector.onTouchEvent(event);
            }
        });
        sizeDoneText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                sizePanel.setVisibility(View.GONE);
            }
        });
        patternDoneText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                patternPanel.setVisibility(View.GONE);
            }
        });
        styleDoneText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                stylePanel.setVisibility(View.GONE);
            }
        });
        styleDoneText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                stylePanel.setVisibility(View.GONE);
            }
        });
        blurDoneText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                blurPanel.setVisibility(View.GONE);
            }
        });
        addTextDoneButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // sizeDoneText belongs to this dialog, so its window token is the dialog's window,
                // whose keyboard is hidden.
                closeInput(sizeDoneText);
                // An empty entry keeps the previous text and shows a toast. In both branches the
                // input is cleared afterwards.
                if (textInput.getText().toString().equals(""))
                {
                    Toast.makeText(MainEditActivity.this, "add text first", Toast.LENGTH_SHORT).show();
                } else
                {
                    currentText = textInput.getText().toString();
                    updateText(currentText, shadowRadius, shadowDx, shadowDy);
                    addTextPanel.setVisibility(View.GONE);
                    addTextPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                    addTextPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                }

                textInput.setText("");
            }
        });
        colorLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Like the style, pattern and size tools, colour needs non-empty preview text and
                // a closed add-text panel; otherwise only the toast is shown.
                if (!mainText.getText().toString().equalsIgnoreCase("") && addTextPanel.getVisibility() == View.GONE)
                {
                    ColorPickerDialogBuilder.with(MainEditActivity.this, R.style.AppDialog).setTitle("Choose color").initialColor(getResources().getColor(R.color.white)).wheelType(ColorPickerView.WHEEL_TYPE.FLOWER).density(12).setOnColorSelectedListener(new OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int color) {
                        }
                    }).setPositiveButton("ok", new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            // The shader is cleared first because a paint's shader takes
                            // precedence over its colour, so a pattern chosen earlier would hide
                            // the new colour.
                            mainText.getPaint().setShader(null);
                            mainText.setTextColor(selectedColor);
                            updateText(currentText, shadowRadius, shadowDx, shadowDy);
                        }
                    }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).build().show();
                } else
                {
                    Toast.makeText(MainEditActivity.this, R.string.please_add_text_first, Toast.LENGTH_SHORT).show();
                }

                // The other tool panels close whether or not the picker opened.
                blurPanel.setVisibility(View.GONE);
                sizePanel.setVisibility(View.GONE);
                stylePanel.setVisibility(View.GONE);
                patternPanel.setVisibility(View.GONE);
            }
        });
        styleLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (!mainText.getText().toString().equalsIgnoreCase("") && addTextPanel.getVisibility() == View.GONE)
                {
                    if (stylePanel.getVisibility() == View.GONE)
                    {
                        stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        stylePanel.setVisibility(View.VISIBLE);
                    } else
                    {
                        stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        stylePanel.setVisibility(View.GONE);
                    }

                    blurPanel.setVisibility(View.GONE);
                    sizePanel.setVisibility(View.GONE);
                    patternPanel.setVisibility(View.GONE);
                    // The font adapter is rebuilt on every tap, including a tap that closes the
                    // panel.
                    fontStyleList.setAdapter(new FontAdapter(MainEditActivity.this, fontFiles, new ItemClickListener()
                    {
                        public void onItemClick(View itemView, int position)
                        {
                            // Loads the font from the asset named at the clicked position in
                            // fontFiles. The name must exist in assets, or createFromAsset fails.
                            currentTypeface = Typeface.createFromAsset(getAssets(), fontFiles[position]);
                            mainText.setTypeface(currentTypeface);
                            updateText(currentText, shadowRadius, shadowDx, shadowDy);
                        }
                    }));
                } else
                {
                    Toast.makeText(MainEditActivity.this, R.string.please_add_text_first, Toast.LENGTH_SHORT).show();
                }

            }
        });
        patternLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (!mainText.getText().toString().equalsIgnoreCase("") && addTextPanel.getVisibility() == View.GONE)
                {
                    if (patternPanel.getVisibility() == View.GONE)
                    {
                        patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        patternPanel.setVisibility(View.VISIBLE);
                    } else
                    {
                        patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        patternPanel.setVisibility(View.GONE);
                    }

                    blurPanel.setVisibility(View.GONE);
                    sizePanel.setVisibility(View.GONE);
                    stylePanel.setVisibility(View.GONE);
                    textPatternList.setAdapter(new FrameAdapter(MainEditActivity.this, patternIds, new ItemClickListener()
                    {
                        public void onItemClick(View itemView, int position)
                        {
                            // The drawable is decoded on each click and tiled in both directions
                            // as the paint's shader, so the glyphs show the pattern in place of
                            // the text colour.
                            mainText.getPaint().setShader(new BitmapShader(BitmapFactory.decodeResource(getResources(), patternIds[position]), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                            updateText(currentText, shadowRadius, shadowDx, shadowDy);
                        }
                    }));
                } else
                {
                    Toast.makeText(MainEditActivity.this, R.string.please_add_text_first, Toast.LENGTH_SHORT).show();
                }

            }
        });
        sizeLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (!mainText.getText().toString().equalsIgnoreCase("") && addTextPanel.getVisibility() == View.GONE)
                {
                    if (sizePanel.getVisibility() == View.GONE)
                    {
                        sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        sizePanel.setVisibility(View.VISIBLE);
                    } else
                    {
                        sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        sizePanel.setVisibility(View.GONE);
                    }

                    blurPanel.setVisibility(View.GONE);
                    patternPanel.setVisibility(View.GONE);
                    stylePanel.setVisibility(View.GONE);
                } else
                {
                    Toast.makeText(MainEditActivity.this, R.string.please_add_text_first, Toast.LENGTH_SHORT).show();
                }

            }
        });
        blurLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Unlike the other tools, the checks are nested here. The return after toggling
                // the panel skips the toast, and any failed check falls through to it.
                if (!mainText.getText().toString().equalsIgnoreCase(""))
                {
                    if (addTextPanel.getVisibility() == View.GONE)
                    {
                        if (blurPanel.getVisibility() == View.GONE)
                        {
                            blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                            blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                            blurPanel.setVisibility(View.VISIBLE);
                        } else
                        {
                            blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                            blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                            blurPanel.setVisibility(View.GONE);
                        }

                        sizePanel.setVisibility(View.GONE);
                        patternPanel.setVisibility(View.GONE);
                        stylePanel.setVisibility(View.GONE);
                        return;
                    }
                }

                Toast.makeText(MainEditActivity.this, R.string.please_add_text_first, Toast.LENGTH_SHORT).show();
            }
        });
        blurGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Each option replaces the paint's mask filter. rbNone clears it while leaving the
                // view on a software layer.
                if (checkedId == R.id.rbNone)
                {
                    mainText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    mainText.getPaint().setMaskFilter(null);
                }

                if (checkedId == R.id.rbInner)
                {
                    setTextBlur(mainText, BlurMaskFilter.Blur.INNER);
                }

                if (checkedId == R.id.rbNormal)
                {
                    setTextBlur(mainText, BlurMaskFilter.Blur.NORMAL);
                }

                if (checkedId == R.id.rbOuter)
                {
                    setTextBlur(mainText, BlurMaskFilter.Blur.OUTER);
                }

                if (checkedId == R.id.rbSolid)
                {
                    setTextBlur(mainText, BlurMaskFilter.Blur.SOLID);
                }

            }
        });
        // Progress 10 is set before the listener exists, so it does not change the text size.
        // After that the size is progress plus 30 in sp; for example, progress 0 gives 30 and
        // progress 20 gives 50.
        textSizeSeekBar.setProgress(10);
        textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                textSize = progress + 30;
                mainText.setTextSize(textSize);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // buildDrawingCache and getDrawingCache in the save handler read the cache enabled here.
        mainText.setDrawingCacheEnabled(true);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The cached rendering of the preview goes into an ImageView that is never
                // attached. captureView measures and draws it, trimBitmap removes the transparent
                // border, and the result is added as a sticker before the dialog closes.
                if (mainText.getText().toString().equals(""))
                {
                    Toast.makeText(MainEditActivity.this, R.string.add_text_first_to_continue, Toast.LENGTH_SHORT).show();
                } else
                {
                    ImageView textImage = new ImageView(getApplicationContext());
                    mainText.buildDrawingCache();
                    textImage.setImageBitmap(mainText.getDrawingCache());
                    textImage.setVisibility(View.GONE);
                    resultBitmap = captureView(textImage);
                    resultBitmap = trimBitmap(resultBitmap);
                    addBitmapSticker(resultBitmap);
                    textDialog.dismiss();
                }

            }
        });
        this.textDialog.show();
        // A Back release dismisses the dialog and is consumed; other keys go on as usual.
        this.textDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                {
                    textDialog.dismiss();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Posted to canvasLayout by setupToolbar. It posts again to mainLayout, so the background
     * loads on a later pass of the UI thread's message queue, after onCreate has returned.
     */
    class BackgroundRunnable implements Runnable
    {
        public void run()
        {
            mainLayout.post(new RandomBackgroundTask());
        }

        // Picks one of the bundled bg1..bg25 drawables at random
        class RandomBackgroundTask implements Runnable
        {
            /**
             * Math.random() * 25 is below 25, so the cast gives 0..24 and the name runs from bg1
             * to bg25; for example, 0.37 gives 9 and so bg10. The same pass shows AppState.bitmap
             * in erasedImage with a ZoomTouchListener that has zoom enabled and a minimum zoom of
             * 0.1.
             */
            public void run()
            {
                loadBackground(getResources().getIdentifier("bg" + String.valueOf((int)(Math.random() * 25.0) + 1), "drawable", getPackageName()));
                erasedImage.setImageBitmap(AppState.bitmap);
                erasedImage.setOnTouchListener((new ZoomTouchListener()).setZoomEnabled(true).setMinZoom(0.1F));
            }
        }
    }

    /**
     * Reports every double tap as handled and does nothing else. All other gestures keep the
     * defaults of SimpleOnGestureListener.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        public boolean onDoubleTap(MotionEvent event)
        {
            return true;
        }
    }

    static class HideKeyboardRunnable implements Runnable
    {
        /**
         * View whose window token identifies the window whose soft keyboard is hidden. closeInput
         * supplies it.
         */
        private final View targetView;

        HideKeyboardRunnable(View view)
        {
            this.targetView = view;
        }

        /**
         * HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
         */
        public void run()
        {
            ((InputMethodManager)this.targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.targetView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Saves the composed canvas off the UI thread. onPreExecute captures it and shows a spinner
     * that cannot be cancelled, doInBackground writes the file through saveImage, and
     * onPostExecute hands over to openShareScreen. saveImage and openShareScreen are plain helpers
     * called from these AsyncTask callbacks.
     */
    class SaveImageTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progressDialog;

        /**
         * Writes AppState.bitmap as a quality-100 JPEG into OpenActivity.outputPath. The file is
         * named from the current date and time to the second, so names are unique only per second.
         * The path is added to FileUtil.savedImages before the write, and a media scan broadcast
         * makes the file visible to gallery apps. Failures are only logged, and null is returned
         * either way, so the share screen still opens.
         */
        protected Void saveImage(Void... params)
        {
            File outputDir = new File(OpenActivity.outputPath);
            // mkdirs creates any missing parent folders and returns false when the folder already
            // exists; if the folder is still missing, opening the stream below fails into the
            // catch.
            outputDir.mkdirs();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            savedFileName = format.format(new Date()) + ".jpeg";
            File outputFile = new File(outputDir, savedFileName);
            outputFile.renameTo(outputFile);
            savedPath = OpenActivity.outputPath + "/" + savedFileName;
            // Both paths hold the same string, which openShareScreen passes on as the path extra.
            sharePath = OpenActivity.outputPath + "/" + savedFileName;

            // try-with-resources closes the stream after the broadcast or when an exception is
            // thrown.
            try (FileOutputStream fOut = new FileOutputStream(outputFile)) {
                FileUtil.savedImages.add(outputFile.getAbsolutePath());
                AppState.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(new File(savedPath)));
                sendBroadcast(mediaScanIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Dismisses the spinner, logging any exception so that navigation still happens. It then
         * opens ShareActivity with the saved path and fromAddBackground set to true, and finishes
         * this activity.
         */
        protected void openShareScreen(Void result)
        {
            super.onPostExecute(result);

            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Intent intent = new Intent(MainEditActivity.this, ShareActivity.class);
            intent.putExtra("path", savedPath);
            intent.putExtra("fromAddBackground", true);
            startActivity(intent);
            finish();
        }

        /**
         * Runs on a background thread and touches only files, the bitmap already captured, and the
         * path fields that onPostExecute reads.
         */
        protected Void doInBackground(Void... params)
        {
            return saveImage(params);
        }

        protected void onPostExecute(Void result)
        {
            openShareScreen(result);
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            // The canvas is drawn here, on the UI thread, and stored in AppState.bitmap, so later
            // screens see the composed image.
            AppState.bitmap = captureLayout(MainEditActivity.this.canvasLayout);
            // API 21 and later get the AppAlertDialog theme; older versions use the default dialog
            // style.
            if (Build.VERSION.SDK_INT >= 21) {
                progressDialog = new ProgressDialog(MainEditActivity.this, R.style.AppAlertDialog);
            } else {
                progressDialog = new ProgressDialog(MainEditActivity.this);
            }

            progressDialog.setMessage(AppState.getLocalizedString(MainEditActivity.this, "please wait"));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // With cancelling disabled, Back cannot close the spinner while the file is being
            // written.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
