/*
 * Holds an unchanged original and a mutable working bitmap, and draws the working one at its own
 * pixel size. Touches edit the working bitmap according to the mode given to setMODE: 1 erases
 * along brush strokes, 4 paints the original back, 2 floods similar colours away from a tapped
 * pixel, and 3 clears inside or outside a drawn lasso. Each finished edit stores an immutable
 * snapshot, and undo and redo load a mutable copy of one. setImageBitmap must be called before
 * editing; touches are refused while there is no image, editing is off, or the mode is 0.
 */
package com.dorranex.autocutout.cutpastephoto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.dorranex.autocutout.cutpastephoto.Utility.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The eraser's work surface: a working copy of the image that erase, auto, lasso and restore
 * edit, with undo and redo over snapshots of it.
 */
public class CutoutView extends View {
    /**
     * When a push exceeds this, the oldest snapshot is dropped, so at most 9 undos are possible
     * and the unedited image can leave the history. Restore still works because it paints from
     * original.
     */
    private static final int MAX_STEPS = 10;

    public interface CutoutActionListener {
        void onTouchStateChanged(int touchState);

        void onCutVisibilityChanged(int visibility);
    }

    /**
     * Immutable copy of the input, used as the shader that restore strokes paint from.
     */
    private Bitmap original;
    private Bitmap work;
    private Canvas workCanvas;
    private final List<Bitmap> steps = new ArrayList<>();
    /**
     * Index of the snapshot that work currently matches; entries after it can be redone.
     */
    private int stepIndex = -1;
    private boolean lastWasAuto = false;
    /**
     * Seed of the last auto cut, kept so applyThreshold can run it again.
     */
    private int autoX, autoY;

    private CutoutActionListener listener;
    private boolean editEnabled = false;
    private int mode = 0;
    /**
     * Subtracted from each touch y, so edits land this many pixels above the touch point.
     */
    private int offset = 0;
    private int radius = 20;
    /**
     * Largest allowed difference per byte, alpha included, for a pixel to join the flood fill.
     */
    private int threshold = 30;
    /**
     * True clears what the lasso encloses; false clears everything outside it.
     */
    private boolean insideCut = false;

    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path lasso = new Path();
    private int lassoPoints = 0;
    private boolean touching = false;
    private float lastX, lastY;

    public CutoutView(Context context) {
        super(context);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        // CLEAR makes the pixels under the stroke fully transparent.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        restorePaint.set(erasePaint);
        // Restore copies the brush shape from erasePaint, but SRC with the original's shader
        // writes the original pixels back, alpha included.
        restorePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Left at the default fill style, so a closed lasso path clears an area rather than a
        // line.
        fillClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
        linePaint.setColor(Color.RED);
        // Sets both stroke widths from the default radius.
        setRadius(radius);
    }

