package com.dorranex.autocutout.cutpastephoto.Activity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/** Touches sent through a view's window at screen points, as a finger's arrive. */
final class Fingers {

    /** A tap at the centre of where the view is drawn. */
    static void tap(View view) {
        float[] c = centre(view);
        send(view, MotionEvent.ACTION_DOWN, c[0], c[0], c[1]);
        send(view, MotionEvent.ACTION_UP, c[0], c[0], c[1]);
        shadowOf(getMainLooper()).idle();
    }

    /** Two fingers on a level line through the view's centre, their spread going through spreads. */
    static void pinch(View view, float... spreads) {
        float[] c = centre(view);
        send(view, MotionEvent.ACTION_DOWN, c[0] - spreads[0] / 2, c[0] - spreads[0] / 2, c[1]);
        for (int i = 0; i < spreads.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            send(view, action, c[0] - spreads[i] / 2, c[0] + spreads[i] / 2, c[1]);
        }
    }

    /** Lays a window's root view out at the screen's size. */
    static void layOut(View root) {
        DisplayMetrics m = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, m.widthPixels, m.heightPixels);
    }

    /** Lays the window out and gives the view's centre in it. */
    private static float[] centre(View view) {
        layOut(view.getRootView());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** One event, with a second finger at x1 when the action is not a plain down or up. */
    private static void send(View view, int action, float x0, float x1, float y) {
        int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }
}
