/*
 * Records a two-sided flexibility exercise: the screen shows a live angle and rep count for each
 * side, a first tap starts a timer and a second tap stops it. In live mode the activity registers
 * as the insole delegate and moves each side through states 0 to 3 via callbacks.
 * generalAckResponse starts streaming once both sides acknowledge, startExerciseCallback lets the
 * next timer tick request data, and each selectiveStreamingResponse turns accelerometer samples
 * into a smoothed angle, feeds repAlgorithmWithAngle and asks for the next batch while recording.
 * After the stop tap, stopRecording follows a second later; once both sides report stopped,
 * moveToNextScreen stores averages, peaks and rep counts and opens the dashboard with the new row
 * id. A demo preference skips the insoles and database, shows random values on each tick and opens
 * the dashboard with the exercise type.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jallador.database.DBHelper;
import com.jallador.database.FlexExercise;
import com.jallador.helper.Rpm2Activity;

import java.util.ArrayList;
import java.util.Random;

/**
 * Overrides the insole callbacks inherited through Rpm2Activity; the counters and angle fields
 * below are written from those callbacks and read by the UI runnables.
 */
public class FlexRecordingActivity extends Rpm2Activity {

    /**
     * Mutable int holder: Java passes an int by value, so repAlgorithmWithAngle receives one of
     * these to update a side's max or min in place.
     */
    private class MyInteger {
        int value;

