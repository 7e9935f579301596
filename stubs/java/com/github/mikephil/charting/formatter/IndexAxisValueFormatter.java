// Stand-in for the chart library (not served here): labels an axis by entry index.
package com.github.mikephil.charting.formatter;

/**
 * The label of each index comes from the subclass's getFormattedValue; no caller hands this class
 * a list of labels, so it keeps none of its own.
 */
public abstract class IndexAxisValueFormatter implements IAxisValueFormatter {
}
