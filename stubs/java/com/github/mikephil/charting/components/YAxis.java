// Stand-in for the chart library (not served here): a value axis on the left or right of a bar chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
