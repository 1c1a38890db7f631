/*
 * Runs a timed force-recording screen that shows each of four zones per insole as a share of total
 * force, plus three balance readouts and bars. A demo preference picks one of two setups in
 * onCreate. Demo mode paints random values on every chronometer tick and opens the dashboard on
 * the second tap. Live mode drives InsoleManager and moves each side through states 0 to 3 as its
 * callbacks arrive, storing calibrated zone averages and requesting the next data 200 ms after
 * each reply while recording. When both sides stop, or after a disconnect, moveToNextScreen
 * averages the stored values, saves them and opens the dashboard.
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jallador.database.DBHelper;
import com.jallador.database.ForceExercise;
import com.jallador.helper.Rpm2Activity;

import java.util.ArrayList;
import java.util.Random;

/**
 * This activity records the data for the duration of the captured exercised
 *
 */
public class ForceRecordingActivity extends Rpm2Activity {
    /**
     * Bar segments whose widths encode balance for the left insole, right insole and centre: the
     * *_left segment widens when the reading is under 50 and the *_right segment when it is over
     * 50, while the other is set to width 0.
     */
    LinearLayout grl_left_left, grl_left_right, grl_right_left, grl_right_right, grl_center_left, grl_center_right;
    /**
     * Backgrounds whose current pixel widths scale the bar segments; before they are laid out
     * getWidth returns 0, so the bars stay at zero width until the first layout pass.
     */
    ImageView bckgrnd_left, bckgrnd_right, bckgrnd_center;
    /**
     * The zone labels are positioned by moveMyStuff; the three balance labels print the larger of
     * a share and its complement.
     */
    TextView lf1TextLabel, lf2TextLabel, lf3TextLabel, lf4TextLabel, rf1TextLabel, rf2TextLabel, rf3TextLabel, rf4TextLabel, leftTotalForceTextLabel, rightTotalForceTextLabel, forceBalanceTextLabel, leftBalanceTextLabel, rightBalanceTextLabel, startNstopText;
    TextView exerciseDispaly, left_text, right_text;
    SharedPreferences prefs;
    /**
     * Set by antEnableResponse; once both are true the selective streaming request is sent.
     */
    boolean rightEnable;
    boolean leftEnable;
    Context context;
    DBHelper dbHelper;
    /**
     * Created during construction on the main thread, so its delayed posts (the stop after 1000 ms
     * and each next data request after 200 ms) run on the main looper.
     */
    private Handler handler = new Handler();
    Chronometer timer;
    /**
     * Toggled by screen taps; MyRunnable and streamingDataAck read it to end the request chain,
     * and onBackPressed reads it to block leaving mid-recording.
     */
    Boolean recording;
    ArrayList<Double> countsTotal;
    /**
     * One value per data callback for each zone, the mean of that callback's calibrated samples;
     * created only in the live branch, so the demo path must never reach streamingDataAck or
     * moveToNextScreen. Left lists grow only on left callbacks and right lists only on right ones,
     * so the two sides can differ in length.
     */
    ArrayList<Double> lf1, lf2, lf3, lf4, rf1, rf2, rf3, rf4, leftTotal, rightTotal;
    // 0: idle, 1: acknowledged, 2: exercise started, 3: exercise stopped
    int leftState, rightState;
    Intent intent;
    /**
     * Milliseconds from the timer base to the stopping tap; narrowed to int when saved.
     */
    private long timeWhenStopped;
    private long elapsedTime;
    /**
     * Read from the "forceType" extra with default 0; picks the exercise label and video link, and
     * is saved with the results or passed to the dashboard in demo mode.
     */
    int forceType;

    /**
     * Lets the tick listener send the first pair of data requests only once; after that every
     * request is chained from streamingDataAck through MyRunnable.
     */
    Boolean firstTime;
    /**
     * Row id returned by ForceExercise.setData and handed to the dashboard as an int.
     */
    private long forceId;

