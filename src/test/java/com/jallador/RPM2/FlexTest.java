package com.jallador.RPM2;

import static com.jallador.RPM2.ForceTest.dialogMessage;
import static com.jallador.RPM2.ForceTest.idle;
import static com.jallador.RPM2.ForceTest.rowMetrics;
import static com.jallador.RPM2.ForceTest.runUntil;
import static com.jallador.RPM2.ForceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jallador.database.DBHelper;
import com.jallador.database.FlexExercise;
import com.jallador.stubs.StandInInsole;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Flexibility recording from the insoles' accelerometers, its dashboard and history. */
@RunWith(RobolectricTestRunner.class)
public class FlexTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.jallador.RPM2", 0);

    @Before
    public void voidInserts() {
        // Resetting the shared manager keeps a previous test's insoles out of this one.
        InsoleManager.getInstance(RuntimeEnvironment.getApplication()).VoidInserts();
        System.setProperty("robolectric.areWindowsMarkedVisible", "true"); // so a Chronometer ticks
    }

    /** Marked windows make drawing slow enough to stall other classes' screens: only for this class. */
    @After
    public void unmarkWindows() {
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    @Test
    public void hipExtensionCountsEachFootsSwingsAndOpensItsDashboard() throws Exception {
        StandInInsole[] insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        // Each source maps stream time to a tilt: the left foot peaks at 60 degrees and the right
        // at 40, twice each.
        insoles[0].source = millis -> tilt(swings(millis, 60));
        insoles[1].source = millis -> tilt(swings(millis, 40));
        ExerciseActivity hub = ConnectionTest.connectBoth();
        hub.findViewById(R.id.flexibility_activity_layout).performClick();
        Activity flex = Screens.next(hub);
        flex.findViewById(R.id.hip_extension_layout).performClick();
        FlexRecordingActivity recording = Screens.next(flex);

        // The first tap on the screen starts recording and the second stops it.
        recording.findViewById(R.id.flex_recording_screen).performClick();
        // Two swings per foot, so each side should reach exactly two reps.
        runUntil(() -> text(recording, R.id.left_reps).equals("2") && text(recording, R.id.right_reps).equals("2"));
        recording.findViewById(R.id.flex_recording_screen).performClick();
        // The dashboard is started after stopping, so the loop runs until an activity has been
        // started.
        runUntil(() -> Shadows.shadowOf(recording).peekNextStartedActivity() != null);

        FlexExerciseDashboard dashboard = Screens.next(recording);
        // Exercise name, then left average, max and reps, then right; the angles shown sit below
        // the 60 and 40 degree peaks the sources reach.
        assertEquals("Hip Extension 56.0° 56.0° 2 37.0° 37.0° 2", dashboardValues(dashboard));
        // Drawing into an off-screen 300 by 200 bitmap runs the chart's drawing code; the test
        // passes as long as it does not throw.
        dashboard.findViewById(R.id.signature_canvas).draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void historyListsTheExercisesRecordingsNewestFirstAndARowOpensItsDashboard() throws Exception {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        FlexExercise.setData(db, 60000, 0, 0, 40, 50, 3, 30, 35, 3);
        // Saved second, so it is the newest and must list first.
        long newest = FlexExercise.setData(db, 60000, 0, 0, 45, 50, 2, 44, 48, 2);
        // Differs in the third and fourth arguments and must not appear in this exercise's list.
        FlexExercise.setData(db, 60000, 1, 1, 20, 20, 1, 20, 20, 1);
        Activity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ((LinearLayout) history.findViewById(R.id.hub_tiles)).getChildAt(4).performClick();
        Activity exercises = Screens.next(history);
        exercises.findViewById(R.id.hip_extension_layout).performClick();
        FlexRecordingHistory list = Screens.next(exercises);

        ListView rows = list.findViewById(R.id.cyclingExercisesList);
        assertEquals(2, rows.getAdapter().getCount());
        // Each row shows the right and then the left first value saved (44 and 45 here).
        assertEquals("Right - 44 Left - 45", rowMetrics(rows, 0));
        assertEquals("Right - 30 Left - 40", rowMetrics(rows, 1));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        FlexExerciseDashboard dashboard = Screens.next(list);
        // The tapped row passes the saved row's id as exercId.
        assertEquals(newest, dashboard.getIntent().getIntExtra("exercId", -1));
        assertEquals("Hip Extension 45.0° 50.0° 2 44.0° 48.0° 2", dashboardValues(dashboard));
    }

    @Test
    public void angleTakesTheExercisesAxesAndARepNeedsHalfThePeakAndAFifteenDegreeRiseToRearm() {
        FlexRecordingActivity abduction = Robolectric.buildActivity(FlexRecordingActivity.class,
                new Intent().putExtra("flexType", 2)).setup().get();
        // Hip Abduction reads az against ax (ay would give 27 and 9); one sample shows a fifth of it
        abduction.selectiveStreamingResponse(true, accel(new int[]{-4, -3, 3})); // 90 + 36.87
        abduction.selectiveStreamingResponse(false, accel(new int[]{4, 3, -3})); // 90 - 36.87
        // 126.87 / 5 = 25.4 and 53.13 / 5 = 10.6 show as 25 and 10, so the fraction is dropped
        // rather than rounded.
        assertEquals("25° 10°", text(abduction, R.id.left_angle) + " " + text(abduction, R.id.right_angle));

        FlexRecordingActivity extension = Robolectric.buildActivity(FlexRecordingActivity.class).setup().get();
        // peak 39: 25 is above half of it; after the rep at 5, 18 does not rearm, 40 does
        int[] held = {40, 25, 40, 5, 18, 5, 40, 0};
        // Each held angle becomes 40 identical samples.
        int[][] samples = new int[40 * held.length][];
        for (int i = 0; i < samples.length; i++) {
            int[] sample = tilt(held[i / 40]);
            // Only tilt's entries 7 to 9 are used, as ax, ay and az, so ax stays 0.
            samples[i] = new int[]{sample[7], sample[8], sample[9]};
        }
        extension.selectiveStreamingResponse(true, accel(samples));
        // The rep at 5 follows the 40 peak; 18 is only 13 above that low, so there is no rearm;
        // the next 40 rearms, and the fall to 0 counts the second rep.
        assertEquals("2", text(extension, R.id.left_reps));
    }

    @Test
    public void demoRecordingOpensADemoDashboardThatWillNotBeShared() throws Exception {
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        Activity flex = Robolectric.buildActivity(FlexActivity.class).setup().get();
        flex.findViewById(R.id.toe_raise_layout).performClick();
        FlexRecordingActivity recording = Screens.next(flex);
        recording.findViewById(R.id.flex_recording_screen).performClick();
        // Two seconds of demo data are enough for an angle to be shown.
        idle(2000);
        assertTrue(text(recording, R.id.left_angle).endsWith("°"));
        recording.findViewById(R.id.flex_recording_screen).performClick();

        FlexExerciseDashboard dashboard = Screens.next(recording);
        assertEquals("Toe Raise", text(dashboard, R.id.exercise_text_box));
        // The screenshot action answers demo data with a dialog instead of sharing.
        Shadows.shadowOf(dashboard).clickMenuItem(R.id.action_screenshot);
        assertEquals("Cannot share demo data", dialogMessage());
    }

    private static String dashboardValues(Activity dashboard) {
        // Values are joined with single spaces in a fixed order: name, left average, max and reps,
        // then the same three for the right.
        StringBuilder out = new StringBuilder(text(dashboard, R.id.exercise_text_box));
        for (int id : new int[]{R.id.left_average_box, R.id.left_max_box, R.id.left_reps_box,
                R.id.right_average_box, R.id.right_max_box, R.id.right_reps_box}) {
            out.append(' ').append(text(dashboard, id));
        }
        return out.toString();
    }

    /** Accelerometer samples {ax, ay, az} as the insole thread hands them on. */
    private static SelectiveData accel(int[]... samples) {
        SelectiveData data = new SelectiveData();
        for (int[] sample : samples) {
            data.axPoints.add(sample[0]);
            data.ayPoints.add(sample[1]);
            data.azPoints.add(sample[2]);
        }
        // count is set to the number of samples, so it matches the sizes of the three lists filled
        // above.
        data.count = samples.length;
        return data;
    }

    /** A foot lifted by that many degrees: gravity shared between AccelY and AccelZ. */
    private static int[] tilt(double degrees) {
        double radians = Math.toRadians(degrees);
        // Entries 8 and 9 split a gravity of 16000 by sine and cosine, and all others are 0; at 30
        // degrees they are 8000 and -13856 after the int cast.
        return new int[]{0, 0, 0, 0, 0, 0, 0, 0, (int) (16000 * Math.sin(radians)), (int) (-16000 * Math.cos(radians))};
    }

    /** Two lifts to the peak and back, 500 ms each, at 0.5 s and 2 s; still otherwise. */
    private static double swings(long millis, double peak) {
        // Time is measured from each lift's start: 500 ms before the first second, 2000 ms after
        // it.
        long t = millis < 1000 ? millis - 500 : millis - 2000;
        // Outside 0 to 499 ms the foot is flat; inside, a raised cosine peaks at t = 250, where
        // peak / 2 * (1 - cos π) = peak.
        return t < 0 || t >= 500 ? 0 : peak / 2 * (1 - Math.cos(2 * Math.PI * t / 500));
    }
}
