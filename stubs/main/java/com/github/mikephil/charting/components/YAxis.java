// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v2-style API): only the
// members the app calls.
package com.github.mikephil.charting.components;

public class YAxis {

    public enum AxisDependency {
        LEFT
    }
}
