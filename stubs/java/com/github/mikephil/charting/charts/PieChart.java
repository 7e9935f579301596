// Stand-in for the chart library (not served here): a View drawing one plain slice per entry, its value, the centre text and a legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PieChart extends View {
    // Share of the radius taken by the white centre circle that holds the centre text
    private static final float CENTRE_RADIUS = 0.5f;
    // Size in dp of an icon without a size of its own
    private static final float ICON_SIZE = 24f;

    private PieData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private boolean drawEntryLabels = true;
    private int entryLabelColor = Color.WHITE;
    private boolean usePercentValues = false;
    private CharSequence centerText = "";
    private int centerTextColor = Color.BLACK;
    // In dp
    private float centerTextSize = 12f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Whether each slice shows its entry's label.
     */
    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /**
     * Whether slice values are drawn as their percentage of the whole pie.
     */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onDraw(Canvas canvas) {
        // The Description is never drawn here, unlike the library, which draws its description
        // text by default.
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();

        List<String> legendLabels = new ArrayList<>();
        List<Integer> legendColors = new ArrayList<>();
        float total = 0;
        for (int i = 0; i < entries.size(); i++) {
            legendLabels.add(entries.get(i).getLabel());
            legendColors.add(set.getColor(i));
            total += entries.get(i).getValue();
        }
        float legendHeight = legend.draw(canvas, legendLabels, legendColors, getWidth(), getHeight(),
                density);

        float height = getHeight() - legendHeight;
        float cx = getWidth() / 2f;
        float cy = height / 2f;
        float radius = Math.min(getWidth(), height) / 2f - set.getSelectionShift() * density;
        if (radius <= 0) {
            return;
        }

        // Slices go clockwise from the top, each sweeping its share of the total
        if (total > 0) {
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            float gap = entries.size() > 1
                    ? (float) Math.toDegrees(set.getSliceSpace() * density / radius) : 0f;
            float angle = -90f;
            for (int i = 0; i < entries.size(); i++) {
                float sweep = 360f * entries.get(i).getValue() / total;
                if (sweep > gap) {
                    paint.setColor(set.getColor(i));
                    canvas.drawArc(oval, angle + gap / 2, sweep - gap, true, paint);
                }
                angle += sweep;
            }
        }
        float centreRadius = radius * CENTRE_RADIUS;
        paint.setColor(Color.WHITE);
        // Only a plain white hole is drawn. With default settings, the library also draws a
        // translucent ring around the hole.
        canvas.drawCircle(cx, cy, centreRadius, paint);

        // Values, entry labels and icons sit halfway across each slice's ring
        if (total > 0) {
            float ringRadius = (radius + centreRadius) / 2;
            paint.setTextAlign(Paint.Align.CENTER);
            float angle = -90f;
            for (int i = 0; i < entries.size(); i++) {
                PieEntry entry = entries.get(i);
                float sweep = 360f * entry.getValue() / total;
                double middle = Math.toRadians(angle + sweep / 2);
                angle += sweep;
                float x = cx + (float) Math.cos(middle) * ringRadius;
                float y = cy + (float) Math.sin(middle) * ringRadius;

                paint.setTextSize(set.getValueTextSize() * density);
                if (data.isDrawValuesEnabled()) {
                    String value = usePercentValues
                            ? String.format(Locale.getDefault(), "%.1f %%", entry.getValue() / total * 100)
                            : String.format(Locale.getDefault(), "%.2f", entry.getValue());
                    paint.setColor(set.getValueTextColor());
                    canvas.drawText(value, x, y - (paint.ascent() + paint.descent()) / 2, paint);
                }
                if (drawEntryLabels && entry.getLabel() != null) {
                    paint.setColor(entryLabelColor);
                    if (set.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE) {
                        float labelRadius = radius + paint.getFontSpacing();
                        canvas.drawText(entry.getLabel(),
                                cx + (float) Math.cos(middle) * labelRadius,
                                cy + (float) Math.sin(middle) * labelRadius, paint);
                    } else {
                        // Inside, the label goes one line above the value
                        canvas.drawText(entry.getLabel(), x, y - (paint.ascent() + paint.descent()) / 2
                                - paint.getFontSpacing(), paint);
                    }
                }
                Drawable icon = entry.getIcon();
                if (set.isDrawIconsEnabled() && icon != null) {
                    int half = (int) (ICON_SIZE * density / 2);
                    if (icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
                        half = Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight()) / 2;
                    }
                    int iconX = (int) (x + set.getIconsOffset().x * density);
                    int iconY = (int) (y + set.getIconsOffset().y * density);
                    icon.setBounds(iconX - half, iconY - half, iconX + half, iconY + half);
                    icon.draw(canvas);
                }
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }

        // The centre text is wrapped to the centre circle and centred in it
        int textWidth = (int) (centreRadius * 2 * 0.8f);
        if (centerText != null && centerText.length() > 0 && textWidth > 0) {
            textPaint.setColor(centerTextColor);
            textPaint.setTextSize(centerTextSize * density);
            StaticLayout layout = new StaticLayout(centerText, textPaint, textWidth,
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            canvas.save();
            canvas.translate(cx - textWidth / 2f, cy - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
