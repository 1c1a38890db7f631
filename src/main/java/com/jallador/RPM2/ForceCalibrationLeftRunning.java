/*
 * Runs a 15-second running-force calibration for a pair of insoles, or a timed demo with no
 * insoles when the demo preference is set. In live mode, tapping start sends enable messages, and
 * the overridden callbacks move each side through states 0 to 3: both enable responses lead to a
 * selective streaming request, both general acks start streaming, a start-exercise ack requests
 * that side's data, and each data batch asks for the next while recording is true. Each batch adds
 * per-sample sums to running totals and lists. When a side stops, values derived from them go to
 * shared preferences, and once both sides stop a dialog shows the stored values and closes the
 * screen.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

import java.util.ArrayList;
import java.util.Locale;

public class ForceCalibrationLeftRunning extends Rpm2Activity {

    /**
     * Alias for the activity, so anonymous listeners and runnables can pass it where their own
     * this would be the wrong object.
     */
    final Context context = this;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so the
     * delayed runnables posted below run on that thread.
     */
    Handler handler = new Handler();

    /**
     * Running total of every left sample's four-value sum; leftPoints counts those samples, so
     * their ratio is the plain mean.
     */
    private int leftForce;
    private int leftPoints;
    /**
     * True from the live start tap until its countdown finishes; it gates back navigation and the
     * chain of data requests in streamingDataAck.
     */
    Boolean recording;
    /**
     * One entry per streamed sample, in arrival order, so middleAverage can drop the samples at
     * each end.
     */
    private ArrayList<Integer> sumArrayLeft;
    private ArrayList<Integer> sumArrayRight;

    Chronometer timer;
    private long elapsedTime = 0;
    SharedPreferences prefs;
    String calibrationWeightKey;

    String caliMinRightKey;
    String caliAvgRightKey;
    String caliMinLeftKey;
    String caliAvgLeftKey;
    String demoModeKey;
    /**
     * Calibration weight in the same units the stored multiplier converts to; 100 when none has
     * been saved.
     */
    int theWeight;
    //text to speech object
    TextToSpeech ttsobj;
    //text to speech string returned
    String toSpeak;
    Boolean firstTime;
    TextView instructions;
    TextView countDownTimer;

    /**
     * Set when each side's enable response arrives, whatever its value; selective streaming is
     * requested only after both are set.
     */
    Boolean leftEnable;
    Boolean rightEnable;

    private int rightForce;
    private int rightPoints;

    TextView topInstructions;
    ProgressBar theBar;
    // The demo countdown, cancelled in onDestroy so that it cannot finish after the screen is left.
    CountDownTimer demoTimer;
    ImageView leftFoot;
    ImageView rightFoot;

    /**
     * Per-side progress: 0 at start, 1 after the general ack, 2 after the start-exercise callback,
     * 3 after the stop callback.
     */
    int leftState;
    int rightState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cycling_calibration_new);

        //show action bar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextColor(Color.WHITE);
        // Totals start at zero, so the averages cover only this session's samples.
        leftForce = 0;
        leftPoints = 0;
        leftState = 0;
        rightState = 0;

        recording = false;
        leftEnable = false;
        rightEnable = false;


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Running Force");
        //end toolbar action bar

        sumArrayRight = new ArrayList<>();
        sumArrayLeft = new ArrayList<>();

        prefs = context.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);

        //get shared preference keys
        calibrationWeightKey = "com.jallador.RPM2.calibration_weight_running";

        caliAvgLeftKey = "com.jallador.RPM2.cali_left_value_running";
        caliMinRightKey = "com.jallador.RPM2.cali_right_min_running";

        caliAvgRightKey = "com.jallador.RPM2.cali_right_value_running";
        caliMinLeftKey = "com.jallador.RPM2.cali_left_min_running";

        demoModeKey = "com.jallador.RPM2.prefs_demo";


        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        firstTime = true;

        //Weight with which we calibrate
        theWeight = prefs.getInt(calibrationWeightKey, 100);

        // Spoken when start is tapped, in both demo and live mode.
        toSpeak = "Raise right foot.";

        leftFoot = (ImageView) findViewById(R.id.DC_foot_left);
        rightFoot = (ImageView) findViewById(R.id.DC_foot_right);
        leftFoot.setImageResource(R.drawable.foot_icon_left_connected);
        rightFoot.setImageResource(R.drawable.foot_icon_right_dc);

        topInstructions = (TextView) findViewById(R.id.top_instructions);
        instructions = (TextView) findViewById(R.id.calibration_instructions);
        instructions.setText(R.string.calibration_instructions_left);
        instructions.setTypeface(tf);
        topInstructions.setTypeface(tf);

        countDownTimer = (TextView) findViewById(R.id.count_down_timer);

        // The language is set only when the engine reports it is initialised, which happens
        // asynchronously after construction.
        ttsobj = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        ttsobj.setLanguage(Locale.US);
                    }
                });
        // Demo mode registers no delegate and sends nothing to the insoles; it only counts down
        // and then shows the completion dialog.
        if (prefs.getBoolean(demoModeKey, false)) {
            //set up button if demo mode
            Button beginButton = (Button) findViewById(R.id.startButton);
            beginButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    elapsedTime = 0;
                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    v.setVisibility(View.GONE);

                    long interval = 1000;
                    // Kept in a field, unlike the live timer, so onDestroy can cancel it before
                    // onFinish tries to show a dialog on a closed screen.
                    demoTimer = new CountDownTimer(15000, interval)
                    {
                        int countDowner = 15;
                        public void onTick(long millisUntilFinished)
                        {
                            // checks how much time has ticked (in whole seconds) and only executes
                            // code if there has been a change since the last time it ticked
                            float sec = (float)millisUntilFinished/1000;
                            // Rounding to whole seconds filters the ticks: 14987 ms left rounds to
                            // 15, equal to the starting value, so nothing changes, while 13990 ms
                            // rounds to 14 and shows " 14".
                            if ( Math.round(sec) != countDowner ){
                                countDowner = Math.round(sec);
                                countDownTimer.setText(" " + countDowner);
                            }
                        }
                        public void onFinish()
                        {
                            demoStop();
                        }
                    }.start();
                }
            });
            beginButton.setTypeface(tf);
        }
        else {
            //Set insole manager delegate
            InsoleManager.getInstance(context).setDelegate(context,this);

            //set up button
            Button beginButton = (Button) findViewById(R.id.startButton);
            beginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    elapsedTime = 0;
                    // Sent once with true and once with false; antEnableResponse waits for a
                    // response on each side before any streaming is requested.
                    InsoleManager.getInstance(context).sendAntEnableMessage(true, 100, 0);
                    InsoleManager.getInstance(context).sendAntEnableMessage(false, 100, 0);
                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    v.setVisibility(View.GONE);

                    // Set before the countdown starts, so every batch that arrives while it runs
                    // requests the next one.
                    recording = true;

                    // With 100 ms ticks the rounding check below still updates the display only
                    // once per whole second.
                    long interval = 100;
                    new CountDownTimer(15000, interval) {
                        int countDowner = 15;

                        public void onTick(long millisUntilFinished) {
                            // checks how much time has ticked (in whole seconds) and only executes
                            // code if there has been a change since the last time it ticked
                            float sec = (float) millisUntilFinished / 1000;
                            if (Math.round(sec) != countDowner) {
                                countDowner = Math.round(sec);
                                countDownTimer.setText(" " + countDowner);
                                if (firstTime) {
                                    firstTime = false;

                                }
                            }
                        }

                        public void onFinish() {
                            // Clearing this ends the request chain in streamingDataAck and lets
                            // back navigation close the screen again.
                            recording = false;
                            // stop the recording after a short delay
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InsoleManager.getInstance(context).stopRecording();

                                }
                            }, 1000);

                        }

                    }.start();

                }
            });
            beginButton.setTypeface(tf);
        }


    }

    @Override
    protected void onDestroy() {
        // demoTimer stays null outside demo mode and before the demo start is tapped.
        if (demoTimer != null) {
            demoTimer.cancel();
        }
        // Releases the speech engine bound in onCreate.
        ttsobj.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //make sure they don't go back until the activity is complete

        if (!recording) {
            // Back presses are ignored while recording, so a live session cannot be left halfway
            // through its countdown.
            finish();
        }
    }

    //This function is called when the back button on the toolbar is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow goes through onBackPressed, so it is blocked by the same recording
        // check.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //This function handles what happens when the connected insole is disconnected
    @Override
    public void disconnectInsole(boolean fLeft) {
        // The dialog is built on the UI thread, because this callback may arrive on another
        // thread; it cannot be cancelled, so only Ok leaves it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder errorBuild = new AlertDialog.Builder(context);
                errorBuild.setTitle("Disconnection");

                errorBuild.setMessage("One or more of your insoles disconnected from the app." +
                        "We were not able to re-establish the connection, please restart the app " +
                        "and make sure both devices are connected and try again.")
                        .setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleDisconnect();
                            }
                        });

                AlertDialog errorOut = errorBuild.create();
                errorOut.show();

            }
        });
    }

    public void handleDisconnect() {
        // Returns to CalibrationActivity and finishes this screen, so back does not return to the
        // broken session.
        Intent finishedActivity = new Intent(context, CalibrationActivity.class);
        startActivity(finishedActivity);
        finish();
    }

    //Begins the exercise when called.
    @Override
    public void startExerciseCallback(boolean fLeft) {
        if (fLeft) {
            leftState = 2;
        } else {
            rightState = 2;
        }

        // The first data request for this side goes out 200 ms after the start ack; later requests
        // are chained from streamingDataAck.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InsoleManager.getInstance(context).sendGetStreamingData(fLeft);
            }
        }, 200);

        if (fLeft) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    //Called when the exercise on one side has stopped
    @Override
    public void stopExerciseCallback(boolean fLeft) {
        if (fLeft) {
            leftState = 3;

            // With no points this is 0/0 in double arithmetic, which gives NaN, not an exception,
            // so nothing is stored then and the earlier calibration stays.
            double average = (double)leftForce/leftPoints;
            // Multiplier from the plain mean: 100 samples totalling 40000 give an average of 400,
            // and a weight of 100 gives 0.25.
            float caliVal = (float)theWeight/(float)average;
            Log.i("Captain's log", "Cali totalForce: " + leftForce);
            Log.i("Captain's log", "Cali numPoints: " + leftPoints);
            Log.i("Captain's log", "Cali weight: " + theWeight);
            Log.i("Captain's log", "Left Cali value: " + caliVal);

            if (leftPoints > 0) {
                prefs.edit().putFloat(caliAvgLeftKey, caliVal).apply();
            }
            // Trimmed mean of the left samples; when it is positive it replaces the multiplier
            // stored just above.
            double avg = middleAverage(sumArrayLeft);

            // Multiplier is weight over the trimmed average. For example, a weight of 100 and an
            // average of 400 give 0.25. With 500 or fewer samples middleAverage gives 0, and the
            // whole-session value stored above is kept instead of infinity.
            double calibrationKonstant = theWeight / avg;

            if (avg > 0) {
                prefs.edit().putFloat(caliAvgLeftKey, (float)calibrationKonstant).apply();
            }

        } else {
            rightState = 3;


            // The right side stores raw averages rather than weight over average, and under
            // caliMinRightKey, which the summary dialog shows as the right offset.
            double average = (double)rightForce/rightPoints;
            Log.i("Captain's log", "Cali totalForce: " + rightForce);
            Log.i("Captain's log", "Cali numPoints: " + rightPoints);
            Log.i("Captain's log", "Cali weight: " + theWeight);
            Log.i("Captain's log", "Right Cali value: " + average);


            // For the right side, the trimmed middle average written just below replaces this
            // plain mean under the same key, unless middleAverage had too few samples (0).
            if (rightPoints > 0) {
                prefs.edit().putFloat(caliMinRightKey, (float)average).apply();
            }
            //store the minimum value calibration
            double avg = middleAverage(sumArrayRight);
            // Unlike the left side, nothing is divided by theWeight here, so the right entry holds
            // the trimmed average itself.
            if (avg > 0) {
                prefs.edit().putFloat(caliMinRightKey, (float)avg).apply();
            }

        }

        // Runs only when the second side stops; the first stop only records its own values.
        if (leftState == 3 && rightState == 3) {
            // Clears data held by the insole manager once both sides have finished.
            InsoleManager.getInstance(context).clearInsertData();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder errorBuild = new AlertDialog.Builder(context);
                    errorBuild.setTitle("Calibration");

                    // caliMinLeftKey and caliAvgRightKey are not written in this class, so they
                    // show any earlier stored value, or 0.00; %.2f follows the default locale's
                    // decimal separator.
                    errorBuild.setMessage("Left Multiplier: " + String.format("%.2f", prefs.getFloat(caliAvgLeftKey, 0f)) +
                            ", Left Offset: " + String.format("%.2f",  prefs.getFloat(caliMinLeftKey, 0f)) +
                            ", Right Multiplier: " + String.format("%.2f",  prefs.getFloat(caliAvgRightKey, 0f)) +
                            ", Right Offset: " + String.format("%.2f", prefs.getFloat(caliMinRightKey, 0f)) +
                            "\nCalibration has been completed. " +
                                    "If at any time you feel that your force values are in error, " +
                                    "please perform the calibration again.")
                            .setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Ok closes the dialog and the screen; a cancelled dialog
                                    // leaves the screen open.
                                    dialog.cancel();
                                    finish();
                                }
                            });

                    AlertDialog errorOut = errorBuild.create();
                    errorOut.show();
                }
            });
        }
    }

    //Ends the exercise after the demo delay period when called
    public void demoStop() {
        // Same completion dialog as live mode, but with no values, because the demo stores
        // nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder errorBuild = new AlertDialog.Builder(context);
                errorBuild.setTitle("Calibration");

                errorBuild.setMessage("Calibration has been completed. " +
                        "If at any time you feel that your force values are in error, " +
                        "please perform the calibration again.")
                        .setCancelable(true)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        });

                AlertDialog errorOut = errorBuild.create();
                errorOut.show();
            }
        });
    }

    //collects the streamed points and requests more data while recording
    @Override
    public void streamingDataAck(boolean fLeft, int[] imuValues, int[][] weightOfPoints, int length) {
        // Each sample's value is the sum of its four readings: a row of 10, 20, 30, 40 appends
        // 100, adds 100 to the total and 1 to the count. Only the first length rows are read, and
        // each row needs at least four entries.
        if (!fLeft) {

            int getArrSum = 0;
            for (int x = 0; x < length; x++) {
                sumArrayRight.add((weightOfPoints[x][0] + weightOfPoints[x][1] + weightOfPoints[x][2] + weightOfPoints[x][3]));
                getArrSum += (weightOfPoints[x][0] + weightOfPoints[x][1] + weightOfPoints[x][2] + weightOfPoints[x][3]);
            }
            rightForce += getArrSum;
            rightPoints += length;
        } else {

            int getArrSum = 0;
            for (int x = 0; x < length; x++) {
                sumArrayLeft.add((weightOfPoints[x][0] + weightOfPoints[x][1] + weightOfPoints[x][2] + weightOfPoints[x][3]));
                getArrSum += (weightOfPoints[x][0] + weightOfPoints[x][1] + weightOfPoints[x][2] + weightOfPoints[x][3]);
            }
            leftForce += getArrSum;
            leftPoints += length;
        }

        // Each batch triggers the next request for the same side while recording, so the stream
        // stops once the countdown clears the flag; a zero-length batch still triggers a request.
        if (recording) {
            InsoleManager.getInstance(context).sendGetStreamingData(fLeft);
        }

    }

    /**
     * Evaluates a cubic in loadedVal with coefficients read from preferences by foot, index 0 to 3
     * and side, clamps negatives to 0 and truncates. For example, coefficients 0, 0, 2 and 5 with
     * loadedVal 10 give 2 times 10 plus 5, which is 25.
     */
    public int applyCoef(boolean fLeft, int foot, int loadedVal) {
        int result = 0;
        SharedPreferences prefs = getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);
        double temp = 0.0;

        // loadedVal is widened to double before it is cubed, so 12-bit readings cannot wrap
        // around. Coefficients that are not stored default to 0, so with none stored the result is
        // 0.
        temp += (double) loadedVal * loadedVal * loadedVal * prefs.getFloat(WebService.createCoeffsKey(foot,0, fLeft), 0f);  //cube loadedVal + multiply by coef
        temp += loadedVal * loadedVal * prefs.getFloat(WebService.createCoeffsKey(foot,1, fLeft), 0f);  //square loadedVal + multiply by coef
        temp += loadedVal * prefs.getFloat(WebService.createCoeffsKey(foot,2, fLeft), 0f);      //linear term
        temp += prefs.getFloat(WebService.createCoeffsKey(foot,3, fLeft), 0f);                      //constant term

        if (temp < 0) {
            temp = 0;
        }

        // The cast truncates toward zero, so 12.9 becomes 12.
        result = (int)temp;

        return result;
    }

    /**
     * Streaming starts only once both sides have acked; a side acking twice does not start it by
     * itself.
     */
    @Override
    public void generalAckResponse(boolean fLeft) {
        if (fLeft) {
            leftState = 1;
        } else {
            rightState = 1;
        }

        if (leftState == 1 && rightState == 1) {
            InsoleManager.getInstance(this).startStreaming(this, 100);
        }
    }

    /**
     * Drops the first and last 250 samples and averages the rest. With 600 samples, indices 250 to
     * 349 are summed and divided by 100; with 500 or fewer the loop never runs and 0 is returned,
     * which callers treat as too few samples.
     */
    public double middleAverage(ArrayList<Integer> dArray) {
        Log.i("Captain's log", "middle Average ArraySize: " +  dArray.size());

        double avg = 0;
        final int bufSize = 250;

        for (int x = bufSize; x < dArray.size()- bufSize; x++) {
            avg += dArray.get(x);
        }
        if (dArray.size() - (2 * bufSize) > 0) {
            avg = avg / (dArray.size() - (2 * bufSize));
        }

        Log.i("Captain's log", "middle Average: " + avg);
        return avg;

    }

    /**
     * The response flag is ignored, so any reply from a side counts as enabled; the selective
     * streaming request goes out once both sides have replied, and again on each later reply.
     */
    @Override
    public void antEnableResponse(boolean fLeft, boolean response) {

        if (fLeft) {
            leftEnable = true;
        } else {
            rightEnable = true;
        }

        if (leftEnable && rightEnable) {

            InsoleManager.getInstance(context).requestSelectiveStreaming((short)0x0000);

        }

    }



}
