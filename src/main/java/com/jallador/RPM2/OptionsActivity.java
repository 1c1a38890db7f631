/*
 * Opens the Options hub, whose three tiles start the cycling, running and hardware settings
 * screens.
 */
package com.jallador.RPM2;

import android.os.Bundle;

import com.jallador.helper.Rpm2Activity;

/**
 * Hub of the settings screens, reached from the drawer.
 */
public class OptionsActivity extends Rpm2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Labels and classes pair by index, so keep both lists in step.
        CalibrationActivity.showTiles(this, "Options", new String[]{"Cycling", "Running", "Hardware"},
                CyclingOptions.class, RunningOptions.class, HardwareOptions.class);
    }
}
