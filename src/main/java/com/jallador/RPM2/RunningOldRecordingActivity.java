/*
 * Runs a timed running session screen where one tap starts a chronometer and a second tap stops
 * it, in one of two modes chosen by a shared preference. In demo mode the chronometer follows a
 * fixed schedule for each distance that only logs, and at the final second it opens
 * RunningOldExerciseDashboard. Otherwise the start tap stamps runTimestamp and sends enable
 * messages to the insoles, and streaming is requested once both sides answer. Each chronometer
 * tick then opens and closes recording windows through InsoleManager at seconds set by
 * runningType, storing each opening second in snapshotTime. Start and stop callbacks track each
 * insole's state (2 running, 3 stopped) and collect left-minus-right start offsets. endExercise
 * passes the elapsed seconds, the offsets and the snapshot seconds to DownloadActivity, but only
 * when no insole is still running.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jallador.algorithm.RunningStreaming;
import com.jallador.database.DBHelper;
import com.jallador.helper.Rpm2Activity;

import java.util.ArrayList;

/**
 * Fields are shared between the listeners built in onCreate, the insole callbacks and the two exit
 * methods. The snapshot lists, the database helper and the streaming objects are created only in
 * the non-demo branch, so in demo mode they stay null.
 */
public class RunningOldRecordingActivity extends Rpm2Activity {
    TextView t, bottomT;
    /**
     * Preference key for the length of a distance run (type 0), stored in seconds.
     */
    String runDistanceTimeKey;
    SharedPreferences prefs;
    Context c;
    Chronometer timer;
    Intent intent;
    /**
     * Milliseconds between the chronometer base and the moment it was stopped, written on each
     * stop path.
     */
    private long timeWhenStopped = 0;
    /**
     * distanceTime is the end second for running type 0 and is read from preferences with a
     * default of 900.
     */
    private int distanceTime, runType;
    /**
     * Whole seconds since the chronometer base while running. endExercise and moveToNextScreen
     * overwrite it with whole seconds since runTimestamp just before leaving.
     */
    private long elapsedTime = 0;
    /**
     * lastTick holds the previous tick's elapsedTime. skippedTick holds a second that the current
     * tick jumped over, and 0 when no second was jumped; it is cleared at the end of every tick.
     */
    private long lastTick, skippedTick;
    /**
     * Taken from the launching intent's "runningType" extra with a default of 0; it selects both
     * the title and the tick schedule.
     */
    private int runningType;
    /**
     * Spacing of the recording windows for a distance run: distanceTime divided into sixths, so
     * 900 seconds gives 150.0.
     */
    private double timeFraction;

    /**
     * One entry for each window after which both insoles reported stopped: the left start time in
     * milliseconds minus the right start time.
     */
    ArrayList<Long> timeDifference;
    int numberOfRecordings;
    /**
     * Elapsed second at which each recording window was opened, in order; it is sent to
     * DownloadActivity.
     */
    ArrayList<Integer> snapshotTime;
    ArrayList<Integer> leftCadenceSnap;
    ArrayList<Integer> leftStepTimeSnap;
    ArrayList<Integer> leftGroundTimeSnap;
    ArrayList<Integer> leftFlightTimeSnap;
    ArrayList<Integer> leftPowerSnap;

    ArrayList<Integer> rightCadenceSnap;
    ArrayList<Integer> rightStepTimeSnap;
    ArrayList<Integer> rightGroundTimeSnap;
    ArrayList<Integer> rightFlightTimeSnap;
    ArrayList<Integer> rightPowerSnap;

    /**
     * Wall-clock milliseconds of the latest start callback for each side; their difference is
     * stored when both sides stop.
     */
    long leftTime;
    long rightTime;

