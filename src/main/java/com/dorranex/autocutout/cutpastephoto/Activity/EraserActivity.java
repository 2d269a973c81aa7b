/*
 * Runs the cut-out editing screen: it shows an image in a CutoutView over a background bitmap,
 * lets the user switch between auto, erase, restore, lasso and zoom tools, and on Done hands the
 * final bitmap to FeatherActivity through AppState. onCreate starts AdMob and begins loading an
 * interstitial, then runs bindViews, setupDisplay and setupListeners in that order. The image
 * comes either from AppState.sharedBitmap, when the intent extra isFromMain is true, or from the
 * intent's data Uri, which importImage loads on a worker thread before showImportedImage builds
 * the editor. cutView stays null until the editor is built, so the click and menu handlers check
 * it first. Undo and redo run on the UI thread behind a short progress dialog timed by a worker
 * thread.
 */
package com.dorranex.autocutout.cutpastephoto.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorranex.autocutout.cutpastephoto.R;
import com.dorranex.autocutout.cutpastephoto.Utility.AppState;
import com.dorranex.autocutout.cutpastephoto.Utility.ImageUtils;
import com.dorranex.autocutout.cutpastephoto.Utility.ZoomTouchListener;
import com.dorranex.autocutout.cutpastephoto.view.CutoutView;
import com.dorranex.autocutout.first.OpenActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * The activity is its own click listener for the tool buttons, the undo and redo buttons and the
 * inside and outside cut layouts, and onClick tells them apart by view id.
 */
