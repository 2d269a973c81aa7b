/*
 * Static data shared across screens: drawable ids for the bundled backgrounds and stickers, which
 * list positions index directly, and a growing list of the absolute paths of saved images.
 */
package com.dorranex.autocutout.first;

import com.dorranex.autocutout.cutpastephoto.R;

import java.util.ArrayList;

// Bundled backgrounds and stickers, and the paths of saved images
public class FileUtil
{
    /**
     * Twenty-five ids; list position 3, for example, picks bg4.
     */
    public static int[] backgroundIds = new int[]{R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4, R.drawable.bg5, R.drawable.bg6, R.drawable.bg7, R.drawable.bg8, R.drawable.bg9, R.drawable.bg10, R.drawable.bg11, R.drawable.bg12, R.drawable.bg13, R.drawable.bg14, R.drawable.bg15, R.drawable.bg16, R.drawable.bg17, R.drawable.bg18, R.drawable.bg19, R.drawable.bg20, R.drawable.bg21, R.drawable.bg22, R.drawable.bg23, R.drawable.bg24, R.drawable.bg25};
    public static int[] stickerIds = new int[]{R.drawable.sticker1, R.drawable.sticker2, R.drawable.sticker3, R.drawable.sticker4, R.drawable.sticker5};
    /**
     * Mutable and static, so it holds entries for as long as the process lives.
     */
    public static ArrayList<String> savedImages = new ArrayList<>();
}
