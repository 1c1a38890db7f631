// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v2-style API): only the
// members the app calls.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
