package com.jallador.RPM2;

import android.os.Bundle;

import com.jallador.helper.Rpm2Activity;

/**
 * Hub of the exercises recorded on the insoles alone (remote cycling and running), reached from the drawer.
 */
public class AutoExerciseActivity extends Rpm2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalibrationActivity.showTiles(this, "Auto Exercise", new String[]{"Remote Cycling", "Remote Running"},
                RemoteCycling.class, RemoteRunning.class);
    }
}
