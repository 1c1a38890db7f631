/*
 * Runs a six-second force calibration for a pair of insoles and stores one value per side in
 * shared preferences. In demo mode the start button only runs the timer and progress bar, then
 * shows a closing dialog. Otherwise the start button sends an enable message to each insole, and
 * the manager's callbacks advance both sides together: both enable responses request selective
 * streaming, both general acks start streaming, and both start callbacks start the timer. Each
 * streaming data ack adds sensor sums and asks for more while recording is set. At six seconds the
 * tick clears recording and stops recording a second later; once both stop callbacks arrive, the
 * results are stored and shown.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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

import java.util.Locale;

public class ForceCalibrationLeft extends Rpm2Activity {
    SharedPreferences prefs;
    Chronometer timer;
    ProgressBar theBar;
    /**
     * The activity itself, kept so anonymous listeners and runnables can pass it to the insole
     * manager and dialog builders.
     */
    final Context context = this;

    /**
     * Whole seconds since the chronometer base, recomputed on each tick and compared with 6.
     */
    private long elapsedTime = 0L;
    /**
     * Created with the activity, so it posts to the thread that built the activity.
     */
    Handler handler = new Handler();

    String caliAvgLeftKey;
    String caliAvgRightKey;
    String caliMinLeftKey;
    String caliMinRightKey;
    String calibrationWeightKey;
    String demoModeKey;

    // force calibration state
    private int leftForce;
    /**
     * Together with leftForce, the left side's running total of four sensor readings per sample
     * and the number of samples added; stopExerciseCallback divides the two.
     */
    private int leftPoints;
    /**
     * Per-side progress: 1 after a general ack, 2 after the start callback, 3 after the stop
     * callback. Each next step waits until both sides hold the same value.
     */
    int leftState;
    int rightState;
    /**
     * True from the start click until the six-second tick; it gates further data requests and the
     * back button.
     */
    Boolean recording;
    Boolean firstTime;
    /**
     * Set when a side answers the enable message; the pair triggers selective streaming.
     */
    Boolean leftEnable;
    Boolean rightEnable;
    private int rightForce;
    private int rightPoints;

    /**
     * Calibration weight, 100 when never saved; the numerator of the left factor.
     */
    int theWeight;

    ImageView leftFoot;
    ImageView rightFoot;

    TextView topInstructions;
    TextView instructions;

    TextToSpeech ttsobj;
    String toSpeak;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycling_calibration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        leftForce = 0;
        leftPoints = 0;
        leftState = 0;
        rightState = 0;
        recording = false;
        firstTime = true;
        leftEnable = false;
        rightEnable = false;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Calibration: Force Calibration");

        prefs = context.getSharedPreferences("com.jallador.RPM2",Context.MODE_PRIVATE);

        calibrationWeightKey = "com.jallador.RPM2.calibration_weight";
        caliAvgLeftKey = "com.jallador.RPM2.force_left_avg_value";
        caliMinRightKey = "com.jallador.RPM2.force_right_min_value";
        caliAvgRightKey = "com.jallador.RPM2.force_right_avg_value";
        caliMinLeftKey = "com.jallador.RPM2.force_left_min_value";
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        Typeface font = Typeface.createFromAsset(getAssets(),  "fonts/Teko-Regular.ttf");

        // The default of 100 applies only when the key is absent.
        theWeight = prefs.getInt(calibrationWeightKey, 100);

        timer = (Chronometer) findViewById(R.id.cyclingTimer);

        toSpeak = "Raise right foot.";

        theBar = (ProgressBar) findViewById(R.id.progressBar);
        // Six steps match the six-second run, since progress is set to whole elapsed seconds.
        theBar.setMax((int)(6));

        leftFoot = (ImageView) findViewById(R.id.DC_foot_left);
        rightFoot = (ImageView) findViewById(R.id.DC_foot_right);

        leftFoot.setImageResource(R.drawable.foot_icon_left_connected);
        rightFoot.setImageResource(R.drawable.foot_icon_right_dc);

        topInstructions =(TextView) findViewById(R.id.top_instructions);
        instructions = (TextView) findViewById(R.id.calibration_instructions);

        instructions.setText(R.string.calibration_instructions_left);
        instructions.setTypeface(font);
        topInstructions.setTypeface(font);

        // The engine uses the application context and is shut down in onDestroy; its language is
        // set to US English once init returns.
        ttsobj = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ttsobj.setLanguage(Locale.US);
            }
        });


        // Demo mode uses no insole: only the timer drives the run.
        if(prefs.getBoolean(demoModeKey, false)) {
            Button startButton = (Button) findViewById(R.id.startButton);
            startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    elapsedTime = 0L;

                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    v.setVisibility(View.GONE);
                    // Resetting the base to now makes elapsed time count from the click.
                    timer.setBase(SystemClock.elapsedRealtime());
                    timer.start();
                }
            });

            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Integer division truncates, e.g. 6400 ms gives 6.
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
                    theBar.setProgress((int)(elapsedTime));
                    if(elapsedTime == 6) {
                        timer.stop();
                        demoStop();
                    }
                }
            });
        }
        else {
            // Init Insole Manager
            InsoleManager.getInstance(context).setDelegate(context, this);

            Button startButton = (Button) findViewById(R.id.startButton);
            startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Start insole recording
                    recording = true;
                    elapsedTime = 0L;

                    // Both insoles get the same enable message, differing only in the first flag.
                    // The timer does not start here but in startExerciseCallback, once both sides
                    // report streaming.
                    InsoleManager.getInstance(context).sendAntEnableMessage(true, 100, 0);
                    InsoleManager.getInstance(context).sendAntEnableMessage(false, 100, 0);

                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    // Hiding the button keeps a second click from restarting the run.
                    v.setVisibility(View.GONE);
                }
            });

            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
                    theBar.setProgress((int)(elapsedTime));
                    if(elapsedTime == 6) {
                        // Clearing this ends the request chain in streamingDataAck, since no
                        // further batch is requested.
                        recording = false;

                        // Stopping is posted a second after recording is cleared, so the stop
                        // callbacks and the stored results come after data requests have ended.
                        handler.postDelayed(new Runnable(){
                            @Override
                            public void run(){
                                InsoleManager.getInstance(context).stopRecording();
                            }
                        }, 1000);

                        timer.stop();

                    }
                    else if(firstTime) {
                        firstTime = false;
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        ttsobj.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while recording; the toolbar home button routes here too, so it is
        // ignored as well.
        if (!recording) {
            this.finish();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void disconnectInsole(boolean left) {
        // The callback may arrive off the UI thread, so the dialog is built there. Making it
        // non-cancelable leaves Ok as the only way out.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Disconnection");
                builder.setMessage("One or more of your insoles disconnected from the app." +
                        "We were not able to re-establish the connection, please restart the app and make sure both devices are connected and try again.")
                        .setCancelable(false)
                        .setNegativeButton(  "Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                handleDisconnect();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    public void handleDisconnect(){

        // Returns to the calibration screen and finishes this one, so back won't lead here again.
        Intent i = new Intent(context, CalibrationActivity.class);
        startActivity(i);
        finish();

    }

    @Override
    public void startExerciseCallback(final boolean fLeft) {
        if(fLeft){
            leftState = 2;
        }
        else{
            rightState = 2;
        }

        // The first data batch is requested 200 ms after each side's start callback; later batches
        // are requested from streamingDataAck.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InsoleManager.getInstance(context).sendGetStreamingData(fLeft);
            }
        }, 200);
        // The timer starts only when both sides are streaming, so the six seconds count from then.
        // It is started on the UI thread because the chronometer is a view.
        if (leftState == 2 && rightState == 2) {

            runOnUiThread(new Runnable() {
                public void run() {
                    timer.setBase(SystemClock.elapsedRealtime());
                    timer.start();
                }
            });

        }
    }

    @Override
    public synchronized void stopExerciseCallback(boolean fLeft) {
        double cali;
        if(fLeft) {
            // Left factor is the weight divided by the average summed sensor reading per sample,
            // e.g. weight 100, leftForce 4000 over 80 samples gives cali 50 and coef 2.0. With no
            // samples, 0.0/0.0 gives NaN, so nothing is stored and the earlier factor stays.
            cali = (double) leftForce / (double) leftPoints;
            float coef = (float) theWeight / (float) cali;
            Log.i("Captain's log","Cali totalForce: " + leftForce);
            Log.i("Captain's log","Cali numPoints: " + leftPoints);
            Log.i("Captain's log","Cali weight: " + theWeight);
            Log.i("Captain's log","Left Cali value: " + coef);
            if (leftPoints > 0) {
                prefs.edit().putFloat(caliAvgLeftKey, coef).apply();
            }
            leftState = 3;
        }
        else{
            // The right side stores the plain average, not a weight ratio, under the right minimum
            // key, and nothing without samples.
            cali = (double) rightForce / (double) rightPoints;
            Log.i("Captain's log","Cali totalForce: " + rightForce);
            Log.i("Captain's log","Cali numPoints: " + rightPoints);
            Log.i("Captain's log","Cali weight: " + theWeight);
            Log.i("Captain's log","Right Cali value: " + cali);
            if (rightPoints > 0) {
                prefs.edit().putFloat(caliMinRightKey, (float) cali).apply();
            }
            rightState = 3;
        }
        if(leftState == 3 && rightState == 3) {
            // Data held by the manager is cleared only after both sides have stored their results.
            InsoleManager.getInstance(context).clearInsertData();
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Calibration");
                    // All four values are read back from preferences, and absent keys show 0.00.
                    // This class writes only the left average key and the right minimum key, so
                    // the other two show earlier values or zero.
                    builder.setMessage("Left Multiplier: " + String.format("%.2f", prefs.getFloat(caliAvgLeftKey, 0))
                            + ", " + "Left Offset: " + String.format("%.2f", prefs.getFloat(caliMinLeftKey, 0))
                            + ", " + "Right Multiplier: " + String.format("%.2f", prefs.getFloat(caliAvgRightKey, 0))
                            + ", " + "Right Offset: " + String.format("%.2f", prefs.getFloat(caliMinRightKey, 0))
                            + "\nCalibration has been completed. If at any time you feel that your " +
                            "force values are in error, please perform the calibration again.")
                            .setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Finishing on Ok closes the calibration screen once results
                                    // are seen.
                                    ForceCalibrationLeft.this.finish();
                                }
                            });

                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    /**
     * Shows the same completion text as the live run but no values, since demo mode stores
     * nothing.
     */
    public void demoStop() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Calibration");
                builder.setMessage("Calibration has been completed. If at any time you feel that your " +
                        "force values are in error, please perform the calibration again.")
                        .setCancelable(true)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ForceCalibrationLeft.this.finish();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void streamingDataAck(final boolean fLeft, int[] imuValues, int[][] sensors, int sampleNum) {

        if(fLeft) {
            int tempForce = 0;
            // calculate total forces
            for (int index = 0; index < sampleNum; index++) {
                tempForce += sensors[index][0] + sensors[index][1] + sensors[index][2] + sensors[index][3];
            }

            leftForce = leftForce + tempForce;
            leftPoints = leftPoints + sampleNum;
        }
        else{
            int tempForce = 0;
            // calculate total forces
            for (int index = 0; index < sampleNum; index++) {
                tempForce += sensors[index][0] + sensors[index][1] + sensors[index][2] + sensors[index][3];
            }

            rightForce = rightForce + tempForce;
            rightPoints = rightPoints + sampleNum;
        }

        // Each ack requests the next batch only while recording, so the chain that began in
        // startExerciseCallback stops after the six-second tick.
        if (recording) {
            InsoleManager.getInstance(context).sendGetStreamingData(fLeft);
        }
    }

    /**
     * Maps a raw reading to force with a cubic whose four coefficients come from preferences under
     * keys made from sensor, power index and side; a missing key counts as 0. For value 10 with
     * coefficients 0.001, 0.01, 1 and 5: 1 + 1 + 10 + 5 = 17.
     */
    public int applyCoef(boolean fLeft, int sensor, int value) {
        SharedPreferences prefs = getSharedPreferences("com.jallador.RPM2",Context.MODE_PRIVATE);

        double force = 0.0;
        // The square is computed in int, which holds it for any reading; the cube is taken in
        // double, since in int it overflows above 1290.
        int square = value*value;
        force += (double)square*value * prefs.getFloat(WebService.createCoeffsKey(sensor, 0, fLeft), 0);
        force += square*prefs.getFloat(WebService.createCoeffsKey(sensor, 1, fLeft), 0);
        force += value*prefs.getFloat(WebService.createCoeffsKey(sensor, 2, fLeft), 0);
        force += prefs.getFloat(WebService.createCoeffsKey(sensor, 3, fLeft), 0);

        // Negative results are clamped to zero, and the cast then truncates toward zero, e.g. 17.9
        // becomes 17.
        if(force < 0) force = 0.0;

        return (int)force;
    }

    /**
     * Both general acks are needed before streaming starts; 10 is passed unchanged to the manager.
     */
    @Override
    public void generalAckResponse(boolean fLeft) {
        if(fLeft){
            leftState = 1;
        }
        else{
            rightState = 1;
        }

        if( leftState == 1 && rightState == 1 ) {
            InsoleManager.getInstance(context).startStreaming(context, 10);
        }
    }

    @Override
    public void antEnableResponse(boolean fLeft, boolean success) {
        if(fLeft){
            leftEnable = true;
        }
        else{
            rightEnable = true;
        }
        if( leftEnable && rightEnable ) {
            InsoleManager.getInstance(context).requestSelectiveStreaming((short)0);
        }
    }
}