@SuppressLint("NewApi")
public class EraserActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so its value is shared by every instance; it starts at 6 and setupDisplay sets it to
     * 1 each time the screen is created.
     */
    public static int editState = 6;
    Toolbar editToolbar;
    /**
     * Filled from cutView.getFinalBitmap() in openFeatherScreen; a non-null result is also placed
     * in AppState.sharedBitmap for the next screen.
     */
    Bitmap resultBitmap = null;
    Uri imageUri;
    private int adRequestCode;
    private SeekBar offsetSeekBar;
    private RelativeLayout outsideCutLayout;
    private RelativeLayout insideCutLayout;
    private ImageButton upButton;
    private ImageButton lassoButton;
    private ImageView eraseButton;
    private ImageView restoreButton;
    private ImageView autoButton;
    private ImageView zoomButton;
    private SeekBar thresholdSeekBar;
    private SeekBar radiusSeekBar;
    private RelativeLayout mainLayout;
    /**
     * A green-tinted copy of the editor's bitmap made by createOverlayBitmap and added to
     * mainLayout beneath cutView; of all the tools, only restore makes it visible.
     */
    private ImageView previewImage;
    /**
     * The editing view. It is created either in setupDisplay (isFromMain path) or in
     * showImportedImage, and it stays null until then.
     */
    private CutoutView cutView;
    private RelativeLayout offsetSeekLayout;
    private RelativeLayout mainSeekContainer;
    private TextView lassoText;
    private TextView thresholdText;
    private TextView eraseText;
    private TextView restoreText;
    private TextView autoText;
    private TextView zoomText;

    private ProgressDialog progressDialog;
    /**
     * Screen width in pixels; together with workHeight it bounds the size of the imported bitmap.
     */
    private int screenWidth;
    /**
     * Screen height minus the pixel value ImageUtils.dpToPx returns for 120; it is set in
     * setupDisplay.
     */
    private int workHeight;

    /**
     * Written by the import thread and read on the UI thread in showImportedImage once the
     * progress dialog is dismissed; showImportedImage recycles it after passing it to cutView and
     * createOverlayBitmap.
     */
    private Bitmap loadedBitmap = null;
    private ImageView backgroundImage;
    private SeekBar autoOffsetSeekBar;
    private LinearLayout offsetLayout;
    private LinearLayout thresholdLayout;
    private LinearLayout lassoLayout;
    private TextView autoOffsetText;
    private SeekBar lassoOffsetSeekBar;
    private TextView radiusText;
    private ImageButton redoButton;
    private ImageButton undoButton;
    /**
     * Set by the import thread when loading throws or yields null; the progress dialog's dismiss
     * listener reads it to choose between closing the screen and showing the image.
     */
    private boolean importFailed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);

        // setNavigationBarColor exists only from API 21, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(this.getResources().getColor(R.color.black));
        }

        // Initialize AdMob
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // AdMob is initialized
            }
        });

        // Loading starts when the screen is created; whether the ad has loaded is checked only
        // when Done is tapped, in showInterstitialAd.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.g_Interstitial));

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        // onAdClosed calls loadAdAndProceed, which opens the next screen.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Ad failed to load
            }

            @Override
            public void onAdClosed() {
                // Request a new ad and go to next activity
                loadAdAndProceed();
            }
        });

        // The order matters: setupDisplay and setupListeners both use the views bound here.
        // setProgress calls made in setupDisplay run before setupListeners attaches the seek-bar
        // listeners.
        bindViews();
        setupDisplay();
        setupListeners();


    }

    /**
     * Stores the Uri in AppState.sharedImageUri, which is later sent to FeatherActivity, and shows
     * a spinner that cannot be cancelled. A worker thread then loads the image into loadedBitmap
     * and dismisses the dialog. The dialog's dismiss listener decides what happens next, on the UI
     * thread.
     */
    private void importImage(Uri selectedFile) {
        AppState.sharedImageUri = selectedFile;
        importFailed = false;

        // Progress Dialog
        if (Build.VERSION.SDK_INT >= 21) {
            // Context wrapper with style
            progressDialog = new ProgressDialog(
                    this,
                    R.style.AppAlertDialog
            );
        } else {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMessage(AppState.getLocalizedString(this, "Importing Image"));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Thread for Image Import
        Thread importer = new Thread(new Runnable() {
            @Override
            public void run() {
                // The longer of the two work-area sides is passed as the load size; for example,
                // screenWidth 1080 and workHeight 1560 give 1560.
                try {
                    // Load Bitmap

                    loadedBitmap = ImageUtils.loadScaledBitmap(
                            AppState.sharedImageUri,
                            EraserActivity.this,
                            (screenWidth > workHeight) ? screenWidth : workHeight);

                    // The bitmap is passed to scaleToFit when either side is larger than the work
                    // area, or when both sides are smaller. A bitmap that matches one side exactly
                    // and fits the other is kept as loaded; for example, 1080x1200 in a 1080x1560
                    // area fails all three tests.
                    if (loadedBitmap.getWidth() > screenWidth ||
                            loadedBitmap.getHeight() > workHeight ||
                            (loadedBitmap.getWidth() < screenWidth && loadedBitmap.getHeight() < workHeight)) {
                        loadedBitmap = ImageUtils.scaleToFit(
                                loadedBitmap,
                                screenWidth,
                                workHeight);
                    }

                    // A null result takes the failure path: the dismiss listener shows the import
                    // error toast and finishes the activity.
                    if (loadedBitmap == null) {
                        // Error Reading Image
                        importFailed = true;
                    }

                    // Keeps the spinner up for one more second after loading finishes, before the
                    // dismissal below.
                    Thread.sleep(1000);
                } catch (Throwable e) {
                    e.printStackTrace();
                    importFailed = true;
                    progressDialog.dismiss();

                }

                // Dismiss Progress Dialog
                progressDialog.dismiss();
            }
        });

        importer.start();

        // Dismiss Listener of Progress Dialog
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On failure the listener shows a toast and closes the screen; on success it
                // builds the editor from loadedBitmap.
                if (importFailed) {
                    Toast.makeText(
                            EraserActivity.this,
                            getResources().getString(
                                    R.string.import_error
                            ),
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {

                    showImportedImage();
                }

            }
        });
    }



    /**
     * The ad shown on Done; its onAdClosed callback continues to loadAdAndProceed and so to the
     * next screen.
     */
    private InterstitialAd interstitialAd;

    /**
     * Entry point for Done. A loaded ad is shown, and navigation then waits for onAdClosed.
     * Otherwise the code shows a toast and proceeds at once, so an ad that has not finished
     * loading does not hold up leaving the screen.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();  // Show the ad
        } else {
            // Handle the case where the ad isn't loaded yet
            Toast.makeText(this, "Ad did not load", Toast.LENGTH_SHORT).show();
            loadAdAndProceed();
        }
    }
    /**
     * A new ad is requested only when none is loaded or loading. Navigation runs regardless.
     */
    private void loadAdAndProceed() {
        // Load another interstitial ad
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }

        adRequestCode = 101;
        openFeatherScreen();  // Move to the next screen
    }

    /**
     * Looks up every view used by the activity, including offsetText and cutOffsetText, which are
     * declared further down. It must run before setupDisplay and setupListeners, which use these
     * fields.
     */
    private void bindViews() {

        offsetSeekLayout = findViewById(R.id.offset_seekbar_lay);
        mainSeekContainer = findViewById(R.id.main_seek_container);
        mainLayout = findViewById(R.id.relative_main);

        thresholdLayout = findViewById(R.id.lay_threshold_seek);
        offsetLayout = findViewById(R.id.seek_lay_offset);
        lassoLayout = findViewById(R.id.lay_lasso_cut);

        insideCutLayout = findViewById(R.id.inside_cut_lay);
        outsideCutLayout = findViewById(R.id.outside_cut_lay);

        undoButton = findViewById(R.id.btn_undo);
        redoButton = findViewById(R.id.btn_redo);
        upButton = findViewById(R.id.btn_up);
        autoButton = findViewById(R.id.auto_btn);
        eraseButton = findViewById(R.id.erase_btn);
        restoreButton = findViewById(R.id.restore_btn);
        lassoButton = findViewById(R.id.lasso_btn);
        zoomButton = findViewById(R.id.zoom_btn);

        backgroundImage = findViewById(R.id.tbg_img);

        editToolbar = findViewById(R.id.edit_toolbar);

        offsetSeekBar = findViewById(R.id.seekbar_offset);
        autoOffsetSeekBar = findViewById(R.id.offset_seekbar1);
        lassoOffsetSeekBar = findViewById(R.id.offset_seekbar2);

        radiusSeekBar = findViewById(R.id.radius_seekbar);
        thresholdSeekBar = findViewById(R.id.threshold_seekbar);

        autoText = findViewById(R.id.txt_auto);
        eraseText = findViewById(R.id.txt_erase);
        restoreText = findViewById(R.id.txt_restore);
        lassoText = findViewById(R.id.txt_lasso);
        zoomText = findViewById(R.id.txt_zoom);
        thresholdText = findViewById(R.id.txt_threshold);
        autoOffsetText = findViewById(R.id.txt_offset1);

        radiusText = findViewById(R.id.radius_txt);

        offsetText = findViewById(R.id.txt_offset);
        cutOffsetText = findViewById(R.id.txtcutOffset);

    }

    /**
     * Measures the screen and sets editState. It then builds the editor at once from
     * AppState.sharedBitmap when the isFromMain extra is true; otherwise it schedules the import
     * of the intent's data Uri one second later. In both cases it finally installs editToolbar as
     * the action bar with a white back arrow.
     */
    private void setupDisplay() {
        // Get Display Metrics
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        workHeight = screenHeight - ImageUtils.dpToPx(this, 120);

        editState = 1;

        // Here the bitmap is already in AppState.sharedBitmap, so the editor is built
        // synchronously. The steps match showImportedImage, except that the source bitmap is not
        // recycled.
        if (getIntent().getBooleanExtra("isFromMain", false)) {


            backgroundImage.setImageBitmap(
                    ImageUtils.loadResourceBitmap(
                            this,
                            R.drawable.tbg1,
                            screenWidth,
                            workHeight));
            cutView = new CutoutView(this);
            previewImage = new ImageView(this);
            cutView.setImageBitmap(AppState.sharedBitmap);
            previewImage.setImageBitmap(createOverlayBitmap(AppState.sharedBitmap));
            cutView.setEditEnabled(false);
            cutView.setMODE(0);
            cutView.invalidate();
            // setupListeners has not run yet, so these three setProgress calls only move the bars;
            // they do not reach cutView's setOffset, setRadius or setThreshold.
            offsetSeekBar.setProgress(225);
            radiusSeekBar.setProgress(18);
            thresholdSeekBar.setProgress(20);

            RelativeLayout lay = findViewById(R.id.relative_main);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lay.getLayoutParams();

            // Removes any earlier children and resets any zoom scale. previewImage is then added
            // first and cutView second, so cutView draws on top of the tinted copy.
            mainLayout.removeAllViews();
            mainLayout.setScaleX(1.0f);
            mainLayout.setScaleY(1.0f);

            mainLayout.addView(previewImage);
            mainLayout.addView(cutView);
            lay.setLayoutParams(params);
            cutView.invalidate();
            // The tinted copy stays hidden until the restore tool is chosen.
            previewImage.setVisibility(View.GONE);




            // The visibility callback drives the seek-bar container: 0 hides it, 1 shows it, and
            // any other value leaves it unchanged. runOnUiThread runs the change on the UI thread
            // whichever thread the callback comes from.
            cutView.setActionListener(new CutoutView.CutoutActionListener() {
                @Override
                public void onTouchStateChanged(int touchState) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onCutVisibilityChanged(final int visibility) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (visibility == 0) {
                                mainSeekContainer.setVisibility(View.GONE);
                            }
                            if (visibility == 1) {
                                mainSeekContainer.setVisibility(View.VISIBLE);
                            }

                        }
                    });
                }
            });

        } else {
            // The import is delayed by one second after creation. Until the import completes,
            // cutView is null and tool taps are ignored.
            mainLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backgroundImage.setImageBitmap(
                            ImageUtils.loadResourceBitmap(
                                    EraserActivity.this,
                                    R.drawable.tbg1,
                                    screenWidth,
                                    workHeight));

                    // The intent's data Uri is kept both in imageUri and in
                    // AppState.sharedImageUri; importImage then sets the shared one again from the
                    // same Uri.
                    imageUri = getIntent().getData();

                    AppState.sharedImageUri = imageUri;

                    importImage(getIntent().getData());
                }
            }, 1000);

        }

        // ToolBar
        setSupportActionBar(editToolbar);

        // Uses getSupportActionBar, which relies on setSupportActionBar having run first, so this
        // block must stay below that call.
        Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        // SRC_ATOP paints white only where the icon already has pixels, so the arrow keeps its
        // shape.
        upArrow.setColorFilter(
                getResources().getColor(R.color.white),
                PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editToolbar.setTitleTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Routes every button and cut layout to onClick and wires the five seek bars to cutView. The
     * undo and redo buttons start disabled. Each seek-bar listener skips its work while cutView is
     * null.
     */
    private void setupListeners() {
        upButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
        eraseButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        lassoButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        insideCutLayout.setOnClickListener(this);
        outsideCutLayout.setOnClickListener(this);

        // All three offset bars write the same cutView offset as progress minus 150; for example,
        // progress 225 gives 75 and progress 0 gives -150. onClick syncs this bar when the erase
        // tool is chosen.
        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (cutView != null) {
                    cutView.setOffset(progress - 150);
                    cutView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Same mapping as offsetSeekBar; onClick syncs this bar from cutView when the auto tool is
        // chosen.
        autoOffsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (cutView != null) {
                    cutView.setOffset(progress - 150);
                    cutView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Same mapping again; onClick syncs this bar when the lasso tool is chosen.
        lassoOffsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (cutView != null) {
                    cutView.setOffset(progress - 150);
                    cutView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The radius is progress plus 2, so a bar at 0 still gives a radius of 2, and the initial
        // 18 gives 20.
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (cutView != null) {
                    cutView.setRadius(progress + 2);
                    cutView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The threshold is progress plus 10, so the initial 20 gives 30. Each move calls
        // applyThreshold rather than only invalidating the view.
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (cutView != null) {
                    cutView.setThreshold(seekBar.getProgress() + 10);
                    cutView.applyThreshold();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    /**
     * Builds the editor from loadedBitmap on the UI thread after a successful import. cutView is
     * assigned before the setProgress calls and the listeners are already attached, so these calls
     * set offset 75, radius 20 and threshold 30 in cutView whenever they change a bar's value.
     */
    private void showImportedImage() {
        cutView = new CutoutView(this);
        previewImage = new ImageView(this);

        cutView.setImageBitmap(loadedBitmap);
        previewImage.setImageBitmap(createOverlayBitmap(loadedBitmap));
        cutView.setEditEnabled(false);
        cutView.setMODE(0);
        cutView.invalidate();
        offsetSeekBar.setProgress(225);
        radiusSeekBar.setProgress(18);
        thresholdSeekBar.setProgress(20);

        RelativeLayout lay = findViewById(R.id.relative_main);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lay.getLayoutParams();

        mainLayout.removeAllViews();
        mainLayout.setScaleX(1.0f);
        mainLayout.setScaleY(1.0f);

        mainLayout.addView(previewImage);
        mainLayout.addView(cutView);
        lay.setLayoutParams(params);
        cutView.invalidate();
        previewImage.setVisibility(View.GONE);


        loadedBitmap.recycle();


        // Same visibility handling as the isFromMain path: 0 hides the seek-bar container and 1
        // shows it.
        cutView.setActionListener(new CutoutView.CutoutActionListener() {
            @Override
            public void onTouchStateChanged(int touchState) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onCutVisibilityChanged(final int visibility) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (visibility == 0) {
                            mainSeekContainer.setVisibility(View.GONE);
                        }
                        if (visibility == 1) {
                            mainSeekContainer.setVisibility(View.VISIBLE);
                        }


                    }
                });
            }
        });
    }

    /**
     * Takes cutView's final bitmap. A non-null result is placed in AppState.sharedBitmap and
     * FeatherActivity is started with the shared Uri as its data. The activity finishes in both
     * cases, so a null result closes the screen without opening the next one.
     */
    private void openFeatherScreen() {
        // Get final bitmap from cutView
        resultBitmap = cutView.getFinalBitmap();

        if (resultBitmap != null) {
            // Store in shared state to pass to FeatherActivity
            AppState.sharedBitmap = resultBitmap;

            // Navigate to FeatherActivity
            Intent intent = new Intent(this, FeatherActivity.class);
            intent.setData(AppState.sharedImageUri);
            startActivity(intent);
            finish();  // Close current activity
        } else {
            // Handle null bitmap case
            finish();
        }
    }


    /**
     * Both are bound in bindViews.
     */
    private TextView offsetText;
    private TextView cutOffsetText;


    /**
     * Returns a new bitmap with the original's size and config. The original is drawn unscaled at
     * the origin, then the whole canvas is filled with green at alpha 80 of 255 (about 31%),
     * blended over it. Even fully transparent pixels therefore come out green-tinted, and the
     * original bitmap is left unchanged.
     */
    public Bitmap createOverlayBitmap(Bitmap original) {
        Bitmap overlayBitmap = Bitmap.createBitmap(
                original.getWidth(),
                original.getHeight(),
                original.getConfig());

        Canvas canvas = new Canvas(overlayBitmap);
        Paint overlayPaint = new Paint();
        overlayPaint.setColor(Color.GREEN);
        overlayPaint.setAlpha(80);

        canvas.drawBitmap(original, 0, 0, null);
        canvas.drawPaint(overlayPaint);

        return overlayBitmap;
    }

    /**
     * Asks before leaving. No only closes the dialog; Yes starts OpenActivity and finishes this
     * screen.
     */
    public void showLeaveDialog() {

        // create dialog
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppDialogMain)
                .setMessage(getResources().getString(R.string.leave_page_msg))
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(EraserActivity.this, OpenActivity.class));
                        EraserActivity.this.finish();
                        dialog.cancel();
                    }

                })
                .create();

        // The animation style is set on the window before show() so that it applies when the
        // dialog appears.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();

    }


    /**
     * Back goes through the same confirmation as the toolbar's home arrow instead of closing the
     * screen at once.
     */
    @Override
    public void onBackPressed() {
        showLeaveDialog();
    }

    /**
     * Each tool case selects its own button and deselects the other four. It sets cutView's MODE
     * and edit flag, chooses which seek layout is shown and sets the toolbar title. Only zoom
     * turns editing off and installs a ZoomTouchListener on mainLayout; the other four tools clear
     * it with null, so panning and zooming stop.
     */
    @Override
    public void onClick(View v) {
        // The tools have no cutView to act on until the imported image is shown.
        if (cutView == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.auto_btn:

                mainSeekContainer.setVisibility(View.VISIBLE);

                autoButton.setSelected(true);
                lassoButton.setSelected(false);
                restoreButton.setSelected(false);
                eraseButton.setSelected(false);
                zoomButton.setSelected(false);
                cutView.setEditEnabled(true);
                previewImage.setVisibility(View.GONE);

                // Adding 150 reverses the listener's minus 150, so the round trip keeps the
                // current offset; for example, offset 75 becomes progress 225, which sets offset
                // 75 again.
                autoOffsetSeekBar.setProgress(cutView.getOffset() + 150);

                offsetLayout.setVisibility(View.GONE);
                thresholdLayout.setVisibility(View.VISIBLE);
                lassoLayout.setVisibility(View.GONE);

                editToolbar.setTitle(getResources().getString(R.string.auto));

                mainLayout.setOnTouchListener(null);
                cutView.setMODE(2);
                cutView.invalidate();
                break;
            case R.id.erase_btn:

                mainSeekContainer.setVisibility(View.VISIBLE);

                autoButton.setSelected(false);
                eraseButton.setSelected(true);
                restoreButton.setSelected(false);
                lassoButton.setSelected(false);
                zoomButton.setSelected(false);
                cutView.setEditEnabled(true);
                mainLayout.setOnTouchListener(null);
                previewImage.setVisibility(View.GONE);

                cutView.setMODE(1);
                cutView.invalidate();

                offsetSeekBar.setProgress(cutView.getOffset() + 150);

                offsetLayout.setVisibility(View.VISIBLE);
                thresholdLayout.setVisibility(View.GONE);
                lassoLayout.setVisibility(View.GONE);

                editToolbar.setTitle(getResources().getString(R.string.erase));
                break;
            case R.id.restore_btn:

                mainSeekContainer.setVisibility(View.VISIBLE);

                restoreButton.setSelected(true);

                autoButton.setSelected(false);
                eraseButton.setSelected(false);
                lassoButton.setSelected(false);
                zoomButton.setSelected(false);
                cutView.setEditEnabled(true);
                mainLayout.setOnTouchListener(null);

                cutView.setMODE(4);
                cutView.invalidate();
                // Restore is the only tool that shows the green-tinted previewImage under cutView.
                // It shows offsetLayout but syncs none of the offset bars from cutView.
                previewImage.setVisibility(View.VISIBLE);

                editToolbar.setTitle(getResources().getString(R.string.restore));

                offsetLayout.setVisibility(View.VISIBLE);
                lassoLayout.setVisibility(View.GONE);
                thresholdLayout.setVisibility(View.GONE);

                break;
            case R.id.lasso_btn:

                mainSeekContainer.setVisibility(View.VISIBLE);

                autoButton.setSelected(false);
                eraseButton.setSelected(false);
                restoreButton.setSelected(false);
                lassoButton.setSelected(true);
                zoomButton.setSelected(false);

                previewImage.setVisibility(View.GONE);
                // Lasso also reveals offsetSeekLayout, as do taps on the inside and outside cut
                // layouts.
                offsetSeekLayout.setVisibility(View.VISIBLE);

                cutView.setEditEnabled(true);
                mainLayout.setOnTouchListener(null);
                cutView.setMODE(3);
                cutView.invalidate();

                lassoOffsetSeekBar.setProgress(cutView.getOffset() + 150);

                offsetLayout.setVisibility(View.GONE);
                thresholdLayout.setVisibility(View.GONE);
                lassoLayout.setVisibility(View.VISIBLE);

                editToolbar.setTitle(getResources().getString(R.string.lasso));
                break;
            case R.id.zoom_btn:

                zoomButton.setSelected(true);

                autoButton.setSelected(false);
                eraseButton.setSelected(false);
                restoreButton.setSelected(false);
                lassoButton.setSelected(false);
                cutView.setEditEnabled(false);
                previewImage.setVisibility(View.GONE);
                // A new ZoomTouchListener is attached each time zoom is chosen.
                mainLayout.setOnTouchListener(new ZoomTouchListener());

                cutView.setMODE(0);
                cutView.invalidate();

                // Zoom hides the whole seek-bar container as well as each tool layout.
                mainSeekContainer.setVisibility(View.GONE);

                offsetLayout.setVisibility(View.GONE);
                thresholdLayout.setVisibility(View.GONE);
                lassoLayout.setVisibility(View.GONE);

                editToolbar.setTitle(getResources().getString(R.string.zoom));
                break;
            case R.id.btn_undo:
                // Show a progress dialog to indicate processing
                final ProgressDialog waitDialog = ProgressDialog.show(
                        EraserActivity.this,
                        "",
                        getString(R.string.undoing) + "...",
                        true);

                waitDialog.setCancelable(false);

                // Run the undo process in a new thread to avoid blocking the UI
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // runOnUiThread called from this worker posts the undo and returns at
                        // once. The undo itself runs on the UI thread, and the worker only holds
                        // the dialog for 500 ms before dismissing it.
                        try {
                            // Use a runnable to run the undo process on the UI thread
                            runOnUiThread(new UndoRunnable());
                            Thread.sleep(500); // Keep the dialog visible briefly
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Dismiss the progress dialog
                        waitDialog.dismiss();
                    }

                    // A nested class to run the undo operation
                    class UndoRunnable implements Runnable {

                        @Override
                        public void run() {
                            // Perform the undo operation on the UI thread
                            cutView.undo();
                        }
                    }

                }).start();

                break;

            case R.id.btn_redo:
                // Show a progress dialog to indicate processing
                final ProgressDialog redoWaitDialog = ProgressDialog.show(
                        EraserActivity.this,
                        "",
                        getString(R.string.redoing) + "...",
                        true);

                redoWaitDialog.setCancelable(false);

                // Run the redo process in a new thread to avoid blocking the UI
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Same timing as undo: the redo is posted to the UI thread, and the dialog
                        // closes after the 500 ms sleep.
                        try {
                            // Use a runnable to run the redo process on the UI thread
                            runOnUiThread(new RedoRunnable());
                            Thread.sleep(500); // Keep the dialog visible briefly
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Dismiss the progress dialog
                        redoWaitDialog.dismiss();
                    }

                    // A nested class to run the redo operation
                    class RedoRunnable implements Runnable {

                        @Override
                        public void run() {
                            // Perform the redo operation on the UI thread
                            cutView.redo();
                        }
                    }

                }).start();

                break;
            // Switches cutView to outside cutting and shows the offset bar layout. clearAnimation
            // on both layouts stops any animation running on them.
            case R.id.outside_cut_lay:

                offsetSeekLayout.setVisibility(View.VISIBLE);
                cutView.setInsideCut(false);

                insideCutLayout.clearAnimation();

                outsideCutLayout.clearAnimation();

                break;

            // The mirror of the outside case: it sets cutView to inside cutting.
            case R.id.inside_cut_lay:
                offsetSeekLayout.setVisibility(View.VISIBLE);

                cutView.setInsideCut(true);

                insideCutLayout.clearAnimation();
                outsideCutLayout.clearAnimation();

                break;
        }
    }

    /**
     * Inflates the menu whose done, undo and redo items are handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_eraser, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Passes straight to the superclass, with no change to view inflation.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Also delegates unchanged to the superclass.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Home opens the leave dialog even before the editor exists. After the null check, Done, undo
     * and redo act only once cutView is built.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            showLeaveDialog();
        }

        // Done, undo and redo wait, like the tools, for the imported image.
        if (cutView == null) {
            return super.onOptionsItemSelected(item);
        }

        // Done leads through showInterstitialAd to loadAdAndProceed and openFeatherScreen, either
        // at once or after the ad is closed.
        if (item.getItemId() == R.id.menu_done) {
            showInterstitialAd();
        }
        if (item.getItemId() == R.id.menu_undo) {
            ProgressDialog waitDialog;
            // The AppAlertDialog style is applied only on API 21 and above; older versions get the
            // default dialog.
            if (Build.VERSION.SDK_INT >= 21) {
                // Context wrapper with style
                waitDialog = new ProgressDialog(
                        this,
                        R.style.AppAlertDialog
                );
            } else {
                waitDialog = new ProgressDialog(this);
            }

            waitDialog.setMessage(AppState.getLocalizedString(this, getString(R.string.undoing)));

            waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitDialog.setIndeterminate(true);
            waitDialog.setCancelable(false);

            waitDialog.show();
            waitDialog.setCancelable(false);
            // The undo is posted to the UI thread and the worker dismisses the spinner after 500
            // ms, as the undo button does.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runOnUiThread(new UndoRunnable());
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    waitDialog.dismiss();
                }
                class UndoRunnable implements Runnable {

                    @Override
                    public void run() {
                        cutView.undo();
                    }

                }

            }).start();
        }
        if (item.getItemId() == R.id.menu_redo) {
            ProgressDialog waitDialog;
            if (Build.VERSION.SDK_INT >= 21) {
                // Context wrapper with style
                waitDialog = new ProgressDialog(
                        this,
                        R.style.AppAlertDialog
                );
            } else {
                waitDialog = new ProgressDialog(this);
            }

            waitDialog.setMessage(AppState.getLocalizedString(this, getString(R.string.redoing)));

            waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitDialog.setIndeterminate(true);
            waitDialog.setCancelable(false);

            waitDialog.show();
            waitDialog.setCancelable(false);
            waitDialog.setCancelable(false);
            // Mirrors the undo item, with cutView.redo() posted to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runOnUiThread(new RedoRunnable());
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    waitDialog.dismiss();
                }
                class RedoRunnable implements Runnable {

                    @Override
                    public void run() {
                        cutView.redo();
                    }

                }

            }).start();
        }
        // Every item, including those handled above, still goes to the superclass, and its result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

}
