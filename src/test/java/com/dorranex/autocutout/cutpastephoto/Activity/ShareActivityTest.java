/*
 * Checks, under Robolectric, that ShareActivity shows an image file whose path comes in the
 * launching intent, and that its share button sends that file. The test writes a 30×20 blue JPEG
 * to external storage and starts the activity with its path and a fromAddBackground flag. It reads
 * the bitmap width back from the share_image view. It then clicks btn_share and unwraps the
 * chooser to check the send action, the JPEG type and a file-provider content URI ending in the
 * file name.
 */
package com.dorranex.autocutout.cutpastephoto.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.dorranex.autocutout.cutpastephoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes bitmap encoding and decoding real, so the JPEG written below decodes
 * back to its true 30-pixel width.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {
    @Test
    public void showsTheSavedImageAndSharesIt() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/saved.jpeg");
        // The Pictures folder may not exist in the test's external storage, and FileOutputStream
        // would throw without it.
        file.getParentFile().mkdirs();
        Bitmap saved = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            saved.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Intent intent = new Intent().putExtra("path", file.getPath()).putExtra("fromAddBackground", true);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();

        ImageView image = activity.findViewById(R.id.share_image);
        assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.btn_share).performClick();
        // The click starts a chooser rather than the send itself, so the send intent has to be
        // taken from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority shows the file is shared through the app's file provider as a content URI,
        // not as a raw file path.
        assertEquals(activity.getPackageName() + ".fileprovider", stream.getAuthority());
        assertEquals(file.getName(), stream.getLastPathSegment());
    }
}
