// Stand-in for the chart library (not served here): a chart's description, which here has no text to draw.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
