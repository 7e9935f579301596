/*
 * Shows a dialog holding a 600-by-600 pixel color wheel and reports one picked color. Dragging on
 * the ring sets the fill of the center disc from the touch angle, and a touch that starts and ends
 * inside the disc commits that color. ColorWheelView keeps the touch state in touchActive and
 * insideIndicator: onTouchEvent updates it and calls invalidate, and onDraw reads it to draw the
 * highlight border. The commit goes to the listener wrapped in onCreate, which passes the color to
 * the caller's listener and then dismisses the dialog.
 */
package com.minotor.travelexpense2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {
    public OnColorChangedListener listener;
    public int initialColor;

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);

        this.listener = listener;
        this.initialColor = initialColor;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view gets this wrapper instead of the caller's listener, so the caller is told the
        // color first and the dialog closes right after.
        ColorPickerDialog.OnColorChangedListener l = new ColorPickerDialog.OnColorChangedListener() {
            public void colorChanged(int color) {
                listener.colorChanged(color);
                dismiss();
            }
        };

        setContentView(new ColorWheelView(getContext(), l, initialColor));
        setTitle(getContext().getString(R.string.pick_icon_color));
    }

    public static class ColorWheelView extends View {
        /**
         * Stops spread evenly around the ring by SweepGradient, starting at angle 0 (pointing
         * right) and running clockwise because screen y grows downward; colorForFraction reads the
         * same array, so the picked color matches the drawn one.
         */
        public final int[] gradientColors;
        public Paint ringPaint;
        public Paint indicatorPaint;
        public OnColorChangedListener colorListener;
        /**
         * touchActive is true only while a touch that began inside the disc is still down;
         * insideIndicator tracks whether that touch is currently over the disc.
         */
        public boolean touchActive;
        public boolean insideIndicator;

        public ColorWheelView(Context ctx, OnColorChangedListener l, int initialColor)  {
            super(ctx);

            this.colorListener = l;

            gradientColors = new int[] {
                    0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
                    0xFF00FFFF, 0xFF00FF00, 0xFF004400,
                    0xFFFFFF00, 0xFFFF0000, 0xFF770000,
                    0xFFFFFFFF, 0xFF777777, 0xFF000000
            };

            // The gradient is centered at the origin; onDraw translates the canvas to the view
            // center before drawing, so both centers line up.
            Shader s = new SweepGradient(0, 0, gradientColors, null);
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setShader(s);
            ringPaint.setStyle(Paint.Style.STROKE);
            // With a 128-pixel stroke, onDraw uses r = 300 - 64 = 236, so the ring covers radius
            // 172 to 300 and reaches the edge of the 600-pixel square.
            ringPaint.setStrokeWidth(128);

            indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The disc's fill doubles as the current selection: onTouchEvent writes it and
            // ACTION_UP reports it.
            indicatorPaint.setColor(initialColor);
            indicatorPaint.setStrokeWidth(10);
        }

        /**
         * Linear blend of one 0..255 channel that works in either direction, e.g. a = 200, b =
         * 100, fraction 0.25 gives 200 + round(-25) = 175.
         */
        public final int interpolate(int a, int b, float fraction) {
            return a + Math.round(fraction * (b - a));
        }

        @Override
        public void onDraw(Canvas canvas) {
            float r = 300 - ringPaint.getStrokeWidth() * 0.5f;
            canvas.drawColor(Color.TRANSPARENT);
            canvas.translate(300, 300);
            canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);
            canvas.drawCircle(0, 0, 128, indicatorPaint);

            // while a touch is active, draw a border around the color indicator:
            // opaque if the touch is inside the indicator, half transparent otherwise
            if (touchActive) {
                // setAlpha below changes the paint's color, so the full color is saved here and
                // restored afterwards; otherwise the next fill of the disc would be drawn half
                // transparent.
                int c = indicatorPaint.getColor();
                indicatorPaint.setStyle(Paint.Style.STROKE);

                if (insideIndicator) indicatorPaint.setAlpha(255);
                else  indicatorPaint.setAlpha(128);
                // Radius 128 + 10 = 138 with a 10-pixel stroke puts the border from 133 to 143,
                // just outside the disc.
                canvas.drawCircle(0, 0, 128 + indicatorPaint.getStrokeWidth(), indicatorPaint);

                indicatorPaint.setStyle(Paint.Style.FILL);
                indicatorPaint.setColor(c);
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Fixed 600 by 600 pixels whatever the parent allows; every center and radius constant
            // in onDraw and onTouchEvent assumes this size.
            setMeasuredDimension(600, 600);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // calculate distance from center
            // a touch within the radius of the center indicator counts as inside
            float dx = event.getX() - 300;
            float dy = event.getY() - 300;
            // Only the distance decides this test; the color pick below uses the angle alone, so
            // any touch outside the disc, including the gap between radius 128 and 172, still
            // picks a color.
            boolean inside = (Math.sqrt(dx * dx + dy * dy) <= 128);

            switch (event.getAction()) {
                // There is no break when the touch starts outside the disc: control falls into
                // ACTION_MOVE, which picks a color at once.
                case MotionEvent.ACTION_DOWN: {
                    touchActive = inside;
                    if (touchActive) {
                        insideIndicator = true;
                        invalidate();
                        break;
                    }
                }
                case MotionEvent.ACTION_MOVE: {
                    // touch started on the indicator: only track whether it is still inside
                    if (touchActive) {
                        if (insideIndicator != inside) {
                            insideIndicator = inside;
                            invalidate();
                        }
                        break;
                    }

                    // otherwise pick the color from the touch angle on the ring
                    float angle = (float) Math.atan2(dy, dx) / 6.283185F;

                    // atan2 returns -π..π, so the division gives -0.5..0.5; a negative value is
                    // wrapped, e.g. -0.25 (straight up) becomes 0.75, to match the gradient's 0..1
                    // sweep.
                    if (angle < 0) {
                        angle = 1 + angle;
                    }

                    indicatorPaint.setColor(colorForFraction(gradientColors, angle));
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // touch started on the indicator: report the color if released inside it
                    if (touchActive) {
                        // Commits only if released over the disc; releasing elsewhere just clears
                        // the highlight and keeps the current color in the disc.
                        if (inside) colorListener.colorChanged(indicatorPaint.getColor());
                        touchActive = false;
                        invalidate();
                    }
                    break;
                }
            }

            // Returning true consumes every event, which keeps the MOVE and UP events of the same
            // touch coming to this view after DOWN.
            return true;
        }

        public final int colorForFraction(int[] colors, float fraction) {
            // These bounds protect index i + 1: fraction 1 with 12 colors would give f = 11 and
            // read colors[12], past the end.
            if (fraction <= 0) return colors[0];
            if (fraction >= 1) return colors[colors.length - 1];

            // For example, fraction 0.5 with 12 colors gives f = 5.5, i = 5 and subF = 0.5, so
            // each channel comes out halfway between colors[5] and colors[6].
            float f = fraction * (colors.length - 1);
            int i = (int) f;
            // the fraction between the lower and higher color (between 0 and 1)
            float subF = f - i;
            int c0 = colors[i];
            int c1 = colors[i + 1];
            int a = interpolate(Color.alpha(c0), Color.alpha(c1), subF);
            int r = interpolate(Color.red(c0), Color.red(c1), subF);
            int g = interpolate(Color.green(c0), Color.green(c1), subF);
            int b = interpolate(Color.blue(c0), Color.blue(c1), subF);

            return Color.argb(a, r, g, b);
        }

    }
}
