/*
 * Drives the cycling screens end to end under Robolectric, with StandInInsole pairs feeding
 * scripted samples after ConnectionTest.connectBoth, and checks what reaches the screen, the
 * shared preferences and the database through Screens.rows. Recording tests keep a fixed order:
 * pair the insoles, open a cycling type with openRecording, start a rep with record so that its
 * first tick comes before the 300-sample window fills, then let stopped carry the delayed stop
 * through to the exercise dashboard. Time moves on two clocks that have to stay in step: idle
 * advances the main looper, and elapse advances the insoles' own clocks. Other tests seed sessions
 * with storeSession and walk the dashboards, history, options and calibration steps.
 */
package com.jallador.RPM2;

import static com.jallador.RPM2.ForceTest.dialogMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dsi.ant.channel.AntChannel;
import com.github.mikephil.charting.data.Entry;
import com.jallador.database.CyclingExercise;
import com.jallador.database.CyclingForce;
import com.jallador.database.CyclingRecording;
import com.jallador.database.DBHelper;
import com.jallador.stubs.StandInInsole;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Cycling: recording, review, screenshot, history, options and calibration, with the stand-in insoles. */
@RunWith(RobolectricTestRunner.class)
public class CyclingTest {
    /**
     * This is the preference file the app reads. Values written here (calibration, crank, demo
     * mode, durations) steer the screens under test, and the values those screens store can be
     * read back from it.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.jallador.RPM2", 0);

    @Before
    public void voidInserts() {
        // Runs before every test, so each test starts from the InsoleManager state that
        // VoidInserts leaves and then pairs its own insoles.
        InsoleManager.getInstance(RuntimeEnvironment.getApplication()).VoidInserts();
    }

    /** A pedal stroke a second (AccelX a square wave) under steady forces F1-F4. */
    private static StandInInsole.SampleSource pedalling(int f1, int f2, int f3, int f4) {
        // Index 7 is AccelX, which flips every 500 ms: millis 0 to 499 give 100000 and 500 to 999
        // give 0. That is one stroke a second, the 60 rpm the recordings read. Indices 0 to 3
        // carry F1 to F4.
        return millis -> new int[]{f1, f2, f3, f4, 0, 0, 0, millis / 10 % 100 < 50 ? 100000 : 0, 0, 16000};
    }

    @Test
    public void aDistanceRecordingStoresEachSnapshotAndOpensItsDashboard() throws Exception {
        // calibration of the left F1 sensor: (220 - 20) * 0.5 = 100
        prefs.edit().putFloat("com.jallador.RPM2.offset_left_1", 20).putFloat("com.jallador.RPM2.multiplier_left_1", 0.5f).commit();
        // Lets bindService to the ANT radio service succeed under Robolectric, so the recording
        // gets the ANT channel whose broadcast data is checked below.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.dsi.ant.service.socket", "com.dsi.ant.service.AntRadioService"), new Binder());
        StandInInsole[] insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        insoles[0].source = pedalling(220, 100, 50, 50);
        insoles[1].source = pedalling(300, 300, 150, 150);
        // Tile 0 is the distance type, which is why the stored exercise_id below is 0.
        CyclingRecordingActivity rec = openRecording(0);

        // Three ticks after the window fills, plus the first tick before it, give four snapshots
        // in all.
        record(rec, insoles, 3);
        assertEquals("60", text(rec, R.id.cadenceText));
        // (964 + 2892) / 4, smoothed; the right side gives 2892 / 3856 = 75 % of the power
        assertEquals("964w", text(rec, R.id.totalPowerText));
        assertEquals("25% 75%", text(rec, R.id.leftPercentText) + " " + text(rec, R.id.rightPercentText));
        AntChannel ant = ReflectionHelpers.getField(rec.antPluss, "antChannel");
        // Byte 2 of the channel's broadcast carries the right-side share, 75, with the top bit
        // set.
        assertEquals((byte) (0x80 | 75), ant.getBroadcastData()[2]);

        // Tapping the screen stops the recording. The stop reaches the insoles after a delay, and
        // stopped waits that delay out.
        rec.findViewById(R.id.cycling_recording_screen).performClick();
        Intent dashboard = stopped(rec);
        assertEquals(1, dashboard.getIntExtra("exercId", -1));
        // exercise_id holds the cycling type (0 here, 2 for the sprint below), and num_recordings
        // counts the four snapshots.
        assertEquals("0 4", Screens.rows("select exercise_id, num_recordings from CyclingExercise").get(0));
        // the first tick came before the 300-sample window was full: no cadence, power or forces yet
        assertEquals(List.of("0 0 0", "60 160 482", "60 321 964", "60 482 1446"),
                Screens.rows("select cadence, left_power, right_power from CyclingRecording order by id"));
        List<String> forces = Screens.rows(
                "select lf1, lf2, lf3, lf4, rf1, rf2, rf3, rf4 from CyclingForce order by id");
        // 4 snapshots × 12 clock positions make 48 rows. The first snapshot's 12 rows are all
        // zero. After that, the left F1 reads the calibrated 100, while the other sensors read the
        // values their sources give.
        assertEquals(48, forces.size());
        for (int i = 0; i < 48; i++) {
            assertEquals("row " + i, i < 12 ? "0 0 0 0 0 0 0 0" : "100 100 50 50 300 300 150 150", forces.get(i));
        }
    }

