// Stand-in for the chart library (not served here): a labelled list of entries and how their values are drawn.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet<T extends Entry> {

    List<T> getEntries();

    String getLabel();

    /**
     * Size, in dp, of the value text drawn on each entry.
     */
    void setValueTextSize(float size);

    float getValueTextSize();
}