        public MyInteger(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * Boolean counterpart of MyInteger, letting repAlgorithmWithAngle flip a side's rising or
     * falling phase in place.
     */
    private class MyBoolean {

        boolean value;

        public MyBoolean(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }
    }
    /**
     * Created only in live mode; demo mode leaves it null.
     */
    DBHelper dbHelper;

    private long elapsedTime;
    /**
     * Milliseconds from the start tap to the stop tap, measured against the chronometer base;
     * moveToNextScreen stores it cast to int.
     */
    private long timeWhenStopped;
    /**
     * True between the start and stop taps; while it is true, back is ignored and each streaming
     * response requests the next batch.
     */
    boolean recording;

    private TextView leftAngleDisplay;
    private TextView rightAngleDisplay;
    private TextView leftRepDisplay;
    private TextView rightRepDisplay;
    private TextView exerciseDispaly;
    /**
     * Row id returned by FlexExercise.setData and handed to the dashboard.
     */
    private long flexId;

    Intent intent;

    private TextView leftAngleLabel;
    private TextView rightAngleLabel;
    private TextView leftRepLabel;
    private TextView rightRepLabel;
    private TextView bottomLabel;

    /**
     * Smoothed angles carried from one batch to the next; both start at 0, so the first readings
     * ramp up toward the real angle.
     */
    private double previousRightAngle;
    private double previousLeftAngle;

    /**
     * Per-side handshake stage: 0 initial, 1 after generalAckResponse, 2 after
     * startExerciseCallback, 3 after stopExerciseCallback.
     */
    int leftState;
    int rightState;
    /**
     * Peak angle of each counted rep, appended on the UI thread when the rep is counted; averaged
     * and maximised in moveToNextScreen.
     */
    ArrayList<Integer> leftMaxes;
    ArrayList<Integer> rightMaxes;

    /**
     * Left-side state for repAlgorithmWithAngle: highest angle in the current rise, lowest in the
     * current fall, and whether the side is rising; it starts at 0, 0 and rising.
     */
    private MyInteger leftMax;
    private MyInteger leftMin;
    private MyBoolean leftIncline;
    private int leftRep;

    private MyInteger rightMax;
    private MyInteger rightMin;
    private MyBoolean rightIncline;
    private int rightRep;

    Chronometer timer;
    Context context;

    SharedPreferences prefs;

    /**
     * Ensures the first-tick data request is sent only once.
     */
    boolean firstTime;

    /**
     * Set per side by antEnableResponse; when both are set, selective streaming is requested.
     */
    boolean leftEnable;
    boolean rightEnable;

    Boolean incline;

    /**
     * Exercise index from the "flexType" extra, 0 to 5 in the switches below; it picks the title,
     * the accelerometer axes, the video and the saved type.
     */
    int flexibilityType;

    /**
     * Built when the activity is constructed, so its runnables run on the main thread's looper;
     * used to delay the stop request.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent is read before super.onCreate; both branches take the "flexType" extra from
        // it, defaulting to 0.
        intent = getIntent();
        context = this;
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_flexibility_recording);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        // Keeps the display on for the whole session, since recording is started and stopped by
        // tapping the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        getSupportActionBar().setTitle("Recording");

        firstTime = true;
        leftEnable = false;
        rightEnable = false;

        // Demo mode keeps the same screen and tap behaviour but creates no database helper and no
        // insole delegate, and leftMaxes and rightMaxes stay null; the tick listener supplies fake
        // readings instead.
        if (prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            recording = false;
            timer = (Chronometer) findViewById(R.id.flexTimer);
            leftAngleDisplay = (TextView) findViewById(R.id.left_angle);
            rightAngleDisplay = (TextView) findViewById(R.id.right_angle);
            leftRepDisplay = (TextView) findViewById(R.id.left_reps);
            rightRepDisplay = (TextView) findViewById(R.id.right_reps);

            exerciseDispaly = (TextView) findViewById(R.id.top_text_label);
            leftAngleLabel = (TextView) findViewById(R.id.left_angle_label);
            rightAngleLabel = (TextView) findViewById(R.id.right_angle_label);
            leftRepLabel = (TextView) findViewById(R.id.left_reps_label);
            rightRepLabel = (TextView) findViewById(R.id.right_reps_label);
            bottomLabel = (TextView) findViewById(R.id.bottom_text_label);

            leftAngleDisplay.setTypeface(myCustomFont);
            rightAngleDisplay.setTypeface(myCustomFont);
            leftRepDisplay.setTypeface(myCustomFont);
            rightRepDisplay.setTypeface(myCustomFont);

            exerciseDispaly.setTypeface(myCustomFont);
            leftAngleLabel.setTypeface(myCustomFont);
            rightAngleLabel.setTypeface(myCustomFont);
            leftRepLabel.setTypeface(myCustomFont);
            rightRepLabel.setTypeface(myCustomFont);
            bottomLabel.setTypeface(myCustomFont);

            timer.setTypeface(myCustomFont);

            flexibilityType = intent.getIntExtra("flexType", 0);
            // A value outside 0 to 5 leaves the title at its layout text.
            switch (flexibilityType) {
                case 0:
                    exerciseDispaly.setText("Hip Extension");
                    break;
                case 1:
                    exerciseDispaly.setText("Hip Flexion");
                    break;
                case 2:
                    exerciseDispaly.setText("Hip Abduction");
                    break;
                case 3:
                    exerciseDispaly.setText("Knee Extension");
                    break;
                case 4:
                    exerciseDispaly.setText("Toe Raise");
                    break;
                case 5:
                    exerciseDispaly.setText("Heel Raise");
                    break;
            }

            leftState = 0;
            rightState = 0;
            previousLeftAngle = 0;
            previousRightAngle = 0;

            leftMax = new MyInteger(0);
            leftMin = new MyInteger(0);
            rightMax = new MyInteger(0);
            rightMin = new MyInteger(0);

            leftIncline = new MyBoolean(true);
            rightIncline = new MyBoolean(true);

            leftRep = 0;
            rightRep = 0;

            // 0x00B0 cast to char is the Unicode degree sign, appended to every angle shown.
            rightAngleDisplay.setText("0" + (char) 0x00B0);
            leftAngleDisplay.setText("0" + (char) 0x00B0);

            final LinearLayout mainFlexScreen = (LinearLayout) findViewById(R.id.flex_recording_screen);

            mainFlexScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap starts the chronometer from now; the next tap stops it and
                    // leaves the screen through demoStop.
                    if (recording == false) {
                        elapsedTime = 0;
                        recording = true;
                        bottomLabel.setText("Tap anywhere on the screen to stop");
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();
                    } else {
                        recording = false;
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();
                        Log.i("Captain's Log", "Calling stopRecording");
                        demoStop();
                    }
                }
            });


            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {

                    // The chronometer ticks about once a second, so the demo shows a new random
                    // reading each second.
                    demoData();
                }
            });
        } else {
            recording = false;
            timer = (Chronometer) findViewById(R.id.flexTimer);
            dbHelper = new DBHelper(this);
            leftAngleDisplay = (TextView) findViewById(R.id.left_angle);
            rightAngleDisplay = (TextView) findViewById(R.id.right_angle);
            leftRepDisplay = (TextView) findViewById(R.id.left_reps);
            rightRepDisplay = (TextView) findViewById(R.id.right_reps);

            exerciseDispaly = (TextView) findViewById(R.id.top_text_label);
            leftAngleLabel = (TextView) findViewById(R.id.left_angle_label);
            rightAngleLabel = (TextView) findViewById(R.id.right_angle_label);
            leftRepLabel = (TextView) findViewById(R.id.left_reps_label);
            rightRepLabel = (TextView) findViewById(R.id.right_reps_label);
            bottomLabel = (TextView) findViewById(R.id.bottom_text_label);

            leftAngleDisplay.setTypeface(myCustomFont);
            rightAngleDisplay.setTypeface(myCustomFont);
            leftRepDisplay.setTypeface(myCustomFont);
            rightRepDisplay.setTypeface(myCustomFont);

            exerciseDispaly.setTypeface(myCustomFont);
            leftAngleLabel.setTypeface(myCustomFont);
            rightAngleLabel.setTypeface(myCustomFont);
            leftRepLabel.setTypeface(myCustomFont);
            rightRepLabel.setTypeface(myCustomFont);
            bottomLabel.setTypeface(myCustomFont);

            timer.setTypeface(myCustomFont);

            flexibilityType = intent.getIntExtra("flexType", 0);
            switch (flexibilityType) {
                case 0:
                    exerciseDispaly.setText("Hip Extension");
                    break;
                case 1:
                    exerciseDispaly.setText("Hip Flexion");
                    break;
                case 2:
                    exerciseDispaly.setText("Hip Abduction");
                    break;
                case 3:
                    exerciseDispaly.setText("Knee Extension");
                    break;
                case 4:
                    exerciseDispaly.setText("Toe Raise");
                    break;
                case 5:
                    exerciseDispaly.setText("Heel Raise");
                    break;
            }

            // Registering this activity as delegate routes the insole callbacks here; it happens
            // before any tap can request streaming.
            InsoleManager singleton = InsoleManager.getInstance(context);
            singleton.setDelegate(context, this);

            // Filled only by counted reps; moveToNextScreen copes with an empty list.
            leftMaxes = new ArrayList<>();
            rightMaxes = new ArrayList<>();

            leftState = 0;
            rightState = 0;
            previousLeftAngle = 0;
            previousRightAngle = 0;

            leftMax = new MyInteger(0);
            leftMin = new MyInteger(0);
            rightMax = new MyInteger(0);
            rightMin = new MyInteger(0);

            leftIncline = new MyBoolean(true);
            rightIncline = new MyBoolean(true);

            leftRep = 0;
            rightRep = 0;

            rightAngleDisplay.setText("0" + (char) 0x00B0);
            leftAngleDisplay.setText("0" + (char) 0x00B0);

            final LinearLayout mainFlexScreen = (LinearLayout) findViewById(R.id.flex_recording_screen);

            mainFlexScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The start tap resets the timer base to now and requests selective streaming.
                    // The stop tap records the elapsed time and clears recording, so later
                    // streaming responses no longer request more data.
                    if (recording == false) {
                        elapsedTime = 0;
                        recording = true;
                        bottomLabel.setText("Tap anywhere on the screen to stop");
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();

                        InsoleManager.getInstance(context).requestSelectiveStreaming((short) 0x380);
                    } else {
                        recording = false;
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();
                        Log.i("Captain's Log", "Calling stopRecording");

                        // stopRecording is sent 1000 ms after the stop tap; stopExerciseCallback
                        // then moves on once both sides report.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                InsoleManager.getInstance(context).stopRecording();
                            }

                        }, 1000);
                    }
                }
            });


            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Both sides at state 2 means both reported startExerciseCallback; the first
                    // tick after that requests one batch per side, right then left, and later
                    // batches are requested from selectiveStreamingResponse itself.
                    if (leftState == 2 && rightState == 2 && firstTime == true) {
                        firstTime = false;
                        InsoleManager.getInstance(context).sendGetStreamingData(false);
                        InsoleManager.getInstance(context).sendGetStreamingData(true);
                    }
                }
            });
        }
    }


    /**
     * Counts a rep with hysteresis on the smoothed angle. While rising, it tracks the peak in max;
     * a rep is hit once the angle falls below half that peak and more than 10 below it. For
     * example, max 40 and angle 19 (19 < 20, 40 - 19 = 21) hits, sets min to 19 and switches to
     * falling. While falling, it tracks the low point and switches back to rising once the angle
     * exceeds min by more than 15, e.g. min 19 and angle 35, which resets max to 35. Angles are
     * never negative, so a peak of 10 or less never yields a rep; a peak of 14 needs the angle
     * below 4.
     */
    public boolean repAlgorithmWithAngle(int passedAngle, MyBoolean isInclined, MyInteger max, MyInteger min) {
        boolean repHit = false;

        if (isInclined.getValue()) {
            if (passedAngle > max.getValue()) {
                max.setValue(passedAngle);
            } else if (passedAngle < .5 * max.getValue() && max.getValue() - passedAngle > 10) {
                Log.i("Captain's log", "ITS TRUE!");
                min.setValue(passedAngle);
                isInclined.setValue(false);
                repHit = true;
            }
        } else {
            if (passedAngle < min.getValue()) {
                min.setValue(passedAngle);
            } else if (passedAngle > min.getValue() + 15) {
                Log.i("Captain's log", "ITS TRUE!!!");
                isInclined.setValue(true);
                max.setValue(passedAngle);
            }
        }

        Log.i("Captain's log", "angle " + passedAngle);
        Log.i("Captain's log", "incline: " + isInclined.getValue());
        Log.i("Captain's log", "max: " + max.getValue());
        Log.i("Captain's log", "min: " + min.getValue());

        return repHit;
    }

    /**
     * Marks a side as started (state 2); the timer tick waits for both sides at 2 before
     * requesting data.
     */
    @Override
    public void startExerciseCallback(boolean left) {

        if (left == true) {
            leftState = 2;
        } else {
            rightState = 2;
        }
    }

    /**
     * Synchronized like generalAckResponse, so the call that completes the pair sees both states
     * at 3 and triggers moveToNextScreen.
     */
    @Override
    public synchronized void stopExerciseCallback(boolean left) {

        if (left == true) {
            leftState = 3;
        } else {
            rightState = 3;
        }

        if (leftState == 3 && rightState == 3) {
            moveToNextScreen();
        }
    }

    /**
     * Demo exit: passes the exercise type as "demoType" instead of a saved row id, then finishes
     * this activity.
     */
    public void demoStop() {
        Intent newIntent = new Intent(this, FlexExerciseDashboard.class);
        newIntent.putExtra("demoType", flexibilityType);
        startActivity(newIntent);
        FlexRecordingActivity.this.finish();
    }

    /**
     * Back, and the toolbar home item that calls this, is ignored while recording, so a session
     * ends only through the stop tap or a disconnection.
     */
    @Override
    public void onBackPressed() {
        if (recording == false) {
            finish();
        }
    }

    /**
     * Posted to the UI thread because Android builds and shows dialogs there. The dialog cannot be
     * cancelled, and Ok saves whatever was gathered through moveToNextScreen; the left flag is not
     * read.
     */
    @Override
    public void disconnectInsole(boolean left) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Disconnection");
                builder.setMessage("One or more of your insoles disconnected from the app." +
                        "We were not able to re-establish the connection," +
                        " please restart the app and make sure both devices are connected " +
                        "and try again.")
                        .setCancelable(false)
                        .setNegativeButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        moveToNextScreen();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Summarises each side's per-rep peaks: right peaks 30, 42 and 36 give sum 108, average 36 and
     * max 42. With no reps, the average is 0.0 / 0 = NaN, which the int cast turns into 0, and the
     * max stays 0.
     */
    public void moveToNextScreen() {
        int rightSum = 0;
        int rightMaxInt = 0;
        for (int i = 0; i < rightMaxes.size(); i++) {
            rightSum += rightMaxes.get(i);
            if (rightMaxes.get(i) > rightMaxInt) {
                rightMaxInt = rightMaxes.get(i);
            }
        }
        int rightAvg = (int) (((double) rightSum) / rightMaxes.size());

        int leftSum = 0;
        int leftMaxInt = 0;
        for (int i = 0; i < leftMaxes.size(); i++) {
            leftSum += leftMaxes.get(i);
            if (leftMaxes.get(i) > leftMaxInt) {
                leftMaxInt = leftMaxes.get(i);
            }
        }
        int leftAvg = (int) (((double) leftSum) / leftMaxes.size());

        // The exercise type fills two argument slots, and timeWhenStopped is in milliseconds.
        flexId = FlexExercise.setData(dbHelper, (int) timeWhenStopped, flexibilityType, flexibilityType, leftAvg, leftMaxInt, leftRep, rightAvg, rightMaxInt, rightRep);
        InsoleManager singleton = InsoleManager.getInstance(context);
        // Called only after setData has returned the new row id.
        singleton.clearInsertData();
        Log.i("Captain's log:", "Exercise ID put in intent: " + (int) flexId);
        Intent newIntent = new Intent(this, FlexExerciseDashboard.class);
        // The dashboard receives the new row id as "exercId", and finish removes this screen.
        newIntent.putExtra("exercId", (int) flexId);
        startActivity(newIntent);
        FlexRecordingActivity.this.finish();
    }

    /**
     * Handles one batch of samples for one side. For each sample, it converts two accelerometer
     * axes into an angle, smooths it, runs the rep check and posts display updates to the UI
     * thread. After the batch, it requests the next one for the same side only while recording is
     * true; this keeps streaming going and lets the stop tap end it.
     */
    @Override
    public void selectiveStreamingResponse(boolean isLeft, final SelectiveData data) {
        Log.i("Captain's log", "We got into selectiveStreamingResponse");
        for (int i = 0; i < data.count; i++) {
            int firstPoint;
            int secondPoint;
            double theta;

            // Hip Abduction (type 2) pairs az with ax; every other type pairs az with ay.
            if (flexibilityType == 2) {
                firstPoint = data.azPoints.get(i);
                secondPoint = data.axPoints.get(i);
            } else {
                firstPoint = data.azPoints.get(i);
                secondPoint = data.ayPoints.get(i);
            }

            // The branches fold atan2 into the angle between the (first, second) vector and the
            // negative first axis, from 0 to 180 degrees. First -1, second 0 gives 0; first 0,
            // second 1 gives 90; first 1, second 0 gives 180. First -50, second 50 gives |-45| =
            // 45, then 90 - 45 = 45, and second -50 gives 45 as well.
            theta = Math.abs(Math.atan2(firstPoint, secondPoint) * 180 / Math.PI);
            // When one point is 0, more than one branch matches and the first listed wins, with
            // the same result. When both are 0, the first branch applies: atan2(0, 0) is 0, so
            // theta becomes -90.
            if (firstPoint <= 0 && secondPoint <= 0) {
                theta = theta - 90;
            } else if (firstPoint >= 0 && secondPoint <= 0) {
                theta = (180 - theta) + 90;
            } else if (firstPoint <= 0 && secondPoint >= 0) {
                theta = 90 - theta;
            } else if (firstPoint >= 0 && secondPoint >= 0) {
                theta = theta + 90;
            }

            if (isLeft == true) {
                // Exponential smoothing, 80% previous and 20% new: from 0 with a steady 90, the
                // values run 18, 32.4, 43.92, and the int cast truncates them to 18, 32, 43 before
                // the rep check.
                previousLeftAngle = previousLeftAngle * .80 + theta * .2;
                final int passedAngle = (int) previousLeftAngle;

                // repAlgorithmWithAngle updates leftMax, leftMin and leftIncline in place through
                // the holder objects.
                boolean repHit = repAlgorithmWithAngle(passedAngle, leftIncline, leftMax, leftMin);
                if (repHit) {
                    leftRep++;

                    // leftMaxes is appended only inside this UI-thread runnable, together with the
                    // rep count display.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            leftMaxes.add(leftMax.getValue());
                            leftRepDisplay.setText(leftRep + "");
                        }
                    });
                }
                // passedAngle is final so the runnable can capture it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        leftAngleDisplay.setText("" + passedAngle + "" + (char) 0x00B0);
                    }
                });

                Log.i("Captain's log", "Changed right angle");
            } else {
                // Same smoothing and rep check as the left branch, applied to the right-side
                // fields.
                previousRightAngle = previousRightAngle * .8 + theta * .2;
                final int passedAngle = (int) previousRightAngle;

                boolean repHit = repAlgorithmWithAngle(passedAngle, rightIncline, rightMax, rightMin);
                if (repHit) {
                    rightRep++;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rightMaxes.add(rightMax.getValue());
                            rightRepDisplay.setText(rightRep + "");
                        }
                    });
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rightAngleDisplay.setText("" + passedAngle + "" + (char) 0x00B0);
                    }
                });

                Log.i("Captain's log", "Changed right angle");
            }

        }
        // Each response requests only the next batch for its own side, so once the stop tap clears
        // recording, neither side gets another request.
        if (recording == true) {
            InsoleManager.getInstance(context).sendGetStreamingData(isLeft);
        }
    }

    /**
     * Runs on each chronometer tick in demo mode. It shows angles from 0 to 59, and each side
     * gains a rep when its roll of 0 to 99 is above 75, which is 24 chances in 100.
     */
    public void demoData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Random random = new Random();

                int leftRepRoll = random.nextInt(100);
                int rightRepRoll = random.nextInt(100);
                int leftAngle = random.nextInt(60);
                int rightAngle = random.nextInt(60);
                leftAngleDisplay.setText(leftAngle + "" + (char) 0x00B0);
                rightAngleDisplay.setText(rightAngle + "" + (char) 0x00B0);
                if (leftRepRoll > 75) {
                    leftRep++;
                }

                if (rightRepRoll > 75) {
                    rightRep++;
                }
                leftRepDisplay.setText(leftRep + "");
                rightRepDisplay.setText(rightRep + "");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu holding the video item handled below.
        getMenuInflater().inflate(R.menu.menu_video, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The video item opens an external view intent for the current type; a type outside 0 to 5
        // opens nothing, and either way it reaches super. Home goes through onBackPressed, so it
        // is also blocked while recording.
        switch(item.getItemId()){
            case R.id.video_click:

        switch (flexibilityType) {
            case 0:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=uHAUlyYnpms")));
                break;
            case 1:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=QxUS5bBYD78")));
                break;
            case 2:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=hH2qAxSPG18")));
                break;
            case 3:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=5M3arxzKhUI")));
                break;
            case 4:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=JaG5d02IVxw")));
                break;
            case 5:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=HIBw3p9xUGE")));
                break;

            }
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Marks a side as acknowledged (state 1); once both are, streaming is started on the shared
     * InsoleManager. Being synchronized keeps the two sides' callbacks from interleaving around
     * the check.
     */
    @Override
    public synchronized void generalAckResponse(boolean isLeft) {
        if (isLeft == true) {
            leftState = 1;
        } else {
            rightState = 1;
        }

        if (leftState == 1 && rightState == 1) {
            Log.i("Captain's log", "We are calling start streaming next");
            InsoleManager singleton = InsoleManager.getInstance(this);

            singleton.startStreaming(this, 10);
        }
    }

    /**
     * Sets the side's flag whatever antEnable holds; once both flags are set, selective streaming
     * is requested, as the start tap also does.
     */
    @Override
    public void antEnableResponse(boolean isLeft, boolean antEnable) {
        if (isLeft == true) {
            leftEnable = true;
        } else {
            rightEnable = true;
        }

        if (leftEnable == true && rightEnable == true) {
            InsoleManager.getInstance(context).requestSelectiveStreaming((short) 0x380);
        }
    }
}
