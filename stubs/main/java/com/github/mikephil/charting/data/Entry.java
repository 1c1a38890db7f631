// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v2-style API): a value
// at an x index; only the members the app and the stand-in charts call.
package com.github.mikephil.charting.data;

public class Entry {
    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
