/*
 * Draws one bitmap through a Matrix that holds its position, scale and rotation. On down a touch
 * picks a mode from the handle or the image body under it; moves apply that mode to the matrix; up
 * fires delete or raise only if the finger ends on the same handle. The placed flag makes the
 * first fit happen once, after both a bitmap and a view size exist. The frame and handle positions
 * are recomputed from the mapped corners whenever they are drawn or hit-tested.
 */
package com.dorranex.autocutout.cutpastephoto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A movable image over the canvas. In edit mode it shows a frame and three handles: delete at
 * the top-left corner, raise at the top-right and scale/rotate at the bottom-right.
 */
public class StickerView extends View
{
    public interface OperationListener
    {
        /**
         * Unlike the other two callbacks, this one does not pass the sticker.
         */
        void onDelete();

        void onSelect(StickerView sticker);

        void onRaise(StickerView sticker);
    }

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int DELETE = 2;
    private static final int RAISE = 3;
    /**
     * DELETE, RAISE and SCALE are consecutive, so handle i maps to DELETE + i.
     */
    private static final int SCALE = 4;
    /**
     * Colours for the delete, raise and scale handles, in that order.
     */
    private static final int[] HANDLE_COLORS = new int[]{0xFFE53935, 0xFF1E88E5, 0xFF43A047};

    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Handle radius of 12 dp in pixels; the frame line is a sixth of it.
     */
    private final float radius;
    private Bitmap bitmap;
    private boolean inEdit;
    private boolean placed;
    private int mode = NONE;
    private float lastX;
    private float lastY;
    private OperationListener listener;

    public StickerView(Context context)
    {
        super(context);
        radius = 12 * context.getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(radius / 6);
    }

    public void setOperationListener(OperationListener listener)
    {
        this.listener = listener;
    }

    public void setImageResource(int resId)
    {
        setBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
        // Reset so the new bitmap is fitted again; if the view has no size yet, the fit happens in
        // onSizeChanged.
        placed = false;
        place();
        invalidate();
    }

    public void setInEdit(boolean inEdit)
    {
        this.inEdit = inEdit;
        invalidate();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first fit takes effect; later size changes keep the current matrix.
        place();
    }

    // Centres the image once the view has a size, shrunk to leave room for the handles
    private void place()
    {
        if (placed || bitmap == null || getWidth() <= 0 || getHeight() <= 0)
        {
            return;
        }

        float w = getWidth() - 2 * radius;
        float h = getHeight() - 2 * radius;
        // Never enlarges beyond 1. A 500x500 view with radius 24 leaves 452 px of room, so a
        // 904x200 bitmap gets scale 0.5, becomes 452x100, and is placed at (24, 200).
        float scale = Math.min(1F, Math.min(w / bitmap.getWidth(), h / bitmap.getHeight()));
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        placed = true;
    }

    // Corners of the image on screen: top-left, top-right, bottom-right, bottom-left, then the centre
    private float[] points()
    {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        // The centre comes last, at indexes 8 and 9, where scaling reads it.
        float[] pts = new float[]{0, 0, w, 0, w, h, 0, h, w / 2, h / 2};
        matrix.mapPoints(pts);
        return pts;
    }

    protected void onDraw(Canvas canvas)
    {
        if (bitmap == null)
        {
            return;
        }

        canvas.drawBitmap(bitmap, matrix, paint);
        if (inEdit)
        {
            float[] p = points();
            paint.setColor(0xFFFFFFFF);
            for (int i = 0; i < 8; i += 2)
            {
                // For i=6 the % 8 wraps to point 0, which closes the frame.
                canvas.drawLine(p[i], p[i + 1], p[(i + 2) % 8], p[(i + 3) % 8], paint);
            }

            // Only the first three corners get a handle: top-left, top-right and bottom-right.
            for (int i = 0; i < 3; i++)
            {
                paint.setColor(HANDLE_COLORS[i]);
                canvas.drawCircle(p[2 * i], p[2 * i + 1], radius, paint);
            }
        }
    }

    // Which handle (DELETE, RAISE or SCALE) lies under the point, or NONE
    private int handleAt(float x, float y)
    {
        if (!inEdit)
        {
            return NONE;
        }

        float[] p = points();
        for (int i = 0; i < 3; i++)
        {
            // The hit area is 1.5 times the drawn radius, and where handles overlap the earlier
            // one wins.
            if (Math.hypot(x - p[2 * i], y - p[2 * i + 1]) <= radius * 1.5F)
            {
                return DELETE + i;
            }
        }

        return NONE;
    }

    private boolean onImage(float x, float y)
    {
        Matrix inverse = new Matrix();
        // Mapping the touch back into bitmap coordinates makes the test work for any rotation and
        // scale.
        matrix.invert(inverse);
        float[] p = new float[]{x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= bitmap.getWidth() && p[1] <= bitmap.getHeight();
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        if (bitmap == null)
        {
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Handles take priority over the image body.
                mode = handleAt(x, y);
                if (mode == NONE)
                {
                    if (!onImage(x, y))
                    {
                        // Left to the stickers and the canvas below
                        return false;
                    }

                    mode = MOVE;
                    // Selection is reported only when the sticker is not yet in edit mode; the
                    // drag starts either way.
                    if (!inEdit && listener != null)
                    {
                        listener.onSelect(this);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE)
                {
                    // A post-translation moves the image in screen space by the finger's change in
                    // position.
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == SCALE)
                {
                    // Scales by the change of distance to the centre and turns by the change of angle
                    float[] p = points();
                    float cx = p[8];
                    float cy = p[9];
                    double last = Math.hypot(lastX - cx, lastY - cy);
                    double now = Math.hypot(x - cx, y - cy);
                    // last > 0 avoids dividing by zero, and no scaling happens while the finger is
                    // within one radius of the centre. Moving from 100 to 120 px away scales by
                    // 1.2.
                    if (last > 0 && now > radius)
                    {
                        matrix.postScale((float)(now / last), (float)(now / last), cx, cy);
                    }

                    double angle = Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx);
                    matrix.postRotate((float)Math.toDegrees(angle), cx, cy);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The action fires only if the finger is released on the handle it pressed;
                // releasing the scale handle does nothing.
                if (listener != null && mode == handleAt(x, y))
                {
                    if (mode == DELETE)
                    {
                        listener.onDelete();
                    } else if (mode == RAISE)
                    {
                        // Drawn above the other stickers from now on
                        bringToFront();
                        listener.onRaise(this);
                    }
                }
                mode = NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
        }

        // Saved for every handled event, including down, so the first move measures from the down
        // point.
        lastX = x;
        lastY = y;
        return true;
    }
}
