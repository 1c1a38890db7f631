/*
 * Records a cycling exercise from a left and a right insole, or, when the demo preference is on,
 * shows random cadence and power instead, and then opens CyclingExerciseDashboard. In streaming
 * mode a screen tap requests selective streaming, and the callbacks overridden from Rpm2Activity
 * move leftState and rightState forward together. At 1, generalAckResponse starts streaming; at 2,
 * startExerciseCallback runs a 3-second countdown and starts the chronometer; at 3,
 * stopExerciseCallback ends the exercise. Each chronometer tick ends the rep once the time chosen
 * for the exercise type is reached, and otherwise takes one snapshot per insole plus a wall-clock
 * timestamp. Meanwhile streamingDataAck calibrates incoming samples, feeds them to the two
 * CyclingStreaming objects and asks for the next packet. When both sides reach state 3 on the last
 * rep, moveToNextScreen writes the exercise, one CyclingRecording row per snapshot pair and twelve
 * CyclingForce rows per recording in a single transaction.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jallador.algorithm.AntPluss;
import com.jallador.algorithm.CyclingStreaming;
import com.jallador.database.CyclingExercise;
import com.jallador.database.CyclingForce;
import com.jallador.database.CyclingRecording;
import com.jallador.database.DBHelper;
import com.jallador.helper.Rpm2Activity;

import java.util.ArrayList;
import java.util.Random;

public class CyclingRecordingActivity extends Rpm2Activity {
    /**
     * Activity context captured in onCreate; the anonymous listeners use it for InsoleManager
     * lookups, the disconnection dialog and the AntPluss object.
     */
    Context context;
    /**
     * True while a rep runs. In demo mode it is set when the countdown finishes; in streaming mode
     * it is set as soon as the screen is tapped. A stop clears it. While it is true onBackPressed
     * does nothing and streamingDataAck keeps asking each insole for its next packet.
     */
    boolean recording;
    /**
     * Created with the activity, so it posts to the thread that constructs it; used to delay every
     * stopRecording call by one second.
     */
    Handler handler = new Handler();

    /**
     * Private preferences file that supplies the demo flag, rep counts, rep and trial lengths and
     * the calibration offsets and multipliers read throughout this class.
     */
    SharedPreferences prefs;


    //holds the general exercise info while recording (left power vs right power etc)
    private int recordingCadence;
    /**
     * Scratch values for one row of the insert loop in moveToNextScreen: the cadence and the
     * halved left and right power of one snapshot pair.
     */
    private int recordingLeftPower;
    private int recordingRightPower;

    //variables for intents
    Intent intent;
    /**
     * Exercise type from the intent extra: 0 distance, 1 interval, 2 sprint, 3 time trial, as the
     * switch statements label them. Any other value leaves the type label unchanged, and no timed
     * stop or exercise end applies to it.
     */
    int cyclingType;

    //variables for cycling recording stream watcher
    boolean firstTime;
    /**
     * Set per side by antEnableResponse and cleared per side by stopExerciseCallback; selective
     * streaming is requested from that path only once both are true again.
     */
    boolean leftEnable;
    boolean rightEnable;
    /**
     * Wall-clock start of the exercise in milliseconds. It stays null until a countdown finishes
     * in startExerciseCallback, and moveToNextScreen uses the null to tell that nothing was
     * recorded.
     */
    Long exerciseTimestamp;

    // ANT+
    AntPluss antPluss;

    //DB Helper
    DBHelper dbHelper;

    // Interval and sprint reps
    int repIntervalCounter;
    /**
     * Reps started so far, incremented when each countdown finishes. Stops compare it with the
     * stored rep count to decide whether the whole exercise is over.
     */
    int repSprintCounter;

    // GUI variables
    private TextView cadenceDisplay;
    /**
     * Views for the smoothed total power in watts and each foot's share in percent.
     */
    private TextView totalPowerDisplay;
    private TextView rightPowerPercentDisplay;
    private TextView leftPowerPercentDisplay;

    // TextViews
    TextView countDownTimer;
    /**
     * Shows the 3-2-1 countdown; it is hidden when the chronometer starts and shown again reading
     * "3" after each stop.
     */
    TextView cyclingTypeText;
    TextView repText;
    /**
     * Elapsed-time display; its base is the reference from which every tick derives elapsedTime.
     */
    Chronometer timer;

    // Labels strings
    TextView rightPowerLabel;
    /**
     * Heading labels, looked up in onCreate only.
     */
    TextView leftPowerLabel;
    TextView totalPowerLabel;
    TextView cadenceLabel;
    TextView bottomTextLabel;

    // Time keeping variables
    private long timeWhenStopped = 0;
    /**
     * elapsedTime from the previous tick, kept to notice when the chronometer jumps more than one
     * second.
     */
    private long lastTick;
    /**
     * Whole seconds since the chronometer base, recomputed on every tick and reset to 0 when a
     * countdown finishes.
     */
    private long elapsedTime = 0;
    /**
     * The second that a late tick jumped over, so threshold checks that use == or >= still see it.
     * It is reset to 0 at the end of each tick, so it counts for one tick only.
     */
    private long skippedTick;

    // demo process variables
    int previousPower;
    /**
     * The two previous currentPower values; together with currentPower they form the three-sample
     * moving average that becomes totalPower.
     */
    int lastPower;
    int leftPowerPercent;
    /**
     * Left and right share of power in percent; they add to 100 unless both sides are 0, when both
     * are 0.
     */
    int rightPowerPercent;
    /**
     * Value shown as total watts. In streaming mode it is the moving average; in demo mode it is
     * the plain sum of both random sides.
     */
    int totalPower;
    int currentPower;
    int averagePower;

    // variables for streaming
    private CyclingStreaming leftStreaming;
    /**
     * One stream processor per insole. streamingDataAck feeds them, each tick snapshots them, and
     * moveToNextScreen reads their snapshots back as arrays.
     */
    private CyclingStreaming rightStreaming;
    /**
     * Smaller of the two sides' cadence, recomputed on every right-side packet and passed to the
     * power calculations and snapshots; reset to 0 at each rep start.
     */
    private int minCadence;
    /**
     * Sum of the F1 and F2 power that CyclingStreaming returns for each side at minCadence, before
     * the scaling into currentPower and averagePower.
     */
    int leftPowerHolder;
    int rightPowerHolder;

    /**
     * Per-insole progress: 1 after generalAckResponse, 2 after startExerciseCallback, 3 after
     * stopExerciseCallback on a finishing rep, and 5 when a tick ends a rep. The code acts only
     * when both sides hold the same value (1, 2 or 3).
     */
    int rightState;
    int leftState;

    // Local stored prefs variables for intervals and sprints
    String repCyclingIntervalsKey;
    /**
     * Preference keys for rep counts and lengths. The tick thresholds show that interval and
     * time-trial lengths are stored in minutes and sprint lengths in seconds.
     */
    String repCyclingSprintKey;
    String timeCyclingIntervalsKey;
    String timeCyclingSprintKey;
    String timeCyclingTimeTrialKey;

    // Local stored multiplier/offset variables
    String caliValueRightKey;
    String caliValueLeftKey;
    String caliMinRightKey;
    String caliMinLeftKey;

    // Multipliers and Offsets for sensors
    String caliMultiL1;
    /**
     * Keys for the per-side multipliers that streamingDataAck applies to channels 0 and 1 of each
     * sample.
     */
    String caliMultiL2;
    String caliMultiR1;
    String caliMultiR2;

    /**
     * Keys for the per-side offsets that streamingDataAck subtracts before applying the
     * multiplier.
     */
    String caliOffSL1;
    String caliOffSL2;
    String caliOffSR1;
    String caliOffSR2;

    // Left exercise Lists and counts for getting data from sensors
    ArrayList<double[]> leftSnapshotData;
    /**
     * Snapshot rows per side, replaced by the streaming objects' arrays in moveToNextScreen. That
     * method reads indices 0 to 47 as force values, 48 as cadence and 49 as power.
     */
    ArrayList<double[]> rightSnapshotData;

    //array list of the snapshot time
    ArrayList<Integer> snapshotTime;

    //ArrayList for the time in milliseconds at the times snapshot times are taken
    ArrayList<Long> recordingTimestamps;

    /**
     * Number of rows written, which is the shorter of the two snapshot lists.
     */
    private int numberOfRecordings;
    /**
     * Row ids returned by the database helpers. The exercise id links the recordings and is handed
     * to the dashboard; each recording id links its twelve force rows.
     */
    private long cyclingExerciseId;
    private long cyclingRecordingId;
    private long cyclingForceId;

    /**
     * Builds the screen, then chooses between demo mode and insole streaming from the demo
     * preference. Each branch wires its own tap handler and chronometer tick listener, so the mode
     * is fixed for the life of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent = getIntent();
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycling_recording);
        Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(0xFFFFFFFF);
        // Created once here and removed through removeService when the activity leaves by Back,
        // moveToNextScreen or demoStop.
        antPluss = new AntPluss(context);

        // get the shared prefs
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        // set the firstTime to true
        firstTime = true;

        getSupportActionBar().setTitle("Recording");

        // set our exercise watching booleans
        leftEnable = false;
        // Both flags must be set again by antEnableResponse before that path requests streaming.
        rightEnable = false;

        // local stored prefs variables for intervals and sprints
        repCyclingIntervalsKey = "com.jallador.RPM2.rep_cycling_interval";
        repCyclingSprintKey = "com.jallador.RPM2.rep_cycling_sprint";
        timeCyclingIntervalsKey = "com.jallador.RPM2.time_cycling_interval";
        timeCyclingSprintKey = "com.jallador.RPM2.time_cycling_sprint";
        timeCyclingTimeTrialKey = "com.jallador.RPM2.time_cycling_time_trial";

        // local stored multiplier/offset variables
        caliValueRightKey = "com.jallador.RPM2.cali_right_value";
        caliValueLeftKey = "com.jallador.RPM2.cali_left_value";
        caliMinRightKey = "com.jallador.RPM2.cali_right_min";
        caliMinLeftKey = "com.jallador.RPM2.cali_left_min";

        // Multipliers and Offsets for sensors
        caliMultiL1 = "com.jallador.RPM2.multiplier_left_1";
        caliMultiL2 = "com.jallador.RPM2.multiplier_left_2";
        caliMultiR1 = "com.jallador.RPM2.multiplier_right_1";
        caliMultiR2 = "com.jallador.RPM2.multiplier_right_2";

        caliOffSL1 = "com.jallador.RPM2.offset_left_1";
        caliOffSL2 = "com.jallador.RPM2.offset_left_2";
        caliOffSR1 = "com.jallador.RPM2.offset_right_1";
        caliOffSR2 = "com.jallador.RPM2.offset_right_2";

        //initialize values of demo calculation variables
        previousPower = 0;
        lastPower = 0;
        // The rep counters start at 0, so the label reads "Rep 0 of N" until the first countdown
        // finishes.
        repIntervalCounter = 0;
        repSprintCounter = 0;



        // set custom font
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        // keep screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Setting up class variables for further manipulation;
        recording = false;
        // Nothing records yet. In demo mode recording waits for a countdown to finish; in
        // streaming mode it waits for a screen tap.
        timer = (Chronometer) findViewById(R.id.cyclingTimer);

        cadenceDisplay = (TextView) findViewById(R.id.cadenceText);
        totalPowerDisplay = (TextView) findViewById(R.id.totalPowerText);
        leftPowerPercentDisplay = (TextView) findViewById(R.id.leftPercentText);
        rightPowerPercentDisplay = (TextView) findViewById(R.id.rightPercentText);

        leftPowerLabel = (TextView) findViewById(R.id.leftPowerHeadingText);
        rightPowerLabel = (TextView) findViewById(R.id.rightPowerHeadingText);
        totalPowerLabel = (TextView) findViewById(R.id.totalPowerHeadingText);
        cadenceLabel = (TextView) findViewById(R.id.cadenceHeadingText);
        bottomTextLabel = (TextView) findViewById(R.id.bottomText);

        countDownTimer = (TextView) findViewById(R.id.count_down_timer);




        // If the preferences for demo mode is set to true
        if (prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            // Demo branch: it uses no insoles and no database. Every tick shows random values from
            // demoData, and the activity ends in demoStop.
            Log.i("demo", "demo");

            // the demo tick listener records snapshot times too
            snapshotTime = new ArrayList<>();

            // A missing extra gives 0, the distance exercise.
            cyclingType = intent.getIntExtra("cyclingType", 0);
            cyclingTypeText = (TextView) findViewById(R.id.cyclingTypeText);
            repText = (TextView) findViewById(R.id.repText);

            switch (cyclingType) {
                case 0:
                    cyclingTypeText.setText("Cycling: Distance");
                    repText.setText("");
                    break;
                case 1:
                    cyclingTypeText.setText("Cycling: Interval");
                    // Shows the stored rep count, with 1 as the default when no preference exists.
                    repText.setText("Rep " + repIntervalCounter + " of " + prefs.getInt(repCyclingIntervalsKey, 1));
                    break;
                case 2:
                    cyclingTypeText.setText("Cycling: Sprint");
                    repText.setText("Rep " + repSprintCounter + " of " + prefs.getInt(repCyclingSprintKey, 1));
                    break;
                case 3:
                    cyclingTypeText.setText("Cycling: Time Trial");
                    repText.setText("");
                    break;
            }

            cyclingTypeText.setTypeface(myTypeface);
            repText.setTypeface(myTypeface);

            LinearLayout linLay = (LinearLayout) findViewById(R.id.cycling_recording_screen);
            // In demo mode, a tap while idle starts a 3-second countdown for the next rep. A tap
            // while recording ends the current rep early through demoStop.
            linLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // if we're not recording yet
                    if (!recording) {
                        // Check if we're currently in between laps.
                        if ((cyclingType == 1 && (repIntervalCounter > prefs.getInt(repCyclingIntervalsKey, 1))
                                || (cyclingType == 2 && repSprintCounter > prefs.getInt(repCyclingSprintKey, 1)))) {
                            // The rep counter is already past the stored count, so the code stops
                            // and hands over to demoStop instead of starting another countdown.
                            recording = false;
                            timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                            timer.stop();
                            demoStop();
                        } else { // if we're not recording we are setting it up to start a countdown -- 3-2-1

                            // The countdown lasts 3000 ms and ticks every 100 ms, so the label
                            // changes within 0.1 s of each whole second.
                            new CountDownTimer(3000, 100) {

                                int countDowner = 3;

                                public void onTick(long millisUntilFinished) {
                                    // Seconds remaining, rounded. For example, millisUntilFinished
                                    // 2450 gives 2.45, which rounds to 2; since 2 differs from
                                    // countDowner 3, the label becomes " 2". Ticks that round to
                                    // the current value change nothing.
                                    float f = (float) millisUntilFinished / (float) 1000;
                                    // set the count down timer to the appropriate number
                                    if (Math.round(f) != countDowner) {
                                        countDowner = Math.round(f);
                                        countDownTimer.setText(" " + countDowner);
                                    }
                                }

                                //once the time is finished, set recording to true and start the timer and the chronometer.
                                public void onFinish() {
                                    countDownTimer.setText("0");
                                    // Tick bookkeeping is reset before the chronometer starts, so
                                    // the first tick compares against 0 and does not report a
                                    // skipped second.
                                    lastTick = 0;
                                    elapsedTime = 0;
                                    recording = true;
                                    // The base is now, so elapsedTime counts from this rep's
                                    // start.
                                    timer.setBase(SystemClock.elapsedRealtime());
                                    timer.start();

                                    // change the visibility for the chronometer and countown timer
                                    countDownTimer.setVisibility(View.INVISIBLE);
                                    timer.setVisibility(View.VISIBLE);

                                    // update the reps
                                    if (cyclingType == 1) {
                                        // The rep number advances when its countdown finishes, not
                                        // when the screen is tapped.
                                        repIntervalCounter++;
                                        repText.setText("Rep " + repIntervalCounter + " of " + prefs.getInt(repCyclingIntervalsKey, 1));
                                    } else if (cyclingType == 2) {
                                        repSprintCounter++;
                                        repText.setText("Rep " + repSprintCounter + " of " + prefs.getInt(repCyclingSprintKey, 1));
                                    }
                                }
                            }.start();
                        }
                    }
                    // Apparently, this exercise is over
                    else {
                        // A tap during a rep records how long it ran, stops the chronometer and
                        // lets demoStop decide whether the exercise is over.
                        recording = false;
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();
                        demoStop();
                    }
                }
            });

            // handles the screen between each tick
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                // The demo tick keeps time the same way as the streaming tick, but it ends reps
                // through demoStop, collects only snapshot seconds and shows random data.
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    //compare the current elapsed time to the time elapsed at the last tick
                    lastTick = elapsedTime;
                    // Integer division drops the fraction, so 59 999 ms gives 59.
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;

                    if (elapsedTime - lastTick > 1) {
                        // For example, lastTick 58 and elapsedTime 60 mean second 59 had no tick,
                        // so skippedTick becomes 59 and the checks below test it too.
                        skippedTick = elapsedTime - 1;
                        Log.i("Captain's Log", "Skipped tick: " + skippedTick);
                    }


                    Log.i("Captain's Log", "time elapsed: " + elapsedTime);

                    switch (cyclingType) {
                        case 0: // DISTANCE
                            // snapshot every minute
                            if (((elapsedTime % 60 == 0) && (elapsedTime != 0)) || ((skippedTick % 60 == 0) && (skippedTick != 0))) {
                                Log.i("Captain's Log", "WE SNAPPED A SNAPSHOT!!!!!!");
                            }
                            break;
                        case 1: // INTERVALS

                            // The interval length in minutes (default 1) picks the stop threshold:
                            // 1 gives 60 s, 2 gives 120, 5 gives 300, 10 gives 600 and 30 gives
                            // 1800. A rep ends once elapsedTime or skippedTick reaches the
                            // threshold, unless either equals one of the listed marks.
                            if (prefs.getInt(timeCyclingIntervalsKey, 1) == 1) {

                                if (!((elapsedTime == 45) || (skippedTick == 45)) && ((elapsedTime >= 60) || (skippedTick >= 60))) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    // Both states move to 5, so the both-at-2 check at the end of
                                    // the tick no longer matches after the rep ends.
                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    // Resetting the base makes the hidden chronometer read zero
                                    // for the next rep.
                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // demoStop resets the countdown label and opens the dashboard
                                    // once the last rep is done.
                                    demoStop();
                                }
                            } else if (prefs.getInt(timeCyclingIntervalsKey, 1) == 2) {

                                if (!((elapsedTime == 10) || (skippedTick == 10) || (elapsedTime == 105) || skippedTick == 105) && (elapsedTime >= 120 || skippedTick >= 120)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    demoStop();
                                }
                            } else if (prefs.getInt(timeCyclingIntervalsKey, 1) == 5) {

                                if (!((elapsedTime == 60) || (skippedTick == 60) || (elapsedTime == 180) || (skippedTick == 180) || (elapsedTime == 285) || (skippedTick == 285)) && (elapsedTime >= 300 || skippedTick >= 300)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    demoStop();
                                }
                            } else if (prefs.getInt(timeCyclingIntervalsKey, 1) == 10) {

                                if (!((elapsedTime == 60) || (skippedTick == 60) || (elapsedTime == 380) || (skippedTick == 380) || (elapsedTime == 585) || (skippedTick == 585)) && (elapsedTime >= 600 || skippedTick >= 600)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    demoStop();
                                }
                            } else if (prefs.getInt(timeCyclingIntervalsKey, 1) == 30) {

                                if (!((elapsedTime == 60) || (skippedTick == 60) || (elapsedTime == 900) || (skippedTick == 900) || (elapsedTime == 1785) || (skippedTick == 1785)) && (elapsedTime >= 1800 || skippedTick >= 1800)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    demoStop();
                                }
                            }
                            break;
                        case 2: // SPRINTS

                            // Take snapshots at appropriate times for our exercise
                            if (prefs.getInt(timeCyclingSprintKey, 10) == 10) {

                                // The sprint length in seconds (default 10) is the stop threshold:
                                // 10, 20 or 30.
                                if (!((elapsedTime == 5) || (skippedTick == 5)) && ((elapsedTime >= 10) || (skippedTick >= 10))) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    demoStop();
                                }
                            } else if (prefs.getInt(timeCyclingSprintKey, 10) == 20) {

                                // At second 10 of a 20-second sprint, the second is added to
                                // snapshotTime instead of being checked for the stop.
                                if (!((elapsedTime == 10) || (skippedTick == 10))) {
                                    if ((elapsedTime >= 20) || (skippedTick >= 20)) {

                                        recording = false;
                                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                        timer.stop();

                                        leftState = 5;
                                        rightState = 5;
                                        skippedTick = -1;
                                        Log.i("Captain's Log", "Calling stopRecording");

                                        timer.setBase(SystemClock.elapsedRealtime());
                                        demoStop();
                                    }
                                } else {
                                    snapshotTime.add((int) elapsedTime);
                                }
                            } else if (prefs.getInt(timeCyclingSprintKey, 10) == 30) {

                                if (!((elapsedTime == 15) || (skippedTick == 15))) {
                                    if ((elapsedTime >= 30) || (skippedTick >= 30)) {

                                        recording = false;
                                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                        timer.stop();

                                        leftState = 5;
                                        rightState = 5;
                                        skippedTick = -1;
                                        Log.i("Captain's Log", "Calling stopRecording");

                                        timer.setBase(SystemClock.elapsedRealtime());
                                        demoStop();
                                    }
                                } else {
                                    snapshotTime.add((int) elapsedTime);
                                }
                            }
                            break;
                        case 3: // TIME TRIALS

                            // Take snapshots at appropriate times for our exercise
                            if (prefs.getInt(timeCyclingTimeTrialKey, 20) == 20) {

                                // Time trial length in minutes (default 20): the trial stops at
                                // 1200 s, and seconds 120, 600 and 1180 are recorded in
                                // snapshotTime.
                                if (!((elapsedTime == 120) || (skippedTick == 120) || (elapsedTime == 600) || (skippedTick == 600) || (elapsedTime == 1180) || (skippedTick == 1180))) {
                                    if ((elapsedTime >= 1200) || (skippedTick >= 1200)) {

                                        recording = false;
                                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                        timer.stop();

                                        leftState = 5;
                                        rightState = 5;
                                        skippedTick = -1;
                                        Log.i("Captain's Log", "Calling stopRecording");

                                        timer.setBase(SystemClock.elapsedRealtime());
                                        demoStop();
                                    }
                                } else {
                                    snapshotTime.add((int) elapsedTime);
                                }
                            } else if (prefs.getInt(timeCyclingTimeTrialKey, 20) == 30) {

                                // 30 minutes: the trial stops at 1800 s, with snapshot seconds
                                // 120, 900 and 1780.
                                if (!((elapsedTime == 120) || (skippedTick == 120) || (elapsedTime == 900) || (skippedTick == 900) || (elapsedTime == 1780) || (skippedTick == 1780))) {
                                    if (elapsedTime >= 1800 || skippedTick >= 1800) {

                                        recording = false;
                                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                        timer.stop();

                                        leftState = 5;
                                        rightState = 5;
                                        skippedTick = -1;
                                        Log.i("Captain's Log", "Calling stopRecording");

                                        timer.setBase(SystemClock.elapsedRealtime());
                                        demoStop();
                                    }
                                } else {
                                    snapshotTime.add((int) elapsedTime);
                                }
                            } else if (prefs.getInt(timeCyclingTimeTrialKey, 20) == 45) {

                                // 45 minutes: the trial stops at 2700 s, with snapshot seconds
                                // 120, 1320 and 2640.
                                if (!((elapsedTime == 120) || (skippedTick == 120) || (elapsedTime == 1320) || (skippedTick == 1320) || (elapsedTime == 2640) || (skippedTick == 2640))) {
                                    if (elapsedTime >= 2700 || skippedTick >= 2700) {

                                        recording = false;
                                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                        timer.stop();

                                        leftState = 5;
                                        rightState = 5;
                                        skippedTick = -1;
                                        Log.i("Captain's Log", "Calling stopRecording");

                                        timer.setBase(SystemClock.elapsedRealtime());
                                        demoStop();
                                    }
                                } else {
                                    snapshotTime.add((int) elapsedTime);
                                }
                            }
                            break;
                    }
                    // Clearing skippedTick here means a missed second is tested on one tick only.
                    skippedTick = 0;
                    if (leftState == 2 && rightState == 2) {
                        Log.i("Captain's log", "Requesting streaming data");
                    }
                    // The random values refresh once per tick, which is about once a second.
                    demoData();
                }
            });
        } else { //beginning of streaming stuff
            // Streaming branch: data arrives from both insoles through the overridden callbacks
            // and is saved to the database when the exercise ends.
            leftStreaming = new CyclingStreaming (context);
            rightStreaming = new CyclingStreaming(context);

            //Initialize array lists for snapshot data
            leftSnapshotData = new ArrayList<>();
            rightSnapshotData = new ArrayList<>();

            //initialize the arrayList of the time of the snapshots
            snapshotTime = new ArrayList<>();

            // Holds one wall-clock time per tick snapshot; entry i gives recording i its elapsed
            // seconds in moveToNextScreen.
            recordingTimestamps = new ArrayList<>();

            // moveToNextScreen uses this for the exercise row and all its child rows.
            dbHelper = new DBHelper(this);

            repIntervalCounter = 0;
            repSprintCounter = 0;

            // Set the delegate callbacks for insole manager
            InsoleManager.getInstance(context).setDelegate(context, this);

            // After setDelegate, this activity is InsoleManager's delegate. The exercise type
            // comes from the intent and is 0 when the extra is missing.
            cyclingType = intent.getIntExtra("cyclingType", 0);

            cyclingTypeText = (TextView) findViewById(R.id.cyclingTypeText);
            repText = (TextView) findViewById(R.id.repText);

            switch (cyclingType) {
                case 0:
                    cyclingTypeText.setText("Cycling: Distance");
                    repText.setText("");
                    break;
                case 1:
                    cyclingTypeText.setText("Cycling: Interval");
                    repText.setText("Rep " + repIntervalCounter + " of " + prefs.getInt(repCyclingIntervalsKey, 1));
                    break;
                case 2:
                    cyclingTypeText.setText("Cycling: Sprint");
                    repText.setText("Rep " + repSprintCounter + " of " + prefs.getInt(repCyclingSprintKey, 1));
                    break;
                case 3:
                    cyclingTypeText.setText("Cycling: Time Trial");
                    repText.setText("");
                    break;
                default:
                    break;
            }

            cyclingTypeText.setTypeface(myTypeface);
            repText.setTypeface(myTypeface);

            LinearLayout linLay = (LinearLayout) findViewById(R.id.cycling_recording_screen);

            // Clicking on the screen will start and stop our cycling recordings
            linLay.setOnClickListener(new View.OnClickListener() {
                // An idle tap either ends the exercise, when the rep counter is already past the
                // stored count, or sets recording and asks the insoles to stream. A tap while
                // recording stops the rep. In this mode the countdown starts later, in
                // startExerciseCallback, once both insoles report a start.
                @Override
                public void onClick(View v) {

                    // we are not in a recording currently and we want to start recording
                    if (!recording) {

                        // we have completed a lap or sprint recording stop all the timers and stop recording
                        if ((cyclingType == 1 && (repIntervalCounter > prefs.getInt(repCyclingIntervalsKey, 1)))
                                || (cyclingType == 2 && repSprintCounter > prefs.getInt(repCyclingSprintKey, 1))) {

                            // The same stop sequence as a timed end, except that the side states
                            // are not changed.
                            recording = false;
                            timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                            timer.stop();

                            // delay the call for ending the recording by 1 second
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // stopRecording runs one second after the chronometer stops,
                                    // on the handler's thread.
                                    InsoleManager.getInstance(context).stopRecording();
                                }
                            }, 1000); // the time here is 1 second denoted by 1000 milliseconds

                        } else { // beginning of recording -- request selective streaming

                            // Because recording turns true before the countdown, Back is ignored
                            // and streamingDataAck keeps requesting packets from this point on.
                            recording = true;

                            // This is the same request that antEnableResponse sends once both
                            // sides have ANT+ enabled.
                            InsoleManager.getInstance(context).requestSelectiveStreaming((short) 0);
                        }
                    }
                    // we're currently in a recording and we want to stop it
                    else {
                        // Ending a rep early stops the chronometer at once and tells the insoles
                        // to stop one second later.
                        recording = false;
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();

                        // delay the call for ending the recording by 1 second
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InsoleManager.getInstance(context).stopRecording();
                            }
                        }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                    }
                }
            });

            // The streaming tick first checks for a timed stop. It then requests streaming once
            // per rep and, from second 1 onward, takes one snapshot per second.
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // compare the current elapsedTime to the elapsedTime from the last tick.
                    lastTick = elapsedTime;
                    //set the elapsedTime to be seconds
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
                    //check if there was a skipped tick
                    if (elapsedTime - lastTick > 1) { //if so, set skippedTick
                        skippedTick = elapsedTime - 1;
                        Log.i("Captain's Log", "Skipped tick: " + skippedTick);
                    }

                    Log.i("Captain's Log", "time elapsed: " + elapsedTime);

                    switch (cyclingType) {
                        case 0: // DISTANCE
                            break;
                        case 1: // INTERVALS
                            // stop once the interval time is reached
                            if (prefs.getInt(timeCyclingIntervalsKey, 1) == 1) {

                                // The interval length in minutes (default 1) sets the stop: 1
                                // gives 60 s, 2 gives 120, 5 gives 300, 10 gives 600 and 30 gives
                                // 1800. Any other stored value means the rep never stops on time,
                                // only by a tap.
                                if ((elapsedTime >= 60) || (skippedTick >= 60)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    // Moving both states off 2 keeps the once-per-rep streaming
                                    // request below from matching again.
                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    // The next rep's chronometer reads from zero.
                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // delay the call for ending the recording by 1 second
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The insoles are stopped one second after the rep
                                            // ends, as on a tap.
                                            InsoleManager.getInstance(context).stopRecording();
                                        }
                                    }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                                }
                            } else if (prefs.getInt(timeCyclingIntervalsKey, 1) == 2) {

                                if ((elapsedTime >= 120) || (skippedTick >= 120)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // delay the call for ending the recording by 1 second
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            InsoleManager.getInstance(context).stopRecording();
                                        }
                                    }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                                }
                            } else if (prefs.getInt(timeCyclingIntervalsKey, 1) == 5) {

                                if ((elapsedTime >= 300) || (skippedTick >= 300)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // delay the call for ending the recording by 1 second
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            InsoleManager.getInstance(context).stopRecording();
                                        }
                                    }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                                }
                            } else if (prefs.getInt(timeCyclingIntervalsKey, 1) == 10) {

                                if ((elapsedTime >= 600) || (skippedTick >= 600)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // delay the call for ending the recording by 1 second
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            InsoleManager.getInstance(context).stopRecording();
                                        }
                                    }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                                }
                            } else if (prefs.getInt(timeCyclingIntervalsKey, 1) == 30) {

                                if ((elapsedTime >= 1800) || (skippedTick >= 1800)) {
                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // delay the call for ending the recording by 1 second
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            InsoleManager.getInstance(context).stopRecording();
                                        }
                                    }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                                }
                            }
                            break;
                        case 2: // SPRINTS
                            // stop once the sprint time is reached
                            if (prefs.getInt(timeCyclingSprintKey, 10) == 10) {

                                // The sprint length in seconds (default 10) is the stop threshold:
                                // 10, 20 or 30. Other stored values never stop the rep on time.
                                if ((elapsedTime >= 10) || (skippedTick >= 10)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // delay the call for ending the recording by 1 second
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            InsoleManager.getInstance(context).stopRecording();
                                        }
                                    }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                                }
                            } else if (prefs.getInt(timeCyclingSprintKey, 10) == 20) {

                                if ((elapsedTime >= 20) || (skippedTick >= 20)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // delay the call for ending the recording by 1 second
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            InsoleManager.getInstance(context).stopRecording();
                                        }
                                    }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                                }
                            } else if (prefs.getInt(timeCyclingSprintKey, 10) == 30) {

                                if ((elapsedTime >= 30) || (skippedTick >= 30)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // delay the call for ending the recording by 1 second
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            InsoleManager.getInstance(context).stopRecording();
                                        }
                                    }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                                }
                            }
                            break;
                        case 3: // TIME TRIALS
                            // stop once the time trial time is reached
                            if (prefs.getInt(timeCyclingTimeTrialKey, 20) == 20) {

                                // The time-trial length in minutes (default 20) sets the stop: 20
                                // gives 1200 s, 30 gives 1800 and 45 gives 2700.
                                if ((elapsedTime >= 1200) || (skippedTick >= 1200)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // delay the call for ending the recording by 1 second
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            InsoleManager.getInstance(context).stopRecording();
                                        }
                                    }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                                }

                            } else if (prefs.getInt(timeCyclingTimeTrialKey, 20) == 30) {

                                if ((elapsedTime >= 1800) || (skippedTick >= 1800)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // delay the call for ending the recording by 1 second
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            InsoleManager.getInstance(context).stopRecording();
                                        }
                                    }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                                }
                            } else if (prefs.getInt(timeCyclingTimeTrialKey, 20) == 45) {

                                if ((elapsedTime >= 2700) || (skippedTick >= 2700)) {

                                    recording = false;
                                    timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                    timer.stop();

                                    leftState = 5;
                                    rightState = 5;
                                    skippedTick = -1;
                                    Log.i("Captain's Log", "Calling stopRecording");

                                    timer.setBase(SystemClock.elapsedRealtime());
                                    // delay the call for ending the recording by 1 second
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            InsoleManager.getInstance(context).stopRecording();
                                        }
                                    }, 1000); // the time here is 1 second denoted by 1000 milliseconds
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // A missed second is tested on this tick only.
                    skippedTick = 0;
                    if (leftState == 2 && rightState == 2) {
                        // startExerciseCallback sets firstTime, so the request for both sides goes
                        // out once per rep, on the first tick with both insoles at state 2.
                        if (firstTime) {
                            firstTime = false;
                            Log.i("Captain's log", "Requesting streaming data");
                            // true asks the left insole and false the right, matching how
                            // streamingDataAck passes its left flag back.
                            InsoleManager.getInstance(context).sendGetStreamingData(true);
                            InsoleManager.getInstance(context).sendGetStreamingData(false);
                        }
                    }

                    // No snapshot is taken at second 0, so the first snapshot falls after the
                    // first full second of the rep.
                    if (elapsedTime > 0) {
                        updateScreenInfo();
                        // Both sides snapshot on the same tick with the same cadence, so left
                        // entry i and right entry i describe the same second.
                        leftStreaming.takeSnapshot(minCadence);
                        rightStreaming.takeSnapshot(minCadence);
                        // The timestamp and second lists grow in step with the snapshots, one
                        // entry each per tick, which lets moveToNextScreen use one index for all
                        // of them.
                        recordingTimestamps.add(System.currentTimeMillis()); //adding the value of the timestamp at the beginning of the snap
                        snapshotTime.add((int) elapsedTime);
                    }
                }
            });
        }
    }

    /**
     * Back leaves only when no rep is running; it removes the ANT+ service and finishes without
     * saving anything.
     */
    @Override
    public void onBackPressed() {
        if (!recording) {
            antPluss.removeService();
            finish();
        }
    }

    // This method should only be getting called on recording start
    @Override
    public void startExerciseCallback(boolean left) {
        // Check if left/right state has changed depending on the result
        if (left) {
            // The start is recorded per side; the countdown begins only once both sides are at 2.
            leftState = 2;
        } else {
            rightState = 2;
        }

        // Check if the overall service state has changed
        if (leftState == 2 && rightState == 2) {
            // This lets the tick send one streaming request for this rep.
            firstTime = true;
            // Each rep reads only its own samples: cadence and power are 0 until its window is full.
            leftStreaming.clearWindow();
            rightStreaming.clearWindow();
            // Cadence restarts at 0 along with the cleared windows.
            minCadence = 0;
            // The countdown and its view updates are created on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // set the timer for a countdown
                    new CountDownTimer(3000, 100) {

                        // start the countdown from 3 seconds
                        int countDowner = 3;

                        public void onTick(long millisUntilFinished) {
                            float f = (float) millisUntilFinished / (float) 1000;
                            // set the count down timer to the appropriate number
                            if (Math.round(f) != countDowner) {
                                countDowner = Math.round(f);
                                countDownTimer.setText(" " + countDowner);
                                // During the countdown, each change of the displayed second asks
                                // both insoles for data again.
                                InsoleManager.getInstance(context).sendGetStreamingData(true);
                                InsoleManager.getInstance(context).sendGetStreamingData(false);
                            }
                        }

                        //once the time is finished, set recording to true and start the timer and the chronometer.
                        public void onFinish() {
                            // The tick bookkeeping is reset so the first tick of the rep sees no
                            // skipped second.
                            lastTick = 0;
                            elapsedTime = 0;
                            recording = true;
                            timer.setBase(SystemClock.elapsedRealtime());
                            timer.start();

                            // change the visibility for the chronometer and countown timer
                            countDownTimer.setVisibility(View.INVISIBLE);
                            timer.setVisibility(View.VISIBLE);

                            // update the reps
                            if (cyclingType == 1) {
                                // Only the first interval stamps the exercise start, so the saved
                                // duration and each recording's elapsed time span all the reps.
                                if (repIntervalCounter == 0){
                                    exerciseTimestamp = System.currentTimeMillis();
                                }
                                repIntervalCounter++;
                                repText.setText("Rep " + repIntervalCounter + " of " + prefs.getInt(repCyclingIntervalsKey, 1));
                            } else if (cyclingType == 2) {
                                if (repSprintCounter == 0){
                                    exerciseTimestamp = System.currentTimeMillis();
                                }
                                repSprintCounter++;
                                repText.setText("Rep " + repSprintCounter + " of " + prefs.getInt(repCyclingSprintKey, 1));
                            }
                            else{
                                // Distance and time trial end after one run in
                                // stopExerciseCallback, so each start stamps the exercise.
                                exerciseTimestamp = System.currentTimeMillis();
                            }
                        }
                    }.start(); // End of count down timer creation
                }
            }); // end of run on ui thread
        }
    }

    @Override
    public void disconnectInsole(boolean left) {
        // The alert is built on the UI thread, whichever side disconnected; the left argument is
        // not used to pick the message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // set up an alert dialogue box
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String title = "Disconnection";
                String message = "One or more of your insoles disconnected from the app." +
                        "We were not able to re-establish the connection, please restart" +
                        " the app and make sure both devices are connected and try again.";

                builder.setTitle(title);

                // The dialog cannot be cancelled. Its only button saves whatever has been recorded
                // and moves on to the dashboard, or leaves if nothing was started.
                builder.setMessage(message)
                        .setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The button routes through moveToNextScreen, which saves what was
                                // recorded or just leaves.
                                moveToNextScreen();
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Saves the exercise and its snapshots, then opens the dashboard with the new id. It is
     * reached from stopExerciseCallback when both sides finish and from the disconnection dialog.
     */
    public void moveToNextScreen() {
        // No countdown has finished, so nothing was started or recorded: leave as Back does.
        if (exerciseTimestamp == null) {
            antPluss.removeService();
            finish();
            return;
        }
        // The processing layout is posted to the UI thread, while the save below runs on the
        // calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setContentView(R.layout.processing_data_view);
                Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
                TextView savingTopText = (TextView)findViewById(R.id.savingTopText);
                TextView processText = (TextView) findViewById(R.id.processText);
                savingTopText.setTypeface(myTypeface);
                processText.setTypeface(myTypeface);
            }
        });

        //ask the streaming objects for their arrays, back each of them up to the DB, each "entry" has a time, so the first entry of each array occurred at the same time

        //Set the local copies of the snapshot array lists equal to the Streaming object's lists.
        leftSnapshotData = leftStreaming.snapshotsToArray();
        // The snapshotsToArray results replace the local lists; each entry is one tick's snapshot.
        rightSnapshotData = rightStreaming.snapshotsToArray();
        // For example, 30 left and 29 right snapshots give 29 rows, and the extra left snapshot is
        // dropped.
        numberOfRecordings = Math.min(leftSnapshotData.size(), rightSnapshotData.size());


        // The duration in milliseconds runs from exerciseTimestamp to now and is cast to int, then
        // stored with the type, the row count and the start time.
        cyclingExerciseId = CyclingExercise.setData(dbHelper, (int)(System.currentTimeMillis()-exerciseTimestamp), cyclingType, numberOfRecordings, exerciseTimestamp);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All recording and force rows go into one transaction, committed after the loop.
        db.beginTransaction();
        //create a SQL statement for inserting CyclingRecording (each of these is a row) data into the database
        SQLiteStatement stmtRecord = db.compileStatement("insert into CyclingRecording (cadence, cycling_exercise_id, left_power, right_power, elapsed_time) values (?, ?, ?, ?, ?);");

        //go through the arrays, extract geniune values from the doubles (hence the casts), put in database
        for(int i=0; i<numberOfRecordings; i++){
            Log.i("Captain's log:", "Cadence from snapshot: " + leftSnapshotData.get(i)[48]);
            // Index 48 holds each side's cadence, and the smaller of the two is stored.
            recordingCadence = Math.min((int)leftSnapshotData.get(i)[48], (int)rightSnapshotData.get(i)[48]); //cadence is the smaller of the two
            // Index 49 holds each side's power, halved below by integer division, so 301 becomes
            // 150.
            recordingLeftPower = (int)leftSnapshotData.get(i)[49];
            recordingRightPower = (int)rightSnapshotData.get(i)[49];

            //calculate the power the simple way for now
            recordingLeftPower = (recordingLeftPower/2);
            // In the elapsed-time line below, the cast to int applies before the division by 1000.
            // A timestamp 65 400 ms after the exercise start therefore gives 65 s.
            recordingRightPower = (recordingRightPower/2);

            // calculate the elapsedTime between timestamps
            int timeBetween = (int) (recordingTimestamps.get(i)-exerciseTimestamp) / 1000;

            //inserted the double casted as an int from the particular point in each array list into the statement and insert it into the DB
            cyclingRecordingId = CyclingRecording.useStmt(stmtRecord, recordingCadence, (int) cyclingExerciseId, recordingLeftPower, recordingRightPower, timeBetween);

            //create a statement for cycling forces
            SQLiteStatement stmtForce = db.compileStatement("insert into CyclingForce (clock_pos, cycling_recording, lf1, lf2, lf3, lf4, rf1, rf2, rf3, rf4) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

            //cycle through each of the 12 force elements
            for(int j=0; j<12; j++){
                // Each of the 12 clock positions j takes four values per side, from indices j,
                // j+12, j+24 and j+36. For j = 3 those are 3, 15, 27 and 39, so the twelve rows
                // together use indices 0 to 47.
                cyclingForceId = CyclingForce.useStmt(stmtForce, j, (int) cyclingRecordingId, (int) leftSnapshotData.get(i)[j], (int) leftSnapshotData.get(i)[j+12], (int) leftSnapshotData.get(i)[j+24], (int) leftSnapshotData.get(i)[j+36], (int) rightSnapshotData.get(i)[j], (int) rightSnapshotData.get(i)[j+12], (int) rightSnapshotData.get(i)[j+24], (int) rightSnapshotData.get(i)[j+36]);
            }
        }

        // Marking success before endTransaction commits every row; the database is closed
        // afterwards.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        //clear the insole manager's insert data and remove the ANT+ service
        InsoleManager.getInstance(context).clearInsertData();
        // The ANT+ service is removed on this path as well as on Back.
        antPluss.removeService();

        //pass the exercise id into the CyclingExerciseDashboard
        Log.i("Captain's log:", "Exercise ID put in intent: " + (int) cyclingExerciseId);
        Intent intent = new Intent(this, CyclingExerciseDashboard.class);
        // The dashboard receives the exercise id as an int under "exercId".
        intent.putExtra("exercId", (int) cyclingExerciseId);
        startActivity(intent);
        finish();
    }

    // This method should only be getting called on recording end
    @Override
    public void stopExerciseCallback(boolean left) {
        Log.i("Captain's Log", "in stopExerciseCallback left = " + left);

        // The display is reset on the UI thread so the next rep starts from a visible "3" and a
        // zeroed chronometer.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // reset the countdown to 3 seconds
                countDownTimer.setVisibility(View.VISIBLE);
                countDownTimer.setText("3");
                timer.setVisibility(View.INVISIBLE);
                timer.setBase(SystemClock.elapsedRealtime());
            }
        });

        // sort out which insole stopped
        if (left) {
            // The enable flag must be set again by antEnableResponse before that path requests
            // streaming.
            leftEnable = false;
        } else {
            rightEnable = false;
        }

        // only move to the next screen if the conditions are met.
        switch (cyclingType) {
            case 0: // DISTANCE
                // Distance: any stop ends the exercise once both sides have reported it.
                if (left) {
                    leftState = 3;
                } else {
                    rightState = 3;
                }
                // Check if all disconnections are done
                if (leftState == 3 && rightState == 3) {
                    moveToNextScreen();
                }
                break;
            case 1: // INTERVALS
                // Check if we've completed all the laps
                if (repIntervalCounter >= prefs.getInt(repCyclingIntervalsKey, 1)) {
                    // Intervals: a side moves to state 3 only after the last rep. After earlier
                    // reps nothing changes, and the user taps to start the next rep.
                    if (left) {
                        leftState = 3;
                    } else {
                        rightState = 3;
                    }
                    // Check if all disconnections are done
                    if (leftState == 3 && rightState == 3) {
                        moveToNextScreen();
                    }
                }
                break;
            case 2: // SPRINTS
                // Sprints follow the same rule, using the sprint rep count.
                if (repSprintCounter >= prefs.getInt(repCyclingSprintKey, 1)) {
                    if (left) {
                        leftState = 3;
                    } else {
                        rightState = 3;
                    }
                    // Check if all disconnections are done
                    if (leftState == 3 && rightState == 3) {
                        moveToNextScreen();
                    }
                }
                break;
            case 3: // TIME TRIALS
                // Time trial: any stop ends the exercise once both sides have reported it.
                if (left) {
                    leftState = 3;
                } else {
                    rightState = 3;
                }
                // Check if all disconnections are done
                if (leftState == 3 && rightState == 3) {
                    moveToNextScreen();
                }
                break;
        }
        Log.i("Captins", "leftState - " + leftState);
        Log.i("Captins", "leftState - " + rightState);
    }

    /**
     * Demo counterpart of stopExerciseCallback. It resets the countdown display and then, for
     * distance, time trial, or after the last interval or sprint rep, opens the dashboard with the
     * type under "demoType" and finishes without saving.
     */
    public void demoStop() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // reset the countdown to 3 seconds
                countDownTimer.setVisibility(View.VISIBLE);
                countDownTimer.setText("3");
                timer.setVisibility(View.INVISIBLE);
                timer.setBase(SystemClock.elapsedRealtime());
            }
        });

        // only move to the next screen if the conditions are met.
        switch (cyclingType) {
            case 0: // DISTANCE
                // Distance ends on the first stop.
                antPluss.removeService();

                Intent intent = new Intent(this, CyclingExerciseDashboard.class);
                intent.putExtra("demoType", cyclingType);
                startActivity(intent);
                finish();
                break;
            case 1: // INTERVALS
                // Check if we've completed all the laps
                if (repIntervalCounter >= prefs.getInt(repCyclingIntervalsKey, 1)) {
                    // The last interval rep is done, so the demo leaves for the dashboard.
                    antPluss.removeService();

                    Intent intent2 = new Intent(this, CyclingExerciseDashboard.class);
                    intent2.putExtra("demoType", cyclingType);
                    startActivity(intent2);
                    finish();
                }
                break;
            case 2: // SPRINTS
                if (repSprintCounter >= prefs.getInt(repCyclingSprintKey, 1)) {
                    // The last sprint rep is done.
                    antPluss.removeService();

                    Intent intent3 = new Intent(this, CyclingExerciseDashboard.class);
                    intent3.putExtra("demoType", cyclingType);
                    startActivity(intent3);
                    finish();
                }
                break;
            case 3: // TIME TRIALS
                antPluss.removeService();

                Intent intent4 = new Intent(this, CyclingExerciseDashboard.class);
                intent4.putExtra("demoType", cyclingType);
                startActivity(intent4);
                finish();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button behaves exactly like Back, so it is also ignored while
            // recording.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Calculation and streaming section
    @Override
    public void streamingDataAck(boolean left, int[] imuValues, int[][] data, int numData) {
        // Calibrates one packet of numData samples with four channels each and hands it to that
        // side's CyclingStreaming. On right-side packets it also recomputes cadence and power.
        // While recording, it asks the same insole for its next packet.
        float[][] output = new float[numData][4];
        //convert to floats
        for (int j = 0; j < numData; j++) {
            for (int k = 0; k < 4; k++) {
                // Only the first four columns of each data row are copied.
                output[j][k] = (float) data[j][k];
            }
        }
        if (left) {
            for (int j = 0; j < numData; j++) {
                // Channels 0 and 1 become (raw − offset) × multiplier. With offset 100 and
                // multiplier 0.5, a raw 500 gives 200. Missing preferences give offset 0 and
                // multiplier 1, which leave the value unchanged.
                output[j][0] = output[j][0] - prefs.getFloat(caliOffSL1, 0);
                output[j][0] = output[j][0] * prefs.getFloat(caliMultiL1, 1);
                output[j][1] = output[j][1] - prefs.getFloat(caliOffSL2, 0);
                output[j][1] = output[j][1] * prefs.getFloat(caliMultiL2, 1);
                //constrain to zero
                for (int k = 0; k < 4; k++) {
                    // Negative calibrated values, and any negative raw value in channels 2 and 3,
                    // are clamped to 0.
                    if (output[j][k] < 0)
                        output[j][k] = 0;
                }
            }
            leftStreaming.addNewData(numData, imuValues, output);
        }
        else {
            for (int j = 0; j < numData; j++) {
                // The right side uses its own keys with the same formula and clamp.
                output[j][0] = output[j][0] - prefs.getFloat(caliOffSR1, 0);
                output[j][0] = output[j][0] * prefs.getFloat(caliMultiR1, 1);
                output[j][1] = output[j][1] - prefs.getFloat(caliOffSR2, 0);
                output[j][1] = output[j][1] * prefs.getFloat(caliMultiR2, 1);
                for (int k = 0; k < 4; k++) {
                    if (output[j][k] < 0)
                        output[j][k] = 0;
                }
            }
            rightStreaming.addNewData(numData, imuValues, output);


            // Cadence and power are recomputed only when a right packet arrives, using the latest
            // data held for both sides.
            minCadence = Math.min(leftStreaming.calculateCadence(), rightStreaming.calculateCadence());

            // This is the same calculation as updateScreenInfo; both methods advance the same
            // moving-average fields.
            leftPowerHolder = leftStreaming.calculatePowerF1(minCadence) + leftStreaming.calculatePowerF2(minCadence);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            rightPowerHolder = rightStreaming.calculatePowerF1(minCadence) + rightStreaming.calculatePowerF2(minCadence);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cadence is shown on the UI thread; the power views are updated only in
                    // updateScreenInfo.
                    cadenceDisplay.setText("" + minCadence);
                }
            });

            // calculate the power
            currentPower = (leftPowerHolder + rightPowerHolder) / 4;
            // Three-sample moving average. With holders 300 and 260, currentPower is 140; with
            // lastPower 100 and previousPower 120, totalPower is (100+120+140)/3 = 120. The window
            // then shifts to 120 and 140.
            totalPower = (lastPower + previousPower + currentPower) / 3;
            lastPower = previousPower;
            previousPower = currentPower;

            // calculate the average power in watts
            averagePower = (leftPowerHolder + rightPowerHolder) / 2;

            // calculate the percents of each foot
            if (leftPowerHolder + rightPowerHolder != 0) {
                // The left share is truncated to a whole percent, and the right takes the
                // remainder, so the two add to 100. When both sides are 0 both shares are 0,
                // which avoids dividing by zero.
                leftPowerPercent = (int) ((leftPowerHolder * 1.0 / (leftPowerHolder + rightPowerHolder)) * 100);
                // For example, left 150 and right 250 give 37.5, truncated to 37, so the right
                // share is 63.
                rightPowerPercent = 100 - leftPowerPercent;
            } else {
                // both legs are contributing nothing
                leftPowerPercent = 0;
                rightPowerPercent = 0;
            }
        }

        if (recording) {
            // This forms a request-and-answer loop per insole, which ends once recording is
            // cleared.
            InsoleManager.getInstance(context).sendGetStreamingData(left);
        }
    }

    /**
     * Called on each tick after second 0. It recomputes power from both streams at the latest
     * minCadence, then on the UI thread broadcasts over ANT+ or tries to connect, and updates the
     * power views.
     */
    public void updateScreenInfo() {

        // Same formulas as streamingDataAck, so each tick also shifts the moving average once.
        leftPowerHolder = leftStreaming.calculatePowerF1(minCadence) + leftStreaming.calculatePowerF2(minCadence);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        rightPowerHolder = rightStreaming.calculatePowerF1(minCadence) + rightStreaming.calculatePowerF2(minCadence);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cadenceDisplay.setText("" + minCadence);
            }
        });

        // calculate the power
        currentPower = (leftPowerHolder + rightPowerHolder) / 4;
        // The moving average is fed from both this method and streamingDataAck, so its three
        // samples can come from either source.
        totalPower = (lastPower + previousPower + currentPower) / 3;
        lastPower = previousPower;
        previousPower = currentPower;

        // calculate the average power in watts
        averagePower = (leftPowerHolder + rightPowerHolder) / 2;

        // calculate the percents of each foot
        if (leftPowerHolder + rightPowerHolder != 0) {
            // The left share is truncated and the right takes the remainder, as in
            // streamingDataAck.
            leftPowerPercent = (int) ((leftPowerHolder * 1.0 / (leftPowerHolder + rightPowerHolder)) * 100);
            rightPowerPercent = 100 - leftPowerPercent;
        } else {
            // both legs are contributing nothing
            leftPowerPercent = 0;
            rightPowerPercent = 0;
        }

        // update the screen
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // ANT+
                if (antPluss.getConnection()) { // if the antPulss is connected
                    // Broadcasts the smoothed total, the cadence and the right-foot percent.
                    try {
                        // broadcast out data to the world
                        antPluss.broadCast(totalPower, minCadence, rightPowerPercent);
                    } catch (RemoteException e) {
                        // A failed broadcast is only logged, and the view updates below still run.
                        e.printStackTrace();
                    }
                } else { // if the antPulss is not connected
                    // Connecting is retried only during the first 10 seconds of a rep, once per
                    // tick.
                    if (elapsedTime < 10 && !antPluss.getConnection()) {
                        // if we havn't connected yet try
                        Log.i("Captain's Log", "Trying to connect");
                        antPluss.tryConnect();
                    }
                }

                // The views show whole watts and whole percents.
                totalPowerDisplay.setText(totalPower + "w");
                leftPowerPercentDisplay.setText(leftPowerPercent + "%");
                rightPowerPercentDisplay.setText(rightPowerPercent + "%");
            }
        });
    }

    /**
     * Produces random demo values for one tick on the UI thread, shows them, and broadcasts them
     * over ANT+ when connected.
     */
    public void demoData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // generate demo data
                Random rand = new Random();
                // Cadence falls between 60 and 84 inclusive.
                int cadence = rand.nextInt(25) + 60;

                // Each side's power falls between 100 and 199 W, so the total is at least 200 and
                // the percent below never divides by zero.
                int leftPower = rand.nextInt(100) + 100;
                int rightPower = rand.nextInt(100) + 100;

                // calculate the average power in watts
                averagePower = (leftPower + rightPower) / 2;

                // Here the total is the sum of both sides, not a moving average as in streaming
                // mode.
                totalPower = leftPower + rightPower;

                // For example, left 120 and right 180 give a total of 300, a left share of 40 %
                // and a right share of 60 %.
                leftPowerPercent = (int) ((leftPower * 1.0 / totalPower * 1.0) * 100);
                rightPowerPercent = 100 - leftPowerPercent;

                // ANT+
                if (antPluss.getConnection()) { // if the antPulss is connected
                    try {
                        // broadcast out data to the world
                        antPluss.broadCast(totalPower, cadence, rightPowerPercent);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else { // if the antPulss is not connected
                    // As in streaming mode, a connection attempt is made only in the first 10
                    // seconds.
                    if (elapsedTime < 10 && !antPluss.getConnection()) {
                        // if we havn't connected yet try
                        Log.i("Captain's Log", "Trying to connect");
                        antPluss.tryConnect();
                    }
                }

                // update the screen
                cadenceDisplay.setText("" + cadence);
                totalPowerDisplay.setText(totalPower + "w");
                leftPowerPercentDisplay.setText(leftPowerPercent + "%");
                rightPowerPercentDisplay.setText(rightPowerPercent + "%");
            }
        });
    }

    /**
     * Marks a side as acknowledged (state 1). When both sides are, it starts streaming with 100 as
     * the argument. The method is synchronized because both sides write the shared states.
     */
    @Override
    public synchronized void generalAckResponse(boolean left) {
        if (left) {
            leftState = 1;
        } else {
            rightState = 1;
        }
        // Check if the overall service state has changed
        if (leftState == 1 && rightState == 1) {
            // Reached once both sides are at 1; a later acknowledgement from either side while
            // both are at 1 starts streaming again.
            InsoleManager.getInstance(this).startStreaming(this, 100);

        }
    }

    /**
     * Records which side reported ANT+ enabled. Once both flags are set, it asks the insoles for
     * selective streaming, the same request a tap sends.
     */
    @Override
    public void antEnableResponse(boolean left, boolean enabled) {
        // sort out which insole enabled ANT+
        if (left) {
            leftEnable = true;
        } else {
            // The two flags are cleared per side in stopExerciseCallback, so both sides must
            // report again before the next request.
            rightEnable = true;
        }

        // if we have the antplus set up
        if (leftEnable && rightEnable) {
            // ready to start recording -- request to start the data start
            InsoleManager.getInstance(context).requestSelectiveStreaming((short) 0);
        }
    }
}
