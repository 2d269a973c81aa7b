/*
 * Helpers that turn images into bitmaps of a needed size. They convert dp to pixels, decode a
 * content URI with power-of-two sampling, scale a bitmap with its aspect ratio kept, load a
 * drawable resource, and crop a bitmap to its opaque bounds. loadResourceBitmap passes its result
 * through scaleToFit; the other helpers stand alone.
 */
package com.dorranex.autocutout.cutpastephoto.Utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class ImageUtils {

    public static int dpToPx(Context context, int dp) {
        // Multiplies by the screen density and rounds, so 60 dp at density 2.75 gives 165 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Decodes the image at uri, sampled down so its longer side is not far above maxSize. Null
     * when it cannot be decoded.
     */
    public static Bitmap loadScaledBitmap(Uri uri, Context context, int maxSize) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels. The stream is used
            // up by that pass, so it is opened again for the real decode.
            opts.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            // Dimensions of zero or less mean the bounds pass could not parse the image.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            int longer = Math.max(opts.outWidth, opts.outHeight);
            int sample = 1;
            // Sampling doubles while halving the longer side again would still reach maxSize. With
            // longer 4000 and maxSize 1000, sample becomes 4 and the decoded side is 1000; with
            // 3000 it stops at 2, giving 1500. The result therefore stays below twice maxSize. A
            // maxSize of zero or less disables sampling.
            while (maxSize > 0 && longer / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            // Fresh options leave inJustDecodeBounds off, so this pass decodes the pixels.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception e) {
            // A missing URI, a denied read or any other failure returns null, the same as an
            // undecodable image.
            return null;
        }
    }

    /**
     * The bitmap scaled, aspect kept, to the largest size that fits width x height.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        // The smaller ratio makes both sides fit. A 400x200 bitmap into 100x100 gets ratios 0.25
        // and 0.5, takes 0.25, and becomes 100x50. Smaller bitmaps are enlarged.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Each side is clamped to at least 1, because createScaledBitmap rejects a zero size.
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static Bitmap loadResourceBitmap(Context context, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return bitmap == null ? null : scaleToFit(bitmap, width, height);
    }

    /**
     * The bitmap cropped to the box of its non-transparent pixels; null when it has none.
     */
    public static Bitmap cropToContent(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // All pixels are read into one array with a single call, rather than calling getPixel once
        // per pixel.
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        // The bounds start inverted so that the first opaque pixel sets all four; if right is
        // still -1 after the scan, no pixel was opaque.
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The top byte of an ARGB int is alpha, so any pixel with alpha above zero, even
                // 1, counts as content.
                if ((px[y * w + x] >>> 24) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return null;
        }
        // The bounds are inclusive, hence the +1: left 10 and right 19 give a width of 10.
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }
}
