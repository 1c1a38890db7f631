package com.jallador.RPM2;

import android.app.Activity;
import android.content.Intent;

import com.jallador.stubs.StandInInsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The README's start (run alone with -Dtest=AppStart): pairs the two stand-in insoles, launches the
 * launcher activity that the manifest names, prints its screen, taps Connect and prints the
 * Exercises hub that opens once both insoles answered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jallador.RPM2");
        Activity connect = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println(Screens.describe(connect));
        connect.findViewById(R.id.connectButton).performClick();
        Screens.waitFor(() -> Shadows.shadowOf(connect).peekNextStartedActivity() != null);
        System.out.println(Screens.describe(Screens.next(connect)));
    }
}
