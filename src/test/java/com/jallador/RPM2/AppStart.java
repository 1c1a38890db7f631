package com.jallador.RPM2;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start (run alone with -Dtest=AppStart): launches the launcher activity that the
 * manifest names, prints its screen, taps Demo and prints the Exercises hub.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jallador.RPM2");
        Activity connect = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println(Screens.describe(connect));
        connect.findViewById(R.id.demoButton).performClick();
        System.out.println(Screens.describe(Screens.next(connect)));
    }
}
