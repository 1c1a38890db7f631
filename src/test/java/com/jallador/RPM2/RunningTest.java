/*
 * Tests the running screens and the RunningStreaming metrics under Robolectric. They drive them
 * with StandInInsole pairs, direct streamingDataAck calls, demo mode or rows written by storeRun.
 * Live tests pair and connect both insoles, tap to start, wait in started until both sides answer,
 * then move the insoles on with stream and the app's clock with idle. Afterwards they read text
 * views, stored rows and preferences back. STRIDE and window describe the same gait of a 500 ms
 * step with 250 ms down, so several checks expect cadence 120 and ground time 310 from it.
 */
package com.jallador.RPM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgNum;
import com.garmin.fit.SessionMesg;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.LineDataSet;
import com.jallador.algorithm.RunningStreaming;
import com.jallador.database.DBHelper;
import com.jallador.database.RunningExercise;
import com.jallador.database.RunningRecording;
import com.jallador.stubs.StandInInsole;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import androidx.appcompat.app.AlertDialog;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Running: the live power run, its review and history, step and force calibration, the options. */
@RunWith(RobolectricTestRunner.class)
public class RunningTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.jallador.RPM2", 0);

    /** A foot down for 250 ms of every 500 ms (120 steps a minute), every sensor at 500. */
    private static final StandInInsole.SampleSource STRIDE = millis -> millis % 500 < 250
            ? new int[]{500, 500, 500, 500, 0, 0, 0, 0, 0, 0} : new int[10];

    @Before
    public void voidInserts() {
        // Calls VoidInserts on the shared InsoleManager before each test, ahead of any pairing.
        InsoleManager.getInstance(app).VoidInserts();
    }

    @Test
    public void livePowerRunStoresARowASecondAndOpensItsDashboard() throws Exception {
        // Both insoles run STRIDE. The run_100_layout tile opens the 100 m recording, which passes
        // through shown so its chronometer ticks.
        StandInInsole[] insoles = striding();
        ExerciseActivity hub = ConnectionTest.connectBoth();
        hub.findViewById(R.id.running_activity_layout).performClick();
        RunningActivity list = Screens.next(hub);
        list.findViewById(R.id.run_100_layout).performClick();
        RunningRecordingActivity run = shown(Screens.next(list));

        // The tap asks both insoles to start, and started returns once leftState and rightState
        // both read 2.
        run.findViewById(R.id.running_recording_screen).performClick();
        started(run);
        // the countdown, which asks for the first samples, from when both replies have posted it
        Screens.waitFor(100, () -> run.timer.getVisibility() == android.view.View.VISIBLE);
        // Three seconds of samples, then one second of app time for the display to update. The
        // shown cadence is expected between 120 and 139, and the power as whole watts above zero.
        stream(insoles, 3000);
        idle(1000);
        int shownCadence = Integer.parseInt(text(run, R.id.cadenceText));
        assertTrue(shownCadence >= 120 && shownCadence < 140);
        assertTrue(text(run, R.id.totalPowerText).matches("[1-9][0-9]*w"));
        idle(21000); // 20 s is the 100 m run's time, then a second before the stop
        // Waits until the run has stopped itself and queued its dashboard.
        Screens.waitFor(() -> Shadows.shadowOf(run).peekNextStartedActivity() != null);
        RunningExerciseDashboard dashboard = Screens.next(run);

        // The dashboard receives the new exercise's id as exercId.
        RunningExercise exercise = RunningExercise.getIdData(new DBHelper(app), dashboard.getIntent().getIntExtra("exercId", -1));
        assertEquals(1, exercise.exercise_id);
        assertEquals(0, exercise.run_type);
        assertEquals(20, exercise.num_recordings);
        // One RunningRecording row is expected per second of the 20 s run, with elapsed_time
        // counting 1 to 20 in order.
        Cursor rows = query("select elapsed_time, cadence, flighttime_left, power_left, power_right"
                + " from RunningRecording where running_exercise_id = " + exercise.RunningExercise_ID);
        assertEquals(20, rows.getCount());
        for (int second = 1; rows.moveToNext(); second++) {
            assertEquals(second, rows.getInt(0));
            assertTrue(rows.getInt(1) >= 120 && rows.getInt(1) < 140);
            assertTrue(Math.abs(rows.getInt(2) - 190) <= 10); // 250 ms lifted, less the smoothing
            assertTrue(rows.getInt(3) > 0 && rows.getInt(4) > 0);
        }
        // The dashboard lists the same 20 rows.
        assertEquals(20, ((ListView) dashboard.findViewById(R.id.cyclingExercisesList)).getCount());
    }

    @Test
    public void aRunIsSavedOnceAndNotWhenStoppedBeforeItsCountdownEnds() throws Exception {
        StandInInsole[] insoles = striding();
        ConnectionTest.connectBoth();
        RunningRecordingActivity early = Robolectric.buildActivity(RunningRecordingActivity.class).setup().get();
        early.findViewById(R.id.running_recording_screen).performClick();
        started(early);
        early.findViewById(R.id.running_recording_screen).performClick(); // a second tap during the countdown
        idle(1000); // the stop follows the tap by a second
        // A stop during the countdown finishes the screen. The count checked below shows that this
        // run stored no row.
        Screens.waitFor(early::isFinishing);

        RunningRecordingActivity run = shown(Robolectric.buildActivity(RunningRecordingActivity.class).setup().get());
        run.findViewById(R.id.running_recording_screen).performClick();
        started(run);
        Screens.waitFor(100, () -> run.timer.getVisibility() == android.view.View.VISIBLE);
        idle(2000);
        insoles[0].setInRange(false); // both drop: a dialog each, whose Ok saves the run
        insoles[1].setInRange(false);
        // Each of the two out-of-range reports must show its own dialog before any button is
        // pressed.
        Screens.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
            // idle(0) runs what the click queued before the next dialog's button is pressed.
            idle(0);
        }
        // Two Oks give one RunningExercise row in all, with the early run adding none, and one
        // started dashboard, as the second getNextStartedActivity finds none.
        assertEquals(java.util.List.of("1"), Screens.rows("select count(*) from RunningExercise"));
        assertNotNull(Shadows.shadowOf(run).getNextStartedActivity());
        assertNull(Shadows.shadowOf(run).getNextStartedActivity());
    }

    @Test
    public void demoRunShowsValuesAndOpensTheDemoDashboardWithoutRows() throws Exception {
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        // With runningType 1 in demo mode, the screen makes its own values and shows a cadence
        // between 80 and 99 after 5 s.
        RunningRecordingActivity run = shown(Robolectric.buildActivity(RunningRecordingActivity.class,
                new Intent().putExtra("runningType", 1)).setup().get());
        run.findViewById(R.id.running_recording_screen).performClick();
        idle(5000);
        int cadence = Integer.parseInt(text(run, R.id.cadenceText));
        assertTrue(cadence >= 80 && cadence < 100);

        idle(19000); // 20 s is the 100 m run's time
        // After 24 s of app time the demo dashboard starts with demoType 1, the same as
        // runningType, and the table stays empty.
        Intent next = Shadows.shadowOf(run).getNextStartedActivity();
        assertEquals(RunningExerciseDashboard.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("demoType", -1));
        assertEquals(0, query("select * from RunningExercise").getCount());
    }

    @Test
    public void reviewListsTheRowsAndOpensARecording() throws Exception {
        // Two rows of {elapsed, cadence, left power, right power}; storeRun fills flight 200,
        // ground 300 and step 500 on both sides.
        int id = storeRun(1, 0, new int[]{1, 120, 300, 310}, new int[]{2, 130, 320, 330});
        RunningExerciseDashboard dashboard = Robolectric.buildActivity(RunningExerciseDashboard.class,
                new Intent().putExtra("exercId", id)).setup().get();
        ListView rows = dashboard.findViewById(R.id.cyclingExercisesList);
        assertEquals(2, rows.getCount());
        // Data set 0 charts each row's total power, so its second entry is 320 + 330 = 650.
        LineDataSet power = dashboard.data.getDataSets().get(0);
        assertEquals(650, power.getEntries().get(1).getVal(), 0);

        // Tapping row 1 opens that recording's dashboard, which shows its powers, step and flight
        // times and a bar chart whose left entry 2 is the ground time, 300.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, rows.getItemIdAtPosition(1));
        RunningRecordingDashboard recording = Screens.next(dashboard);
        assertEquals("320", text(recording, R.id.left_power_text));
        assertEquals("330", text(recording, R.id.right_power_text));
        assertEquals("500.0", text(recording, R.id.left_step_text));
        assertEquals("200.0", text(recording, R.id.right_flight_text));
        BarDataSet left = recording.data.getDataSets().get(0);
        assertEquals(300, left.getEntries().get(2).getVal(), 0); // ground time

        // without an exercise id the rows are samples, whose recordings open without an id
        RunningExerciseDashboard sample = Robolectric.buildActivity(RunningExerciseDashboard.class).setup().get();
        // Without exercId the dashboard lists sample rows, and opening one shows three entries in
        // its data set 0.
        rows = sample.findViewById(R.id.cyclingExercisesList);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(3, ((RunningRecordingDashboard) Screens.next(sample)).data.getDataSets().get(0).getEntries().size());
    }

    @Test
    public void powerHistoryListsThePowerRunsOfAType() throws Exception {
        // Two type 3 runs of run type 0 are written. A type 1 run and a type 3 run of run type 1
        // are added, and the 400 m list must leave both out.
        int first = storeRun(3, 0, new int[]{1, 100, 200, 200}, new int[]{2, 110, 300, 300});
        int second = storeRun(3, 0, new int[]{1, 90, 100, 100});
        storeRun(1, 0, new int[]{1, 120, 700, 700});
        storeRun(3, 1, new int[]{1, 120, 700, 700});
        Activity hub = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ((LinearLayout) hub.findViewById(R.id.hub_tiles)).getChildAt(1).performClick();
        // History tile 1 opens RunningPowerHistory, and its run_400_layout tile lists the type 3
        // runs of run type 0.
        RunningPowerHistory types = Screens.next(hub);
        types.findViewById(R.id.run_400_layout).performClick();
        RunningRecordingHistory history = Screens.next(types);
        // Both of the list's cursors are already closed once setup is done.
        assertTrue(history.queryExercise.isClosed() && history.queryRecording.isClosed());

        ListView rows = history.findViewById(R.id.cyclingExercisesList);
        assertEquals(2, rows.getCount());
        // Item ids are exercise ids, so the second run stored sitting at position 0 shows the list
        // runs newest first.
        assertEquals(second, rows.getItemIdAtPosition(0)); // newest first
        // Row 1 shows the first run's averages. Cadence is (100 + 110)/2 = 105. Power is 200 + 200
        // = 400 and 300 + 300 = 600 per row, averaging 500.
        assertEquals("Cad - 105 Power - 500", text(rows.getAdapter().getView(1, null, rows), R.id.recording_metrics));
        // The tap opens that run's exercise dashboard, with its id as exercId.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, first);
        RunningExerciseDashboard dashboard = Screens.next(history);
        assertEquals(first, dashboard.getIntent().getIntExtra("exercId", -1));
    }

    @Test
    public void stepCalibrationStoresTheStepLengthOfTheChosenDistance() throws Exception {
        // Both insoles run STRIDE, so each foot steps every 500 ms. The 400 m chosen in the
        // spinner is what the dashboard and the step length use.
        StandInInsole[] insoles = striding();
        ConnectionTest.connectBoth();
        Activity options = Robolectric.buildActivity(RunCalibrationOptions.class).setup().get();
        options.findViewById(R.id.step_layout).performClick();
        RunningCalibration distance = Screens.next(options);
        ((Spinner) distance.findViewById(R.id.calibration_running_spinner)).setSelection(1); // 400 m
        idle(0);
        distance.findViewById(R.id.nextButton).performClick();
        RunningCalibrationRecording recording = shown(Screens.next(distance));

        recording.findViewById(R.id.recordingScreen).performClick();
        started(recording);
        idle(1000); // the first tick asks for samples
        stream(insoles, 5000);
        // The 1 s before the stream plus these 59 s make the run 60 s, shown as 01:00.
        idle(59000);
        recording.findViewById(R.id.recordingScreen).performClick();
        Screens.waitFor(() -> Shadows.shadowOf(recording).peekNextStartedActivity() != null);
        RunningCalibrationDashboard dashboard = Screens.next(recording);

        assertEquals("01:00", text(dashboard, R.id.time_text_box));
        assertEquals("400 Meters", text(dashboard, R.id.distance_text_box));
        int steps = Integer.parseInt(text(dashboard, R.id.steps_text_box));
        assertTrue(steps > 0);
        // The stored step length is the chosen 400 m over the counted steps.
        assertEquals(400f / steps, prefs.getFloat("com.jallador.RPM2.stepdistance", 0), 1e-6);
    }

    @Test
    public void stepCalibrationStoppedBeforeAnySampleKeepsTheStoredStepLength() throws Exception {
        // A step length is stored beforehand. A stop before any sample gives 0 steps, and the
        // stored 1.5 must remain rather than be replaced by a length over zero steps.
        prefs.edit().putFloat("com.jallador.RPM2.stepdistance", 1.5f).commit();
        StandInInsole.pairBoth(app);
        ConnectionTest.connectBoth();
        RunningCalibrationRecording recording = Robolectric.buildActivity(RunningCalibrationRecording.class).setup().get();
        recording.findViewById(R.id.recordingScreen).performClick();
        started(recording);
        recording.findViewById(R.id.recordingScreen).performClick(); // before the first tick asks for samples
        Screens.waitFor(() -> Shadows.shadowOf(recording).peekNextStartedActivity() != null);
        RunningCalibrationDashboard dashboard = Screens.next(recording);
        assertEquals("0", text(dashboard, R.id.steps_text_box));
        assertEquals(1.5f, prefs.getFloat("com.jallador.RPM2.stepdistance", 0), 0);
    }

    @Test
    public void forceCalibrationStoresWhatTheRunReads() throws Exception {
        StandInInsole[] insoles = StandInInsole.pairBoth(app);
        ConnectionTest.connectBoth();
        Activity options = Robolectric.buildActivity(RunCalibrationOptions.class).setup().get();
        options.findViewById(R.id.force_layout).performClick();
        RunningForceCalibration weight = Screens.next(options);
        weight.findViewById(R.id.nextButton).performClick(); // no weight yet: the screen stays
        assertFalse(weight.isFinishing());
        ((EditText) weight.findViewById(R.id.weightInput)).setText("80");
        // With a weight of 80, next opens the first of the two 15 s force screens.
        weight.findViewById(R.id.nextButton).performClick();

        // first the left foot is raised and the right carries the weight, then the other way round
        Activity right = calibrate(Screens.next(weight), insoles, 25, 500);
        // First screen: the left sum 4 × 25 = 100 becomes cali_left_min_running, and 80/(4 × 500)
        // = 80/2000 becomes the right multiplier. Second screen: 80/(4 × 400) = 80/1600 becomes
        // the left multiplier, and 4 × 30 = 120 the right min.
        calibrate(Screens.next(right), insoles, 400, 30);
        // After the second screen a dialog is expected to be showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(80f / 2000, prefs.getFloat("com.jallador.RPM2.cali_right_value_running", 0), 1e-6);
        assertEquals(100f, prefs.getFloat("com.jallador.RPM2.cali_left_min_running", 0), 1e-6);
        assertEquals(80f / 1600, prefs.getFloat("com.jallador.RPM2.cali_left_value_running", 0), 1e-6);
        assertEquals(120f, prefs.getFloat("com.jallador.RPM2.cali_right_min_running", 0), 1e-6);
    }

    /** Runs one 15 s force calibration screen with each sensor of the left and right insole at the given values. */
    private static Activity calibrate(Activity screen, StandInInsole[] insoles, int left, int right) throws Exception {
        // The sources are set before the start, so every sample of this screen carries these
        // values.
        insoles[0].source = millis -> new int[]{left, left, left, left, 0, 0, 0, 0, 0, 0};
        insoles[1].source = millis -> new int[]{right, right, right, right, 0, 0, 0, 0, 0, 0};
        // both stop replies may see both sides stopped and start the next screen twice
        while (Shadows.shadowOf(screen).getNextStartedActivity() != null) {
            continue; // dropped
        }
        screen.findViewById(R.id.startButton).performClick();
        started(screen);
        idle(300); // the first request follows the start by 200 ms
        stream(insoles, 7000); // over 500 samples a side: the calibration leaves out 250 at each end
        // This runs past the screen's 15 s; the wait then ends when the screen either starts the
        // next screen or shows its dialog.
        idle(16000);
        Screens.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != null);
        // The screen is returned so the caller can hand it to Screens.next.
        return screen;
    }

    @Test
    public void demoForceCalibrationGoesOnToTheLeftRunningScreen() {
        // In demo mode the right running screen starts the left one after its 15 s countdown, with
        // no insoles.
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        ForceCalibrationRightRunning right = Robolectric.buildActivity(ForceCalibrationRightRunning.class).setup().get();
        right.findViewById(R.id.startButton).performClick();
        idle(16000);
        assertEquals(ForceCalibrationLeftRunning.class.getName(),
                Shadows.shadowOf(right).getNextStartedActivity().getComponent().getClassName());

        // left during its countdown, the left screen shows nothing when the countdown would have ended
        ActivityController<ForceCalibrationLeftRunning> left = Robolectric.buildActivity(ForceCalibrationLeftRunning.class).setup();
        // Start, Back and destroy all happen during the left screen's countdown; its
        // text-to-speech is then expected to be shut down.
        left.get().findViewById(R.id.startButton).performClick();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        assertTrue(Shadows.shadowOf(left.get().ttsobj).isShutdown());
        idle(16000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forceCalibrationOfFewSamplesKeepsTheWholeSessionAverages() throws Exception {
        StandInInsole.pairBoth(app);
        ConnectionTest.connectBoth();
        // Both screens are fed directly through streamingDataAck for each side, so neither needs
        // insole traffic of its own.
        ForceCalibrationRightRunning right = Robolectric.buildActivity(ForceCalibrationRightRunning.class).setup().get();
        ForceCalibrationLeftRunning left = Robolectric.buildActivity(ForceCalibrationLeftRunning.class).setup().get();
        for (int batch = 0; batch < 100; batch++) { // 100 samples a side: middleAverage needs over 500
            for (boolean side : new boolean[]{true, false}) {
                right.streamingDataAck(side, new int[1], new int[][]{{100, 100, 100, 100}}, 1);
                left.streamingDataAck(side, new int[1], new int[][]{{100, 100, 100, 100}}, 1);
            }
        }
        // Both sides' stops end each screen. With under 500 samples a side, the factors come from
        // the whole-session average.
        for (boolean side : new boolean[]{true, false}) {
            right.stopExerciseCallback(side);
            left.stopExerciseCallback(side);
        }
        // Each sample sums to 400, so the multipliers are 100/400 and the offsets 400. The right
        // screen writes the right multiplier and the left offset, and the left screen the reverse.
        assertEquals(100f / 400, prefs.getFloat("com.jallador.RPM2.cali_right_value_running", 0), 1e-6);
        assertEquals(400f, prefs.getFloat("com.jallador.RPM2.cali_left_min_running", 0), 1e-6);
        assertEquals(100f / 400, prefs.getFloat("com.jallador.RPM2.cali_left_value_running", 0), 1e-6);
        assertEquals(400f, prefs.getFloat("com.jallador.RPM2.cali_right_min_running", 0), 1e-6);
    }

    @Test
    public void powerModeOffLeadsTheRunningRowsToTheOldRun() throws Exception {
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        // Options tile 1 opens RunningOptions, whose power switch starts checked.
        Activity hub = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        ((LinearLayout) hub.findViewById(R.id.hub_tiles)).getChildAt(1).performClick();
        RunningOptions options = Screens.next(hub);
        Switch power = options.findViewById(R.id.power_toggle);
        assertTrue(power.isChecked());
        power.performClick();
        // The click writes run_power_mode as false to the preferences straight away.
        assertEquals(false, prefs.getBoolean("com.jallador.RPM2.run_power_mode", true));

        RunningActivity list = Robolectric.buildActivity(RunningActivity.class).setup().get();
        // With power mode off, the 800 m tile opens RunningOldCalibration and passes runningType
        // 4.
        list.findViewById(R.id.run_800_layout).performClick();
        Intent old = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(RunningOldCalibration.class.getName(), old.getComponent().getClassName());
        assertEquals(4, old.getIntExtra("runningType", -1));
    }

    @Test
    public void fitExportCarriesTheAverageCadence() throws Exception {
        // Cadences 100 and 140 average 120, which is expected in the FIT file's session message.
        int id = storeRun(1, 0, new int[]{1, 100, 300, 300}, new int[]{2, 140, 300, 300});
        RunningExerciseDashboard dashboard = Robolectric.buildActivity(RunningExerciseDashboard.class,
                new Intent().putExtra("exercId", id)).setup().get();
        short[] cadence = new short[1];
        // createFit returns the written file. Decode calls the listener for each message, and only
        // the session message is read.
        try (FileInputStream fit = new FileInputStream(dashboard.createFit())) {
            new Decode().read(fit, mesg -> {
                if (mesg.getNum() == MesgNum.SESSION) {
                    cadence[0] = new SessionMesg(mesg).getAvgCadence();
                }
            });
        }
        assertEquals(120, cadence[0]);
        int empty = storeRun(1, 0); // a run stopped before its first second
        assertNotNull(Robolectric.buildActivity(RunningExerciseDashboard.class,
                new Intent().putExtra("exercId", empty)).setup().get().createFit());
    }

    @Test
    public void streamingMeasuresStepsFromTheLastThreeSeconds() {
        // 400 samples of window(175, 0, …) at 10 ms each are fed in chunks of 101, giving 4 s of
        // striding data.
        RunningStreaming streaming = new RunningStreaming();
        float[][] run = toFloats(window(175, 0, 400));
        for (int from = 0; from < run.length; from += 101) { // as stream polls hand them on
            int n = Math.min(101, run.length - from);
            streaming.addNewData(Arrays.copyOfRange(run, from, from + n), n);
        }
        streaming.calculateMetrics(app);
        // contact 250 ms a 500 ms step, widened by 30 ms each side by the 7-sample smoothing
        assertEquals(500, streaming.stepTime);
        assertEquals(310, streaming.groundTime);
        assertEquals(190, streaming.flightTime);
        assertEquals(120, streaming.cadence);
        // 2 steps/s x 2.032 m x mean smoothed force 105000 / 294
        assertEquals(1450, streaming.power);

        // Power scales with the stored step length; 2.5 m gives 1785.
        prefs.edit().putFloat("com.jallador.RPM2.stepdistance", 2.5f).commit();
        streaming.calculateMetrics(app);
        assertEquals(1785, streaming.power);
        prefs.edit().putFloat("com.jallador.RPM2.stepdistance", 0.5f).commit(); // out of range: 2.032
        streaming.calculateMetrics(app);
        assertEquals(1450, streaming.power);

        // 300 zero samples are 3 s at 10 ms each and fill the whole window the metrics use, so no
        // step is found and cadence and power read 0.
        streaming.addNewData(toFloats(window(0, 0, 300)), 300);
        streaming.calculateMetrics(app);
        assertEquals(0, streaming.cadence);
        assertEquals(0, streaming.power);
    }

    @Test
    public void liveRunTakesTheStoredZeroAndMultiplierBeforeMeasuring() {
        prefs.edit().putFloat("com.jallador.RPM2.cali_left_min_running", 400)
                .putFloat("com.jallador.RPM2.cali_left_value_running", 0.5f).commit();
        RunningRecordingActivity run = Robolectric.buildActivity(RunningRecordingActivity.class).setup().get();
        // (450 - 400 / 4) x 0.5 = 175 down; (50 - 100) x 0.5 is below zero, so 0 lifted
        run.streamingDataAck(true, (int[]) null, window(450, 50, 300), 300);
        // After calibration the samples equal window(175, 0, 300), so the snapshot matches the
        // streaming test's cadence 120, ground time 310 and power 1450.
        run.takeSnapshot();
        assertEquals(120, (int) run.leftCadenceSnap.get(0));
        assertEquals(310, (int) run.leftGroundTimeSnap.get(0));
        assertEquals(1450, (int) run.leftPowerSnap.get(0));
    }

    @Test
    public void calibrationArithmetic() {
        // 600 sums in all: 250 high, then 100 of 40, then 250 high.
        ArrayList<Integer> sums = new ArrayList<>(Collections.nCopies(250, 9000));
        sums.addAll(Collections.nCopies(100, 40));
        sums.addAll(Collections.nCopies(250, 9000));
        ForceCalibrationRightRunning force = Robolectric.buildActivity(ForceCalibrationRightRunning.class).get();
        assertEquals(40, force.middleAverage(sums), 0); // 250 samples left out at each end
        // Exactly 500 samples leave nothing in the middle, and 0 is returned.
        assertEquals(0, force.middleAverage(new ArrayList<>(sums.subList(0, 500))), 0);

        // The step dashboard gets a distance of 100 m, a cadence of 60 and a time of 90 s.
        prefs.edit().putInt("com.jallador.RPM2.run_calibration_distance", 100).commit();
        RunningCalibrationDashboard step = Robolectric.buildActivity(RunningCalibrationDashboard.class,
                new Intent().putExtra("cadenceId", 60).putExtra("timeId", 90L)).setup().get();
        assertEquals("01:30", text(step, R.id.time_text_box));
        assertEquals("180", text(step, R.id.steps_text_box)); // 60 a minute a foot for 1.5 min, both feet
        // 100 m over 180 steps.
        assertEquals(100f / 180, prefs.getFloat("com.jallador.RPM2.stepdistance", 0), 1e-6);
    }

    /** Samples of four sensors: down (at `down` each) 250 ms of every 500 ms, from the 100th ms. */
    private static int[][] window(int down, int up, int count) {
        // Samples 10 to 34 of each 50 are down; at 10 ms a sample, that is 250 ms of every 500.
        int[][] samples = new int[count][];
        for (int i = 0; i < samples.length; i++) {
            int v = i % 50 >= 10 && i % 50 < 35 ? down : up;
            samples[i] = new int[]{v, v, v, v};
        }
        return samples;
    }

    private static float[][] toFloats(int[][] samples) {
        // Copies the samples into four-wide float rows, the form RunningStreaming.addNewData
        // takes.
        float[][] out = new float[samples.length][4];
        for (int i = 0; i < samples.length; i++) {
            for (int j = 0; j < 4; j++) {
                out[i][j] = samples[i][j];
            }
        }
        return out;
    }

    private StandInInsole[] striding() {
        // Index 0 is the left insole and 1 the right; both follow STRIDE in step with each other.
        StandInInsole[] insoles = StandInInsole.pairBoth(app);
        insoles[0].source = STRIDE;
        insoles[1].source = STRIDE;
        return insoles;
    }

    private int storeRun(int type, int runType, int[]... rows) {
        DBHelper db = new DBHelper(app);
        // Writes an exercise of 20000 ms with the given type, the row count, the runType and the
        // current time. The row id is narrowed to int for intent extras.
        int id = (int) RunningExercise.setData(db, 20000, type, rows.length, runType, System.currentTimeMillis());
        // Each row is {elapsed, cadence, left power, right power}; the fixed arguments give flight
        // 200, ground 300 and step 500 on both sides.
        for (int[] r : rows) {
            // cadence, elapsed, flight, ground, step and power per side
            RunningRecording.setData(db, r[1], r[0], 200, 200, 300, 300, 500, 500, r[2], r[3], 0, 0, 0, id);
        }
        return id;
    }

    private Cursor query(String sql) {
        // Opens a fresh helper's readable database for one raw query.
        return new DBHelper(app).getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * Moves both stand-ins on by that much and waits until the app has polled it all, running the
     * app's clock in small steps meanwhile, for what the insoles' start replies posted late.
     */
    private static void stream(StandInInsole[] insoles, long millis) throws InterruptedException {
        // count(53) is read as the polls each insole has had so far; the wait compares against
        // these counts from before the move.
        int[] polls = {insoles[0].count(53), insoles[1].count(53)};
        for (StandInInsole insole : insoles) {
            insole.elapse(millis);
        }
        // One more poll than each second moved, plus two: for 3000 ms each insole must see more
        // than 5 further polls.
        int more = (int) (millis / 1000) + 2;
        Screens.waitFor(5, () -> insoles[0].count(53) > polls[0] + more && insoles[1].count(53) > polls[1] + more);
    }

    /** Waits until both insoles have answered the start. */
    private static void started(Activity screen) throws InterruptedException {
        // leftState and rightState are read by reflection; a value of 2 on both is taken as both
        // sides having answered the start.
        Screens.waitFor(() -> ReflectionHelpers.<Integer>getField(screen, "leftState") == 2
                && ReflectionHelpers.<Integer>getField(screen, "rightState") == 2);
    }

    private static String text(Object screen, int id) {
        TextView view = screen instanceof Activity ? ((Activity) screen).findViewById(id)
                : ((android.view.View) screen).findViewById(id);
        return view.getText().toString();
    }

    /** Robolectric adds windows without the app-visible flag, and a Chronometer ticks only in a visible window. */
    private static <T extends Activity> T shown(T activity) {
        // Calls the view root's hidden dispatchAppVisibility(true); idle(0) then runs whatever
        // that queued on the main looper.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle(0);
        return activity;
    }

    private static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
