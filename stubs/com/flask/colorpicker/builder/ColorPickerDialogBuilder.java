// Stand-in for the colour picker library that MainEditActivity calls, written from its callers.
package com.flask.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {
    private final Context ctx;
    private final int theme;
    private String title, okText, cancelText;
    private int colour = Color.WHITE, density = 8;
    private OnColorSelectedListener listener;
    private ColorPickerClickListener ok;
    private DialogInterface.OnClickListener cancel;

    private ColorPickerDialogBuilder(Context ctx, int theme) {
        this.ctx = ctx;
        this.theme = theme;
    }

    public static ColorPickerDialogBuilder with(Context ctx, int theme) {
        return new ColorPickerDialogBuilder(ctx, theme);
    }

    public ColorPickerDialogBuilder setTitle(String title) { this.title = title; return this; }
    public ColorPickerDialogBuilder initialColor(int colour) { this.colour = colour; return this; }
    /**
     * The wheel type is ignored here, and this stub always draws the same swatch rings. The
     * library uses the type to choose the renderer that draws its wheel.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) { return this; }
    public ColorPickerDialogBuilder density(int density) { this.density = Math.max(1, density); return this; }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(String text, ColorPickerClickListener ok) {
        okText = text;
        this.ok = ok;
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener cancel) {
        cancelText = text;
        this.cancel = cancel;
        return this;
    }

    public AlertDialog build() {
        Wheel w = new Wheel(ctx);
        return new AlertDialog.Builder(ctx, theme).setTitle(title).setView(w)
                .setPositiveButton(okText, (d, i) -> {
                    if (ok != null) ok.onClick(d, w.sel, w.cols);
                })
                .setNegativeButton(cancelText, cancel).create();
    }

    /** density rings of density swatches: hue by angle, saturation by ring. */
    private class Wheel extends View {
        final Integer[] cols = new Integer[density * density];
        final float[] xs = new float[cols.length], ys = new float[cols.length];
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int sel = colour;
        float dot;

        Wheel(Context c) {
            super(c);
            for (int r = 1, i = 0; r <= density; r++) {
                for (int k = 0; k < density; k++, i++) {
                    cols[i] = Color.HSVToColor(new float[]{360f * k / density, (float) r / density, 1f});
                }
            }
        }

        @Override
        protected void onMeasure(int ws, int hs) {
            int s = resolveSize((int) (300 * getResources().getDisplayMetrics().density), ws);
            setMeasuredDimension(s, s);
        }

        @Override
        protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float step = Math.min(cx, cy) / (density + 0.5f);
            dot = step * 0.45f;
            p.setStyle(Paint.Style.FILL);
            p.setColor(sel);
            c.drawCircle(cx, cy, dot, p);
            for (int i = 0; i < cols.length; i++) {
                double t = 2 * Math.PI * (i % density) / density;
                float rr = step * (i / density + 1);
                xs[i] = cx + (float) (rr * Math.cos(t));
                ys[i] = cy + (float) (rr * Math.sin(t));
                float d = Math.min(dot, (float) (Math.PI * rr / density) * 0.9f);
                p.setColor(cols[i]);
                c.drawCircle(xs[i], ys[i], d, p);
                if (cols[i] == sel) ring(c, xs[i], ys[i], d);
            }
            ring(c, cx, cy, dot);
        }

        private void ring(Canvas c, float x, float y, float d) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dot / 4);
            p.setColor(Color.DKGRAY);
            c.drawCircle(x, y, d, p);
            p.setStyle(Paint.Style.FILL);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getAction() != MotionEvent.ACTION_UP) return true;
            int best = -1;
            float bd = dot * dot * 4;
            for (int i = 0; i < cols.length; i++) {
                float dx = ev.getX() - xs[i], dy = ev.getY() - ys[i];
                if (dx * dx + dy * dy < bd) {
                    bd = dx * dx + dy * dy;
                    best = i;
                }
            }
            if (best >= 0) {
                sel = cols[best];
                invalidate();
                if (listener != null) listener.onColorSelected(sel);
            }
            return true;
        }
    }
}
