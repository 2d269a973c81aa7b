/*
 * Checks that OpenActivity's open button asks to pick an image, and that only a successful pick
 * starts EraserActivity with the chosen photo's URI. The helper clicks the button, checks the pick
 * intent and feeds back a result with the given code. Each test then looks at what was started
 * next.
 */
package com.dorranex.autocutout.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorranex.autocutout.cutpastephoto.Activity.EraserActivity;
import com.dorranex.autocutout.cutpastephoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest {
    /**
     * The URI need not point at real media. It is only handed back as the pick result and compared
     * with the eraser intent's data.
     */
    private final Uri photo = Uri.parse("content://media/external/images/media/7");

    private ShadowActivity pickPhoto(int resultCode) {
        OpenActivity activity = Robolectric.setupActivity(OpenActivity.class);
        activity.findViewById(R.id.btn_open).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Both tests return the same data intent, so only the result code differs between them.
        shadow.receiveResult(pick, resultCode, new Intent().setData(photo));
        return shadow;
    }

    @Test
    public void pickedPhotoOpensTheEraser() {
        Intent eraser = pickPhoto(Activity.RESULT_OK).getNextStartedActivity();
        assertEquals(EraserActivity.class.getName(), eraser.getComponent().getClassName());
        assertEquals(photo, eraser.getData());
    }

    @Test
    public void cancelledPickOpensNothing() {
        // The cancelled result still carries the photo URI, so null here shows that the result
        // code alone keeps the eraser from opening.
        assertNull(pickPhoto(Activity.RESULT_CANCELED).getNextStartedActivity());
    }
}
