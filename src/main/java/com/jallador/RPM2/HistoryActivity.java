/*
 * Opens the History hub, where showTiles lays out five tiles and each tile starts its history
 * screen above this one.
 */
package com.jallador.RPM2;

import android.os.Bundle;

import com.jallador.helper.Rpm2Activity;

/**
 * Hub of the histories, reached from the drawer.
 */
public class HistoryActivity extends Rpm2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Labels pair with screen classes by index, so both lists must keep one order.
        CalibrationActivity.showTiles(this, "History", new String[]{"Cycling", "Running Power", "Running", "Force", "Flexibility"},
                CyclingHistory.class, RunningPowerHistory.class, RunningHistory.class, ForceHistory.class, FlexHistory.class);
    }
}