    @Test
    public void aDemoIntervalEndsAtItsTimeWithoutInsolesAndStoresNothing() throws Exception {
        // Demo mode with an interval time of 1. The 3 s countdown plus 61 s is enough for the
        // interval to end by itself.
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).putInt("com.jallador.RPM2.time_cycling_interval", 1).commit();
        CyclingRecordingActivity rec = inFront(Robolectric.buildActivity(CyclingRecordingActivity.class,
                new Intent().putExtra("cyclingType", 1)).setup().get());
        rec.findViewById(R.id.cycling_recording_screen).performClick();
        idle(3000 + 61000);

        // In demo mode the dashboard gets demoType in place of exercId, and no CyclingExercise row
        // is written.
        Intent dashboard = shadowOf(rec).getNextStartedActivity();
        assertEquals(CyclingExerciseDashboard.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(1, dashboard.getIntExtra("demoType", -1));
        assertFalse(dashboard.hasExtra("exercId"));
        assertEquals(0, Screens.rows("select id from CyclingExercise").size());
    }

    @Test
    public void aRecordingRowOpensItsCrankAndACrankBarItsForces() throws Exception {
        // Each recording is {cadence, left power, right power, elapsed s}: {80, 150, 170, 30} and
        // {40, 100, 60, 70}.
        int exercise = storeSession(1, new int[]{80, 150, 170, 30}, new int[]{40, 100, 60, 70});
        CyclingExerciseDashboard dashboard = Robolectric.buildActivity(CyclingExerciseDashboard.class,
                new Intent().putExtra("exercId", exercise)).setup().get();
        // Dataset 0 holds each recording's mean of left and right power, (150 + 170) / 2 = 160 and
        // (100 + 60) / 2 = 80. Dataset 1 holds the cadences 80 and 40.
        assertEquals(List.of(160f, 80f), values(dashboard.data.getDataSets().get(0).getEntries()));
        assertEquals(List.of(80f, 40f), values(dashboard.data.getDataSets().get(1).getEntries()));
        ListView list = dashboard.findViewById(R.id.cyclingExercisesList);
        // Row 1 is the second recording: left 100 W, cadence 40, and 70 s, which shows as 01:10.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        CyclingRecordingDashboard recording = Screens.next(dashboard);
        assertEquals("100w", text(recording, R.id.left_power_box));
        assertEquals("40", text(recording, R.id.cadence_box));
        assertEquals("01:10", text(recording, R.id.elapsed_time_box));
        // Robolectric lays the screen out but does not draw it: draw the crank, which places its bars
        CanvasView crank = recording.findViewById(R.id.signature_canvas);
        crank.draw(new Canvas(Bitmap.createBitmap(crank.getWidth(), crank.getHeight(), Bitmap.Config.ARGB_8888)));
        // The first bar is clock position 0. Its force row holds lf1..4 = 0..3 and rf1..4 = 3..6.
        Rect bar = crank.rectangles.get(0);
        // A down touch at the bar's centre opens the force dashboard for that clock position.
        crank.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.centerX(), bar.centerY(), 0));

        CyclingForceDashboard forces = Screens.next(recording);
        assertEquals("Clock Position: 0", text(forces, R.id.clock_text_box));
        // lf1..4 = 0, 1, 2, 3 and rf1..4 = 3, 4, 5, 6 of a total 24
        assertEquals("25.0%", text(forces, R.id.left_total_force));
        assertEquals("20.8%", text(forces, R.id.textrf3));
        assertEquals("Exercise: Cycling Interval", text(forces, R.id.headerText));

        // a file where the dashboards folder goes: no screenshot can be written, and each dashboard says so
        File folder = new File(Environment.getExternalStorageDirectory(), "RPM2/dashboards");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        // The exercise dashboard has its own screenshot menu item, while the recording and force
        // dashboards share action_screenshot. All three report the same failure.
        shadowOf(dashboard).clickMenuItem(R.id.action_cycling_screenshot);
        assertEquals("Dashboard could not be saved", dialogMessage());
        for (Activity shown : new Activity[]{recording, forces}) {
            shadowOf(shown).clickMenuItem(R.id.action_screenshot);
            assertEquals("Dashboard could not be saved", dialogMessage());
        }
    }

    @Test
    public void aDemoRowOpensTheDemoCrank() throws Exception {
        CyclingExerciseDashboard dashboard = Robolectric.buildActivity(CyclingExerciseDashboard.class,
                new Intent().putExtra("demoType", 2)).setup().get();
        ListView list = dashboard.findViewById(R.id.cyclingExercisesList);
        // On a demo dashboard, row 0 opens the recording dashboard in demo form: demoType is
        // passed on and no recId is set.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent recording = shadowOf(dashboard).getNextStartedActivity();
        assertFalse(recording.hasExtra("recId"));
        assertEquals(2, recording.getIntExtra("demoType", -1));
    }

    @Test
    public void aDemoCalibrationLeftDuringItsCountdownOpensAndShowsNothingLater() throws Exception {
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        ActivityController<CyclingCalibrationRight> right = Robolectric.buildActivity(CyclingCalibrationRight.class).setup();
        ActivityController<CyclingCalibrationLeft> left = Robolectric.buildActivity(CyclingCalibrationLeft.class).setup();
        // Each step is started, backed out of during its countdown, and then taken through pause,
        // stop and destroy.
        for (ActivityController<? extends Activity> step : List.of(right, left)) {
            step.get().findViewById(R.id.startButton).performClick();
            step.get().onBackPressed();
            step.pause().stop().destroy();
        }
        // Destroying each step shuts down its text-to-speech engine.
        assertTrue(shadowOf(right.get().ttsobj).isShutdown() && shadowOf(left.get().ttsobj).isShutdown());
        // Runs the looper past the steps' 15 s and 1 s more, so any countdown still pending would
        // have fired by now. Neither a next screen nor a dialog may appear.
        idle(15000 + 1000);
        assertNull(shadowOf(right.get()).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anInsoleLostBeforeAnyCountdownLeavesTheRecordingWithoutSaving() throws Exception {
        StandInInsole[] insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        CyclingRecordingActivity rec = openRecording(0);
        // The right insole goes out of range before any countdown, which brings up a dialog.
        insoles[1].setInRange(false);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(rec.isFinishing());
        assertEquals(0, Screens.rows("select id from CyclingExercise").size());
    }

    @Test
    public void theScreenshotMakesTheDashboardsFolder() throws Exception {
        // Stores one type-0 session with a single recording, which the dashboard below opens as
        // recId 1.
        storeSession(0, new int[]{80, 150, 170, 30});
        CyclingRecordingDashboard dashboard = Robolectric.buildActivity(CyclingRecordingDashboard.class,
                new Intent().putExtra("recId", 1)).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.action_screenshot);

        // No dashboards folder exists before the screenshot, so exactly one file in it shows that
        // the screenshot made the folder.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "RPM2/dashboards").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("cycle-recording-"));
        assertEquals("Dashboard saved for sharing", dialogMessage());
    }

    @Test
    public void theHistoryListsTheSessionsOfATypeWithTheirAverages() throws Exception {
        // Two sessions of type 1 and one of type 3, which the interval history leaves out.
        storeSession(1, new int[]{80, 150, 170, 30}, new int[]{40, 100, 60, 70});
        int latest = storeSession(1, new int[]{90, 200, 150, 30}, new int[]{70, 100, 250, 60});
        storeSession(3, new int[]{99, 500, 500, 30});
        Activity hub = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ((LinearLayout) hub.findViewById(R.id.hub_tiles)).getChildAt(0).performClick();
        Activity types = Screens.next(hub);
        types.findViewById(R.id.cycling_interval_layout).performClick();

        CyclingRecordingHistory history = Screens.next(types);
        ListView list = history.findViewById(R.id.cyclingExercisesList);
        assertEquals(2, list.getCount());
        // newest first; power is left + right averaged over the recordings: (200 + 150 + 100 + 250) / 2
        assertEquals("Cad - 80 Power - 350", text(list.getChildAt(0), R.id.recording_metrics));
        // The older session: cadence (80 + 40) / 2 = 60, power (150 + 170 + 100 + 60) / 2 = 240.
        assertEquals("Cad - 60 Power - 240", text(list.getChildAt(1), R.id.recording_metrics));
        // The chart runs oldest first, while the list runs newest first.
        assertEquals(List.of(240f, 350f), values(history.data.getDataSets().get(0).getEntries()));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // List row 0 opens the exercise dashboard of the latest session.
        assertEquals(latest, shadowOf(history).getNextStartedActivity().getIntExtra("exercId", -1));
    }

    @Test
    public void theOptionsSetTheSprintThatARecordingRuns() throws Exception {
        Activity hub = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        ((LinearLayout) hub.findViewById(R.id.hub_tiles)).getChildAt(0).performClick();
        Activity options = Screens.next(hub);
        // Each pair is a spinner and the position to select. The stored preferences below read 5,
        // 10, 30, 4, 2 and 9 from these positions.
        int[][] choices = {{R.id.interval_duration_spinner, 2}, {R.id.sprint_duration_spinner, 0},
                {R.id.time_trial_duration_spinner, 1}, {R.id.interval_repetitions_spinner, 3},
                {R.id.sprint_repetitions_spinner, 1}, {R.id.crank_spinner, 8}};
        for (int[] choice : choices) {
            ((Spinner) options.findViewById(choice[0])).setSelection(choice[1]);
            // Lets the spinner's selection listener run before the next spinner is set.
            idle(0);
        }
        assertEquals("5 10 30 4 2 9", prefs.getInt("com.jallador.RPM2.time_cycling_interval", 0) + " "
                + prefs.getInt("com.jallador.RPM2.time_cycling_sprint", 0) + " "
                + prefs.getInt("com.jallador.RPM2.time_cycling_time_trial", 0) + " "
                + prefs.getInt("com.jallador.RPM2.rep_cycling_interval", 0) + " "
                + prefs.getInt("com.jallador.RPM2.rep_cycling_sprint", 0) + " "
                + prefs.getInt("com.jallador.RPM2.cycling_crank", 0));

        StandInInsole[] insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        for (StandInInsole insole : insoles) {
            // 100 on F1 and F2 of both feet, and nothing on F3 and F4.
            insole.source = pedalling(100, 100, 0, 0);
        }
        // Tile 2 is the sprint type, which stores exercise_id 2.
        CyclingRecordingActivity rec = openRecording(2);
        record(rec, insoles, 9); // the sprint stops itself at 10 s
        idle(1000);
        // A new 3 s countdown starts between reps. Its first value, 3, shows the gap before the
        // second rep.
        Screens.waitFor(() -> "3".equals(text(rec, R.id.count_down_timer)));
        assertEquals("Rep 1 of 2", text(rec, R.id.repText));
        record(rec, insoles, 9);
        stopped(rec);
        // a snapshot a second, but none on the tick that ends a rep (it resets the chronometer first)
        assertEquals("2 18", Screens.rows("select exercise_id, num_recordings from CyclingExercise").get(0));
        // each rep's first tick comes before its own window is full; then it reads the steady 60 rpm
        List<String> rows = Screens.rows("select cadence, left_power, right_power from CyclingRecording order by id");
        // Rows 0 and 9 are each rep's first tick, taken before that rep's window is full.
        for (int i = 0; i < 18; i++) {
            assertEquals("row " + i, i % 9 == 0 ? "0" : "60", rows.get(i).split(" ")[0]);
        }
        // 180 mm cranks: 503 W a sensor, two sensors, halved
        assertEquals("60 503 503", rows.get(17));
    }

    @Test
    public void calibrationStoresOffsetsAndMultipliersFromBothFeet() throws Exception {
        StandInInsole[] insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        ExerciseActivity exercises = ConnectionTest.connectBoth();
        ListView drawer = exercises.findViewById(R.id.navList);
        // Drawer entry 3 leads to a hub whose first tile starts the calibration.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        Activity hub = Screens.next(exercises);
        ((LinearLayout) hub.findViewById(R.id.hub_tiles)).getChildAt(0).performClick();
        Activity weight = Screens.next(hub);
        // Next with no weight entered stays on the step
        weight.findViewById(R.id.nextButton).performClick();
        assertFalse(weight.isFinishing());
        ((EditText) weight.findViewById(R.id.weightInput)).setText("100");
        weight.findViewById(R.id.nextButton).performClick();

        // left foot raised: left unloaded, right loaded
        Activity right = Screens.next(weight);
        // Right step: the left foot reads 20 and 20 unloaded, which become its offsets, and the
        // right foot reads 230 and 130 loaded. The step is done once it has queued the next
        // screen.
        calibrate(right, insoles, new int[]{20, 20}, new int[]{230, 130},
                () -> shadowOf(right).peekNextStartedActivity() != null);
        Activity left = Screens.next(right);
        // The left step receives the right step's results as extras, here the left F1 offset of
        // 20.
        assertEquals(20.0, left.getIntent().getDoubleExtra("left1Up", 0), 0);
        // right foot raised: left loaded, right unloaded; it ends in a dialog
        calibrate(left, insoles, new int[]{320, 120}, new int[]{30, 30}, () -> ShadowDialog.getLatestDialog() != null);
        // the right step's two stop replies opened the left step once
        assertEquals(null, shadowOf(right).getNextStartedActivity());

        float[] stored = new float[12];
        String[] keys = {"offset_left_1", "offset_left_2", "offset_right_1", "offset_right_2", "multiplier_left_1",
                "multiplier_left_2", "multiplier_right_1", "multiplier_right_2", "cali_left_min", "cali_right_value",
                "cali_left_value", "cali_right_min"};
        // Worked check of the expected values. Each multiplier is net × weight / total², e.g. 300
        // × 100 / 400² = 0.1875 and 200 × 100 / 300² = 200/900. The minimums are the unloaded
        // sums, 20 + 20 = 40 and 30 + 30 = 60. The values are weight over the loaded raw sums, 100
        // / (230 + 130) and 100 / (320 + 120).
        for (int i = 0; i < keys.length; i++) {
            stored[i] = prefs.getFloat("com.jallador.RPM2." + keys[i], -1);
        }
        // nets: left 300 and 100 of 400, right 200 and 100 of 300; weight 100
        assertArrayEquals(new float[]{20, 20, 30, 30, 0.1875f, 0.0625f, 200f / 900,
                100f / 900, 40, 100f / 360, 100f / 440, 60}, stored, 1e-5f);
        // The dialog shows 0.1875 and 0.0625 to two decimal places.
        assertTrue(dialogMessage().startsWith("Left F1 Weight: 0.19, Left F2 Weight: 0.06"));
    }

    @Test
    public void theCalibrationAverageLeavesOut250SamplesAtEachEnd() {
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        CyclingCalibrationRight step = Robolectric.buildActivity(CyclingCalibrationRight.class).setup().get();
        ArrayList<Integer> samples = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            // 250 samples of 4000 at each end surround 500 samples alternating 10 and 11, whose
            // mean is 10.5. Any 4000 left in the average would pull the result far from 10.5.
            samples.add(i < 250 || i >= 750 ? 4000 : 10 + i % 2);
        }
        assertEquals(10.5, step.middleAverage(samples), 1e-9);
        // With only 500 samples, leaving out 250 at each end leaves none, and the result is 0.
        assertEquals(0, step.middleAverage(new ArrayList<>(samples.subList(0, 500))), 0);
    }

    /** Taps Connect and the Cycling tile, then the tile of the given cycling type. */
    private static CyclingRecordingActivity openRecording(int type) throws Exception {
        // Connects both insoles, then taps the Cycling tile on the exercise hub.
        ExerciseActivity hub = ConnectionTest.connectBoth();
        hub.findViewById(R.id.cycling_activity_layout).performClick();
        Activity cycling = Screens.next(hub);
        // Indexed by cycling type: 0 distance, 1 interval, 2 sprint, 3 time trial.
        int[] tiles = {R.id.cycling_distance_layout, R.id.cycling_interval_layout, R.id.cycling_sprint_layout,
                R.id.cycling_time_trial_layout};
        cycling.findViewById(tiles[type]).performClick();
        return inFront(Screens.next(cycling));
    }

    /**
     * Robolectric's windows report GONE, and a Chronometer ticks only in a shown window: show the
     * recording screen's window to its chronometer, as the phone does for the screen in front.
     */
    private static CyclingRecordingActivity inFront(CyclingRecordingActivity rec) {
        rec.timer.dispatchWindowVisibilityChanged(View.VISIBLE);
        return rec;
    }

    /**
     * Taps to start a rep and runs its 3 s countdown. The insoles' clocks are held back so that
     * the first tick comes before the rep's 300-sample window is full; then 3 s of strokes fill it
     * and `ticks` more seconds pass.
     */
    private static void record(CyclingRecordingActivity rec, StandInInsole[] insoles, int ticks) throws Exception {
        // Counts before the tap, so the wait below sees exactly one more start on each insole.
        int starts = insoles[1].count(6);
        rec.findViewById(R.id.cycling_recording_screen).performClick();
        Screens.waitFor(() -> insoles[0].count(6) == starts + 1 && insoles[1].count(6) == starts + 1);
        for (StandInInsole insole : insoles) {
            // Sets each insole's clock back 60 s, so the first tick after the countdown finds the
            // window short of 300 samples.
            insole.elapse(-60000);
        }
        // The chronometer becomes visible once the 3 s countdown is over.
        Screens.waitFor(100, () -> rec.timer.getVisibility() == View.VISIBLE);
        idle(1200);
        for (StandInInsole insole : insoles) {
            // Moving 63 s forward undoes the 60 s hold-back and adds 3 s of strokes, which fills
            // the 300-sample window.
            insole.elapse(63000);
        }
        // Waits until the recording reads 60 rpm, then runs the requested number of ticks.
        Screens.waitFor(() -> (int) ReflectionHelpers.getField(rec, "minCadence") == 60);
        idle(1000L * ticks);
    }

    /** Lets the delayed stop reach the insoles and returns the dashboard the recording then opens. */
    private static Intent stopped(Activity rec) throws Exception {
        // One second of looper time lets the delayed stop run. The dashboard is opened only after
        // the insoles reply.
        idle(1000);
        Screens.waitFor(() -> shadowOf(rec).peekNextStartedActivity() != null);
        Intent next = shadowOf(rec).getNextStartedActivity();
        assertEquals(CyclingExerciseDashboard.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts a calibration step with the two feet's F1 and F2 and lets it stream 15 s, until it is done. */
    private static void calibrate(Activity step, StandInInsole[] insoles, int[] left, int[] right, BooleanSupplier done)
            throws Exception {
        // F1 and F2 are fixed for each foot; every other value is 0.
        insoles[0].source = millis -> new int[]{left[0], left[1], 0, 0, 0, 0, 0, 0, 0, 0};
        insoles[1].source = millis -> new int[]{right[0], right[1], 0, 0, 0, 0, 0, 0, 0, 0};
        step.findViewById(R.id.startButton).performClick();
        // both insoles started: each reply posts the request for its first samples 200 ms on
        Screens.waitFor(() -> (int) ReflectionHelpers.getField(step, "leftState") == 2
                && (int) ReflectionHelpers.getField(step, "rightState") == 2);
        // Poll counts taken before the clocks move, so the wait below can see more than 11 new
        // polls on each insole.
        int[] polls = {insoles[0].count(53), insoles[1].count(53)};
        for (StandInInsole insole : insoles) {
            // 10 s on each insole's clock gives the step its samples to average.
            insole.elapse(10000);
        }
        Screens.waitFor(10, () -> insoles[0].count(53) > polls[0] + 11 && insoles[1].count(53) > polls[1] + 11);
        // Runs the looper past the step's 15 s and 1 s more, so it finishes and moves on.
        idle(15000 + 1000);
        Screens.waitFor(done);
    }

    /**
     * Stores a session of the given type as a recording would, each recording {cadence, left power,
     * right power, elapsed s} with forces lf1..4 = clock..clock+3 and rf1..4 = clock+3..clock+6;
     * returns its id.
     */
    private static int storeSession(int type, int[]... recordings) {
        try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication())) {
            // The exercise row gets 130000, the type, the number of recordings and the current
            // time.
            int exercise = (int) CyclingExercise.setData(db, 130000, type, recordings.length, System.currentTimeMillis());
            for (int[] r : recordings) {
                int recording = (int) CyclingRecording.setData(db, r[0], exercise, r[1], r[2], r[3]);
                // Twelve force rows per recording, one for each clock position from 0 to 11.
                for (int clock = 0; clock < 12; clock++) {
                    CyclingForce.setData(db, clock, recording, clock, clock + 1, clock + 2, clock + 3,
                            clock + 3, clock + 4, clock + 5, clock + 6);
                }
            }
            return exercise;
        }
    }

    private static List<Float> values(List<Entry> entries) {
        List<Float> values = new ArrayList<>();
        for (Entry e : entries) {
            // getVal is each chart entry's y value, so the list follows the chart's order.
            values.add(e.getVal());
        }
        return values;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the main looper by the given time and runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