    public void setActionListener(CutoutActionListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps copies of the bitmap: the caller may recycle it afterwards.
     */
    public void setImageBitmap(Bitmap bitmap) {
        original = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        restorePaint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // A mutable copy is needed because workCanvas draws into it.
        setWork(original.copy(Bitmap.Config.ARGB_8888, true));
        steps.clear();
        stepIndex = -1;
        lastWasAuto = false;
        // Snapshot 0 is the unedited image.
        pushStep();
        // Measured size follows the bitmap, so a new image needs a new layout.
        requestLayout();
        invalidate();
    }

    public void setEditEnabled(boolean enabled) {
        editEnabled = enabled;
    }

    public void setMODE(int mode) {
        this.mode = mode;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        erasePaint.setStrokeWidth(radius * 2);
        restorePaint.setStrokeWidth(radius * 2);
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setInsideCut(boolean insideCut) {
        this.insideCut = insideCut;
    }

    /**
     * Redoes the latest auto cut with the current threshold, in place of the old one.
     */
    public void applyThreshold() {
        // Runs only while the auto cut is the current step and a step before it exists; undo and
        // redo clear lastWasAuto.
        if (!lastWasAuto || stepIndex < 1) {
            return;
        }
        setWork(steps.get(stepIndex - 1).copy(Bitmap.Config.ARGB_8888, true));
        floodErase(autoX, autoY);
        // Replaces the current snapshot instead of pushing a new one, so one undo still returns to
        // the state before the auto cut.
        steps.set(stepIndex, work.copy(Bitmap.Config.ARGB_8888, false));
        invalidate();
    }

    public void undo() {
        if (stepIndex > 0) {
            showStep(stepIndex - 1);
        }
    }

    public void redo() {
        if (stepIndex < steps.size() - 1) {
            showStep(stepIndex + 1);
        }
    }

    /**
     * The working bitmap cropped to its content; null when all was erased.
     */
    public Bitmap getFinalBitmap() {
        return work == null ? null : ImageUtils.cropToContent(work);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout specs are ignored: the view is exactly the bitmap's size, or 0x0 with no
        // image.
        if (work == null) {
            setMeasuredDimension(0, 0);
        } else {
            setMeasuredDimension(work.getWidth(), work.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (work == null) {
            return;
        }
        canvas.drawBitmap(work, 0, 0, null);
        if (mode == 3 && lassoPoints > 0) {
            canvas.drawPath(lasso, linePaint);
        }
        if (touching && mode != 3) {
            // Where the brush or the tap lands, above the finger.
            canvas.drawCircle(lastX, lastY, mode == 2 ? 6 : radius, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false passes the touch on.
        if (!editEnabled || mode == 0 || work == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY() - offset;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            notifyTouch(1, 0);
            // The lasso restarts on every down in every mode; only mode 3 uses it.
            lasso.reset();
            lasso.moveTo(x, y);
            lassoPoints = 1;
            lastX = x;
            lastY = y;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            // The down point is already the path's start, so lines are added only from later
            // points.
            if (mode == 3 && action != MotionEvent.ACTION_DOWN) {
                lasso.lineTo(x, y);
                lassoPoints++;
            } else if (mode == 1 || mode == 4) {
                // On down lastX equals x, so the first call paints a single dot.
                paintStroke(lastX, lastY, x, y);
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            // A cancel passes false: brush strokes are still recorded as a step, but an auto tap
            // or a lasso is not applied.
            finishTouch(x, y, action == MotionEvent.ACTION_UP);
            notifyTouch(0, 1);
        }
        // Saved after painting, so the next segment starts where this one ended.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private void finishTouch(float x, float y, boolean up) {
        if (mode == 1 || mode == 4) {
            lastWasAuto = false;
            pushStep();
        } else if (mode == 2 && up) {
            int px = (int) x, py = (int) y;
            // A tap outside the bitmap or on an already clear pixel changes nothing and adds no
            // step.
            if (px >= 0 && py >= 0 && px < work.getWidth() && py < work.getHeight()
                    && Color.alpha(work.getPixel(px, py)) != 0) {
                autoX = px;
                autoY = py;
                floodErase(px, py);
                lastWasAuto = true;
                pushStep();
            }
        } else if (mode == 3) {
            // At least three points are needed to enclose an area.
            if (up && lassoPoints > 2) {
                lasso.close();
                // INVERSE_WINDING fills everything outside the path, so clearing with it keeps
                // only the inside.
                lasso.setFillType(insideCut ? Path.FillType.WINDING : Path.FillType.INVERSE_WINDING);
                workCanvas.drawPath(lasso, fillClearPaint);
                lastWasAuto = false;
                pushStep();
            }
            // Cleared even when nothing was cut, so the next gesture starts fresh.
            lasso.reset();
            lassoPoints = 0;
        }
    }

    private void paintStroke(float x0, float y0, float x1, float y1) {
        Paint p = mode == 1 ? erasePaint : restorePaint;
        // A zero-length line with a round cap still paints a dot.
        workCanvas.drawLine(x0, y0, x1 + (x0 == x1 && y0 == y1 ? 0.01f : 0), y1, p);
    }

    /**
     * Clears the 4-connected area whose colours lie within the threshold of the pixel at x, y.
     */
    private void floodErase(int x, int y) {
        int w = work.getWidth(), h = work.getHeight();
        // Works on a copy of all pixels at once and writes them back in one call at the end.
        int[] px = new int[w * h];
        work.getPixels(px, 0, w, 0, 0, w, h);
        // Every candidate is compared with the seed's colour, not with its neighbour's, so the
        // fill cannot drift through a gradient.
        int target = px[y * w + x];
        boolean[] seen = new boolean[w * h];
        // w*h entries are always enough, because a pixel is marked seen when pushed and so is
        // pushed at most once.
        int[] stack = new int[w * h];
        int top = 0;
        stack[top++] = y * w + x;
        seen[y * w + x] = true;
        while (top > 0) {
            int i = stack[--top];
            px[i] = 0;
            int cx = i % w;
            // Left and right are checked against the column so they do not wrap to the next row:
            // with w=100, i=200 is at x 0, and 199 would be the end of the row above. Up and down
            // are range-checked below.
            int[] next = {cx > 0 ? i - 1 : -1, cx < w - 1 ? i + 1 : -1, i - w, i + w};
            for (int n : next) {
                if (n >= 0 && n < px.length && !seen[n] && near(px[n], target)) {
                    seen[n] = true;
                    stack[top++] = n;
                }
            }
        }
        work.setPixels(px, 0, w, 0, 0, w, h);
    }

    private boolean near(int c, int target) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Checks all four bytes. With threshold 30, red 200 matches 225 but not 235.
            if (Math.abs(((c >>> shift) & 0xFF) - ((target >>> shift) & 0xFF)) > threshold) {
                return false;
            }
        }
        return true;
    }

    private void notifyTouch(int touchState, int visibility) {
        if (listener != null) {
            listener.onCutVisibilityChanged(visibility);
            listener.onTouchStateChanged(touchState);
        }
    }

    private void setWork(Bitmap bitmap) {
        work = bitmap;
        // A Canvas draws into one bitmap only, so each new working bitmap needs its own.
        workCanvas = new Canvas(work);
    }

    /**
     * Records the working bitmap as a new step, dropping the redo tail.
     */
    private void pushStep() {
        // A new edit after an undo discards the snapshots that could have been redone.
        while (steps.size() > stepIndex + 1) {
            steps.remove(steps.size() - 1);
        }
        steps.add(work.copy(Bitmap.Config.ARGB_8888, false));
        if (steps.size() > MAX_STEPS) {
            // Removing the head shifts every index down by one, so stepIndex is set afterwards.
            steps.remove(0);
        }
        stepIndex = steps.size() - 1;
    }

    private void showStep(int index) {
        stepIndex = index;
        lastWasAuto = false;
        // Edits go to a copy so the stored snapshot stays unchanged.
        setWork(steps.get(index).copy(Bitmap.Config.ARGB_8888, true));
        invalidate();
    }
}