    /**
     * Running sums of each zone's per-callback means, divided into means in moveToNextScreen; they
     * start at the field default of 0.
     */
    double avglf1, avglf2, avglf3, avglf4, avgrf1, avgrf2, avgrf3, avgrf4;
    boolean updateLastLeft;
    boolean updateLastRight;
    /**
     * The snapshot drawn on screen; each callback draws both sides, so a left callback also
     * redraws with the latest right snapshot and vice versa.
     */
    double lastlf1, lastlf2, lastlf3, lastlf4, lastrf1, lastrf2, lastrf3, lastrf4;
    double totalLeft, totalRight, totalForce;
    /**
     * SharedPreferences keys read by applyCoef; assigned only in the live branch.
     */
    String caliAvgLeftKey, caliMinLeftKey, caliAvgRightKey, caliMinRightKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent = getIntent();
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_recording);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // The same preferences file holds the demo flag and the calibration values applyCoef
        // reads.
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        leftEnable = false;
        rightEnable = false;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Force Recording");
        firstTime = true;


        // The flag defaults to false, so the live branch runs unless demo mode was explicitly
        // turned on. The demo branch creates no DBHelper, no sample lists and no calibration keys,
        // and never calls InsoleManager.
        if (prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            final Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Teko-Regular.ttf");
            Window window = ForceRecordingActivity.this.getWindow();
            // Keeps the display awake for as long as this window is shown, so the screen does not
            // sleep during an exercise.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //TextView view declarations
            lf1TextLabel = (TextView) findViewById(R.id.textlf1);
            lf2TextLabel = (TextView) findViewById(R.id.textlf2);
            lf3TextLabel = (TextView) findViewById(R.id.textlf3);
            lf4TextLabel = (TextView) findViewById(R.id.textlf4);
            rf1TextLabel = (TextView) findViewById(R.id.textrf1);
            rf2TextLabel = (TextView) findViewById(R.id.textrf2);
            rf3TextLabel = (TextView) findViewById(R.id.textrf3);
            rf4TextLabel = (TextView) findViewById(R.id.textrf4);
            // The listener stays registered and runs after every layout pass, so the labels are
            // re-placed whenever the insole layouts change size; placing them earlier would use
            // widths of 0.
            rf4TextLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // move your views here
                    moveMyStuff();
                }
            });
            leftTotalForceTextLabel = (TextView) findViewById(R.id.left_total_force);
            rightTotalForceTextLabel = (TextView) findViewById(R.id.right_total_force);
            forceBalanceTextLabel = (TextView) findViewById(R.id.left_right_balance);
            leftBalanceTextLabel = (TextView) findViewById(R.id.left_balance_text);
            rightBalanceTextLabel = (TextView) findViewById(R.id.right_balance_text);
            startNstopText = (TextView) findViewById(R.id.startStopText);
            exerciseDispaly = (TextView) findViewById(R.id.force_type);
            left_text = (TextView) findViewById(R.id.leftText);
            right_text = (TextView) findViewById(R.id.rightText);
            lf1TextLabel.setTypeface(tf);
            lf2TextLabel.setTypeface(tf);
            lf3TextLabel.setTypeface(tf);
            lf4TextLabel.setTypeface(tf);
            rf1TextLabel.setTypeface(tf);
            rf2TextLabel.setTypeface(tf);
            rf3TextLabel.setTypeface(tf);
            rf4TextLabel.setTypeface(tf);
            forceBalanceTextLabel.setTypeface(tf);
            leftBalanceTextLabel.setTypeface(tf);
            rightBalanceTextLabel.setTypeface(tf);
            startNstopText.setTypeface(tf);
            exerciseDispaly.setTypeface(tf);
            left_text.setTypeface(tf);
            right_text.setTypeface(tf);

            //Layout declarations
            grl_center_right = (LinearLayout) findViewById(R.id.green_center_right);
            grl_center_left = (LinearLayout) findViewById(R.id.green_center_left);

            grl_right_right = (LinearLayout) findViewById(R.id.green_right_right);
            grl_right_left = (LinearLayout) findViewById(R.id.green_right_left);

            grl_left_right = (LinearLayout) findViewById(R.id.green_left_right);
            grl_left_left = (LinearLayout) findViewById(R.id.green_left_left);

            bckgrnd_center = (ImageView) findViewById(R.id.background_center);
            bckgrnd_right = (ImageView) findViewById(R.id.background_right);
            bckgrnd_left = (ImageView) findViewById(R.id.background_left);

            timer = (Chronometer) findViewById(R.id.forceTimer);
            timer.setTypeface(tf);

            startNstopText.setText("Tap anywhere on the screen to start");
            recording = false;
            leftState = 0;
            rightState = 0;
            // Only 0 (Half Squat) and 1 (Standing) set a label; any other value leaves the text as
            // laid out.
            forceType = intent.getIntExtra("forceType", 0);
            switch (forceType) {
                case 0:
                    exerciseDispaly.setText("Half Squat");
                    break;
                case 1:
                    exerciseDispaly.setText("Standing");
                    break;
                default:
                    break;
            }
            LinearLayout recordingScreen = (LinearLayout) findViewById(R.id.force_recording_screen);
            // The first tap starts the timer from now so it counts from zero; the next tap stops
            // it and goes straight to demoStop, with nothing saved.
            recordingScreen.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!recording) {
                        Log.i("Captain's Log", "ForceRecordingActivity has been called");
                        elapsedTime = 0;
                        recording = true;
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();
                        startNstopText.setText("Tap anywhere on the screen to stop");
                    } else {
                        recording = false;
                        // Elapsed time of the session: a base of 10000 and a tap at 75500 gives
                        // 65500 ms.
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();
                        Log.i("Captain's Log", "Calling stopRecording");
                        demoStop();

                    }

                }
            });
            // The chronometer ticks about once a second while running, and each tick paints a
            // fresh random frame.
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {

                    demoData();
                }
            });

        } else {
            final Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Teko-Regular.ttf");
            // Used only when moveToNextScreen saves the results.
            dbHelper = new DBHelper(this);
            Window window = ForceRecordingActivity.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            caliAvgLeftKey = "com.jallador.RPM2.force_left_avg_value";
            caliMinRightKey = "com.jallador.RPM2.force_right_min_value";
            caliAvgRightKey = "com.jallador.RPM2.force_right_avg_value";
            caliMinLeftKey = "com.jallador.RPM2.force_left_min_value";
            //TextView view declarations
            lf1TextLabel = (TextView) findViewById(R.id.textlf1);
            lf2TextLabel = (TextView) findViewById(R.id.textlf2);
            lf3TextLabel = (TextView) findViewById(R.id.textlf3);
            lf4TextLabel = (TextView) findViewById(R.id.textlf4);
            rf1TextLabel = (TextView) findViewById(R.id.textrf1);
            rf2TextLabel = (TextView) findViewById(R.id.textrf2);
            rf3TextLabel = (TextView) findViewById(R.id.textrf3);
            rf4TextLabel = (TextView) findViewById(R.id.textrf4);
            rf4TextLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // move your views here
                    moveMyStuff();
                }
            });
            leftTotalForceTextLabel = (TextView) findViewById(R.id.left_total_force);
            rightTotalForceTextLabel = (TextView) findViewById(R.id.right_total_force);
            forceBalanceTextLabel = (TextView) findViewById(R.id.left_right_balance);
            leftBalanceTextLabel = (TextView) findViewById(R.id.left_balance_text);
            rightBalanceTextLabel = (TextView) findViewById(R.id.right_balance_text);
            startNstopText = (TextView) findViewById(R.id.startStopText);
            exerciseDispaly = (TextView) findViewById(R.id.force_type);
            left_text = (TextView) findViewById(R.id.leftText);
            right_text = (TextView) findViewById(R.id.rightText);
            lf1TextLabel.setTypeface(tf);
            lf2TextLabel.setTypeface(tf);
            lf3TextLabel.setTypeface(tf);
            lf4TextLabel.setTypeface(tf);
            rf1TextLabel.setTypeface(tf);
            rf2TextLabel.setTypeface(tf);
            rf3TextLabel.setTypeface(tf);
            rf4TextLabel.setTypeface(tf);
            forceBalanceTextLabel.setTypeface(tf);
            leftBalanceTextLabel.setTypeface(tf);
            rightBalanceTextLabel.setTypeface(tf);
            startNstopText.setTypeface(tf);
            exerciseDispaly.setTypeface(tf);
            left_text.setTypeface(tf);
            right_text.setTypeface(tf);

            //Layout declarations
            grl_center_right = (LinearLayout) findViewById(R.id.green_center_right);
            grl_center_left = (LinearLayout) findViewById(R.id.green_center_left);

            grl_right_right = (LinearLayout) findViewById(R.id.green_right_right);
            grl_right_left = (LinearLayout) findViewById(R.id.green_right_left);

            grl_left_right = (LinearLayout) findViewById(R.id.green_left_right);
            grl_left_left = (LinearLayout) findViewById(R.id.green_left_left);

            bckgrnd_center = (ImageView) findViewById(R.id.background_center);
            bckgrnd_right = (ImageView) findViewById(R.id.background_right);
            bckgrnd_left = (ImageView) findViewById(R.id.background_left);

            timer = (Chronometer) findViewById(R.id.forceTimer);
            timer.setTypeface(tf);
            // Every list starts empty each time the activity is created, so a session holds only
            // its own samples.
            lf1 = new ArrayList<>();
            lf2 = new ArrayList<>();
            lf3 = new ArrayList<>();
            lf4 = new ArrayList<>();
            rf1 = new ArrayList<>();
            rf2 = new ArrayList<>();
            rf3 = new ArrayList<>();
            rf4 = new ArrayList<>();
            leftTotal = new ArrayList<>();
            rightTotal = new ArrayList<>();
            countsTotal = new ArrayList<>();
            startNstopText.setText("Tap anywhere on the screen to start");
            recording = false;
            leftState = 0;
            rightState = 0;
            forceType = intent.getIntExtra("forceType", 0);
            switch (forceType) {
                case 0:
                    exerciseDispaly.setText("Half Squat");
                    break;
                case 1:
                    exerciseDispaly.setText("Standing");
                    break;
                default:
                    break;
            }
            // Passes this activity to the InsoleManager singleton; the overridden callbacks below
            // (acknowledgements, enable, start, stop, data and disconnect) are the hooks this
            // class supplies.
            InsoleManager.getInstance(context).setDelegate(context, this);
            LinearLayout recordingScreen = (LinearLayout) findViewById(R.id.force_recording_screen);
            // Starting sends requestSelectiveStreaming(0), the same request antEnableResponse
            // sends once both sides are enabled. Stopping records the elapsed time and asks the
            // manager to stop a second later. The results are saved only once stopExerciseCallback
            // has seen both sides reach state 3.
            recordingScreen.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!recording) {
                        Log.i("Captain's Log", "ForceRecordingActivity has been called");
                        elapsedTime = 0;
                        recording = true;
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();
                        InsoleManager.getInstance(context).requestSelectiveStreaming((short) 0);
                        startNstopText.setText("Tap anywhere on the screen to stop");
                    } else {
                        recording = false;
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();
                        Log.i("Captain's Log", "Calling stopRecording");
                        // recording is already false when this is posted, so any MyRunnable firing
                        // during the one-second wait sends no further request before stopRecording
                        // runs.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InsoleManager.getInstance(context).stopRecording();

                            }
                        }, 1000);
                    }

                }
            });
            // Until both sides report state 2 a tick only sets the refresh flags. After that, the
            // first tick sends one request per side, and streamingDataAck chains every later
            // request.
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    if (leftState == 2 && rightState == 2) {
                        if (firstTime) {
                            firstTime = false;
                            // false asks for the right side and true for the left, the same
                            // meaning the left flag has in the callbacks.
                            InsoleManager.getInstance(context).sendGetStreamingData(false);
                            InsoleManager.getInstance(context).sendGetStreamingData(true);
                        }
                    }

                    // Raising both flags lets the next callback for each side replace the
                    // on-screen snapshot, which limits label updates to one per tick.
                    updateLastLeft = true;
                    updateLastRight = true;
                }
            });

        }

    }

    /**
     * Centres the label on a point at the given fractions of the layout's size. Example: layout
     * 400 px wide, xMoveRate 0.8 and label 60 px wide gives x = 320 - 30 = 290. The halving is
     * integer division, so a 61 px label also offsets by 30.
     */
    public void labelMover(TextView label, LinearLayout layout, float xMoveRate, float yMoveRate) {

        float xOffset = label.getWidth() / 2;
        float yOffset = label.getHeight() / 2;

        label.setX((layout.getWidth() * xMoveRate) - xOffset);
        label.setY((layout.getHeight() * yMoveRate) - yOffset);

    }

    /**
     * Zones 1 and 3 sit 80% across and zones 2 and 4 sit 23% across; zones 1 and 2 are one third
     * down and zones 3 and 4 two thirds down. Both insoles use the same placement, and the balance
     * figures pair zones 2 and 4 against 1 and 3.
     */
    public void moveMyStuff() {
        final LinearLayout left_insole = (LinearLayout) findViewById(R.id.insole_force_split_left);
        final LinearLayout right_insole = (LinearLayout) findViewById(R.id.insole_force_split_right);

        labelMover(lf1TextLabel, left_insole, 0.8f, 0.33f);
        labelMover(lf2TextLabel, left_insole, 0.23f, 0.33f);
        labelMover(lf3TextLabel, left_insole, 0.8f, 0.67f);
        labelMover(lf4TextLabel, left_insole, 0.23f, 0.67f);
        labelMover(rf1TextLabel, right_insole, 0.8f, 0.33f);
        labelMover(rf2TextLabel, right_insole, 0.23f, 0.33f);
        labelMover(rf3TextLabel, right_insole, 0.8f, 0.67f);
        labelMover(rf4TextLabel, right_insole, 0.23f, 0.67f);
    }

    /**
     * Setting the menu from video_menu file to the toolbar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible in the toolbar.
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }

    /**
     * Managing options selected within the toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it is ignored while recording, like the
            // back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.video_click:
                // Opens a video for the current exercise in an external viewer through
                // ACTION_VIEW; a forceType other than 0 or 1 opens nothing.
                switch (forceType) {
                    case 0:
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.youtube.com/watch?v=SRJ3Uzd-V34"));
                        startActivity(i);
                        break;
                    case 1:
                        Intent temp_i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.youtube.com/watch?v=tDhwttunA6M"));
                        startActivity(temp_i);
                        break;
                    default:
                        break;
                }


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void startExerciseCallback(boolean left) {
        // State 2 marks a side as started; the tick listener waits for both sides to reach it
        // before requesting data.
        if (left) {
            leftState = 2;
        } else {
            rightState = 2;
        }
    }

    @Override
    public synchronized void stopExerciseCallback(boolean left) {
        if (left) {
            leftState = 3;
        } else {
            rightState = 3;
        }
        if (leftState == 3 && rightState == 3) {
            moveToNextScreen();
        }
    }

    public void demoStop() {
        // Demo results are not stored, so the dashboard gets the exercise type as "demoType"
        // instead of a saved id.
        Intent intent = new Intent(ForceRecordingActivity.this, ForceExerciseDashboard.class);
        intent.putExtra("demoType", forceType);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // While recording, back does nothing, so the user must tap to stop before leaving.
        if (!recording) {
            finish();
        }
    }

    @Override
    public void disconnectInsole(boolean left) {
        // The dialog is built on the UI thread because the thread that delivers this callback is
        // not known here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Disconnection");
                // Not cancelable, so only Ok closes it; Ok goes to moveToNextScreen, which saves
                // whatever samples were collected before the disconnect and leaves.
                alert.setMessage("One or more of your insoles disconnected from the app.We were not able to re-establish the connection, please restart the app and make sure both devices are connected and try again.").setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                moveToNextScreen();
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });
    }

    public void moveToNextScreen() {
        // Each disconnected insole shows its own dialog, and each Ok ends here: only the first
        // saves and moves on, since it finishes this screen.
        if (isFinishing()) {
            return;
        }
        // The zone lists of one side always have equal lengths because they are appended together,
        // so lf1 and rf1 stand for their sides. Only the first listlength pairs are averaged: with
        // 12 left and 10 right callbacks, 10 of each are used and the last 2 left values are
        // ignored.
        int listlength = Math.min(lf1.size(), rf1.size());
        for (int i = 0; i < listlength; i++) {
            avglf1 = avglf1 + lf1.get(i);
            avglf2 = avglf2 + lf2.get(i);
            avglf3 = avglf3 + lf3.get(i);
            avglf4 = avglf4 + lf4.get(i);
            avgrf1 = avgrf1 + rf1.get(i);
            avgrf2 = avgrf2 + rf2.get(i);
            avgrf3 = avgrf3 + rf3.get(i);
            avgrf4 = avgrf4 + rf4.get(i);

        }
        // Example: lf1 values 100, 120 and 110 sum to 330, and 330 / 3 gives a mean of 110.
        avglf1 = avglf1 / listlength;
        avglf2 = avglf2 / listlength;
        avglf3 = avglf3 / listlength;
        avglf4 = avglf4 / listlength;
        avgrf1 = avgrf1 / listlength;
        avgrf2 = avgrf2 / listlength;
        avgrf3 = avgrf3 / listlength;
        avgrf4 = avgrf4 / listlength;

        // Means and duration are narrowed to int before saving, so 110.7 is stored as 110.
        forceId = ForceExercise.setData(dbHelper, (int) timeWhenStopped, forceType, (int) avglf1, (int) avglf2, (int) avglf3, (int) avglf4, (int) avgrf1, (int) avgrf2, (int) avgrf3, (int) avgrf4);
        // Cleared only after setData has returned the row id.
        InsoleManager.getInstance(context).clearInsertData();
        Log.i("Captain's log:", "Exercise ID put in intent: " + (int) forceId);
        Intent intent = new Intent(ForceRecordingActivity.this, ForceExerciseDashboard.class);
        intent.putExtra("forceId", (int) forceId);
        startActivity(intent);
        finish();
    }

    @Override
    public synchronized void streamingDataAck(boolean left, int[] counts, int[][] samples, int length) {
        double averageLf1, averageLf2, averageLf3, averageLf4, averageRf1, averageRf2, averageRf3, averageRf4;
        int sum1, sum2, sum3, sum4;
        // Sums are ints because applyCoef returns the truncated calibrated count.
        sum1 = sum2 = sum3 = sum4 = 0;
        for (int i = 0; i < length; i++) {
            sum1 = sum1 + applyCoef(left, 0, samples[i][0]);
            sum2 = sum2 + applyCoef(left, 1, samples[i][1]);
            sum3 = sum3 + applyCoef(left, 2, samples[i][2]);
            sum4 = sum4 + applyCoef(left, 3, samples[i][3]);

        }
        // A left callback appends only to the left lists and a right callback only to the right
        // lists, and the four lists of a side always grow together.
        if (left) {
            lf1.add(averageLf1 = sum1 / (double) length);
            lf2.add(averageLf2 = sum2 / (double) length);
            lf3.add(averageLf3 = sum3 / (double) length);
            lf4.add(averageLf4 = sum4 / (double) length);
            // The snapshot is replaced only when a tick has raised the flag, and the flag is
            // cleared at once, so later callbacks in the same second keep the old snapshot.
            if (updateLastLeft) {
                updateLastLeft = false;
                lastlf1 = averageLf1;
                lastlf2 = averageLf2;
                lastlf3 = averageLf3;
                lastlf4 = averageLf4;
                totalLeft = lastlf1 + lastlf2 + lastlf3 + lastlf4;
            }
        } else {
            rf1.add(averageRf1 = sum1 / (double) length);
            rf2.add(averageRf2 = sum2 / (double) length);
            rf3.add(averageRf3 = sum3 / (double) length);
            rf4.add(averageRf4 = sum4 / (double) length);
            if (updateLastRight) {
                updateLastRight = false;
                lastrf1 = averageRf1;
                lastrf2 = averageRf2;
                lastrf3 = averageRf3;
                lastrf4 = averageRf4;
            }
        }

        runOnUiThread(new Runnable() {
            double lf1 = lastlf1, lf2 = lastlf2, lf3 = lastlf3, lf4 = lastlf4, rf1 = lastrf1, rf2 = lastrf2, rf3 = lastrf3, rf4 = lastrf4;
            double totalLeft = lf1 + lf2 + lf3 + lf4;
            double totalRight = rf1 + rf2 + rf3 + rf4;
            double totalForce = totalLeft + totalRight;

            @Override
            public void run() {
                grl_center_left.getLayoutParams().width = (300);
                Log.i("ForecReading activity", "totalForce - " + totalForce);
                // Each zone label shows that zone's share of both feet together: lf1 = 50 with a
                // total of 400 gives 12.5, which "%.0f" rounds half up to 13%.
                lf1TextLabel.setText(String.format("%.0f", (lf1 / totalForce) * 100) + "%");
                lf2TextLabel.setText(String.format("%.0f", (lf2 / totalForce) * 100) + "%");
                lf3TextLabel.setText(String.format("%.0f", (lf3 / totalForce) * 100) + "%");
                lf4TextLabel.setText(String.format("%.0f", (lf4 / totalForce) * 100) + "%");
                rf1TextLabel.setText(String.format("%.0f", (rf1 / totalForce) * 100) + "%");
                rf2TextLabel.setText(String.format("%.0f", (rf2 / totalForce) * 100) + "%");
                rf3TextLabel.setText(String.format("%.0f", (rf3 / totalForce) * 100) + "%");
                rf4TextLabel.setText(String.format("%.0f", (rf4 / totalForce) * 100) + "%");
                // Left balance compares zones 2 and 4 against the whole left foot and prints the
                // larger side: 30 out of 100 is under 50, so it shows 100 - 30 = 70%.
                if (((lf2 + lf4) / totalLeft) * 100 < 50) {
                    leftBalanceTextLabel.setText(String.format("%.0f", 100 - ((lf2 + lf4) / totalLeft) * 100) + "%");
                } else {
                    leftBalanceTextLabel.setText(String.format("%.0f", ((lf2 + lf4) / totalLeft) * 100) + "%");
                }
                if (((rf2 + rf4) / totalRight) * 100 < 50) {
                    rightBalanceTextLabel.setText(String.format("%.0f", 100 - ((rf2 + rf4) / totalRight) * 100) + "%");
                } else {
                    rightBalanceTextLabel.setText(String.format("%.0f", ((rf2 + rf4) / totalRight) * 100) + "%");
                }
                // Same fold for the feet: the left foot's share of the total, or its complement
                // when under 50.
                if (((totalLeft) / totalForce) * 100 < 50) {
                    forceBalanceTextLabel.setText(String.format("%.0f", 100 - ((totalLeft) / totalForce) * 100) + "%");
                } else {
                    forceBalanceTextLabel.setText(String.format("%.0f", ((totalLeft) / totalForce) * 100) + "%");

                }
                // These values drive the bars: the first two are each foot's share in zones 1 and
                // 3, and the third is the right foot's share of the total force.
                double cali_left_total = (100 - ((lf2 + lf4) / totalLeft) * 100);
                double cali_right_total = (100 - ((rf2 + rf4) / totalRight) * 100);
                double cali_balance_total = (100 - ((totalLeft) / totalForce) * 100);
                Log.i("Captain's log", "totalBalance:" + cali_balance_total);


                ViewGroup.LayoutParams lp_left_blue = grl_left_left.getLayoutParams();
                ViewGroup.LayoutParams lp_left_green = grl_left_right.getLayoutParams();
                // At exactly 50 both segments are 0 wide. Above 50 the green segment gets the
                // excess as a percent of the background width: 70 on a 400 px background gives 0.2
                // * 400 = 80 px. Below 50 the blue segment gets the shortfall the same way.
                if (cali_left_total == 50) {
                    lp_left_green.width = 0;
                    lp_left_blue.width = 0;
                } else if (cali_left_total > 50) {
                    lp_left_green.width = (int) (((cali_left_total - 50) / 100.0) * bckgrnd_left.getWidth());
                    lp_left_blue.width = 0;
                } else if (cali_left_total < 50) {
                    lp_left_blue.width = (int) (((50 - cali_left_total) / 100.0) * bckgrnd_left.getWidth());
                    lp_left_green.width = 0;
                }
                grl_left_left.setLayoutParams(lp_left_blue);
                grl_left_right.setLayoutParams(lp_left_green);
                ViewGroup.LayoutParams lp_right_blue = grl_right_left.getLayoutParams();
                ViewGroup.LayoutParams lp_right_green = grl_right_right.getLayoutParams();
                // Same rule for the right insole, scaled by the right background.
                if (cali_right_total == 50) {
                    lp_right_green.width = 0;
                    lp_right_blue.width = 0;
                } else if (cali_right_total > 50) {
                    lp_right_green.width = (int) (((cali_right_total - 50) / 100.0) * bckgrnd_right.getWidth());
                    lp_right_blue.width = 0;
                } else if (cali_right_total < 50) {
                    lp_right_blue.width = (int) (((50 - cali_right_total) / 100.0) * bckgrnd_right.getWidth());
                    lp_right_green.width = 0;
                }
                grl_right_left.setLayoutParams(lp_right_blue);
                grl_right_right.setLayoutParams(lp_right_green);
                Log.i("Captain's log", "Background Center Width:" + bckgrnd_center.getWidth());
                ViewGroup.LayoutParams lp_center_blue = grl_center_left.getLayoutParams();
                ViewGroup.LayoutParams lp_center_green = grl_center_right.getLayoutParams();
                // Centre bar: a right-foot share of 60 on a 500 px background gives green 0.1 *
                // 500 = 50 px and blue 0.
                if (cali_balance_total == 50) {
                    lp_center_blue.width = 0;
                    lp_center_green.width = 0;
                } else if (cali_balance_total > 50) {
                    lp_center_blue.width = 0;
                    lp_center_green.width = (int) (((cali_balance_total - 50) / 100.0) * bckgrnd_center.getWidth());
                } else if (cali_balance_total < 50) {
                    lp_center_blue.width = (int) (((50 - cali_balance_total) / 100.0) * bckgrnd_center.getWidth());
                    lp_center_green.width = 0;
                }
                grl_center_left.setLayoutParams(lp_center_blue);
                grl_center_right.setLayoutParams(lp_center_green);
            }
        });
        // Each reply schedules the next request for the same side 200 ms later, and only while
        // recording, so the chain ends after the stopping tap.
        MyRunnable runnable = new MyRunnable(left);
        if (recording) {
            handler.postDelayed(runnable, 200);
        }
    }

    /**
     * The recording flag is checked again when the request runs, because the stop can land during
     * the 200 ms wait.
     */
    public class MyRunnable implements Runnable {
        private Boolean left;

        public MyRunnable(Boolean left) {
            this.left = left;
        }

        @Override
        public void run() {
            if (recording) {
                InsoleManager.getInstance(context).sendGetStreamingData(left);
            }
        }
    }

    /**
     * Draws one frame from random values of 0 to 99 per zone, using the same label and bar
     * formulas as the live display. Nothing is stored and no state fields change.
     */
    public void demoData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                double lf1 = 0, lf2 = 0, lf3 = 0, lf4 = 0, rf1 = 0, rf2 = 0, rf3 = 0, rf4 = 0;
                Random random = new Random();
                lf1 = random.nextInt(100);
                lf2 = random.nextInt(100);
                lf3 = random.nextInt(100);
                lf4 = random.nextInt(100);
                rf1 = random.nextInt(100);
                rf2 = random.nextInt(100);
                rf3 = random.nextInt(100);
                rf4 = random.nextInt(100);
                double totalLeft = lf1 + lf2 + lf3 + lf4;
                double totalRight = rf1 + rf2 + rf3 + rf4;
                double totalForce = totalLeft + totalRight;
                grl_center_left.getLayoutParams().width = (300);
                lf1TextLabel.setText(String.format("%.0f", (lf1 / totalForce) * 100) + "%");
                lf2TextLabel.setText(String.format("%.0f", (lf2 / totalForce) * 100) + "%");
                lf3TextLabel.setText(String.format("%.0f", (lf3 / totalForce) * 100) + "%");
                lf4TextLabel.setText(String.format("%.0f", (lf4 / totalForce) * 100) + "%");
                rf1TextLabel.setText(String.format("%.0f", (rf1 / totalForce) * 100) + "%");
                rf2TextLabel.setText(String.format("%.0f", (rf2 / totalForce) * 100) + "%");
                rf3TextLabel.setText(String.format("%.0f", (rf3 / totalForce) * 100) + "%");
                rf4TextLabel.setText(String.format("%.0f", (rf4 / totalForce) * 100) + "%");
                if (((lf2 + lf4) / totalLeft) * 100 < 50) {
                    leftBalanceTextLabel.setText(String.format("%.0f", 100 - ((lf2 + lf4) / totalLeft) * 100) + "%");
                } else {
                    leftBalanceTextLabel.setText(String.format("%.0f", ((lf2 + lf4) / totalLeft) * 100) + "%");
                }
                if (((rf2 + rf4) / totalRight) * 100 < 50) {
                    rightBalanceTextLabel.setText(String.format("%.0f", 100 - ((rf2 + rf4) / totalRight) * 100) + "%");
                } else {
                    rightBalanceTextLabel.setText(String.format("%.0f", ((rf2 + rf4) / totalRight) * 100) + "%");
                }
                if (((totalLeft) / totalForce) * 100 < 50) {
                    forceBalanceTextLabel.setText(String.format("%.0f", 100 - ((totalLeft) / totalForce) * 100) + "%");
                } else {
                    forceBalanceTextLabel.setText(String.format("%.0f", ((totalLeft) / totalForce) * 100) + "%");

                }
                double cali_left_total = (100 - ((lf2 + lf4) / totalLeft) * 100);
                double cali_right_total = (100 - ((rf2 + rf4) / totalRight) * 100);
                double cali_balance_total = (100 - ((totalLeft) / totalForce) * 100);
                Log.i("Captain's log", "totalBalance:" + cali_balance_total);


                ViewGroup.LayoutParams lp_left_blue = grl_left_left.getLayoutParams();
                ViewGroup.LayoutParams lp_left_green = grl_left_right.getLayoutParams();
                if (cali_left_total == 50) {
                    lp_left_green.width = 0;
                    lp_left_blue.width = 0;
                } else if (cali_left_total > 50) {
                    lp_left_green.width = (int) (((cali_left_total - 50) / 100.0) * bckgrnd_left.getWidth());
                    lp_left_blue.width = 0;
                } else if (cali_left_total < 50) {
                    lp_left_blue.width = (int) (((50 - cali_left_total) / 100.0) * bckgrnd_left.getWidth());
                    lp_left_green.width = 0;
                }
                grl_left_left.setLayoutParams(lp_left_blue);
                grl_left_right.setLayoutParams(lp_left_green);
                ViewGroup.LayoutParams lp_right_blue = grl_right_left.getLayoutParams();
                ViewGroup.LayoutParams lp_right_green = grl_right_right.getLayoutParams();
                if (cali_right_total == 50) {
                    lp_right_green.width = 0;
                    lp_right_blue.width = 0;
                } else if (cali_right_total > 50) {
                    lp_right_green.width = (int) (((cali_right_total - 50) / 100.0) * bckgrnd_right.getWidth());
                    lp_right_blue.width = 0;
                } else if (cali_right_total < 50) {
                    lp_right_blue.width = (int) (((50 - cali_right_total) / 100.0) * bckgrnd_right.getWidth());
                    lp_right_green.width = 0;
                }
                grl_right_left.setLayoutParams(lp_right_blue);
                grl_right_right.setLayoutParams(lp_right_green);
                Log.i("Captain's log", "Background Center Width:" + bckgrnd_center.getWidth());
                ViewGroup.LayoutParams lp_center_blue = grl_center_left.getLayoutParams();
                ViewGroup.LayoutParams lp_center_green = grl_center_right.getLayoutParams();
                if (cali_balance_total == 50) {
                    lp_center_blue.width = 0;
                    lp_center_green.width = 0;
                } else if (cali_balance_total > 50) {
                    lp_center_blue.width = 0;
                    lp_center_green.width = (int) (((cali_balance_total - 50) / 100.0) * bckgrnd_center.getWidth());
                } else if (cali_balance_total < 50) {
                    lp_center_blue.width = (int) (((50 - cali_balance_total) / 100.0) * bckgrnd_center.getWidth());
                    lp_center_green.width = 0;
                }
                grl_center_left.setLayoutParams(lp_center_blue);
                grl_center_right.setLayoutParams(lp_center_green);
            }
        });
    }


    public void updateScreenInfo() {
        runOnUiThread(new Runnable() {
            double lf1 = lastlf1, lf2 = lastlf2, lf3 = lastlf3, lf4 = lastlf4, rf1 = lastrf1, rf2 = lastrf2, rf3 = lastrf3, rf4 = lastrf4;
            double totalLeft = lf1 + lf2 + lf3 + lf4;
            double totalRight = rf1 + rf2 + rf3 + rf4;
            double totalForce = totalLeft + totalRight;

            @Override
            public void run() {
                Log.i("Captain's log", "totalLeft:" + totalLeft);
                Log.i("Captain's log", "totalRight:" + totalRight);
                Log.i("Captain's log", "totalForce:" + totalForce);
                grl_center_left.getLayoutParams().width = (300);
                lf1TextLabel.setText(String.format("%.0f", (lf1 / totalForce) * 100) + "%");
                lf2TextLabel.setText(String.format("%.0f", (lf2 / totalForce) * 100) + "%");
                lf3TextLabel.setText(String.format("%.0f", (lf3 / totalForce) * 100) + "%");
                lf4TextLabel.setText(String.format("%.0f", (lf4 / totalForce) * 100) + "%");
                rf1TextLabel.setText(String.format("%.0f", (rf1 / totalForce) * 100) + "%");
                rf2TextLabel.setText(String.format("%.0f", (rf2 / totalForce) * 100) + "%");
                rf3TextLabel.setText(String.format("%.0f", (rf3 / totalForce) * 100) + "%");
                rf4TextLabel.setText(String.format("%.0f", (rf4 / totalForce) * 100) + "%");
                if (((lf2 + lf4) / totalLeft) * 100 < 50) {
                    leftBalanceTextLabel.setText(String.format("%.0f", 100 - ((lf2 + lf4) / totalLeft) * 100) + "%");
                } else {
                    leftBalanceTextLabel.setText(String.format("%.0f", ((lf2 + lf4) / totalLeft) * 100) + "%");
                }
                if (((rf2 + rf4) / totalRight) * 100 < 50) {
                    rightBalanceTextLabel.setText(String.format("%.0f", 100 - ((rf2 + rf4) / totalRight) * 100) + "%");
                } else {
                    rightBalanceTextLabel.setText(String.format("%.0f", ((rf2 + rf4) / totalRight) * 100) + "%");
                }
                if (((totalLeft) / totalForce) * 100 < 50) {
                    forceBalanceTextLabel.setText(String.format("%.0f", 100 - ((totalLeft) / totalForce) * 100) + "%");
                } else {
                    forceBalanceTextLabel.setText(String.format("%.0f", ((totalLeft) / totalForce) * 100) + "%");

                }
                double cali_left_total = (100 - ((lf2 + lf4) / totalLeft) * 100);
                double cali_right_total = (100 - ((rf2 + rf4) / totalRight) * 100);
                double cali_balance_total = (100 - ((totalLeft) / totalForce) * 100);
                Log.i("Captain's log", "totalBalance:" + cali_balance_total);


                ViewGroup.LayoutParams lp_left_blue = grl_left_left.getLayoutParams();
                ViewGroup.LayoutParams lp_left_green = grl_left_right.getLayoutParams();
                if (cali_left_total == 50) {
                    lp_left_green.width = 0;
                    lp_left_blue.width = 0;
                } else if (cali_left_total > 50) {
                    lp_left_green.width = (int) (((cali_left_total - 50) / 100.0) * bckgrnd_left.getWidth());
                    lp_left_blue.width = 0;
                } else if (cali_left_total < 50) {
                    lp_left_blue.width = (int) (((50 - cali_left_total) / 100.0) * bckgrnd_left.getWidth());
                    lp_left_green.width = 0;
                }
                grl_left_left.setLayoutParams(lp_left_blue);
                grl_left_right.setLayoutParams(lp_left_green);
                ViewGroup.LayoutParams lp_right_blue = grl_right_left.getLayoutParams();
                ViewGroup.LayoutParams lp_right_green = grl_right_right.getLayoutParams();
                if (cali_right_total == 50) {
                    lp_right_green.width = 0;
                    lp_right_blue.width = 0;
                } else if (cali_right_total > 50) {
                    lp_right_green.width = (int) (((cali_right_total - 50) / 100.0) * bckgrnd_right.getWidth());
                    lp_right_blue.width = 0;
                } else if (cali_right_total < 50) {
                    lp_right_blue.width = (int) (((50 - cali_right_total) / 100.0) * bckgrnd_right.getWidth());
                    lp_right_green.width = 0;
                }
                grl_right_left.setLayoutParams(lp_right_blue);
                grl_right_right.setLayoutParams(lp_right_green);
                Log.i("Captain's log", "Background Center Width:" + bckgrnd_center.getWidth());
                ViewGroup.LayoutParams lp_center_blue = grl_center_left.getLayoutParams();
                ViewGroup.LayoutParams lp_center_green = grl_center_right.getLayoutParams();
                if (cali_balance_total == 50) {
                    lp_center_blue.width = 0;
                    lp_center_green.width = 0;
                } else if (cali_balance_total > 50) {
                    lp_center_blue.width = 0;
                    lp_center_green.width = (int) (((cali_balance_total - 50) / 100.0) * bckgrnd_center.getWidth());
                } else if (cali_balance_total < 50) {
                    lp_center_blue.width = (int) (((50 - cali_balance_total) / 100.0) * bckgrnd_center.getWidth());
                    lp_center_green.width = 0;
                }
                grl_center_left.setLayoutParams(lp_center_blue);
                grl_center_right.setLayoutParams(lp_center_green);
            }
        });
    }

    /**
     * Scales a raw count by the side's stored average factor, then subtracts the stored minimum
     * times a quarter of that factor. Example: count 100, factor 1.2 and minimum 20 give 120 - 20
     * * 0.3 = 114. With nothing stored, the defaults of factor 1 and minimum 0 return the count
     * unchanged.
     */
    public int applyCoef(boolean left, int index, int count) {
        double calibrated;
        if (left) {
            Log.i("Captain's log", "***************Left Cali: " + prefs.getFloat(caliAvgLeftKey, 0));
            Log.i("Captain's log", "***************Left Offset: " + prefs.getFloat(caliMinLeftKey, 0));
            calibrated = (double) count * prefs.getFloat(caliAvgLeftKey, 1);
            calibrated = calibrated - prefs.getFloat(caliMinLeftKey, 0) * (prefs.getFloat(caliAvgLeftKey, 1) / 4.0f);
        } else {
            Log.i("Captain's log", "---------------Right Cali: " + prefs.getFloat(caliAvgRightKey, 0));
            Log.i("Captain's log", "---------------Right Offset: " + prefs.getFloat(caliMinRightKey, 0));
            calibrated = (double) count * prefs.getFloat(caliAvgRightKey, 1);
            calibrated = calibrated - prefs.getFloat(caliMinRightKey, 0) * (prefs.getFloat(caliAvgRightKey, 1) / 4.0f);

        }
        // A negative result becomes 1, not 0: count 10, factor 1 and minimum 80 give 10 - 20 =
        // -10, so 1 is returned.
        if (calibrated < 0) {
            calibrated = 1;
        }

        // The int cast truncates toward zero, so 114.9 becomes 114.
        return (int) calibrated;
    }

    @Override
    public synchronized void generalAckResponse(boolean left) {
        if (left) {
            leftState = 1;
        } else {
            rightState = 1;
        }
        if (leftState == 1 && rightState == 1) {
            Log.i("Captain's log", "We are calling start streaming next");
            InsoleManager.getInstance(this).startStreaming(this, 10);
        }
    }

    @Override
    public void antEnableResponse(boolean left, boolean success) {
        // Each side's flag is set once it reports. After both have reported,
        // requestSelectiveStreaming(0) is sent, the same request a starting tap sends.
        if (left) {
            leftEnable = true;
        } else {
            rightEnable = true;
        }
        if (leftEnable && rightEnable) {
            InsoleManager.getInstance(context).requestSelectiveStreaming((short) 0);
        }
    }
}
