/*
 * Drives the force screens under Robolectric, feeding them from StandInInsole pairs, direct
 * streamingDataAck calls, demo mode or rows written straight to the ForceExercise table. It then
 * checks what reaches the text views, the stored rows, the shared preferences and the dialogs.
 * Most tests tap from a hub through Screens.next to a recording, history or calibration screen and
 * read the results back. The shadow clock moves only inside idle and runUntil, so time-based
 * values such as a recording's elapsed time can be compared exactly. Every test starts with
 * InsoleManager's VoidInserts and with app windows marked visible, and the mark is cleared after
 * each test.
 */
package com.jallador.RPM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.data.Entry;
import com.jallador.database.DBHelper;
import com.jallador.database.ForceExercise;
import com.jallador.stubs.StandInInsole;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** Force recording, its dashboard and history, the force calibration it applies, and the exercise videos. */
@RunWith(RobolectricTestRunner.class)
public class ForceTest {
    /**
     * The same preferences file the app reads (mode 0 is MODE_PRIVATE). Tests write calibration
     * factors and the demo flag here before building a screen, so that screen finds them when it
     * sets up.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.jallador.RPM2", 0);

    @Before
    public void voidInserts() {
        // Calls VoidInserts on the shared InsoleManager instance ahead of every test, before any
        // insole is paired.
        InsoleManager.getInstance(RuntimeEnvironment.getApplication()).VoidInserts();
        // Robolectric marks app windows visible (so a Chronometer ticks) only when asked
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
    }

    /** Marked windows make drawing slow enough to stall other classes' screens: only for this class. */
    @After
    public void unmarkWindows() {
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    @Test
    public void halfSquatRecordingStoresTheCalibratedZonesAndOpensItsDashboard() throws Exception {
        // Index 0 feeds the left side and index 1 the right, as the calibration test below shows.
        // Each source maps the insole's elapsed millis to one sample of ten values.
        StandInInsole[] insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        // Only the first four values are non-zero, so the left zones read 100, 200, 300 and 400
        // and the right zones the same values reversed.
        insoles[0].source = millis -> new int[]{100, 200, 300, 400, 0, 0, 0, 0, 0, 0};
        insoles[1].source = millis -> new int[]{400, 300, 200, 100, 0, 0, 0, 0, 0, 0};
        // as the force calibration leaves them: count * avg - min * avg / 4
        prefs.edit().putFloat("com.jallador.RPM2.force_left_avg_value", 2f)
                .putFloat("com.jallador.RPM2.force_left_min_value", 8f)
                .putFloat("com.jallador.RPM2.force_right_avg_value", 0.5f)
                .putFloat("com.jallador.RPM2.force_right_min_value", 40f).commit();
        // With both insoles connected the exercises hub opens; its force tile leads to the
        // exercise list, and the half-squat tile leads to that exercise's recording screen.
        ExerciseActivity hub = ConnectionTest.connectBoth();
        hub.findViewById(R.id.force_activity_layout).performClick();
        Activity force = Screens.next(hub);
        force.findViewById(R.id.half_squat_layout).performClick();
        ForceRecordingActivity recording = Screens.next(force);

        // The shadow clock moves only inside runUntil's idle calls, so the span up to the second
        // tap equals what the recording stores as elapsed_time.
        long start = SystemClock.elapsedRealtime();
        // The first tap starts recording. The wait ends once at least three values have arrived in
        // lf1 and three in rf1.
        recording.findViewById(R.id.force_recording_screen).performClick();
        runUntil(() -> recording.lf1.size() >= 3 && recording.rf1.size() >= 3);
        // Calibrated zones sum to 196 + 396 + 596 + 796 = 1984 on the left and 195 + 145 + 95 + 45
        // = 480 on the right. The left share 1984/2464 shows as 81% here and as 80.5% on the
        // dashboard, and lf1's 196/2464 shows as 8%.
        assertEquals("81%", text(recording, R.id.left_right_balance));
        assertEquals("60%", text(recording, R.id.left_balance_text));
        assertEquals("8%", text(recording, R.id.textlf1));
        long duration = SystemClock.elapsedRealtime() - start;
        // A second tap stops recording. The dashboard starts only after both stop replies are
        // handled, hence the wait for a started activity.
        recording.findViewById(R.id.force_recording_screen).performClick();
        runUntil(() -> Shadows.shadowOf(recording).peekNextStartedActivity() != null);

        ForceExerciseDashboard dashboard = Screens.next(recording);
        // The dashboard receives the new row's id as the forceId extra, and the row is read back
        // through that id.
        ForceExercise row = ForceExercise.getIdData(new DBHelper(dashboard), dashboard.getIntent().getIntExtra("forceId", -1));
        // force_type 0 is the half squat; the history test files its type 0 rows under the
        // half-squat tile.
        assertEquals(0, row.force_type);
        assertEquals(duration, row.elapsed_time);
        // Each stored zone is the raw value times avg, less min times avg over four. Left: 100 × 2
        // − 8 × 2/4 = 196. Right: 400 × 0.5 − 40 × 0.5/4 = 195. The other zones follow the same
        // way.
        assertEquals("196 396 596 796 195 145 95 45", (int) row.lf1 + " " + (int) row.lf2 + " " + (int) row.lf3 + " "
                + (int) row.lf4 + " " + (int) row.rf1 + " " + (int) row.rf2 + " " + (int) row.rf3 + " " + (int) row.rf4);
        assertEquals("80.5%", text(dashboard, R.id.left_total_force));
    }

    @Test
    public void dashboardShowsTheZoneSharesAndSavesItsScreenshot() throws Exception {
        // Writes a row directly: 75000 ms, type 1, then lf1 to lf4 and rf1 to rf4. The returned
        // row id is passed as forceId.
        long id = ForceExercise.setData(new DBHelper(RuntimeEnvironment.getApplication()), 75000, 1,
                10, 20, 30, 40, 40, 30, 20, 10);
        ForceExerciseDashboard dashboard = Robolectric.buildActivity(ForceExerciseDashboard.class,
                new Intent().putExtra("forceId", (int) id)).setup().get();
        // Type 1 shows as Standing and 75000 ms shows as 00:01:15. The date box is expected to
        // carry today's date in MM-dd-yy form.
        assertEquals("Standing", text(dashboard, R.id.exercise_text_box));
        assertEquals("00:01:15", text(dashboard, R.id.time_text_box));
        assertEquals(new SimpleDateFormat("MM-dd-yy").format(new Date()), text(dashboard, R.id.date_text_box));
        // Each zone is shown as its share of all eight zones, whose sum is 200: lf1 10/200 = 5.0%,
        // lf4 40/200 = 20.0%, rf1 40/200 = 20.0% and rf4 10/200 = 5.0%. Each foot totals 100,
        // hence 50.0% each.
        assertEquals("5.0% 20.0% 20.0% 5.0%", text(dashboard, R.id.textlf1) + " " + text(dashboard, R.id.textlf4)
                + " " + text(dashboard, R.id.textrf1) + " " + text(dashboard, R.id.textrf4));
        assertEquals("50.0% 50.0%", text(dashboard, R.id.left_total_force) + " " + text(dashboard, R.id.right_total_force));

        // The screenshot menu item writes a PNG under RPM2/dashboards on external storage and
        // reports it in a dialog. The file name is built from the row's time_stamp, with spaces
        // and colons turned into underscores.
        File folder = new File(Environment.getExternalStorageDirectory(), "RPM2/dashboards");
        Shadows.shadowOf(dashboard).clickMenuItem(R.id.action_screenshot);
        assertEquals("Dashboard saved for sharing", dialogMessage());
        String name = "force-exercise-" + dashboard.fe.time_stamp.replace(' ', '_').replace(':', '_') + ".png";
        assertTrue(new File(folder, name).length() > 0); // no colon: external storage takes none
    }

    @Test
    public void calibrationCubesTwelveBitReadingsWithoutOverflow() {
        // The coefficient key for 0, 0, true is set to 0.001, so every one of the four calibration
        // screens' applyCoef should give 0.001 × 2000³ = 8,000,000.
        prefs.edit().putFloat(WebService.createCoeffsKey(0, 0, true), 0.001f).commit();
        // 2000 cubed is 8e9, past int: a wrapped cube would go negative and clamp to 0
        assertEquals(8000000, Robolectric.buildActivity(ForceCalibrationRight.class).get().applyCoef(true, 0, 2000));
        assertEquals(8000000, Robolectric.buildActivity(ForceCalibrationLeft.class).get().applyCoef(true, 0, 2000));
        assertEquals(8000000, Robolectric.buildActivity(ForceCalibrationRightRunning.class).get().applyCoef(true, 0, 2000));
        assertEquals(8000000, Robolectric.buildActivity(ForceCalibrationLeftRunning.class).get().applyCoef(true, 0, 2000));
    }

    @Test
    public void historyListsEachTypesRecordingsNewestFirstAndARowOpensItsDashboard() throws Exception {
        // Two type 0 rows and one type 1 row are written; only the two type 0 rows belong in the
        // half-squat list.
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        ForceExercise.setData(db, 5000, 0, 30, 0, 0, 0, 70, 0, 0, 0);
        long newest = ForceExercise.setData(db, 5000, 0, 25, 25, 0, 0, 25, 25, 0, 0);
        ForceExercise.setData(db, 5000, 1, 10, 0, 0, 0, 90, 0, 0, 0);
        Activity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ((LinearLayout) history.findViewById(R.id.hub_tiles)).getChildAt(3).performClick();
        // History tile 3 opens ForceHistory, as NavigationTest lists it; its half-squat tile opens
        // the list of type 0 recordings.
        Activity types = Screens.next(history);
        types.findViewById(R.id.half_squat_layout).performClick();
        ForceRecordingHistory list = Screens.next(types);

        ListView rows = list.findViewById(R.id.cyclingExercisesList);
        assertEquals(2, rows.getAdapter().getCount());
        // Rows run newest first, and each row shows each foot's share of the row's total: 25 + 25
        // against 25 + 25 gives 50/50, and 30 against 70 gives 30/70.
        assertEquals("Left - 50 Right - 50", rowMetrics(rows, 0));
        assertEquals("Left - 30 Right - 70", rowMetrics(rows, 1));
        // The chart runs the other way from the list: the first entry of data set 1 is the oldest
        // row's left value, 30.
        Entry oldestLeft = list.data.getDataSets().get(1).getEntries().get(0);
        assertEquals(30f, oldestLeft.getVal(), 0.01f);
        // Tapping row 0 starts the dashboard of the newest row, whose id arrives as forceId.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent open = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(ForceExerciseDashboard.class.getName(), open.getComponent().getClassName());
        assertEquals(newest, open.getIntExtra("forceId", -1));
    }

    @Test
    public void calibrationStoresBothFeetsFactorsAndReturnsToTheHub() throws Exception {
        // Pairs both insoles before connecting. Drawer position 3 opens the calibration hub, and
        // hub tile 1 is the force calibration's weight screen.
        StandInInsole[] insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        ExerciseActivity hub = ConnectionTest.connectBoth();
        ListView drawer = hub.findViewById(R.id.navList);
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        Activity calibrations = Screens.next(hub);
        ((LinearLayout) calibrations.findViewById(R.id.hub_tiles)).getChildAt(1).performClick();
        Activity weight = Screens.next(calibrations);
        ((EditText) weight.findViewById(R.id.weightInput)).setText("80");
        // With 80 entered, next opens the right-foot screen. The sources are swapped before each
        // screen starts, because each screen reads both feet at once.
        weight.findViewById(R.id.nextButton).performClick();

        // left foot raised: the right one carries 80 on a sum of 1000, the left reads its offset
        insoles[0].source = millis -> new int[]{10, 10, 10, 10, 0, 0, 0, 0, 0, 0};
        insoles[1].source = millis -> new int[]{250, 250, 250, 250, 0, 0, 0, 0, 0, 0};
        Activity right = Screens.next(weight);
        right.findViewById(R.id.startButton).performClick();
        runUntil(() -> Shadows.shadowOf(right).peekNextStartedActivity() != null);
        // Now the right foot is raised: the left carries 80 on a sum of 2000, and the right reads
        // its offset of 20.
        insoles[0].source = millis -> new int[]{500, 500, 500, 500, 0, 0, 0, 0, 0, 0};
        insoles[1].source = millis -> new int[]{5, 5, 5, 5, 0, 0, 0, 0, 0, 0};
        Activity left = Screens.next(right);
        left.findViewById(R.id.startButton).performClick();
        // The left screen ends by showing a dialog with the four factors instead of starting
        // another screen.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // A multiplier is the weight over the loaded foot's sum, and an offset is the raised
        // foot's sum. Left: 80/2000 = 0.04 and 4 × 10 = 40. Right: 80/1000 = 0.08 and 4 × 5 = 20.
        assertTrue(dialogMessage().startsWith("Left Multiplier: 0.04, Left Offset: 40.00, "
                + "Right Multiplier: 0.08, Right Offset: 20.00\n"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // idle(100) runs what the button click queued on the main looper. Then all three
        // calibration screens are expected to be finishing while the calibration hub stays.
        idle(100);
        assertTrue(weight.isFinishing() && right.isFinishing() && left.isFinishing());
        assertFalse(calibrations.isFinishing());
    }

    @Test
    public void demoCalibrationRunsBothStepsWithoutStoringFactors() throws Exception {
        // In demo mode no insole is paired, yet both steps run and the closing dialog appears.
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        Activity weight = Robolectric.buildActivity(ForceCalibration.class).setup().get();
        ((EditText) weight.findViewById(R.id.weightInput)).setText("80");
        weight.findViewById(R.id.nextButton).performClick();
        Activity right = Screens.next(weight);
        right.findViewById(R.id.startButton).performClick();
        runUntil(() -> Shadows.shadowOf(right).peekNextStartedActivity() != null);
        Activity left = Screens.next(right);
        left.findViewById(R.id.startButton).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogMessage().startsWith("Calibration has been completed."));
        // The demo writes no factors, so the left avg key stays absent.
        assertFalse(prefs.contains("com.jallador.RPM2.force_left_avg_value"));
    }

    @Test
    public void storedZonesAverageTheBatchesBothSidesSentAndReadingsUnderTheOffsetCountAsOne() throws Exception {
        // Pairing and connecting only let the recording screen set up. Samples then come from
        // direct streamingDataAck calls, with true for the left side and false for the right.
        StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        ConnectionTest.connectBoth();
        ForceRecordingActivity recording = Robolectric.buildActivity(ForceRecordingActivity.class).setup().get();
        // uncalibrated readings pass through; the left insole sends one batch more before the stop
        for (int batch = 0; batch < 3; batch++) {
            // Each call is one batch holding one sample. With no factors stored, the values pass
            // through unchanged.
            recording.streamingDataAck(true, new int[1], new int[][]{{100, 200, 300, 400}}, 1);
        }
        for (int batch = 0; batch < 2; batch++) {
            recording.streamingDataAck(false, new int[1], new int[][]{{40, 30, 20, 10}}, 1);
        }
        // Both sides' stops are reported; after them the row is stored and its dashboard intent is
        // queued, which carries the row id.
        recording.stopExerciseCallback(true);
        recording.stopExerciseCallback(false);
        ForceExercise row = ForceExercise.getIdData(new DBHelper(recording),
                Shadows.shadowOf(recording).getNextStartedActivity().getIntExtra("forceId", -1));
        // Each zone is averaged over its own side's batches: 3 left batches of 100 give 100 and 2
        // right batches of 40 give 40, so the extra left batch shifts neither side.
        assertEquals("100 400 40 10", (int) row.lf1 + " " + (int) row.lf4 + " " + (int) row.rf1 + " " + (int) row.rf4);

        // With a left min of 100 stored, applyCoef returns 1 for a reading that falls below min/4,
        // not 0.
        prefs.edit().putFloat("com.jallador.RPM2.force_left_min_value", 100f).commit();
        assertEquals(1, recording.applyCoef(true, 0, 10)); // 10 - 100 / 4 < 0
    }

    @Test
    public void demoRecordingOpensADemoDashboardThatWillNotBeShared() throws Exception {
        // In demo mode the standing tile opens a recording that makes its own values. After 2 s
        // the balance already shows a percentage with no insoles at all.
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        Activity force = Robolectric.buildActivity(ForceActivity.class).setup().get();
        force.findViewById(R.id.standing_layout).performClick();
        ForceRecordingActivity recording = Screens.next(force);
        recording.findViewById(R.id.force_recording_screen).performClick();
        idle(2000);
        assertTrue(text(recording, R.id.left_right_balance).endsWith("%"));
        recording.findViewById(R.id.force_recording_screen).performClick();

        ForceExerciseDashboard dashboard = Screens.next(recording);
        assertEquals("Standing", text(dashboard, R.id.exercise_text_box));
        // A demo dashboard's screenshot is refused with this dialog message.
        Shadows.shadowOf(dashboard).clickMenuItem(R.id.action_screenshot);
        assertEquals("Cannot share demo data", dialogMessage());
    }

    @Test
    public void videoMenusOpenTheExercisesVideo() throws Exception {
        // Demo mode lets the recording screens open without insoles. The video menu item on each
        // one starts a view intent for that exercise's link.
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        Activity force = Robolectric.buildActivity(ForceActivity.class).setup().get();
        force.findViewById(R.id.standing_layout).performClick();
        assertEquals("https://www.youtube.com/watch?v=tDhwttunA6M", video(Screens.next(force)));
        Activity flex = Robolectric.buildActivity(FlexActivity.class).setup().get();
        flex.findViewById(R.id.knee_extension_layout).performClick();
        assertEquals("https://www.youtube.com/watch?v=5M3arxzKhUI", video(Screens.next(flex)));
    }

    /**
     * Clicks the screen's video menu item and returns the data string of the intent it started,
     * asserting that its action is ACTION_VIEW.
     */
    private static String video(Activity recording) {
        Shadows.shadowOf(recording).clickMenuItem(R.id.video_click);
        Intent view = Shadows.shadowOf(recording).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /**
     * Builds the adapter's view for that position and reads its recording_metrics text, as the
     * list row would show it.
     */
    static String rowMetrics(ListView rows, int position) {
        return text(rows.getAdapter().getView(position, null, rows), R.id.recording_metrics);
    }

    static String dialogMessage() {
        // Reads the message text of the most recently created dialog through the
        // android.R.id.message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searches from the window's decor view, which holds the whole view tree of the window.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Moves the app's clock on (chronometer ticks, delayed requests). */
    static void idle(long millis) {
        // idleFor runs, in time order, each main-looper task that falls due within the span,
        // moving the shadow clock with it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Moves the app's clock on in small steps while the insoles answer, until done. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowChoreographer.setPaused(true); // frames wait for the clock instead of moving it
        // There are at most 1000 rounds of 100 ms, so a condition that never holds fails after 100
        // s of app time. The 5 ms real sleep gives replies from other threads time to land between
        // rounds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
