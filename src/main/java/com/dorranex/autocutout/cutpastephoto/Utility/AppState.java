package com.dorranex.autocutout.cutpastephoto.Utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;

import com.dorranex.autocutout.cutpastephoto.R;

/**
 * What the screens hand each other.
 */
public class AppState {
    public static Uri sharedImageUri;
    public static Bitmap sharedBitmap;
    public static Uri imageUri;
    public static Bitmap bitmap;

    /**
     * The string resource named after the text (lower case, spaces as underscores), else the
     * text itself.
     */
    public static String getLocalizedString(Context context, String text) {
        String name = text.toLowerCase().replace(' ', '_');
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : text;
    }

    public static void styleToolbar(Activity activity, Toolbar toolbar) {
        toolbar.setBackgroundColor(activity.getResources().getColor(R.color.black));
    }
}
