/*
 * Robolectric tests for MainEditActivity, which places the cut-out in AppState.bitmap over a
 * background. The background can come from the bundled list, a colour, the gallery or the camera.
 * Other tests add, select, raise and delete stickers, build a text sticker in a dialog, save with
 * Done, and go Back. setUp supplies a 40x40 cut-out with a 20x20 red centre and a 60x30 green PNG
 * as the intent data. Sticker helpers find StickerView children of the R.id.rel layout in z-order,
 * and they detect edit mode by drawing a sticker and sampling where its delete handle would be.
 */
package com.dorranex.autocutout.cutpastephoto.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorranex.autocutout.cutpastephoto.R;
import com.dorranex.autocutout.cutpastephoto.Utility.AppState;
import com.dorranex.autocutout.cutpastephoto.Utility.ImageUtils;
import com.dorranex.autocutout.cutpastephoto.view.StickerView;
import com.dorranex.autocutout.first.FileUtil;
import com.dorranex.autocutout.first.OpenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainEditActivityTest
{
    /**
     * A colour used as a marker, so a picked or captured image can be recognised once it is shown.
     */
    private static final int PICKED = 0xFF2050C0;
    private MainEditActivity activity;
    private Uri imageUri;

    @Before
    public void setUp() throws Exception
    {
        // The cut-out: an opaque red square on transparent
        Bitmap cutout = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cutout);
        // The clip limits the fill to 10..30 on each axis: a 20x20 red square with a 10 px
        // transparent border.
        canvas.clipRect(10, 10, 30, 30);
        canvas.drawColor(Color.RED);
        AppState.bitmap = cutout;
        imageUri = Uri.fromFile(writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "source.png"), Color.GREEN));
        // The source image goes in as intent data; the back test expects this URI on the feather
        // screen.
        Intent intent = new Intent(Intent.ACTION_VIEW, imageUri);
        activity = Robolectric.buildActivity(MainEditActivity.class, intent).setup().get();
        idle();
    }

    // Runs posted work, then lays the window out at the display size
    private void idle()
    {
        // Runs the posted work first, then lays out, then idles again for anything that layout
        // posted; touches and sizes need real view bounds.
        shadowOf(getMainLooper()).idle();
        Fingers.layOut(activity.getWindow().getDecorView());
        shadowOf(getMainLooper()).idle();
    }

    private static File writePng(File file, int color) throws Exception
    {
        // The folder may not exist, as with the camera's output path.
        file.getParentFile().mkdirs();
        // A 60x30 image, so a correctly scaled copy keeps a 2:1 shape.
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap bitmapOf(ImageView view)
    {
        // Null for colour or missing drawables.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)view.getDrawable()).getBitmap() : null;
    }

    private static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event in the view's own coordinates, sent straight to the view and not
        // through the window.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view, float x, float y)
    {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    // Lays a list out and taps its item at position
    private void clickItem(RecyclerView list, int position)
    {
        // A RecyclerView creates view holders only after measure and layout, so the lookup below
        // needs both.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 400);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private RelativeLayout canvas()
    {
        return activity.findViewById(R.id.rel);
    }

    private List<StickerView> stickers()
    {
        List<StickerView> list = new ArrayList<>();
        // Child order is drawing order, so a sticker's index in the result shows its stacking.
        for (int i = 0; i < canvas().getChildCount(); i++)
        {
            if (canvas().getChildAt(i) instanceof StickerView)
            {
                list.add((StickerView)canvas().getChildAt(i));
            }
        }
        return list;
    }

    // The top-left corner of a sticker's image, where its delete handle is drawn
    private float[] corner(StickerView sticker, int resId)
    {
        Bitmap image = BitmapFactory.decodeResource(activity.getResources(), resId);
        // The handle radius is 12 dp. The image is scaled down, never up, to fit inside the
        // sticker minus a 2r margin.
        float r = 12 * activity.getResources().getDisplayMetrics().density;
        float scale = Math.min(1F, Math.min((sticker.getWidth() - 2 * r) / image.getWidth(), (sticker.getHeight() - 2 * r) / image.getHeight()));
        // For example, at density 1 a 200x200 sticker with a 100x100 image gives scale min(1,
        // 176/100) = 1, a corner at (50, 50) and r = 12.
        return new float[]{(sticker.getWidth() - image.getWidth() * scale) / 2, (sticker.getHeight() - image.getHeight() * scale) / 2, r};
    }

    // In edit mode the delete handle covers the point just left of the image's corner
    private boolean inEdit(StickerView sticker, int resId)
    {
        float[] c = corner(sticker, resId);
        Bitmap shot = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(shot));
        // The sample point, half a radius left of the corner, lies inside the handle's circle but
        // off the image. It is opaque only while the handle is drawn.
        return Color.alpha(shot.getPixel((int)(c[0] - c[2] / 2), (int)c[1])) != 0;
    }

    // Presses ok on the colour picker, after choosing no swatch
    private int pickColour()
    {
        AlertDialog picker = (AlertDialog)ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The helper takes R.color.white as the colour applied when no swatch is chosen.
        return activity.getResources().getColor(R.color.white);
    }

    @Test
    public void showsBackgroundAndDragsTheCutout()
    {
        ImageView image = activity.findViewById(R.id.image);
        ImageView cutout = activity.findViewById(R.id.erased_image);
        assertNotNull(bitmapOf(image));
        assertSame(AppState.bitmap, bitmapOf(cutout));
        // A higher child index draws the cut-out over the background.
        assertTrue(canvas().indexOfChild(cutout) > canvas().indexOfChild(image));
        touch(cutout, MotionEvent.ACTION_DOWN, 20, 20);
        touch(cutout, MotionEvent.ACTION_MOVE, 50, 35);
        touch(cutout, MotionEvent.ACTION_UP, 50, 35);
        // Moving from (20, 20) to (50, 35) translates the cut-out by (30, 15).
        assertEquals(30F, cutout.getTranslationX(), 0.01F);
        assertEquals(15F, cutout.getTranslationY(), 0.01F);
        Fingers.pinch(cutout, 20, 30, 40);
        // The spread goes from 20 to 40, so the cut-out scales by 2.
        assertEquals(2F, cutout.getScaleX(), 0.01F);
    }

    @Test
    public void backgroundListSetsTheTappedBackground()
    {
        // Position 3 maps to FileUtil.backgroundIds[3].
        clickItem(activity.findViewById(R.id.frame_recycleview), 3);
        // The background fits a box 2 dp narrower and 107 dp shorter than the display
        Bitmap bg = BitmapFactory.decodeResource(activity.getResources(), FileUtil.backgroundIds[3]);
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        Bitmap expected = ImageUtils.scaleToFit(bg, m.widthPixels - ImageUtils.dpToPx(activity, 2), m.heightPixels - ImageUtils.dpToPx(activity, 107));
        // sameAs compares size and pixels, so the background must be scaled exactly this way.
        assertTrue(expected.sameAs(bitmapOf(activity.findViewById(R.id.image))));
    }

    @Test
    public void colourBackgroundFillsTheCanvas()
    {
        activity.findViewById(R.id.colorback).performClick();
        int colour = pickColour();
        assertEquals(colour, ((ColorDrawable)canvas().getBackground()).getColor());
        // A colour background fills the layout and also clears the image's bitmap.
        assertNull(bitmapOf(activity.findViewById(R.id.image)));
    }

    @Test
    public void galleryImageBecomesTheBackgroundAndAnUnreadableOneIsReported() throws Exception
    {
        activity.findViewById(R.id.gal1).performClick();
        // The gallery button starts a picker for a result, and both results below answer that same
        // request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.fromFile(writePng(new File(activity.getCacheDir(), "picked.png"), PICKED));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap shown = bitmapOf(activity.findViewById(R.id.image));
        assertEquals(PICKED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // The picked 60x30 image keeps its 2:1 shape when shown.
        assertEquals(2F, shown.getWidth() / (float)shown.getHeight(), 0.1F);

        // A URI to a file that does not exist reports the import error.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "missing.png"))));
        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPhotoBecomesTheBackground() throws Exception
    {
        activity.findViewById(R.id.cam1).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera request carries its output URI under the "output" extra, the key MediaStore
        // uses.
        Uri output = request.getParcelableExtra("output");
        writePng(new File(output.getPath()), PICKED);
        // Null data: the photo is read from the output URI, where the test has written it as a
        // camera would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        Bitmap shown = bitmapOf(activity.findViewById(R.id.image));
        assertEquals(PICKED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void stickersAreAddedSelectedAndDeleted()
    {
        activity.findViewById(R.id.imgSticker).performClick();
        RecyclerView list = activity.findViewById(R.id.sticker_recycleview);
        assertEquals(View.VISIBLE, list.getVisibility());
        clickItem(list, 0);
        StickerView first = stickers().get(0);
        // A newly added sticker starts in edit mode.
        assertTrue(inEdit(first, FileUtil.stickerIds[0]));
        clickItem(list, 1);
        StickerView second = stickers().get(1);
        // Adding a second sticker ends editing on the first.
        assertFalse(inEdit(first, FileUtil.stickerIds[0]));
        assertTrue(inEdit(second, FileUtil.stickerIds[1]));

        // A tap on empty canvas passes through the stickers and ends editing
        tap(canvas(), 1, 1);
        idle();
        assertFalse(inEdit(second, FileUtil.stickerIds[1]));
        // A tap on the first one's image selects it again
        tap(first, first.getWidth() / 2F, first.getHeight() / 2F);
        assertTrue(inEdit(first, FileUtil.stickerIds[0]));

        float[] c = corner(first, FileUtil.stickerIds[0]);
        // Its raise handle puts it above the second one
        tap(first, first.getWidth() - c[0], c[1]);
        assertSame(first, stickers().get(1));
        // The delete handle at the top-left corner removes the sticker.
        tap(first, c[0], c[1]);
        assertEquals(1, stickers().size());
        assertSame(second, stickers().get(0));
    }

    @Test
    public void textDialogMakesATextSticker()
    {
        // Fingers.tap goes through the window, so the button's own touch handling runs.
        Fingers.tap(activity.findViewById(R.id.imgText));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.imgBtnAddTextDone).performClick();
        // Done with no text only shows a toast.
        assertEquals("add text first", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.llTextSize).performClick();
        assertEquals(activity.getString(R.string.please_add_text_first), ShadowToast.getTextOfLatestToast());
        // A key other than a Back release leaves the dialog open
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.llAddText).performClick();
        ((EditText)dialog.findViewById(R.id.edtText)).setText("Hello");
        dialog.findViewById(R.id.imgBtnAddTextDone).performClick();
        TextView text = dialog.findViewById(R.id.tvMainText);
        assertEquals("Hello", text.getText().toString());

        dialog.findViewById(R.id.llTextColor).performClick();
        assertEquals(pickColour(), text.getCurrentTextColor());
        Typeface typeface = text.getTypeface();
        dialog.findViewById(R.id.llTextStyle).performClick();
        clickItem(dialog.findViewById(R.id.gvFontstyle), 2);
        // Font item 2 changes the typeface object.
        assertNotSame(typeface, text.getTypeface());
        dialog.findViewById(R.id.llTextPattern).performClick();
        clickItem(dialog.findViewById(R.id.gvTextPattern), 1);
        // A text pattern is applied as a shader on the text's paint.
        assertNotNull(text.getPaint().getShader());
        Fingers.tap(dialog.findViewById(R.id.llTextBlur));
        Fingers.tap(dialog.findViewById(R.id.rbSolid));
        // Blur followed by the solid option sets a mask filter on the paint.
        assertNotNull(text.getPaint().getMaskFilter());

        int before = stickers().size();
        // Saving adds exactly one sticker to the canvas and closes the dialog.
        dialog.findViewById(R.id.imgSave).performClick();
        idle();
        assertEquals(before + 1, stickers().size());
        assertFalse(dialog.isShowing());

        // Text drawn up to the bitmap's edges is cropped within the bitmap
        Bitmap edges = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        edges.setPixel(0, 0, Color.BLACK);
        edges.setPixel(29, 19, Color.BLACK);
        // Opaque pixels at opposite corners make the bounding box the whole 30x20 bitmap, so
        // trimming cuts nothing.
        Bitmap trimmed = activity.trimBitmap(edges);
        assertEquals(30, trimmed.getWidth());
        assertEquals(20, trimmed.getHeight());
    }

    @Test
    public void doneSavesAJpegAndOpensTheShareScreen() throws Exception
    {
        // The canvas is drawn on the UI thread, before the background work starts
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected rather than run, so the UI-thread part can be checked before
        // the background part starts.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Bitmap before = AppState.bitmap;
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        assertTrue(ShadowToast.showedToast("Ad did not load"));
        // AppState.bitmap has already been replaced by the drawn canvas on the UI thread.
        assertNotSame(before, AppState.bitmap);
        // Runs the background work on its own thread. The loop below polls for up to 200 × 25 ms =
        // 5 s and idles the looper so results posted back can run.
        new Thread(background.get(0)).start();
        Intent share = null;
        for (int i = 0; i < 200 && share == null; i++)
        {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
            share = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(share.getStringExtra("path"));
        // Saved files go directly into OpenActivity.outputPath.
        assertEquals(new File(OpenActivity.outputPath).getCanonicalPath(), saved.getParentFile().getCanonicalPath());
        // Each save adds its path to the shared list.
        assertTrue(FileUtil.savedImages.contains(saved.getAbsolutePath()));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(saved))
        {
            assertEquals(2, in.read(head));
        }
        // FF D8 is the JPEG start-of-image marker, so the file is a JPEG whatever its name.
        assertEquals((byte)0xFF, head[0]);
        assertEquals((byte)0xD8, head[1]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsToFeatherWithTheImage()
    {
        activity.onBackPressed();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeatherActivity.class.getName(), next.getComponent().getClassName());
        // Back hands the same image URI to the feather screen and finishes this one.
        assertEquals(imageUri, next.getData());
        assertTrue(activity.isFinishing());
    }
}
