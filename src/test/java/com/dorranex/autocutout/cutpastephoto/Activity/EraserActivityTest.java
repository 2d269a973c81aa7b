/*
 * Robolectric tests drive EraserActivity through its photo import, tool buttons, touches, menu and
 * Back key, and judge each result by drawing the CutoutView into a bitmap and reading pixels. The
 * photo is a made-up 60x40 PNG in three colour bands, so every tool's effect lands on a known
 * region. The helpers share state: start and grab set activity, cut, w and h, and pixel and drag
 * rely on those fields. grab must therefore run again after every new activity is built. The
 * import finishes asynchronously, so start idles the main looper and polls until the cut view
 * appears or the screen finishes.
 */
package com.dorranex.autocutout.cutpastephoto.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.dorranex.autocutout.cutpastephoto.R;
import com.dorranex.autocutout.cutpastephoto.Utility.AppState;
import com.dorranex.autocutout.cutpastephoto.view.CutoutView;
import com.dorranex.autocutout.first.OpenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode makes Bitmap, Canvas and PNG compression produce real pixels, which every
 * pixel assertion here needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserActivityTest {
    private static final int RED = 0xFFFF0000;
    /**
     * Close to RED: the auto tool keeps it at the starting threshold but clears it once the
     * threshold bar is at 50.
     */
    private static final int NEAR_RED = 0xFFD20000;
    private static final int BLUE = 0xFF0000FF;

    private Uri photoUri;
    private EraserActivity activity;
    /**
     * The CutoutView found under relative_main; null while the import runs or after it fails.
     */
    private CutoutView cut;
    /**
     * The cut view's natural size. Test points are fractions of it, and the photo's 60x40 shape
     * keeps those fractions on the intended band.
     */
    private int w, h;

    // --- helpers ---

    /** A 60x40 photo: red left half, near-red third quarter, blue last quarter. */
    private Uri writePhoto() throws Exception {
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                // Columns 0-29 are red, 30-44 near-red and 45-59 blue, so w/4 lands on red (15 of
                // 60), 5w/8 on near-red (37.5) and 7w/8 on blue (52.5).
                b.setPixel(x, y, x < 30 ? RED : x < 45 ? NEAR_RED : BLUE);
            }
        }
        // A cache file gives a file URI the activity can open without any permission setup.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the band colours come back exactly on decode; the quality
            // argument has no effect on PNG.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Starts the screen as the app does and waits for the import to end. */
    private EraserActivity start(Intent intent) {
        // setup runs create, start and resume, but it does not wait for the background import.
        activity = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        // Advances the paused looper's clock so delayed posts from the import also run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Either outcome ends the wait: a good file adds the cut view and a bad one finishes the
        // screen.
        waitFor(() -> activity.isFinishing() || cutView() != null);
        grab();
        return activity;
    }

    private void grab() {
        cut = cutView();
        if (cut != null) {
            // Both specs are UNSPECIFIED with size 0, so the view reports its own preferred size.
            // For a shared 30x20 bitmap this gives w = 30.
            cut.measure(0, 0);
            w = cut.getMeasuredWidth();
            h = cut.getMeasuredHeight();
        }
    }

    private void startWithPhoto() throws Exception {
        photoUri = writePhoto();
        start(new Intent().setData(photoUri));
        assertNotNull(cut);
    }

    private void waitFor(BooleanSupplier done) {
        // Gives up after 10 seconds without failing; the caller's next assertion reports the
        // failure instead.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                // The sleep lets the import thread make progress, and the idle that follows runs
                // whatever it posted to the main thread.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private CutoutView cutView() {
        ViewGroup main = activity.findViewById(R.id.relative_main);
        for (int i = 0; i < main.getChildCount(); i++) {
            // Only the first CutoutView child is returned.
            if (main.getChildAt(i) instanceof CutoutView) {
                return (CutoutView) main.getChildAt(i);
            }
        }
        return null;
    }

    /** What the cut view shows at x, y. */
    private int pixel(float x, float y) {
        // A fresh bitmap each call, so the view's current state is read; the float coordinates are
        // truncated to whole pixels.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        cut.draw(new Canvas(b));
        return b.getPixel((int) x, (int) y);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** A finger path on the cut view whose edits land at the given points. */
    private void drag(float... xy) {
        // Adding the view's offset to y makes the edit land on the given point. The view is taken
        // to apply the same offset between touch and edit position.
        int off = cut.getOffset();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last pair is UP and the rest are MOVE, so a two-point
            // drag is a tap: DOWN then UP at one spot.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times rise with i, so the events stay in order.
            MotionEvent e = MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1] + off, 0);
            cut.dispatchTouchEvent(e);
            e.recycle();
        }
        // Runs any work the view posted in response to the touches.
        shadowOf(getMainLooper()).idle();
    }

    /** A closed lasso around the box x0..x1, y0..y1. */
    private void lasso(float x0, float y0, float x1, float y1) {
        // The start point comes twice at the end, so a MOVE closes the box and the UP also lands
        // on the start.
        drag(x0, y0, x1, y0, x1, y1, x0, y1, x0, y0, x0, y0);
    }

    private void menu(int id) {
        // Sends the item through the activity's options-item handling, as a tap on the menu would.
        shadowOf(activity).clickMenuItem(id);
    }

    // --- tests ---

    @Test
    public void importShowsPhotoFailsOnBadFileAndTakesSharedBitmapFromMain() throws Exception {
        startWithPhoto();
        // The photo is 60/40 = 1.5, so the view keeps its shape.
        assertEquals(1.5f, (float) w / h, 0.05f);
        assertEquals(RED, pixel(w / 4f, h / 2f));
        assertEquals(BLUE, pixel(w * 7 / 8f, h / 2f));

        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            // Text bytes under a .png name make the decode fail, which is the bad-file case.
            out.write("not an image".getBytes());
        }
        // start returns as soon as the screen finishes, so grab leaves cut from before; the test
        // checks only the finish and the toast.
        start(new Intent().setData(Uri.fromFile(text)));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());

        Bitmap shared = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        shared.eraseColor(Color.GREEN);
        // With isFromMain set, the screen takes this bitmap instead of reading a URI, and the view
        // exists right after setup with no wait.
        AppState.sharedBitmap = shared;
        // Clears earlier dialogs so the null check below sees only what this screen shows.
        ShadowDialog.reset();
        activity = Robolectric.buildActivity(EraserActivity.class,
                new Intent().putExtra("isFromMain", true)).setup().get();
        grab();
        assertEquals(30, w);
        assertEquals(Color.GREEN, pixel(15, 10));
        // Even 1.5 s later no dialog appears on this path.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(ShadowDialog.getLatestDialog());

        // Tools and Done used before the import ends leave the screen as it is
        activity = Robolectric.buildActivity(EraserActivity.class, new Intent().setData(photoUri)).setup().get();
        // No idle happens before these calls, so they arrive while the import is still running.
        click(R.id.erase_btn);
        menu(R.id.menu_done);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void autoTapClearsSameColourAndThresholdBarRedoesIt() throws Exception {
        startWithPhoto();
        click(R.id.auto_btn);
        // A tap at w/4 on the red half clears the rest of the red, including w/4, h/4, but leaves
        // near-red.
        drag(w / 4f, h / 2f, w / 4f, h / 2f);
        assertEquals(0, Color.alpha(pixel(w / 4f, h / 4f)));
        assertEquals(NEAR_RED, pixel(w * 5 / 8f, h / 2f));

        ((SeekBar) activity.findViewById(R.id.threshold_seekbar)).setProgress(50);
        assertEquals(0, Color.alpha(pixel(w / 4f, h / 4f)));
        assertEquals(0, Color.alpha(pixel(w * 5 / 8f, h / 2f)));
        assertEquals(BLUE, pixel(w * 7 / 8f, h / 2f));
    }

    @Test
    public void eraseStrokeClearsAndRestoreBringsOriginalBack() throws Exception {
        startWithPhoto();
        click(R.id.erase_btn);
        drag(w / 8f, h / 2f, w / 2f, h / 2f, w * 7 / 8f, h / 2f);
        assertEquals(0, Color.alpha(pixel(w / 4f, h / 2f)));
        assertEquals(0, Color.alpha(pixel(w * 7 / 8f, h / 2f)));
        // Two pixels from the top the red survives, so the brush does not reach the top of the
        // stroke's row.
        assertEquals(RED, pixel(w / 4f, 2));

        click(R.id.restore_btn);
        // Child 0 is the preview that the restore tool makes visible.
        View preview = ((ViewGroup) activity.findViewById(R.id.relative_main)).getChildAt(0);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The same stroke in restore mode brings back both red and blue from the original photo.
        drag(w / 8f, h / 2f, w / 2f, h / 2f, w * 7 / 8f, h / 2f);
        assertEquals(RED, pixel(w / 4f, h / 2f));
        assertEquals(BLUE, pixel(w * 7 / 8f, h / 2f));
    }

    @Test
    public void lassoCutsInsideOrOutsideThePath() throws Exception {
        startWithPhoto();
        click(R.id.lasso_btn);
        // Inside mode clears what lies within the lasso.
        click(R.id.inside_cut_lay);
        // A box from w/8 to 3w/8 wholly within the red half; w/16 stays outside it.
        lasso(w / 8f, h / 4f, w * 3 / 8f, h * 3 / 4f);
        assertEquals(0, Color.alpha(pixel(w / 4f, h / 2f)));
        assertEquals(RED, pixel(w / 16f, h / 2f));

        // Outside mode keeps only what lies within the lasso.
        click(R.id.outside_cut_lay);
        // A box from 13w/16 to 15w/16 (48.75 to 56.25 of 60 px) holds 7w/8; everything outside it
        // is cleared, including the red kept at w/16 by the last cut.
        lasso(w * 13 / 16f, h / 4f, w * 15 / 16f, h * 3 / 4f);
        assertEquals(BLUE, pixel(w * 7 / 8f, h / 2f));
        assertEquals(0, Color.alpha(pixel(w * 5 / 8f, h / 2f)));
        assertEquals(0, Color.alpha(pixel(w / 16f, h / 2f)));
    }

    @Test
    public void zoomPinchScalesWorkArea() throws Exception {
        startWithPhoto();
        click(R.id.zoom_btn);
        View main = activity.findViewById(R.id.relative_main);
        // The finger spread goes 20, 30, 40 from the second finger's down, so the scale is 40 / 20
        // = 2.
        Fingers.pinch(main, 20, 30, 40);
        assertEquals(2f, main.getScaleX(), 0.01f);
        // The pinch scales both axes by one factor.
        assertEquals(main.getScaleX(), main.getScaleY(), 0.001f);
    }

    @Test
    public void undoThenRedoFromMenu() throws Exception {
        startWithPhoto();
        click(R.id.erase_btn);
        drag(w / 8f, h / 2f, w / 2f, h / 2f);
        assertEquals(0, Color.alpha(pixel(w / 4f, h / 2f)));

        menu(R.id.menu_undo);
        // Undo and redo finish asynchronously, so the test polls for the pixel before asserting.
        waitFor(() -> pixel(w / 4f, h / 2f) == RED);
        assertEquals(RED, pixel(w / 4f, h / 2f));
        menu(R.id.menu_redo);
        waitFor(() -> Color.alpha(pixel(w / 4f, h / 2f)) == 0);
        assertEquals(0, Color.alpha(pixel(w / 4f, h / 2f)));
    }

    @Test
    public void doneOpensFeatherWithCroppedResult() throws Exception {
        startWithPhoto();
        click(R.id.auto_btn);
        // Auto tap on the blue band clears it, leaving red plus near-red: 45 of 60 columns, or
        // 3w/4.
        drag(w * 7 / 8f, h / 2f, w * 7 / 8f, h / 2f);
        menu(R.id.menu_done);
        // The Done path shows this toast in the test environment, then goes on to the next screen.
        assertEquals("Ad did not load", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeatherActivity.class.getName(), next.getComponent().getClassName());
        // The photo's URI passes on to the feather screen unchanged.
        assertEquals(photoUri, next.getData());
        // The cropped width lies between w/2 and 7w/8, which fits the 3w/4 of opaque columns left;
        // the full height remains.
        assertTrue(AppState.sharedBitmap.getWidth() < w * 7 / 8);
        assertTrue(AppState.sharedBitmap.getWidth() > w / 2);
        assertEquals(h, AppState.sharedBitmap.getHeight());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        startWithPhoto();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the dialog and keeps the screen open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button leaves for the photo picker screen and finishes this one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