    DBHelper dbHelper;
    /**
     * Becomes true on the start tap and false when the schedule reaches its end second. Back
     * navigation is ignored while it is true.
     */
    boolean recording;
    int runningExerciseId;
    long runningRecordingId;
    /**
     * Wall-clock milliseconds at the start tap; the exerciseTime extra is measured from it.
     */
    long runTimestamp;
    /**
     * Set by antEnableResponse for each side that replies. When both are true, streaming is
     * requested.
     */
    boolean leftEnable;
    boolean rightEnable;
    /**
     * True only after the user taps to stop, so only then does the last stop callback end the
     * exercise.
     */
    Boolean pushToStop;
    /**
     * 0 until the first callback, then 2 while that insole records a window and 3 after it stops.
     */
    int leftState;
    int rightState;
    private RunningStreaming leftStreaming;
    private RunningStreaming rightStreaming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent = getIntent();
        c = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        prefs = c.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        leftEnable = false;
        rightEnable = false;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Recording");

        // In demo mode the insoles and the database are never touched; the same schedule is
        // replayed and the run ends at RunningOldExerciseDashboard.
        if (prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            timer = (Chronometer) findViewById(R.id.theTimer);
            // Keeps the display on for the whole run, which can last up to 1200 seconds for type
            // 6.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            runningType = intent.getIntExtra("runningType", 0);
            pushToStop = false;
            lastTick = 0;
            skippedTick = 0;
            runType = 0;
            runDistanceTimeKey = "com.jallador.RPM2.run_distance";
            // Default of 15 minutes, 900 seconds, when the preference was never written.
            distanceTime = prefs.getInt(runDistanceTimeKey, 15 * 60); //in seconds
            // With 900 seconds, windows open at 150, 300, 450, 600 and 750, and the run ends at
            // 900.
            timeFraction = distanceTime / 6.0;

            t = (TextView) findViewById(R.id.recordingTopText);
            bottomT = (TextView) findViewById(R.id.recordingBottomText);
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
            t.setTypeface(tf);
            bottomT.setTypeface(tf);
            timer.setTypeface(tf);

            t = (TextView) findViewById(R.id.recordingTopText);
            bottomT = (TextView) findViewById(R.id.recordingBottomText);
            // Title for each running type; a value outside 0 to 6 leaves the layout's own text in
            // place.
            switch (runningType) {
                case 0:
                    t.setText("Running: Distance");
                    break;
                case 1:
                    t.setText("100 Meter");
                    break;
                case 2:
                    t.setText("200 Meter");
                    break;
                case 3:
                    t.setText("400 Meter");
                    break;
                case 4:
                    t.setText("800 Meter");
                    break;
                case 5:
                    t.setText("1500 Meter");
                    break;
                case 6:
                    t.setText("3000 Meter");
            }


            LinearLayout recordingScreen = (LinearLayout) findViewById(R.id.recordingScreen);
            // The first tap on the screen starts the run and the second tap stops it, with
            // recording deciding which.
            recordingScreen.setOnClickListener(new LinearLayout.OnClickListener() {
                public void onClick(View v) {

                    // Clearing lastTick and elapsedTime and setting the base to the current time
                    // makes the first tick compare against zero, so no skipped second is reported
                    // at the start.
                    if (!recording) {
                        lastTick = 0;
                        elapsedTime = 0;
                        recording = true;
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();

                        bottomT.setText("Tap anywhere on the screen to stop");
                    } else {
                        // A demo stop tap skips all insole handling and goes straight to the
                        // dashboard through demoStop.
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();
                        pushToStop = true;

                        Log.i("Captain's Log", "Calling stopRecording");
                        demoStop();
                    }
                }
            });
            // The chronometer ticks about once a second. Each tick recomputes the elapsed whole
            // seconds and checks them against the schedule for runningType.
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    lastTick = elapsedTime;
                    // Integer division truncates, so 2,999 ms since the base counts as second 2.
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;

                    // A late tick can jump a second. For example, going from 29 to 31 puts 30 in
                    // skippedTick, so a schedule second of 30 still matches. Only the second just
                    // before the current one is recovered: a jump from 28 to 31 also yields 30.
                    if (elapsedTime - lastTick > 1) {
                        skippedTick = elapsedTime - 1;
                        Log.i("Captain's Log", "Skipped tick: " + skippedTick);
                    }

                    Log.i("Captain's Log", "time elapsed: " + elapsedTime);

                    // Demo schedule. Each case checks the end second first, then the window
                    // seconds; the window checks only log or break, so nothing is recorded.
                    switch (runningType) {
                        case 0:
                            //Distance
                            if (elapsedTime == distanceTime || skippedTick == distanceTime) {
                                // Clearing recording before demoStop lets back navigation work
                                // again and records when the chronometer stopped.
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();

                                Log.i("Captain's Log", "Calling stopRecording");

                                demoStop();
                                break;
                            }
                            // Same opening seconds as the non-demo schedule; here reaching one
                            // only writes a log line.
                            if ((elapsedTime == timeFraction) ||
                                    (skippedTick == timeFraction) ||
                                    (elapsedTime == timeFraction * 2) ||
                                    (skippedTick == timeFraction * 2) ||
                                    (elapsedTime == timeFraction * 3) ||
                                    (skippedTick == timeFraction * 3) ||
                                    (elapsedTime == timeFraction * 4) ||
                                    (skippedTick == timeFraction * 4) ||
                                    (elapsedTime == timeFraction * 5) ||
                                    (skippedTick == timeFraction * 5)) {
                                Log.i("Captain's Log", "We recorded data");
                                break;
                            }

                            // Same closing seconds as the non-demo schedule; matching only leaves
                            // the switch, with no other effect.
                            if ((elapsedTime == (timeFraction + 10)) ||
                                    (skippedTick == (timeFraction + 10)) ||
                                    (elapsedTime == timeFraction * 2 + 10) ||
                                    (skippedTick == timeFraction * 2 + 10) ||
                                    (elapsedTime == timeFraction * 3 + 10) ||
                                    (skippedTick == timeFraction * 3 + 10) ||
                                    (elapsedTime == timeFraction * 4 + 10) ||
                                    (skippedTick == timeFraction * 4 + 10) ||
                                    (elapsedTime == timeFraction * 5 + 10) ||
                                    (skippedTick == timeFraction * 5 + 10) ||
                                    skippedTick > timeFraction * 5 + 10) {
                                break;
                            }

                            break;

                        // Demo 100 m runs for 20 seconds, with a logged window at second 2.
                        case 1:
                            //100 meter
                            if (elapsedTime == 20 || skippedTick == 20) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                Log.i("Captain's Log", "Calling stopRecording");

                                demoStop();
                                break;
                            }

                            if (elapsedTime == 2 || skippedTick == 2) {
                                Log.i("Captain's Log", "We recorded data");
                                break;
                            }

                            if (elapsedTime == 8 || skippedTick > 8) {
                                break;
                            }
                            break;
                        // Demo 200 m runs for 45 seconds, with a logged window at second 8.
                        case 2:
                            //200 Meter
                            if (elapsedTime == 45 || skippedTick == 45) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                Log.i("Captain's Log", "Calling stopRecording");

                                demoStop();
                                break;
                            }

