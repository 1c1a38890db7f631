/*
 * Checks how the app moves between screens under Robolectric: the launcher's demo button, every
 * drawer entry from each screen that has the drawer, and every tile of the calibration, history,
 * options and auto-exercise hubs. Each check taps a view, takes the intent or screen it started
 * and compares the target class. Screens.next yields the activity a tap started. The hub checks
 * run in demo mode, since no insoles are paired.
 */
package com.jallador.RPM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The start, the drawer and the hubs that the drawer opens. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void launcherOpensConnectAndDemoLeadsToTheExercisesHub() throws Exception {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // The connect screen's title is checked first. The demo tap then opens the exercises hub
        // and finishes the connect screen.
        assertEquals("Connect Your Insoles", connect.getSupportActionBar().getTitle());

        connect.findViewById(R.id.demoButton).performClick();
        AppCompatActivity hub = Screens.next(connect);
        assertTrue(hub instanceof ExerciseActivity);
        assertEquals("Exercises", hub.getSupportActionBar().getTitle());
        assertTrue(connect.isFinishing());
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        // Drawer position p is expected to open screens[p − 1]; position 0 is never tapped.
        Class<?>[] screens = {ExerciseActivity.class, FirmwareActivity.class, CalibrationActivity.class,
                HistoryActivity.class, OptionsActivity.class, AutoExerciseActivity.class, SymmetryScore.class,
                AntControllerActivity.class};
        // every screen with the drawer leads to the same places
        for (Class<? extends Activity> owner : new Class[]{ExerciseActivity.class, FirmwareActivity.class,
                SymmetryScore.class, AntControllerActivity.class}) {
            // Each of the 32 owner-and-position pairs builds a fresh owner, so every click's
            // intent is read from an owner that has started nothing else.
            for (int position = 1; position <= screens.length; position++) {
                Activity activity = Robolectric.buildActivity(owner).setup().get();
                ListView drawer = activity.findViewById(R.id.navList);
                drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
                Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
                // The message names the owner and the position, so a failure shows which pair went
                // wrong.
                assertEquals(owner.getSimpleName() + " " + position,
                        screens[position - 1].getName(), intent.getComponent().getClassName());
                // Only these two flag bits are compared, so other flags on the intent don't affect
                // the check.
                assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                        intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                // The target is then built and set up with that very intent, so the test fails if
                // the screen throws while starting.
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup();
            }
        }
    }

    @Test
    public void eachHubOpensTheScreensItLists() throws Exception {
        // no insoles here: the screens take their demo path
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jallador.RPM2", 0).edit()
                .putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        // Each call lists one hub's screens in tile order.
        assertHubOpens(CalibrationActivity.class, CyclingCalibrationWeight.class, ForceCalibration.class,
                RunCalibrationOptions.class);
        assertHubOpens(HistoryActivity.class, CyclingHistory.class, RunningPowerHistory.class, RunningHistory.class,
                ForceHistory.class, FlexHistory.class);
        assertHubOpens(OptionsActivity.class, CyclingOptions.class, RunningOptions.class, HardwareOptions.class);
        assertHubOpens(AutoExerciseActivity.class, RemoteCycling.class, RemoteRunning.class);
    }

    private static void assertHubOpens(Class<? extends Activity> hubType, Class<?>... screens) throws Exception {
        Activity hub = Robolectric.buildActivity(hubType).setup().get();
        LinearLayout tiles = hub.findViewById(R.id.hub_tiles);
        // The tile count must equal the number of listed screens, so an added or dropped tile
        // fails here; tile i must open screens[i].
        assertEquals(screens.length, tiles.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            tiles.getChildAt(i).performClick();
            // The same hub is reused for every tap, and each tap's started screen is taken in
            // turn.
            Activity screen = Screens.next(hub);
            assertEquals(screens[i], screen.getClass());
        }
    }
}
