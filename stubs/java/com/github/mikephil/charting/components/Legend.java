// Stand-in for the chart library (not served here): a chart's legend, one coloured square and label per item.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

public class Legend extends ComponentBase {
    // Sizes in dp
    private static final float TEXT_SIZE = 11f;
    private static final float FORM_SIZE = 8f;
    private static final float SPACE = 6f;

    private boolean wordWrapEnabled = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * With word wrap, items that do not fit the width go on to a new line; without it they all
     * stay on one line.
     */
    public void setWordWrapEnabled(boolean enabled) {
        wordWrapEnabled = enabled;
    }

    /**
     * Draws the items along the bottom of a chart of the given size and returns the height they
     * take, 0 when the legend is disabled or has no items.
     */
    public float draw(Canvas canvas, List<String> labels, List<Integer> colors, int width,
                      int height, float density) {
        if (!isEnabled() || labels.isEmpty()) {
            return 0;
        }
        paint.setTextSize(TEXT_SIZE * density);
        float form = FORM_SIZE * density;
        float space = SPACE * density;

        // First pass: where each item goes, line by line
        float[] itemX = new float[labels.size()];
        int[] itemLine = new int[labels.size()];
        float x = space;
        int line = 0;
        for (int i = 0; i < labels.size(); i++) {
            float itemWidth = form + space + paint.measureText(labels.get(i)) + 2 * space;
            if (wordWrapEnabled && x > space && x + itemWidth > width) {
                line++;
                x = space;
            }
            itemX[i] = x;
            itemLine[i] = line;
            x += itemWidth;
        }

        float lineHeight = paint.getFontSpacing();
        float top = height - space - (line + 1) * lineHeight;
        for (int i = 0; i < labels.size(); i++) {
            float y = top + itemLine[i] * lineHeight;
            paint.setColor(colors.get(i));
            float formTop = y + (lineHeight - form) / 2;
            canvas.drawRect(itemX[i], formTop, itemX[i] + form, formTop + form, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(labels.get(i), itemX[i] + form + space, y - paint.ascent(), paint);
        }
        return height - top;
    }
}
