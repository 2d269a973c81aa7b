/*
 * Robolectric tests for FeatherActivity, each started with a 60x60 solid red AppState.sharedBitmap
 * and a content URI as intent data. Both routes out, Done and Back, must open the next screen
 * carrying the same URI and finish this one.
 */
package com.dorranex.autocutout.cutpastephoto.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.SeekBar;

import com.dorranex.autocutout.cutpastephoto.R;
import com.dorranex.autocutout.cutpastephoto.Utility.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeatherActivityTest {
    /**
     * Carried only as intent data; each test expects it back unchanged on the next screen.
     */
    private final Uri photo = Uri.parse("content://media/external/images/media/7");

    private FeatherActivity start() {
        // Set before the activity is built, because the screen takes the bitmap during setup.
        AppState.sharedBitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        AppState.sharedBitmap.eraseColor(Color.RED);
        return Robolectric.buildActivity(FeatherActivity.class, new Intent().setData(photo)).setup().get();
    }

    private void assertStarted(FeatherActivity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(photo, next.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void featherSoftensTheEdgeAndDoneOpensTheEditor() {
        FeatherActivity activity = start();
        ((SeekBar) activity.findViewById(R.id.feather_seekbar)).setProgress(10);
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        Bitmap result = AppState.bitmap;
        // The left edge at (0, 30) drops below alpha 200, while the centre (30, 30) stays fully
        // red.
        assertTrue(Color.alpha(result.getPixel(0, 30)) < 200);
        assertEquals(Color.RED, result.getPixel(30, 30));
        assertStarted(activity, MainEditActivity.class);
    }

    @Test
    public void backReturnsToTheEraser() {
        FeatherActivity activity = start();
        activity.onBackPressed();
        assertStarted(activity, EraserActivity.class);
    }
}
