/*
 * Checks DownloadActivity and the flows that lead into it. In the old run, the calibration and
 * then the run each pass through a download before the next screen opens. Remote running and
 * cycling sessions are downloaded after a reconnect and then shown in their dashboards and
 * histories. Each test starts with both insoles paired in pairBoth, scripts their samples with
 * stride or forces, and moves two clocks: the insoles' own through elapse and the main looper
 * through idleFor. Results are read from the shared preferences, from the exercise and recording
 * tables through Screens.rows, and from the screens' text through Screens.describe.
 */
package com.jallador.RPM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** DownloadActivity and the flows that end in it: the old run, remote running and remote cycling. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.jallador.RPM2", 0);
    /**
     * Paired afresh before each test: index 0 is the left insole, 1 the right.
     */
    private StandInInsole[] insoles;

    @Before
    public void pairBoth() {
        InsoleManager.getInstance(app).VoidInserts();
        insoles = StandInInsole.pairBoth(app);
    }

    @Test
    public void oldRunCalibratesOnTheInsolesThenStoresItsWindow() throws Exception {
        // With run_power_mode off, the running tile leads to the old run calibration.
        prefs.edit().putBoolean("com.jallador.RPM2.run_power_mode", false).commit();
        for (int side = 0; side < 2; side++) {
            // per sensor 250 standing, 500 carrying the weight, 25 raised (right raised from 4 s, left from 8 s)
            int carry = 4000 + 4000 * side;
            insoles[side].source = millis -> forces(millis >= carry && millis < carry + 4000 ? 500
                    : millis >= 4000 && millis < 12000 ? 25 : 250);
        }
        Activity hub = ConnectionTest.connectBoth();
        hub.findViewById(R.id.running_activity_layout).performClick();
        Activity types = Screens.next(hub);
        types.findViewById(R.id.run_100_layout).performClick();
        Activity calibration = Screens.next(types);
        // The calibration records from its timer's second 0 to 16, which covers every phase above.
        record(calibration, 0, 16);
        // The calibration opens DownloadActivity, which then opens the run.
        Activity download = next(calibration);
        RunningOldRecordingActivity run = (RunningOldRecordingActivity) next(download);
        for (String side : new String[]{"left", "right"}) {
            assertEquals(0.05f, prefs.getFloat("com.jallador.RPM2.cali_" + side + "_value_running", 0), 1e-6);
            // A minimum of 100 matches the four sensors reading 25 each while raised.
            assertEquals(100f, prefs.getFloat("com.jallador.RPM2.cali_" + side + "_min_running", 0), 1e-3);
        }

        for (StandInInsole insole : insoles) {
            // raised, the sensors read the zero found above, which uncalibrated would count as ground contact
            insole.source = millis -> stride(millis, 25);
        }
        // The run_100 tile gives runningType 1.
        assertEquals(1, run.getIntent().getIntExtra("runningType", 0));
        record(run, 2, 8); // the 100 m window
        // Once both insoles reach state 3, 12 s of looper time lets the run pass through
        // DownloadActivity to its dashboard.
        Screens.waitFor(() -> run.leftState == 3 && run.rightState == 3);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Activity dashboard = next(next(run));
        int id = dashboard.getIntent().getIntExtra("exercId", -1);
        // exercise_id and run_type are 1, with one recording and one matching exercise row.
        assertEquals(Arrays.asList("1 1 1 1"), Screens.rows("select exercise_id, run_type, num_recordings, count(*)"
                + " from RunningExercise where id = ?", "" + id));
        // One window: cadence 60 from a step a second, elapsed 2, a steptime of 1000 on each side,
        // then the ground times, flight times and power of each side.
        assertEquals(Arrays.asList("60 2 1000 1000 440 440 560 560 81 81"), runningRows(id));

        ListView rows = dashboard.findViewById(R.id.cyclingExercisesList);
        // Row 0 opens the recording's detail, which lists the power of each side.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        String detail = Screens.describe(Screens.next(dashboard));
        assertTrue(detail, detail.contains("Power (L / R)\n  81\n  81\n"));
    }

    @Test
    public void oldRunHistoryListsTheRunsOfItsTypeAndOpensTheirDashboard() throws Exception {
        DBHelper db = new DBHelper(app);
        // A type-3 old run with one recording. Its fifth argument is 1, where the power run below
        // has 0.
        int id = (int) RunningExercise.setData(db, 20000, 3, 1, 1, System.currentTimeMillis());
        RunningRecording.setData(db, 88, 10, 300, 300, 400, 420, 700, 720, 90, 95, 0, 0, 0, id);
        RunningExercise.setData(db, 20000, 3, 1, 0, System.currentTimeMillis()); // a power run
        RunningExercise.setData(db, 20000, 2, 1, 1, System.currentTimeMillis()); // another type

        Activity hub = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ((LinearLayout) hub.findViewById(R.id.hub_tiles)).getChildAt(2).performClick();
        Activity types = Screens.next(hub);
        types.findViewById(R.id.run_400_layout).performClick();
        Activity history = Screens.next(types);
        ListView list = history.findViewById(R.id.cyclingExercisesList);
        // The run_400 tile lists only that run: the power run and the type-2 run are left out.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(Screens.describe(history).contains("Cad - 88 Steptime - 710"));
        RunningOldRecordingHistory shown = (RunningOldRecordingHistory) history; // its cursors closed once read
        assertTrue(shown.queryRecording.isClosed() && shown.queryExercise.isClosed());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Row 0 opens the dashboard for that run's id.
        assertEquals(id, Screens.next(history).getIntent().getIntExtra("exercId", -1));
    }

    @Test
    public void remoteRunningIsDownloadedIntoTheOldRunHistory() throws Exception {
        for (StandInInsole insole : insoles) {
            // Both insoles take a step a second, reading 0 while raised.
            insole.source = millis -> stride(millis, 0);
        }
        // Tile 1 of the Auto Exercise hub is remote running, which lands on the old run dashboard.
        Activity dashboard = remote(1);
        assertEquals(RunningOldExerciseDashboard.class, dashboard.getClass());
        int id = dashboard.getIntent().getIntExtra("exercId", -1);
        assertEquals(Arrays.asList("10 1 2 1"), Screens.rows("select exercise_id, run_type, num_recordings, count(*)"
                + " from RunningExercise where id = ?", "" + id));
        // the windows open at 13 s and 36 s
        assertEquals(Arrays.asList("60 13 1000 1000 460 460 540 540 1658 1658",
                "60 36 1000 1000 460 460 540 540 1658 1658"),
                runningRows(id));

        Activity types = Robolectric.buildActivity(RunningHistory.class).setup().get();
        // The remote tile of the running history lists the downloaded run.
        types.findViewById(R.id.run_remote_layout).performClick();
        assertTrue(Screens.describe(Screens.next(types)).contains("Cad - 60 Steptime - 1000"));
    }

    @Test
    public void remoteCyclingIsDownloadedIntoTheRemoteHistory() throws Exception {
        for (int side = 0; side < 2; side++) {
            // a crank turn a second, 100 lbs on F1 and on F2; 150 on the left F3, 50 on the right F4
            int f3 = 150 - 150 * side, f4 = 50 * side;
            // AccelX at index 7 is a sine with one period a second, hence 60 rpm.
            insoles[side].source = millis -> new int[]{100, 100, f3, f4, 0, 0, 0,
                    (int) (20000 * Math.sin(2 * Math.PI * millis / 1000.0)), 0, 0};
        }
        // Tile 0 of the Auto Exercise hub is remote cycling.
        Activity dashboard = remote(0);
        assertEquals(CyclingExerciseDashboard.class, dashboard.getClass());
        int id = dashboard.getIntent().getIntExtra("exercId", -1);
        // exercise_id 11 with two recordings, one for each window.
        assertEquals(Arrays.asList("11 2"), Screens.rows("select exercise_id, num_recordings from CyclingExercise"
                + " where id = ?", "" + id));
        // 100 lbs at 60 rpm on a 172.5 mm crank is 482 W a sensor; a side's F1 + F2 is stored halved
        assertEquals(Arrays.asList("60 482 482 13", "60 482 482 36"), Screens.rows("select cadence, left_power,"
                + " right_power, elapsed_time from CyclingRecording where cycling_exercise_id = ?", "" + id));

        ListView list = dashboard.findViewById(R.id.cyclingExercisesList);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Activity recording = Screens.next(dashboard);
        // Robolectric lays the screen out but does not draw it: draw the crank, which places its bars
        CanvasView crank = recording.findViewById(R.id.signature_canvas);
        crank.draw(new Canvas(Bitmap.createBitmap(crank.getWidth(), crank.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect bar = crank.rectangles.get(0);
        crank.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.centerX(), bar.centerY(), 0));
        Activity forces = Screens.next(recording);
        // of 600 lbs: the left F1 100, F3 150 and all its 350; the right F4 50
        String[] shares = {"16.7%", "25.0%", "58.3%", "8.3%"};
        // 600 = left 100 + 100 + 150 plus right 100 + 100 + 50. So left F1 is 100/600 = 16.7%, F3
        // 150/600 = 25.0%, the left total 350/600 = 58.3%, and right F4 50/600 = 8.3%.
        int[] labels = {R.id.textlf1, R.id.textlf3, R.id.left_total_force, R.id.textrf4};
        for (int i = 0; i < 4; i++) {
            assertEquals(shares[i], ((TextView) forces.findViewById(labels[i])).getText().toString());
        }

        Activity types = Robolectric.buildActivity(CyclingHistory.class).setup().get();
        types.findViewById(R.id.cycling_remote_layout).performClick();
        // The listed power, 964, is the two sides' 482 added together.
        assertTrue(Screens.describe(Screens.next(types)).contains("Cad - 60 Power - 964"));
    }

    @Test
    public void anInsoleDroppedDuringTheOldRunHandsTheRunTimeOnInSeconds() throws Exception {
        ConnectionTest.connectBoth();
        RunningOldRecordingActivity run = Robolectric.buildActivity(RunningOldRecordingActivity.class,
                new Intent().putExtra("runningType", 1)).setup().get();
        // The tap starts the run and shows a connecting dialog.
        run.findViewById(R.id.recordingScreen).performClick();
        run.runTimestamp -= 95000; // the run started 95 s ago
        Dialog connecting = ShadowDialog.getLatestDialog();
        // Dropping the left insole replaces the connecting dialog with another one.
        insoles[0].setInRange(false);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != connecting);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent download = Shadows.shadowOf(run).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        // a dropped link takes the app's reader a few seconds to notice
        assertEquals((System.currentTimeMillis() - run.runTimestamp) / 1000, download.getIntExtra("exerciseTime", 0), 1);
    }

    @Test
    public void anOldRunStoppedBeforeItsFirstWindowMovesOnAndSharesWithoutRows() throws Exception {
        ConnectionTest.connectBoth();
        RunningOldRecordingActivity run = Robolectric.buildActivity(RunningOldRecordingActivity.class,
                new Intent().putExtra("runningType", 1)).setup().get();
        // Two taps start and stop the run before its first window, and it still opens
        // DownloadActivity.
        run.findViewById(R.id.recordingScreen).performClick();
        run.findViewById(R.id.recordingScreen).performClick();
        assertEquals(DownloadActivity.class.getName(),
                Shadows.shadowOf(run).getNextStartedActivity().getComponent().getClassName());

        // such a run is stored with no recording rows
        int id = (int) RunningExercise.setData(new DBHelper(app), 1000, 1, 0, 1, System.currentTimeMillis());
        Activity dashboard = Robolectric.buildActivity(RunningOldExerciseDashboard.class,
                new Intent().putExtra("exercId", id)).setup().get();
        Screens.forgetSharedFolders();
        // Sharing a run with no recording rows still opens a chooser.
        Shadows.shadowOf(dashboard).clickMenuItem(R.id.action_cycling_share);
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(dashboard).getNextStartedActivity().getAction());
    }

    @Test
    public void inDemoModeTheDownloadGoesStraightOn() throws Exception {
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        ActivityController<RunningOldCalibration> screen = Robolectric.buildActivity(RunningOldCalibration.class,
                new Intent().putExtra("runningType", 4)).setup();
        RunningOldCalibration calibration = screen.get();
        // In demo mode, two taps take the calibration through the download to the run, which keeps
        // runningType 4.
        calibration.findViewById(R.id.recordingScreen).performClick();
        calibration.findViewById(R.id.recordingScreen).performClick();
        Activity run = Screens.next(Screens.next(calibration));
        assertEquals(RunningOldRecordingActivity.class, run.getClass());
        assertEquals(4, run.getIntent().getIntExtra("runningType", 0));
        screen.destroy(); // the finished calibration lets its speech engine go
        assertTrue(Shadows.shadowOf(calibration.ttsobj).isShutdown());

        Activity remote = Robolectric.buildActivity(RemoteCycling.class).setup().get();
        // In demo mode, remote cycling goes from Go to the reconnect screen and, after Connect, on
        // to a dashboard with exercId -1.
        remote.findViewById(R.id.go_button).performClick();
        Activity reconnect = Screens.next(remote);
        reconnect.findViewById(R.id.connect_button).performClick();
        Activity dashboard = Screens.next(Screens.next(reconnect));
        assertEquals(CyclingExerciseDashboard.class, dashboard.getClass());
        assertEquals(-1, dashboard.getIntent().getIntExtra("exercId", 0));
    }

    /** A step a second: 500 more on each sensor from 500 ms to 900 ms of it, the rest raised at the zero given. */
    private static int[] stride(long millis, int zero) {
        // With zero 25, the reading is 25 for millis 0 to 499 and 900 to 999 of each second, and
        // 525 from 500 to 899: 400 ms of load a second.
        return forces(millis % 1000 >= 500 && millis % 1000 < 900 ? zero + 500 : zero);
    }

    private static int[] forces(int f) {
        // All four force sensors read f, and the remaining six values are 0.
        return new int[]{f, f, f, f, 0, 0, 0, 0, 0, 0};
    }

    /** Waits for the screen to open its next one and opens it. */
    private static Activity next(Activity screen) throws Exception {
        Screens.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        return Screens.next(screen);
    }

    /** Taps the recording screen and lets the insoles record from second start to stop of its timer. */
    private void record(Activity screen, int start, int stop) throws Exception {
        // Left start count before the tap, so the wait below sees both insoles rise past it.
        int started = insoles[0].count(6);
        // Robolectric leaves the window hidden (app visibility off), which stops a Chronometer
        screen.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        screen.findViewById(R.id.recordingScreen).performClick();
        // Runs the looper half a second past the start second. For example, record(run, 2, 8)
        // idles 2.5 s, then moves both insole clocks and the looper on by 6 s.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start * 1000 + 500));
        Screens.waitFor(() -> insoles[0].count(6) > started && insoles[1].count(6) > started);
        for (StandInInsole insole : insoles) {
            insole.elapse((stop - start) * 1000L);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(stop - start));
    }

    /**
     * Connects, sets up a one-minute session of two recordings on the Auto Exercise hub's tile,
     * lets the insoles' clocks run through it, reconnects and returns the screen the download opens.
     */
    private Activity remote(int tile) throws Exception {
        ConnectionTest.connectBoth();
        Activity hub = Robolectric.buildActivity(AutoExerciseActivity.class).setup().get();
        ((LinearLayout) hub.findViewById(R.id.hub_tiles)).getChildAt(tile).performClick();
        Activity remote = Screens.next(hub);
        ((Spinner) remote.findViewById(R.id.spinner_duration_minutes)).setSelection(1);
        ((Spinner) remote.findViewById(R.id.spinner_recordings)).setSelection(1);
        remote.findViewById(R.id.go_button).performClick();
        // Go queues the reconnect screen, which is read off only after the insoles' clocks have
        // moved.
        Screens.waitFor(() -> Shadows.shadowOf(remote).peekNextStartedActivity() != null);
        for (StandInInsole insole : insoles) {
            // A minute on both insole clocks: the whole session.
            insole.elapse(60000);
        }
        Intent later = Shadows.shadowOf(remote).getNextStartedActivity(); // and a minute later
        // startTime is pulled back 60 s, so the reconnect screen sees the minute as already
        // passed.
        later.putExtra("startTime", later.getLongExtra("startTime", 0) - 60000);
        Activity reconnect = Robolectric.buildActivity(ReconnectActivity.class, later).setup().get();
        reconnect.findViewById(R.id.connect_button).performClick();
        // Connect leads through DownloadActivity to the session's dashboard.
        return next(next(reconnect));
    }

    private List<String> runningRows(int id) {
        // Ten columns, in the order the expected rows list them, for every recording of the
        // exercise.
        return Screens.rows("select cadence, elapsed_time, steptime_left, steptime_right, groundtime_left,"
                + " groundtime_right, flighttime_left, flighttime_right, power_left, power_right from RunningRecording"
                + " where running_exercise_id = ?", "" + id);
    }
}
