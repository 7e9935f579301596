// Stand-in for the chart library (not served here): a View drawing one plain bar per entry, with its value and x-axis label.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BarChart extends BarLineChartBase<BarData> {
    // Sizes in dp
    private static final float LABEL_TEXT_SIZE = 10f;
    private static final float PADDING = 8f;
    // Share of its slot that a bar fills
    private static final float BAR_WIDTH = 0.85f;
    // Value lines drawn by a value axis with grid lines on
    private static final int GRID_LINES = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The chart's Description is never drawn here, while the library draws its description
        // text in a corner by default.
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        List<IBarDataSet> dataSets = data.getDataSets();

        // Bars are drawn in the holo blue, as no bar colour is set
        List<String> legendLabels = new ArrayList<>();
        List<Integer> legendColors = new ArrayList<>();
        int count = 0;
        float maxValue = 0;
        float maxValueTextSize = 0;
        for (IBarDataSet set : dataSets) {
            legendLabels.add(set.getLabel());
            // Every legend entry and every bar uses the holo blue here, whatever colours the set
            // holds. The library draws bars and legend entries in each data set's own colours.
            legendColors.add(ColorTemplate.getHoloBlue());
            count = Math.max(count, set.getEntries().size());
            maxValueTextSize = Math.max(maxValueTextSize, set.getValueTextSize());
            for (BarEntry entry : set.getEntries()) {
                maxValue = Math.max(maxValue, entry.getY());
            }
        }
        float legendHeight = getLegend().draw(canvas, legendLabels, legendColors, getWidth(),
                getHeight(), density);

        XAxis xAxis = getXAxis();
        boolean labelsOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        paint.setTextSize(LABEL_TEXT_SIZE * density);
        float labelHeight = paint.getFontSpacing();
        float padding = PADDING * density;
        float left = padding;
        float right = getWidth() - padding;
        float top = padding + (labelsOnTop ? labelHeight : 0);
        float bottom = getHeight() - legendHeight - padding - (labelsOnTop ? 0 : labelHeight);
        // The tallest bar leaves room above it for its value
        float barTop = top + (data.isDrawValuesEnabled() ? maxValueTextSize * density * 1.5f : 0);
        if (count == 0 || right <= left || bottom <= barTop) {
            return;
        }
        float slot = (right - left) / count;

        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(density);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (int i = 0; i < count; i++) {
                float x = left + slot * (i + 0.5f);
                canvas.drawLine(x, top, x, bottom, paint);
            }
        }
        if (drawsGridLines(getAxisLeft()) || drawsGridLines(getAxisRight())) {
            for (int i = 1; i <= GRID_LINES; i++) {
                float y = bottom - (bottom - barTop) * i / GRID_LINES;
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        paint.setColor(Color.GRAY);
        if (getAxisLeft().isEnabled()) {
            canvas.drawLine(left, top, left, bottom, paint);
        }
        if (getAxisRight().isEnabled()) {
            canvas.drawLine(right, top, right, bottom, paint);
        }
        if (xAxis.isEnabled()) {
            float y = labelsOnTop ? top : bottom;
            canvas.drawLine(left, y, right, y, paint);
        }

        // Bars rise from zero; entries of zero or less get no bar
        paint.setTextAlign(Paint.Align.CENTER);
        for (IBarDataSet set : dataSets) {
            paint.setTextSize(set.getValueTextSize() * density);
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                float value = entries.get(i).getY();
                // Unlike this stub, the library draws a negative entry as a bar extending below
                // the zero line.
                if (value <= 0) {
                    continue;
                }
                float x = left + slot * (i + 0.5f);
                float y = bottom - (bottom - barTop) * value / maxValue;
                paint.setColor(ColorTemplate.getHoloBlue());
                canvas.drawRect(x - slot * BAR_WIDTH / 2, y, x + slot * BAR_WIDTH / 2, bottom, paint);
                if (data.isDrawValuesEnabled()) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(String.format(Locale.getDefault(), "%.2f", value), x,
                            y - paint.descent() - density, paint);
                }
            }
        }

        // Labels go under (or over) bar indexes 0..count-1, a granularity step apart
        IAxisValueFormatter formatter = xAxis.getValueFormatter();
        if (xAxis.isEnabled() && formatter != null) {
            int step = xAxis.isGranularityEnabled()
                    ? Math.max(1, (int) Math.ceil(xAxis.getGranularity())) : 1;
            paint.setTextSize(LABEL_TEXT_SIZE * density);
            paint.setColor(Color.DKGRAY);
            float y = labelsOnTop ? top - paint.descent() : bottom - paint.ascent();
            for (int i = 0; i < count; i += step) {
                canvas.drawText(formatter.getFormattedValue(i, xAxis), left + slot * (i + 0.5f), y,
                        paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private static boolean drawsGridLines(YAxis axis) {
        return axis.isEnabled() && axis.isDrawGridLinesEnabled();
    }
}