                            if (elapsedTime == 8 || skippedTick == 8) {
                                Log.i("Captain's Log", "We recorded data");
                                break;
                            }

                            if (elapsedTime == 18 || skippedTick > 18) {
                                break;
                            }
                            break;

                        // Demo 400 m runs for 90 seconds, with logged windows at seconds 10 and
                        // 30.
                        case 3:
                            //400 Meter
                            if (elapsedTime == 90 || skippedTick == 90) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();

                                Log.i("Captain's Log", "Calling stopRecording");

                                demoStop();
                                break;
                            }

                            if ((elapsedTime == 10) ||
                                    (skippedTick == 10) ||
                                    (elapsedTime == 30) ||
                                    (skippedTick == 30)) {
                                Log.i("Captain's Log", "We recorded data");
                                break;
                            }

                            if ((elapsedTime == 20) ||
                                    (skippedTick == 20) ||
                                    (elapsedTime == 40) ||
                                    skippedTick > 40) {
                                break;

                            }
                            break;

                        // Demo 800 m runs for 200 seconds, with logged windows at seconds 10, 45
                        // and 85.
                        case 4:
                            //800 Meter
                            if (elapsedTime == 200 || skippedTick == 200) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                Log.i("Captain's Log", "Calling stopRecording");

                                demoStop();
                                break;
                            }

                            if (elapsedTime == 10 || skippedTick == 10 ||
                                    elapsedTime == 45 || skippedTick == 45 ||
                                    elapsedTime == 85 || skippedTick == 85) {
                                Log.i("Captain's Log", "We recorded data");
                                break;
                            }

                            if (elapsedTime == 20 || skippedTick == 20 ||
                                    elapsedTime == 55 || skippedTick == 55 ||
                                    elapsedTime == 95 || skippedTick > 95) {
                                break;

                            }
                            break;

                        // Demo 1500 m runs for 600 seconds, with logged windows every 30 seconds
                        // below 180.
                        case 5:
                            //1500 Meter
                            if (elapsedTime == 600 || skippedTick == 600) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();

                                Log.i("Captain's Log", "Calling stopRecording");
                                demoStop();
                                break;

                            }

                            if ((elapsedTime % 30 == 0) && (elapsedTime != 0) && (elapsedTime < 180) ||
                                    (skippedTick % 30 == 0) && (skippedTick != 0) && (skippedTick < 180)) {
                                Log.i("Captain's Log", "We recorded data");
                                break;
                            }

                            if ((elapsedTime % 30 == 10) && (elapsedTime != 10) && (elapsedTime < 180) ||
                                    (skippedTick % 30 == 10) && (skippedTick != 10) && (skippedTick > 180) ||
                                    (skippedTick > 180)) {
                                break;

                            }
                            break;

                        // Demo 3000 m runs for 1200 seconds, with logged windows every 70 seconds
                        // below 420.
                        case 6:
                            //3000 Meter
                            if (elapsedTime == 1200 || skippedTick == 1200) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                Log.i("Captain's Log", "Calling stopRecording");
                                demoStop();
                                break;

                            }

                            if ((elapsedTime % 70 == 0) && (elapsedTime != 0) && (elapsedTime < 420) ||
                                    (skippedTick % 70 == 0) && (skippedTick != 0) && (skippedTick < 420)) {
                                Log.i("Captain's Log", "We recorded data");
                                break;
                            }

                            if ((elapsedTime % 70 == 10) && (elapsedTime != 10) && (elapsedTime < 420) ||
                                    (skippedTick % 70 == 10) && (skippedTick != 10) && (skippedTick < 420)) {
                                Log.i("Captain's Log", "Stop Recording!");
                                break;

                            }
                            break;
                    }
                    // Every break above leaves only the switch, so this line runs after every
                    // tick, and a recovered second is checked only on the tick that found it.
                    skippedTick = 0;
                }

            });
        }
        else{
            timer = (Chronometer) findViewById(R.id.theTimer);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            dbHelper = new DBHelper(this);

            runningType = intent.getIntExtra("runningType", 0);
            pushToStop = false;
            lastTick = 0;
            skippedTick = 0;
            runType = 0;

            prefs = c.getSharedPreferences(
                    "com.jallador.RPM2", Context.MODE_PRIVATE);


            runDistanceTimeKey = "com.jallador.RPM2.run_distance";

            // Registers this activity with the insole manager singleton before the tap listener
            // sends any insole command.
            InsoleManager.getInstance(c).setDelegate(c, this);
            distanceTime = prefs.getInt(runDistanceTimeKey, 15 * 60); //in seconds
            timeFraction = distanceTime / 6.0;

            leftStreaming = new RunningStreaming();
            rightStreaming = new RunningStreaming();

            // Created empty for each new screen. snapshotTime and timeDifference grow during the
            // run and are passed whole to DownloadActivity.
            snapshotTime = new ArrayList<Integer>();
            leftCadenceSnap = new ArrayList<Integer>();
            leftStepTimeSnap = new ArrayList<Integer>();
            leftGroundTimeSnap = new ArrayList<Integer>();
            leftFlightTimeSnap = new ArrayList<Integer>();
            leftPowerSnap = new ArrayList<Integer>();

            rightCadenceSnap = new ArrayList<Integer>();
            rightStepTimeSnap = new ArrayList<Integer>();
            rightGroundTimeSnap = new ArrayList<Integer>();
            rightFlightTimeSnap = new ArrayList<Integer>();
            rightPowerSnap = new ArrayList<Integer>();
            timeDifference = new ArrayList<Long>();

            recording = false;

            t = (TextView) findViewById(R.id.recordingTopText);
            bottomT = (TextView) findViewById(R.id.recordingBottomText);
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
            t.setTypeface(tf);
            bottomT.setTypeface(tf);
            timer.setTypeface(tf);

            t = (TextView) findViewById(R.id.recordingTopText);
            bottomT = (TextView) findViewById(R.id.recordingBottomText);
            switch (runningType) {
                case 0:
                    t.setText("Running: Distance");
                    break;
                case 1:
                    t.setText("100 Meter");
                    break;
                case 2:
                    t.setText("200 Meter");
                    break;
                case 3:
                    t.setText("400 Meter");
                    break;
                case 4:
                    t.setText("800 Meter");
                    break;
                case 5:
                    t.setText("1500 Meter");
                    break;
                case 6:
                    t.setText("3000 Meter");
            }


            LinearLayout recordingScreen = (LinearLayout) findViewById(R.id.recordingScreen);
            // Non-demo tap handling: the first tap starts the timer and the insoles, and the
            // second tap ends the run, at once or after the open window closes.
            recordingScreen.setOnClickListener(new LinearLayout.OnClickListener() {
                public void onClick(View v) {

                    if (!recording) {
                        lastTick = 0;
                        elapsedTime = 0;
                        recording = true;
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();

                        // Wall-clock time, kept apart from the chronometer's elapsedRealtime base;
                        // exerciseTime is later computed from this value.
                        runTimestamp = System.currentTimeMillis();
                        bottomT.setText("Tap anywhere on the screen to stop");
                        // Sends the enable message twice, once with true and once with false as
                        // the first argument. antEnableResponse waits until both the left and
                        // right sides have replied before it requests streaming.
                        InsoleManager.getInstance(c).sendAntEnableMessage(true, 100, 0);
                        InsoleManager.getInstance(c).sendAntEnableMessage(false, 100, 0);


                    } else {
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();
                        // Marks the stop as user-initiated, so the stop callback that leaves both
                        // insoles at 3 will call endExercise.
                        pushToStop = true;
                        Log.i("Captain's Log", "Calling stopRecording");

                        // If neither insole is inside a window, the run ends now. Otherwise the
                        // open window is stopped first, and endExercise runs later from
                        // stopExerciseCallback.
                        if (leftState != 2 && rightState != 2)
                            endExercise();
                        else
                            InsoleManager.getInstance(c).stopRecording();

                    }
                }
            });
            // Non-demo tick: same elapsed-second and skipped-second handling as the demo, but each
            // schedule match sends a start or stop command to the insoles.
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    lastTick = elapsedTime;
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;

                    if (elapsedTime - lastTick > 1) {
                        skippedTick = elapsedTime - 1;
                        Log.i("Captain's Log", "Skipped tick: " + skippedTick);
                    }

                    Log.i("Captain's Log", "time elapsed: " + elapsedTime);

                    // Each case checks, in order, the end second, the seconds that open a window
                    // and the seconds that close it. The first match breaks, so at most one action
                    // runs per tick.
                    switch (runningType) {
                        case 0:
                            //Distance
                            if (elapsedTime == distanceTime || skippedTick == distanceTime) {
                                // At the end second the timer stops and endExercise is called.
                                // endExercise leaves the screen only if no insole is still in
                                // state 2.
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();

                                Log.i("Captain's Log", "Calling stopRecording");

                                endExercise();
                                break;
                            }
                            // timeFraction is a double, so elapsedTime is widened for the
                            // comparison; with 900 seconds, the matches are exactly 150, 300, 450,
                            // 600 and 750.
                            if ((elapsedTime == timeFraction) ||
                                    (skippedTick == timeFraction) ||
                                    (elapsedTime == timeFraction * 2) ||
                                    (skippedTick == timeFraction * 2) ||
                                    (elapsedTime == timeFraction * 3) ||
                                    (skippedTick == timeFraction * 3) ||
                                    (elapsedTime == timeFraction * 4) ||
                                    (skippedTick == timeFraction * 4) ||
                                    (elapsedTime == timeFraction * 5) ||
                                    (skippedTick == timeFraction * 5)) {
                                Log.i("Captain's Log", "We recorded data");

                                // Opens a recording window on the insoles.
                                InsoleManager.getInstance(c).startRecording(c, 100);

                                // Stores elapsedTime even when the match came from skippedTick.
                                // For example, a jump from 149 to 151 matches 150 but stores 151.
                                snapshotTime.add((int) elapsedTime);
                                break;
                            }

                            // Closes each window ten seconds after it opened; with 900 seconds
                            // that is at 160, 310, 460, 610 and 760.
                            if ((elapsedTime == (timeFraction + 10)) ||
                                    (skippedTick == (timeFraction + 10)) ||
                                    (elapsedTime == timeFraction * 2 + 10) ||
                                    (skippedTick == timeFraction * 2 + 10) ||
                                    (elapsedTime == timeFraction * 3 + 10) ||
                                    (skippedTick == timeFraction * 3 + 10) ||
                                    (elapsedTime == timeFraction * 4 + 10) ||
                                    (skippedTick == timeFraction * 4 + 10) ||
                                    (elapsedTime == timeFraction * 5 + 10) ||
                                    (skippedTick == timeFraction * 5 + 10)) {


                                InsoleManager.getInstance(c).stopRecording();
                                break;
                            }

                            break;

                        case 1:
                            //100 meter
                            if (elapsedTime == 20 || skippedTick == 20) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                Log.i("Captain's Log", "Calling stopRecording");

                                endExercise();
                                break;
                            }

                            if (elapsedTime == 2 || skippedTick == 2) {
                                Log.i("Captain's Log", "We recorded data");

                                InsoleManager.getInstance(c).startRecording(c, 100);
                                snapshotTime.add((int) elapsedTime);
                                break;
                            }

                            if (elapsedTime == 8 || skippedTick == 8) {


                                InsoleManager.getInstance(c).stopRecording();
                                break;
                            }
                            break;
                        case 2:
                            //200 Meter
                            if (elapsedTime == 45 || skippedTick == 45) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                Log.i("Captain's Log", "Calling stopRecording");

                                endExercise();
                                break;
                            }

                            if (elapsedTime == 8 || skippedTick == 8) {
                                Log.i("Captain's Log", "We recorded data");

                                InsoleManager.getInstance(c).startRecording(c, 100);
                                snapshotTime.add((int) elapsedTime);
                                break;
                            }

                            if (elapsedTime == 18 || skippedTick == 18) {


                                InsoleManager.getInstance(c).stopRecording();
                                break;
                            }

                            break;

                        case 3:
                            //400 Meter
                            if (elapsedTime == 90 || skippedTick == 90) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();

                                Log.i("Captain's Log", "Calling stopRecording");

                                endExercise();
                                break;
                            }

                            if ((elapsedTime == 10) ||
                                    (skippedTick == 10) ||
                                    (elapsedTime == 30) ||
                                    (skippedTick == 30)) {
                                Log.i("Captain's Log", "We recorded data");

                                InsoleManager.getInstance(c).startRecording(c, 100);
                                snapshotTime.add((int) elapsedTime);
                                break;
                            }

                            if ((elapsedTime == 20) ||
                                    (skippedTick == 20) ||
                                    (elapsedTime == 40) ||
                                    skippedTick == 40) {


                                InsoleManager.getInstance(c).stopRecording();
                                break;

                            }
                            break;

                        case 4:
                            //800 Meter
                            if (elapsedTime == 200 || skippedTick == 200) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                Log.i("Captain's Log", "Calling stopRecording");

                                endExercise();
                                break;
                            }

                            if (elapsedTime == 10 || skippedTick == 10 ||
                                    elapsedTime == 45 || skippedTick == 45 ||
                                    elapsedTime == 85 || skippedTick == 85) {
                                Log.i("Captain's Log", "We recorded data");

                                InsoleManager.getInstance(c).startRecording(c, 100);
                                snapshotTime.add((int) elapsedTime);
                                break;
                            }

                            if (elapsedTime == 20 || skippedTick == 20 ||
                                    elapsedTime == 55 || skippedTick == 55 ||
                                    elapsedTime == 95 || skippedTick == 95) {


                                InsoleManager.getInstance(c).stopRecording();
                                break;
                            }

                            break;

                        case 5:
                            //1500 Meter
                            if (elapsedTime == 600 || skippedTick == 600) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();

                                Log.i("Captain's Log", "Calling stopRecording");
                                endExercise();
                                break;

                            }

                            // Opens at 30, 60, 90, 120 and 150. The nonzero checks stop a
                            // skippedTick left at its cleared value of 0 from matching, since 0 %
                            // 30 is 0.
                            if ((elapsedTime % 30 == 0) && (elapsedTime != 0) && (elapsedTime < 180) ||
                                    (skippedTick % 30 == 0) && (skippedTick != 0) && (skippedTick < 180)) {
                                Log.i("Captain's Log", "We recorded data");

                                InsoleManager.getInstance(c).startRecording(c, 100);
                                snapshotTime.add((int) elapsedTime);
                                break;
                            }

                            // Closes at 40, 70, 100, 130 and 160. Second 10 is excluded because no
                            // window opens at second 0.
                            if ((elapsedTime % 30 == 10) && (elapsedTime != 10) && (elapsedTime < 180) ||
                                    (skippedTick % 30 == 10) && (skippedTick != 10) && (skippedTick < 180)) {


                                InsoleManager.getInstance(c).stopRecording();
                                break;
                            }
                            break;

                        case 6:
                            //3000 Meter
                            if (elapsedTime == 1200 || skippedTick == 1200) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                Log.i("Captain's Log", "Calling stopRecording");
                                endExercise();
                                break;

                            }

                            // Opens at 70, 140, 210, 280 and 350. Zero is excluded for the same
                            // reason as in the 1500 m case.
                            if ((elapsedTime % 70 == 0) && (elapsedTime != 0) && (elapsedTime < 420) ||
                                    (skippedTick % 70 == 0) && (skippedTick != 0) && (skippedTick < 420)) {
                                Log.i("Captain's Log", "We recorded data");

                                InsoleManager.getInstance(c).startRecording(c, 100);
                                snapshotTime.add((int) elapsedTime);
                                break;
                            }

                            // Closes at 80, 150, 220, 290 and 360, ten seconds after each opening.
                            // Second 10 is excluded because nothing opened at second 0.
                            if ((elapsedTime % 70 == 10) && (elapsedTime != 10) && (elapsedTime < 420) ||
                                    (skippedTick % 70 == 10) && (skippedTick != 10) && (skippedTick < 420)) {
                                Log.i("Captain's Log", "Stop Recording!");


                                InsoleManager.getInstance(c).stopRecording();
                                break;

                            }
                            break;
                    }
                    // Runs after every tick whichever case matched, clearing the recovered second.
                    skippedTick = 0;
                }

            });
        }


    }


    /**
     * The toolbar's up arrow goes through onBackPressed, so it is ignored while recording just as
     * the back key is.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Called when an insole starts a window. It stores that side's wall-clock start time and marks
     * the side as running (2), which also makes endExercise wait.
     */
    @Override
    public void startExerciseCallback(boolean isLeft) {
        if(isLeft) {
            leftTime = System.currentTimeMillis();
            leftState = 2; //STATE_RUNNING
        }
        else {
            rightTime = System.currentTimeMillis();
            rightState = 2; //STATE_RUNNING
        }

    }

    /**
     * Called when an insole stops a window. It marks the side as stopped (3), and once both sides
     * are stopped it stores their start offset.
     */
    @Override
    public void stopExerciseCallback(boolean isLeft){
        if(isLeft)
            leftState = 3;//STATE_STOP;
        else
            rightState = 3;//STATE_STOP;

        if(leftState == 3 && rightState == 3) {
            // Compute the difference between the left and right start recording times.
            Log.i("Captain's Log", "Left - Right Time: " + (leftTime - rightTime));
            // For example, a left start at 1,000,250 ms and a right start at 1,000,200 ms store
            // 50.
            timeDifference.add(leftTime - rightTime);
        }

        // pushToStop is set only by a stop tap, so windows closed by the schedule do not end the
        // run; only the stop that follows a user tap does.
        if(leftState == 3 && rightState == 3 && pushToStop) {
            endExercise();
        }
    }

    /**
     * Back navigation is ignored while recording is true; otherwise the screen simply closes.
     */
    @Override
    public void onBackPressed() {
        if(!recording)
            finish();
    }

    @Override
    public void disconnectInsole(boolean isLeft) {
        // The dialog is built on the UI thread through runOnUiThread, since the callback may
        // arrive from another thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setTitle("Disconnection");
                // The dialog cannot be dismissed, so Ok is the only way forward, and it leaves
                // through moveToNextScreen.
                builder.setMessage("One or more of your insoles disconnected from the app." +
                        "We were not able to re-establish the connection, " +
                        "please restart the app and make sure both devices " +
                        "are connected and try again.")
                        .setCancelable(false)
                        .setNegativeButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        moveToNextScreen();
                                    }
                                });
                AlertDialog alert = builder
                        .create();
                alert.show();
            }
        });


    }

    /**
     * Passes the same extras as endExercise but without the state check, so it leaves even while
     * an insole reports a running window.
     */
    public void moveToNextScreen(){
        // The millisecond difference is cast to int before the division; for example, 905,400 ms
        // gives 905 seconds.
        elapsedTime = (int)(System.currentTimeMillis() - runTimestamp) / 1000;
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putExtra("exerciseType", 1);
        intent.putExtra("exerciseSubType", runningType);
        intent.putExtra("exerciseTime", (int)elapsedTime);
        // ArrayList is Serializable, so both lists travel through the Serializable putExtra
        // overload, and the receiver has to read them as serializable extras.
        intent.putExtra("differenceTime", timeDifference);
        intent.putExtra("snapshotTime", snapshotTime);
        intent.putExtra("runningTimestamp", runTimestamp);
        startActivity(intent);
        finish();
    }

    /**
     * Called at a schedule's end second, from a stop tap when no window is open, and from the last
     * stop callback after a stop tap.
     */
    public void endExercise(){
        // Does nothing while an insole reports a running recording (state 2), so a window still
        // open blocks leaving the screen.
        if(leftState != 2 && rightState != 2) {
            // Measured from the start tap in wall-clock time, not from the chronometer. For
            // example, 905,400 ms gives exerciseTime 905.
            elapsedTime = (int)((System.currentTimeMillis() - runTimestamp)) / 1000;
            Intent intent = new Intent(this, DownloadActivity.class);
            intent.putExtra("exerciseType", 1);
            intent.putExtra("exerciseSubType", runningType);
            intent.putExtra("exerciseTime", (int)elapsedTime);
            intent.putExtra("differenceTime", timeDifference);
            intent.putExtra("snapshotTime", snapshotTime);
            intent.putExtra("runningTimestamp", runTimestamp);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each reply marks its side whatever isEnabled holds, and the flags are never cleared, so
     * streaming is requested by the reply that completes the pair.
     */
    @Override
    public void antEnableResponse(boolean isLeft, boolean isEnabled) {
        /*
         *  Keep track of which insoles are enabled.
         */
        if(isLeft)
            leftEnable = true;
        else
            rightEnable = true;



        /*
         * If both insoles returned the enabled message then request streaming.
         */
        if(leftEnable && rightEnable){
            InsoleManager.getInstance(c).requestSelectiveStreaming((short)0);
        }
    }
    /**
     * Ends a demo run at the exercise dashboard and finishes this screen, so back navigation does
     * not return to it.
     */
    public void demoStop(){
        startActivity(new Intent(this, RunningOldExerciseDashboard.class));
        finish();
    }
}
