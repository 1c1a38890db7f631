/*
 * Runs one running session: it shows live left and right power, power balance and cadence from a
 * pair of insoles, records a snapshot of each foot's gait metrics about once a second, and on stop
 * saves them as a running exercise before opening the exercise dashboard. onCreate picks demo or
 * live mode from a shared preference, and demo mode fills the screen with random values and saves
 * nothing. In live mode, InsoleManager callbacks move each side through states 1, 2 and 3.
 * streamingDataAck feeds calibrated samples into the two RunningStreaming objects, and the
 * chronometer tick reads those objects back for the display and the snapshots. moveToNextScreen is
 * reached only from the stop callback once both sides report, or from the disconnection dialog.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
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
import com.jallador.algorithm.RunningStreaming;
import com.jallador.database.DBHelper;
import com.jallador.database.RunningExercise;
import com.jallador.database.RunningRecording;
import com.jallador.helper.Rpm2Activity;

import java.util.ArrayList;
import java.util.Random;

public class RunningRecordingActivity extends Rpm2Activity {

    /**
     * Shows the run time and drives the work: its tick listener checks the time limits, refreshes
     * the display and records snapshots.
     */
    Chronometer timer;
    TextView leftPowerLabel;
    TextView rightPowerLabel;
    TextView totalPowerLabel;
    TextView cadenceLabel;
    private TextView leftPowerDisplay;
    private TextView rightPowerDisplay;
    private TextView cadenceDisplay;
    private TextView totalPowerDisplay;
    private TextView rightPowerPercentDisplay;
    private TextView leftPowerPercentDisplay;
    /**
     * Last power read from each side's RunningStreaming. totalPower is their sum, and averagePower
     * is set to that same sum, which is what the total display and the broadcast show.
     */
    int leftPowerHolder;
    int rightPowerHolder;
    /**
     * Left share of totalPower in whole percent, truncated. The right share is the remainder, so
     * the two add to 100, or both are 0 when totalPower is 0.
     */
    int leftPowerPercent;
    int rightPowerPercent;
    int totalPower;
    int averagePower;
    TextView bottomTextLabel;
    Intent intent;
    Context context;
    /**
     * True while a run is in progress. It makes onBackPressed do nothing, switches the tap handler
     * between start and stop, and keeps streamingDataAck requesting more data.
     */
    boolean recording;
    /**
     * Ensures the first pair of sendGetStreamingData requests is sent once, either from the
     * countdown in startExerciseCallback or from the first tick that qualifies in the live
     * listener.
     */
    boolean firstTime;
    /**
     * elapsedTime and lastTick are whole seconds since the chronometer base. skippedTick holds the
     * second just before a tick that jumped by more than one second. timeWhenStopped is the
     * milliseconds run at the moment of stopping.
     */
    private long timeWhenStopped = 0, elapsedTime = 0, lastTick, skippedTick;
    /**
     * runningType comes from the intent extra: 0 is open distance with no automatic stop, and 1 to
     * 6 are the 100 to 3000 meter events, each with its own time limit in the tick listeners.
     */
    private int runningType, distanceTime;
    private double timeFraction;
    /**
     * Countdown digits. This view and the chronometer swap visibility when a run starts and when
     * it is reset after a stop.
     */
    TextView countDownTimer;
    /**
     * Connection used to broadcast total power, cadence and the right share each tick. It is
     * released with removeService on every path that finishes the activity.
     */
    AntPluss antPluss;
    boolean leftEnable, rightEnable;
    //experience data holders
    long runningRecordingId;
    /**
     * Row id returned by RunningExercise.setData. It is written into every snapshot row and passed
     * to the dashboard as "exercId".
     */
    int runningExerciseId;//this need to end up not zero
    /**
     * Wall-clock start in milliseconds, set when the live countdown finishes. It stays null before
     * that, which moveToNextScreen treats as nothing to save.
     */
    Long exerciseTimestamp;
    /**
     * Number of snapshot rows to write: the shorter of the two cadence lists.
     */
    int numberOfRecordings;
    /**
     * Set to 0 in both branches of onCreate and passed unchanged to RunningExercise.setData.
     */
    int runType;
    //end experience data


    //database stuff
    DBHelper dbHelper;
    //end database stuff

    //current streaming data
    private RunningStreaming leftStreaming;
    /**
     * Each accumulates calibrated samples for one foot. streamingDataAck writes to them, and
     * updateScreenInfo and takeSnapshot read their cadence, power and time fields.
     */
    private RunningStreaming rightStreaming;

    /**
     * Per-side handshake state written by the InsoleManager callbacks: 0 at first, 1 after
     * generalAckResponse, 2 after startExerciseCallback and 3 after stopExerciseCallback. The next
     * step is taken only when both sides hold the same value.
     */
    int leftState, rightState;
    TextView runningTypeText;
    /**
     * Created along with the activity on the main thread, so the delayed stopRecording runnables
     * posted to it run there.
     */
    Handler handler = new Handler();
    SharedPreferences prefs;

    //used to hold recording streaming data, there will be one array list for each element: cadence, stepTime, groundtime, flighttime, and power
    ArrayList<Integer> leftCadenceSnap;
    ArrayList<Integer> leftStepTimeSnap;
    ArrayList<Integer>leftGroundTimeSnap;
    ArrayList<Integer>leftFlightTimeSnap;
    ArrayList<Integer>leftPowerSnap;

    ArrayList<Integer> rightCadenceSnap;
    ArrayList<Integer> rightStepTimeSnap;
    ArrayList<Integer>rightGroundTimeSnap;
    ArrayList<Integer>rightFlightTimeSnap;
    ArrayList<Integer>rightPowerSnap;

    /**
     * Elapsed second of each snapshot. Every list here gains one entry per recorded tick together
     * with this one, so index i in all eleven lists refers to the same second.
     */
    ArrayList<Integer>snapshotTime;

    String runDistanceTimeKey;
    //end used to hold recording streaming data

    String caliValueLeftKey;
    String caliValueRightKey;
    String caliMinRightKey;
    String caliMinLeftKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent and context are captured first because both branches below read them: the
        // intent for runningType, and the context for prefs, AntPluss and InsoleManager.
        intent = getIntent();
        context = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_running_recording);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        firstTime = true;
        antPluss = new AntPluss(context);
        leftEnable = false;
        rightEnable = false;

        //setup shared prefs
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        caliValueRightKey = "com.jallador.RPM2.cali_right_value_running";
        caliValueLeftKey = "com.jallador.RPM2.cali_left_value_running";
        caliMinRightKey = "com.jallador.RPM2.cali_right_min_running";
        caliMinLeftKey= "com.jallador.RPM2.cali_left_min_running";

        getSupportActionBar().setTitle("Recording");
        timer = findViewById(R.id.runningTimer);
        // Keeps the screen on for the whole run, so the chronometer and readings stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Typeface kenFont = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        timer.setTypeface(kenFont);


        // get field TextViews
        leftPowerDisplay = findViewById(R.id.leftPowerText);
        rightPowerDisplay = findViewById(R.id.rightPowerText);
        cadenceDisplay = findViewById(R.id.cadenceText);
        totalPowerDisplay = findViewById(R.id.totalPowerText);
        leftPowerPercentDisplay = findViewById(R.id.leftPercentText);
        rightPowerPercentDisplay = findViewById(R.id.rightPercentText);
        leftPowerLabel = findViewById(R.id.leftPowerHeadingText);
        rightPowerLabel = findViewById(R.id.rightPowerHeadingText);
        totalPowerLabel = findViewById(R.id.totalPowerHeadingText);
        cadenceLabel = findViewById(R.id.cadenceHeadingText);
        bottomTextLabel = findViewById(R.id.bottomText);
        countDownTimer = findViewById(R.id.count_down_timer);

        leftPowerDisplay.setTypeface(kenFont);
        rightPowerDisplay.setTypeface(kenFont);
        cadenceDisplay.setTypeface(kenFont);
        totalPowerDisplay.setTypeface(kenFont);
        leftPowerPercentDisplay.setTypeface(kenFont);
        rightPowerPercentDisplay.setTypeface(kenFont);
        leftPowerLabel.setTypeface(kenFont);
        rightPowerLabel.setTypeface(kenFont);
        totalPowerLabel.setTypeface(kenFont);
        cadenceLabel.setTypeface(kenFont);
        bottomTextLabel.setTypeface(kenFont);
        countDownTimer.setTypeface(kenFont);

        // Demo mode drives the same layout from random numbers on each chronometer tick, with no
        // insole callbacks and no database writes. The live branch is taken otherwise.
        boolean demoMode = prefs.getBoolean("com.jallador.RPM2.prefs_demo", false);
        if (demoMode) {
            runningType = intent.getIntExtra("runningType", 0);
            lastTick = 0;
            skippedTick = 0;
            runType = 0;//not sure what the types mean
            runDistanceTimeKey = "com.jallador.RPM2.run_distance";

            recording = false;
            runningTypeText=findViewById(R.id.runningTypeText);
            // Label for the selected event. A runningType outside 0 to 6 leaves the layout's own
            // text in place.
            switch (runningType) {
                case 0:
                    runningTypeText.setText("Running: Distance");
                    break;
                case 1:
                    runningTypeText.setText("100 Meter");
                    break;
                case 2:
                    runningTypeText.setText("200 Meter");
                    break;
                case 3:
                    runningTypeText.setText("400 Meter");
                    break;
                case 4:
                    runningTypeText.setText("800 Meter");
                    break;
                case 5:
                    runningTypeText.setText("1500 Meter");
                    break;
                case 6:
                    runningTypeText.setText("3000 Meter");
                    break;
            }
            runningTypeText.setTypeface(kenFont);

            LinearLayout runningRecordingScreen = findViewById(R.id.running_recording_screen);
            // A tap anywhere on the screen toggles the run. While recording, it stops the
            // chronometer and leaves at once through demoStop; otherwise a three-second countdown
            // starts the chronometer.
            runningRecordingScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (recording) {
                        recording = false;
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();

                        Log.i("Captain's Log", "Calling stopRecording");

                                demoStop();

                    } else {
                        // Counts down three seconds with a 100 ms tick. onTick rounds the
                        // remaining seconds and redraws only when the rounded digit changes: 2450
                        // ms left rounds to 2 and shows " 2", while 2520 ms rounds to 3, which
                        // equals the starting countDowner, so nothing is redrawn.
                        new CountDownTimer(3000, 100) {
                            int countDowner = 3;

                            public void onTick(long millisUntilFinished) {
                                float counterFloat = millisUntilFinished / 1000.0f;
                                if (Math.round(counterFloat) != countDowner) {
                                    countDowner = Math.round(counterFloat);
                                    countDownTimer.setText(" " + countDowner);
                                }
                            }

                            public void onFinish() {

                                countDownTimer.setText("0");
                                // Counters are reset so that the first tick of the new run is not
                                // compared with seconds left over from an earlier run.
                                lastTick = 0;
                                elapsedTime = 0;
                                recording = true;
                                countDownTimer.setVisibility(View.INVISIBLE);
                                timer.setVisibility(View.VISIBLE);

                                timer.setBase(SystemClock.elapsedRealtime());
                                timer.start();



                            }
                        }.start();
                    }
                }
            });

            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // lastTick keeps the previous reading before elapsedTime is recomputed as
                    // whole seconds since the base.
                    lastTick = elapsedTime;
                    elapsedTime = ((SystemClock.elapsedRealtime() - timer.getBase()) / 1000);
                    // A jump of more than one second between ticks records the second before the
                    // jump. Example: lastTick 18 and elapsedTime 20 give skippedTick 19.
                    if(elapsedTime-lastTick>1){
                        skippedTick=elapsedTime-1;
                        Log.i("Captain's Log", "Skipped tick: " + skippedTick);

                    }

                    Log.i("Captain's Log", "time elapsed: " + elapsedTime);
                    // Time limits in seconds are 20, 45, 90, 200, 600 and 1200 for types 1 to 6.
                    // Type 0 has no case and runs until the screen is tapped. Reaching a limit
                    // stops the chronometer, so no further ticks follow.
                    switch (runningType) {

                        case 1:
                            if (elapsedTime >= 20 || skippedTick>=20) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                // This -1 does not last: skippedTick is set to 0 after the switch
                                // on every tick.
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");

                                        demoStop();
                            }
                            break;
                        case 2:
                            if (elapsedTime >= 45|| skippedTick>=45) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");

                                        demoStop();
                            }
                            break;
                        case 3:
                            if (elapsedTime >= 90|| skippedTick>=90) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");

                                        demoStop();
                            }
                            break;
                        case 4:
                            if (elapsedTime >= 200|| skippedTick>=200) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");

                                        demoStop();
                            }
                            break;
                        case 5:
                            if (elapsedTime >= 600|| skippedTick>=600) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");

                                        demoStop();
                            }
                            break;
                        case 6:
                            if (elapsedTime >= 1200|| skippedTick>=1200) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");

                                        demoStop();
                            }
                            break;
                    }
                    // Cleared on each tick, so a jump is recorded only for the tick on which it
                    // happened.
                    skippedTick=0;
                    // Every demo tick redraws random values, including the tick that reached a
                    // limit.
                    demoData();
                }
            });




        } else {
            //not demo mode
                dbHelper = new DBHelper(this);
                Log.i("running", "runningRecordering");
                runningType = intent.getIntExtra("runningType", 0);
                lastTick = 0;
                skippedTick = 0;
                runType = 0;//not sure what the types mean
                prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
                runDistanceTimeKey = "com.jallador.RPM2.run_distance";
                InsoleManager.getInstance(context).setDelegate
                        (context, this);

                // distanceTime is 900 when the preference is unset, and timeFraction divides it
                // into six parts, for example 900 / 6.0 = 150.0.
                distanceTime = prefs.getInt(runDistanceTimeKey, 900);
                timeFraction = distanceTime / 6.0;
                //instantiate return data holders

                leftStreaming = new RunningStreaming();
                rightStreaming = new RunningStreaming();
                //end return data holders

                //instantiate snapshot holders
                snapshotTime=new ArrayList<>();
                leftCadenceSnap=new ArrayList<Integer>();
                leftStepTimeSnap=new ArrayList<>();
                leftGroundTimeSnap=new ArrayList<>();
                leftFlightTimeSnap=new ArrayList<>();
                leftPowerSnap=new ArrayList<>();


                //end instantiate snapshot holders

                //instantiate snapshot holders
                rightCadenceSnap=new ArrayList<Integer>();
                rightStepTimeSnap=new ArrayList<>();
                rightGroundTimeSnap=new ArrayList<>();
                rightFlightTimeSnap=new ArrayList<>();
                rightPowerSnap=new ArrayList<>();
                //end instantiate snapshot holders
                recording = false;
                runningTypeText = findViewById(R.id.runningTypeText);
                switch (runningType) {
                    case 0:
                        runningTypeText.setText("Running: Distance");
                        break;
                    case 1:
                        runningTypeText.setText("100 Meter");
                        break;
                    case 2:
                        runningTypeText.setText("200 Meter");
                        break;
                    case 3:
                        runningTypeText.setText("400 Meter");
                        break;
                    case 4:
                        runningTypeText.setText("800 Meter");
                        break;
                    case 5:
                        runningTypeText.setText("1500 Meter");
                        break;
                    case 6:
                        runningTypeText.setText("3000 Meter");
                        break;
                }
                runningTypeText.setTypeface(kenFont);

                LinearLayout runningRecordingScreen = findViewById(R.id.running_recording_screen);
                // Live tap handler. A tap while recording stops the chronometer and, one second
                // later, asks InsoleManager to stop recording; the run is saved once both sides
                // report stopExerciseCallback. Otherwise recording is set at once and selective
                // streaming is requested; the chronometer starts only after both sides report
                // startExerciseCallback.
                runningRecordingScreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (recording) {
                            recording = false;
                            timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                            timer.stop();

                            Log.i("Captain's Log", "Calling stopRecording");
                            //wait a second before stopping
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InsoleManager.getInstance(context).stopRecording();
                                }
                            }, 1000);
                        } else {
                            // recording becomes true here, before the countdown, so
                            // streamingDataAck keeps asking for data as soon as samples start
                            // arriving.
                            recording = true;
                            InsoleManager.getInstance(context).requestSelectiveStreaming((short) 0);
                        }
                    }
                });
            // Live tick listener. It uses the same limits and jump tracking as demo mode, then
            // sends the first streaming request once and records one snapshot per second.
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    lastTick = elapsedTime;
                    elapsedTime = ((SystemClock.elapsedRealtime() - timer.getBase()) / 1000);
                    if(elapsedTime-lastTick>1){
                        skippedTick=elapsedTime-1;
                        Log.i("Captain's Log", "Skipped tick: " + skippedTick);

                    }

                    Log.i("Captain's Log", "time elapsed: " + elapsedTime);
                    switch (runningType) {

                        case 1:
                            // As with a tap, reaching the limit stops the chronometer first and
                            // calls stopRecording one second later.
                            if (elapsedTime >= 20 || skippedTick>=20) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");
                                //wait a second before stopping
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InsoleManager.getInstance(context).stopRecording();
                                    }
                                }, 1000);
                            }
                            break;
                        case 2:
                            if (elapsedTime >= 45|| skippedTick>=45) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");
                                //wait a second before stopping
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InsoleManager.getInstance(context).stopRecording();
                                    }
                                }, 1000);
                            }
                            break;
                        case 3:
                            if (elapsedTime >= 90|| skippedTick>=90) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");
                                //wait a second before stopping
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InsoleManager.getInstance(context).stopRecording();
                                    }
                                }, 1000);
                            }
                            break;
                        case 4:
                            if (elapsedTime >= 200|| skippedTick>=200) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");
                                //wait a second before stopping
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InsoleManager.getInstance(context).stopRecording();
                                    }
                                }, 1000);
                            }
                            break;
                        case 5:
                            if (elapsedTime >= 600|| skippedTick>=600) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");
                                //wait a second before stopping
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InsoleManager.getInstance(context).stopRecording();
                                    }
                                }, 1000);
                            }
                            break;
                        case 6:
                            if (elapsedTime >= 1200|| skippedTick>=1200) {
                                recording = false;
                                timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                                timer.stop();
                                skippedTick=-1;
                                Log.i("Captain's Log", "Calling stopRecording");
                                //wait a second before stopping
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InsoleManager.getInstance(context).stopRecording();
                                    }
                                }, 1000);
                            }
                            break;
                    }
                    skippedTick = 0;
                    // Once both sides are in state 2 and a run is on, the first tick sends one
                    // data request per side, unless the countdown already did. Every later request
                    // comes from streamingDataAck.
                    if (leftState == 2 && rightState == 2) {
                        if(recording){
                            if (firstTime) {
                                firstTime = false;
                                InsoleManager.getInstance(context).sendGetStreamingData(true);
                                InsoleManager.getInstance(context).sendGetStreamingData(false);
                            }
                        }

                    }
                    // A tick at zero seconds records nothing. Otherwise the display is refreshed
                    // and one snapshot is appended to every list, with its second added to
                    // snapshotTime, which keeps all eleven lists the same length.
                    if (elapsedTime > 0) {
                       updateScreenInfo();
                       takeSnapshot();
                       snapshotTime.add((int) elapsedTime);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow goes through onBackPressed, so it is also ignored while
        // recording.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The countdown is posted to the UI thread because this callback may not arrive on it.
     */
    @Override
    public void startExerciseCallback(boolean isLeft) {
        // Marks this side as started. The countdown begins only on the call that finds both sides
        // at 2.
        if (isLeft) { //left
            leftState = 2;
        } else { //right
            rightState = 2;
        }
        if (leftState == 2 && rightState == 2) { // both sides started
            //start screen and streaming
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Same three-second countdown as demo mode. The first digit change, about half
                    // a second in, also sends the first streaming request to each side, so data is
                    // flowing before the chronometer starts.
                    new CountDownTimer(3000, 100) {
                        int countDowner = 3;

                        public void onTick(long millisUntilFinished) {
                            float counterFloat = millisUntilFinished / 1000.0f;
                            if (Math.round(counterFloat) != countDowner) {
                                countDowner = Math.round(counterFloat);
                                countDownTimer.setText(" " + countDowner);
                                if (firstTime) {
                                    firstTime = false;
                                    InsoleManager.getInstance(context).sendGetStreamingData(true);
                                    InsoleManager.getInstance(context).sendGetStreamingData(false);
                                }
                            }
                        }

                        public void onFinish() {
                            countDownTimer.setText("0");
                            // Reset so that elapsed seconds, and with them the snapshot times,
                            // restart from 0 at the chronometer base set below.
                            lastTick = 0;
                            elapsedTime = 0;
                            recording = true;
                            countDownTimer.setVisibility(View.INVISIBLE);
                            timer.setVisibility(View.VISIBLE);
                            timer.setBase(SystemClock.elapsedRealtime());
                            timer.start();
                            // Start of the saved exercise. moveToNextScreen subtracts it from the
                            // current time for the duration, so a run stopped before this point
                            // is not saved.
                            exerciseTimestamp =  System.currentTimeMillis();

                        }
                    }.start();


                }
            });

        }
    }

    @Override
    public void onBackPressed() {
        // While recording, back does nothing, so a run ends only by a tap, a time limit or a
        // disconnection. Otherwise the antPluss service is released before the activity finishes.
        if (!recording) {
            antPluss.removeService();
            finish();
        }
    }
    /**
     * The dialog cannot be cancelled. Its only button saves whatever snapshots were taken so far
     * and opens the dashboard, unless the run was already saved.
     */
    @Override
    public void disconnectInsole(boolean leftInsole) {
        // The dialog is built in a runnable posted to the UI thread, because dialogs must be
        // created there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Disconnection");
                builder.setMessage("One or more of your insoles disconnected from the app.We were not able to re-establish the connection, please restart the app and make sure both devices are connected and try again.")
                        .setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The button's click runs on the main thread, so the save,
                                // including its database writes, runs there for a disconnection.
                                moveToNextScreen();

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
    /**
     * Shows the processing layout, writes the exercise and its snapshots, then opens the dashboard
     * with the new exercise id. The database work runs on the calling thread. The layout swap is
     * only posted to the UI thread. It runs once: a later stop or disconnection finds the screen
     * finishing. A run stopped before its countdown ended has nothing to save and only closes.
     */
    public void moveToNextScreen(){
        if (isFinishing()) {
            return;
        }
        if (exerciseTimestamp == null) {
            antPluss.removeService();
            finish();
            return;
        }
        elapsedTime = (int) timeWhenStopped;
        // The processing layout replaces the recording views, so the readings TextViews are no
        // longer shown from here on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setContentView(R.layout.processing_data_view);
                Typeface kenFont = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
                TextView savingTopText = (TextView) findViewById(R.id.savingTopText);
                TextView savingBottomText = (TextView) findViewById(R.id.processText);
                savingTopText.setTypeface(kenFont);
                savingBottomText.setTypeface(kenFont);
            }
        });
        // takeSnapshot appends to both cadence lists together, so the minimum equals either
        // length. For example, 42 recorded ticks give 42 rows.
        numberOfRecordings = Math.min(leftCadenceSnap.size(), rightCadenceSnap.size());

        // Duration in milliseconds from the end of the countdown to now. For a tap or time-limit
        // stop, it includes the one-second stop delay and the wait for both stop callbacks.
        // Example: exerciseTimestamp 1,000,000 and now 1,095,000 give 95000.
        runningExerciseId = (int) RunningExercise.setData(dbHelper,  (int) (System.currentTimeMillis() - exerciseTimestamp), runningType, numberOfRecordings, runType, exerciseTimestamp);
        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All snapshot rows go through one compiled statement inside one transaction, so they are
        // committed together at endTransaction rather than one by one.
        db.beginTransaction();
        SQLiteStatement insertStmt = db.compileStatement("insert into RunningRecording (cadence, elapsed_time, flighttime_left, flighttime_right, groundtime_left, groundtime_right, pace, power_left, power_right, running_exercise_id, steptime_left, steptime_right, strike_left, strike_right) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        //careful there are question marks out there
        //rather than individually commit for each
        for(int i = 0; i <numberOfRecordings; i++){
            // Each row stores the lower of the two cadences, while the live display shows the
            // higher one. snapshotTime.get(i) is the second at which snapshot i was taken.
            runningRecordingId =  RunningRecording.useStmt(insertStmt, Math.min(leftCadenceSnap.get(i),rightCadenceSnap.get(i)), snapshotTime.get(i), leftFlightTimeSnap.get(i), rightFlightTimeSnap.get(i), leftGroundTimeSnap.get(i), rightGroundTimeSnap.get(i), leftStepTimeSnap.get(i), rightStepTimeSnap.get(i), leftPowerSnap.get(i), rightPowerSnap.get(i), 0, 0, 0, runningExerciseId);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();



        Log.i("Captain's log:", "Exercise ID put in intent: " + runningExerciseId);
        //clear data
        InsoleManager.getInstance(context).clearInsertData();
        antPluss.removeService();
        // The dashboard receives the new exercise id under "exercId"; demoStop passes "demoType"
        // instead.
        Intent intent = new Intent(this, RunningExerciseDashboard.class);
        intent.putExtra("exercId", runningExerciseId);

        startActivity(intent);
        finish();
    }
    @Override
    public synchronized void stopExerciseCallback(boolean isLeft) {
        // Puts the screen back to how it looked before a start: the countdown shows "3", and the
        // chronometer is hidden with its base reset.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                countDownTimer.setVisibility(View.VISIBLE);
                countDownTimer.setText("3");
                timer.setVisibility(View.INVISIBLE);
                timer.setBase(SystemClock.elapsedRealtime());

            }
        });
        // Because the method is synchronized, one call finishes setting its side and checking both
        // before the other starts. So when each side reports once, only the second call sees both
        // at 3 and saves.
        if (isLeft) { //left
            leftState = 3;
        } else { //right
            rightState = 3;
        }

        if (leftState == 3 && rightState == 3) {

            // Runs on the callback's own thread, so the database work in moveToNextScreen runs
            // there.
            moveToNextScreen();

        }
    }

    /**
     * Demo counterpart of the save path. It resets the countdown view, releases antPluss and opens
     * the dashboard with runningType under "demoType"; nothing is written to the database.
     */
    public void demoStop(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                countDownTimer.setVisibility(View.VISIBLE);
                countDownTimer.setText("3");
                timer.setVisibility(View.INVISIBLE);
                timer.setBase(SystemClock.elapsedRealtime());

            }
        });
        antPluss.removeService();

        Intent runningExerciseDashboard=new Intent(this, RunningExerciseDashboard.class);
        runningExerciseDashboard.putExtra("demoType", runningType);
        startActivity(runningExerciseDashboard);
        finish();
    }
    @Override
    public void streamingDataAck(boolean isLeft, int[] imuValues, int[][] sensorValue, int length) {
        //use calibration values
        float[][] calibratedFloats = new float[length][4];
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < 4; j++) {
                calibratedFloats[i][j] = sensorValue[i][j];
            }
        }

        if (isLeft) { //if the data is from the left

            // Left calibration for each reading: subtract a quarter of the stored min, multiply by
            // the stored factor (1.0 if unset), then clamp negatives to 0. Example: raw 120, min
            // 200 and factor 1.5 give (120 - 50) * 1.5 = 105; raw 40 gives -15, which is clamped
            // to 0.
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < 4; j++) {
                    //correct the zeroes for when device is powered by monitor.
                    calibratedFloats[i][j] = calibratedFloats[i][j] - //value
                            (prefs.getFloat(caliMinLeftKey, 0) / (float) 4.0/*divide the zero value by the number of sensors*/
                            );
                }
            }
            //end correct the zeroes

            //correct for the overall multiplier
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < 4; j++) {
                    calibratedFloats[i][j] = calibratedFloats[i][j] * //value
                            prefs.getFloat(caliValueLeftKey, 1.0F/*default*/
                            );
                }
            }
            //end correct for the overall multiplier
            //correct for values less than zero
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < 4; j++) {
                    if(calibratedFloats[i][j]<0){
                        calibratedFloats[i][j]=0;
                    }
                }
            }
            //end correct for values less than zero
            leftStreaming.addNewData(calibratedFloats, length);
            leftStreaming.calculateMetrics(context);
            int leftCadence = leftStreaming.cadence;
            // leftPowerHolder is refreshed here, so packets from the right side combine fresh
            // right power with the latest left power.
            leftPowerHolder = leftStreaming.power;
            //update UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else { //it's the right foot's data

            // The right foot uses its own keys but the same order of steps: offset, multiply,
            // clamp.
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < 4; j++) {
                    //correct the zeroes for when device is powered by monitor.
                    calibratedFloats[i][j] = calibratedFloats[i][j] - //value
                            (prefs.getFloat(caliMinRightKey, 0) / (float) 4.0/*divide the zero value by the number of sensors*/
                           );
                }
            }
            //end correct the zeroes

            //correct for the overall multiplier
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < 4; j++) {
                    calibratedFloats[i][j] = calibratedFloats[i][j] * //value
                            prefs.getFloat(caliValueRightKey, 1.0F/*default*/
                            );
                }
            }
            //end correct for the overall multiplier
            //correct for values less than zero
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < 4; j++) {
                    if(calibratedFloats[i][j]<0){
                        calibratedFloats[i][j]=0;
                    }
                }
            }
            //end correct for values less than zero
            rightStreaming.addNewData(calibratedFloats, length);
            rightStreaming.calculateMetrics(context);

            //get data
            int rightCadence = rightStreaming.cadence;
            rightPowerHolder = rightStreaming.power;
            // Worked example: left 120 W and right 80 W give a total of 200, left 60% and right
            // 40%. Left 1 and right 2 give 33% and 67%, because the left share truncates.
            totalPower = leftPowerHolder + rightPowerHolder;

            averagePower = leftPowerHolder + rightPowerHolder;
            //avoid divide by 0
            if (totalPower != 0) {
                leftPowerPercent = (int) (((double) leftPowerHolder / (double) totalPower) * 100.0);
                rightPowerPercent = 100 - leftPowerPercent;
            } else {
                leftPowerPercent = 0;
                rightPowerPercent = 0;
            }


        }
        // Each packet requests the next one from the same side, so streaming continues only while
        // recording is true and stops being requested once it is false.
        if(recording){
            InsoleManager.getInstance(context).sendGetStreamingData(isLeft);
        }
    }
    /**
     * Called on each recorded tick. It reads each side's latest metrics, recomputes the power
     * split as streamingDataAck does, and posts the view updates to the UI thread.
     */
    public void updateScreenInfo(){
            //get data
            int leftCadence = leftStreaming.cadence;
            leftPowerHolder = leftStreaming.power;
            int leftPower = leftPowerHolder;
            //updateData
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //UI things

                    leftPowerDisplay.setText(leftPower + "w");


                }
            });
            //end update UI

            //get data
            int rightCadence = rightStreaming.cadence;
            rightPowerHolder = rightStreaming.power;
            totalPower = leftPowerHolder + rightPowerHolder;

            averagePower = leftPowerHolder + rightPowerHolder;
            //avoid divide by 0
            if (totalPower != 0) {
                leftPowerPercent = (int) (((double) leftPowerHolder / (double) totalPower) * 100.0);
                rightPowerPercent = 100 - leftPowerPercent;
                Log.i("recording", "power > 0");
            } else {
                Log.i("recording", "power is 0");
                leftPowerPercent = 0;
                rightPowerPercent = 0;
            }
            //updateData
        {
            //combine cadences into one metric
            int cadenceComb = Math.max(leftCadence,rightCadence);
            String cadence = cadenceComb + "";
            String rightPower = rightPowerHolder + "w";

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // While antPluss is connected, the total, cadence and right share are
                    // broadcast on every tick. While it is not, a connection is retried only
                    // during the first ten elapsed seconds.
                    if(antPluss.getConnection()){
                        try {
                            antPluss.broadCast(averagePower, cadenceComb,rightPowerPercent);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }else{
                        if (elapsedTime < 10) {
                            if (!antPluss.getConnection()) {
                                Log.i("Captain's Log", "Trying to connect");
                                antPluss.tryConnect();
                            }
                        }
                    }
                    rightPowerDisplay.setText(rightPower);
                    cadenceDisplay.setText(cadence);
                    totalPowerDisplay.setText(averagePower + "w");
                    leftPowerPercentDisplay.setText(leftPowerPercent + "%");
                    rightPowerPercentDisplay.setText(rightPowerPercent + "%");

                }
            });
            //end update UI
        }
    }
    /**
     * Demo values are generated inside the posted runnable: cadence 80 to 99 and each power 90 to
     * 109. Example: left 100 and right 95 give a total of 195, left 51% (100 / 195 = 0.513) and
     * right 49%. The sum is at least 180, so the division needs no zero check.
     */
    public void demoData(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //generate random data
                Random r = new Random();
                int cadence=r.nextInt(20)+80;
                int leftPower=r.nextInt(20)+90;
                int rightPower=r.nextInt(20)+90;
                averagePower=leftPower+rightPower;
                leftPowerPercent = (int) (((double) leftPower / averagePower) * 100.0);
                rightPowerPercent = 100 - leftPowerPercent;
                //broadcast stuff to antPluss
                if(antPluss.getConnection()){
                    try {
                        antPluss.broadCast(averagePower, cadence,rightPowerPercent);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }else{
                    if (elapsedTime < 10) {
                        if (!antPluss.getConnection()) {
                            Log.i("Captain's Log", "Trying to connect");
                            antPluss.tryConnect();
                        }
                    }
                }

                leftPowerDisplay.setText(leftPower+"w");
                rightPowerDisplay.setText(rightPower+"w");
                cadenceDisplay.setText(""+cadence);
                totalPowerDisplay.setText(averagePower+"w");
                leftPowerPercentDisplay.setText(leftPowerPercent+"%");
                rightPowerPercentDisplay.setText(rightPowerPercent+"%");

            }
        });
    }
    @Override
    public void generalAckResponse(boolean isLeft) {
        // Marks this side as acknowledged. When both sides are at 1, streaming starts with the
        // argument 100.
        if (isLeft) { //got response from left
            leftState = 1;
        } else { //right
            rightState = 1;
        }
        if (leftState == 1 && rightState == 1) {//got responses from both
            InsoleManager.getInstance(this).startStreaming(this, 100);
        }
    }
    @Override
    public void antEnableResponse(boolean isLeft, boolean enable) {
        // Each side is flagged as soon as it responds, whatever the enable value. When both flags
        // are set, selective streaming is requested, just as the tap handler does.
        if (isLeft) {
            leftEnable = true;
        } else {
            rightEnable = true;
        }
        if (leftEnable && rightEnable) {
            InsoleManager.getInstance(context).requestSelectiveStreaming((short) 0);
        }
    }

    /**
     * Appends each foot's current cadence, step time, ground time, flight time and power. The
     * caller must add to snapshotTime in the same step, because moveToNextScreen reads index i
     * from all eleven lists.
     */
    public void takeSnapshot(){
        //add data to streaming data holders
        //left side
            leftCadenceSnap.add(leftStreaming.cadence);
            leftStepTimeSnap.add(leftStreaming.stepTime);
            leftGroundTimeSnap.add(leftStreaming.groundTime);
            leftFlightTimeSnap.add(leftStreaming.flightTime);
            leftPowerSnap.add(leftStreaming.power);
        //end add left data to streaming data holders

        //right side
            rightCadenceSnap.add(rightStreaming.cadence);
            rightStepTimeSnap.add(rightStreaming.stepTime);
            rightGroundTimeSnap.add(rightStreaming.groundTime);
            rightFlightTimeSnap.add(rightStreaming.flightTime);
            rightPowerSnap.add(rightStreaming.power);
        //end add right data to streaming data holders
        //end add data to streaming data holders

    }



}
