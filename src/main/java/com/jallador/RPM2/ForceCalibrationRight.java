/*
 * Runs a six-second force calibration with both insoles and saves one value per side to shared
 * preferences, then moves on to ForceCalibrationLeft. In normal mode the start button sends an ANT
 * enable message to each insole, and the InsoleManager callbacks move each side along through
 * leftState and rightState. The chain is antEnableResponse, which requests selective streaming,
 * then generalAckResponse, which starts streaming, then startExerciseCallback, which starts the
 * chronometer once both sides are ready. While recording, streamingDataAck adds up the forces and
 * asks for the next batch. The sixth chronometer second ends recording, and stopExerciseCallback
 * stores the results and moves on once both sides have stopped, while demo mode only runs the
 * timer.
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

public class ForceCalibrationRight extends Rpm2Activity {
    final Context context = this;
    private long elapsedTime = 0;
    /**
     * Running sum of all four force channels over every sample received from the left insole;
     * leftPoints counts those samples, so the mean per sample is leftForce / leftPoints
     * (rightForce and rightPoints work the same for the right insole).
     */
    private int leftForce;
    private int rightForce;
    private int rightPoints;
    private int leftPoints;
    /**
     * Per-side progress: 0 at start, 1 after generalAckResponse, 2 after startExerciseCallback, 3
     * after stopExerciseCallback; any step that needs both sides checks that the two fields hold
     * the same value.
     */
    int leftState;
    int rightState;
    ImageView leftFoot;
    ImageView rightFoot;
    Handler handler = new Handler();
    /**
     * True from the start click until the sixth second; while true, back navigation is blocked and
     * streamingDataAck keeps requesting new batches.
     */
    Boolean recording;
    TextView instructions;
    TextView topInstructions;
    Chronometer timer;
    ProgressBar theBar;
    Boolean firstTime;
    SharedPreferences prefs;
    int theWeight;
    TextToSpeech ttsobj;
    String toSpeak;
    String caliAvgRightKey;
    String caliMinLeftKey;
    String calibrationWeightKey;
    /**
     * Each flag is set when its insole answers the ANT enable message; selective streaming is
     * requested only once both are true.
     */
    Boolean leftEnable;
    Boolean rightEnable;
    String demoModeKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycling_calibration);

        //Set up the custom toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        //Customize the Actionbar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Calibration: Force Calibration");

        leftForce = 0;
        leftPoints = 0;
        rightForce = 0;
        rightPoints = 0;
        leftState = 0;
        rightState = 0;
        recording = false;
        firstTime = true;
        leftEnable = false;
        rightEnable = false;


        //For labels
        Typeface myTF = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        //Preferences
        prefs = this.context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        calibrationWeightKey = "com.jallador.RPM2.calibration_weight";
        caliAvgRightKey = "com.jallador.RPM2.force_right_avg_value";
        caliMinLeftKey = "com.jallador.RPM2.force_left_min_value";
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        // Calibration weight, used as the numerator of the right-side factor; 100 when none has
        // been saved.
        theWeight = prefs.getInt(calibrationWeightKey, 100);

        //Chronometer
        timer = (Chronometer) findViewById(R.id.cyclingTimer);

        //Speaker Print out
        toSpeak = "Raise left foot.";

        //The ProgressBar
        theBar = (ProgressBar) findViewById(R.id.progressBar);
        // Six steps, one per chronometer second, matching the six-second stop in both tick
        // listeners.
        theBar.setMax(6);

        //Foot icons
        leftFoot = (ImageView) findViewById(R.id.DC_foot_left);
        rightFoot = (ImageView) findViewById(R.id.DC_foot_right);
        leftFoot.setImageResource(R.drawable.foot_icon_left_dc);
        rightFoot.setImageResource(R.drawable.foot_icon_right_connected);

        //Instruction Label
        topInstructions = (TextView) findViewById(R.id.top_instructions);
        instructions = (TextView) findViewById(R.id.calibration_instructions);
        instructions.setText(R.string.calibration_instructions_right);
        instructions.setTypeface(myTF);
        topInstructions.setTypeface(myTF);

        //Method for speaker
        ttsobj = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ttsobj.setLanguage(Locale.US);
            }
        });

        // Demo mode runs the same six-second countdown without calling InsoleManager, then jumps
        // straight to the next screen without saving anything.
        if(prefs.getBoolean(demoModeKey, false)) {
            Button startb = (Button) findViewById(R.id.startButton);
            startb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    elapsedTime = 0;
                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    view.setVisibility(View.GONE);
                    timer.setBase(SystemClock.elapsedRealtime());
                    timer.start();
                }
            });
            startb.setTypeface(myTF);
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Whole seconds since the base; integer division moves the bar in one-second
                    // steps, so for example 6400 ms gives 6 and ends the run.
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
                    theBar.setProgress((int) elapsedTime);
                    if (elapsedTime==6){
                        timer.stop();
                        //stop recording and move to next activity
                        demoStop();
                    }
                }
            });
        }
        else {
            //Interface Set up
            InsoleManager.getInstance(context).setDelegate(context, this);
            // The delegate set just above routes the insole callbacks below to this activity; this
            // click only marks recording and enables the insoles, and the chronometer is started
            // later by startExerciseCallback.
            Button startb = (Button) findViewById(R.id.startButton);
            startb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    recording = true;
                    elapsedTime = 0;
                    // One enable message per insole; each reply arrives in antEnableResponse and
                    // carries the setup on.
                    InsoleManager.getInstance(context).sendAntEnableMessage(true, 100, 0);
                    InsoleManager.getInstance(context).sendAntEnableMessage(false, 100, 0);
                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    view.setVisibility(View.GONE);
                }
            });
            startb.setTypeface(myTF);
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
                    theBar.setProgress((int) elapsedTime);
                    if (elapsedTime==6){
                        // Clearing recording first stops streamingDataAck from requesting further
                        // batches; the manager is told to stop recording one second later.
                        recording = false;
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                InsoleManager.getInstance(context).stopRecording();
                            }
                        }, 1000);
                        timer.stop();
                    }
                    else if (firstTime) {
                        //update the boolean
                        firstTime = false;
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine before the activity is torn down.
        ttsobj.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Back is ignored while recording so a run cannot be left midway; the toolbar's up arrow
        // also goes through here, so it gets the same guard.
        if(!recording) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void startExerciseCallback(final boolean fLeft) {
        if(fLeft){
            leftState=2;
        }else{
            rightState=2;
        }
        // Requests the first streaming batch 200 ms after this side starts; after that,
        // streamingDataAck keeps the requests going while recording.
        handler.postDelayed(new Runnable() {
            public void run() {
                InsoleManager.getInstance(context).sendGetStreamingData(fLeft);
            }
        }, 200);
        // The timer starts only when the second side reaches state 2, and it is posted to the UI
        // thread because the chronometer is a view.
        if(leftState==2&&rightState==2) {
            runOnUiThread(new Runnable() {
                public void run() {
                    timer.setBase(SystemClock.elapsedRealtime());
                    timer.start();
                }
            });
        }
    }

    @Override
    public void disconnectInsole(boolean isLeft) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be cancelled, so pressing Ok is the only way out, and it leads
                // to handleDisconnect.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Disconnection");
                // set dialog message
                alertDialogBuilder
                        .setMessage("One or more of your insoles disconnected from the app." +
                                "We were not able to re-establish the connection, please restart the app and make sure both devices are connected and try again.")
                        .setCancelable(false)
                        .setNegativeButton("Ok",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                handleDisconnect();
                            }
                        });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
        });
    }

    public void handleDisconnect(){
        // Opens CalibrationActivity and finishes this screen so it does not stay on the back
        // stack.
        Intent intent = new Intent(context, CalibrationActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public synchronized void stopExerciseCallback(final boolean isLeft) {
        float value = 0;
        double valueLeft = 0;
        if(!isLeft) {
            rightState=3;
            // The right factor is the calibration weight divided by the mean summed force per
            // sample. For example, rightForce 50000 over 500 samples gives a mean of 100, and a
            // weight of 100 then stores 1.0. With no samples nothing is stored, so the earlier
            // factor stays instead of NaN.
            value = (float) ((double) rightForce / rightPoints);
            value = (float) theWeight / value;
            Log.i("Captain's log", "Cali totalForce: " + rightForce);
            Log.i("Captain's log", "Cali numPoints: " + rightPoints);
            Log.i("Captain's log", "Cali weight: " + theWeight);
            Log.i("Captain's log", "Right Cali value: " + value);
            if (rightPoints > 0) {
                prefs.edit().putFloat(caliAvgRightKey, value).apply();
            }
        }else{
            leftState=3;
            // Unlike the right side, the left side stores the raw mean force per sample, not
            // divided by the weight. For example, leftForce 30000 over 600 samples stores 50.0
            // under the left key, or nothing without samples.
            valueLeft = (double) leftForce / (double) leftPoints;
            Log.i("Captain's log", "Cali totalForce: " + leftForce);
            Log.i("Captain's log", "Cali numPoints: " + leftPoints);
            Log.i("Captain's log", "Cali weight: " + theWeight);
            Log.i("Captain's log", "Left Cali value: " + valueLeft);
            if (leftPoints > 0) {
                prefs.edit().putFloat(caliMinLeftKey, (float) valueLeft).apply();
            }
        }
        // Navigation happens only after both sides have stored their values (or skipped storing
        // them because they had no samples).
        if(leftState==3&&rightState==3) {
            //exercise has finished
            Intent intent = new Intent(context, ForceCalibrationLeft.class);
            startActivity(intent);
            finish();
        }
    }

    public void demoStop(){
        // Same navigation as the end of a real run, but no calibration values are written.
        Intent intent = new Intent(context, ForceCalibrationLeft.class);
        startActivity(intent);
        finish();
    }


    @Override
    public void streamingDataAck(final boolean isLeft, int[] sensor_values_count, int[][] force_values, int forcevalues_count) {
        // Each sample adds its four channels, for example a sample of 10, 20, 30 and 40 adds 100
        // to the side's force sum and 1 to its point count.
        int tempTotal = 0;
        if(!isLeft) {
            for (int i = 0; i < forcevalues_count; i++) {
                tempTotal += force_values[i][0] + force_values[i][1] + force_values[i][2] + force_values[i][3];
            }
            rightForce += tempTotal;
            rightPoints+=forcevalues_count;
        }else{
            for (int i = 0; i < forcevalues_count; i++) {
                tempTotal += force_values[i][0] + force_values[i][1] + force_values[i][2] + force_values[i][3];
            }
            leftForce += tempTotal;
            leftPoints+=forcevalues_count;
        }
        // Each received batch requests the next one, which makes a request loop that ends when
        // recording turns false.
        if (recording) {
            InsoleManager.getInstance(context).sendGetStreamingData(isLeft);
        }
    }

    /**
     * Turns a raw sensor reading into force with a cubic polynomial whose four coefficients are
     * stored per sensor index and side. For example, with coefficients 0, 0.001, 1 and -10, a
     * reading of 50 gives 2.5 + 50 - 10 = 42.5, which is returned as 42.
     */
    public int applyCoef(boolean isLeft, int i, int analog_value) {
        int int_value = 0;
        double double_value = 0;

        // Reads the same preferences file as onCreate; any coefficient not found there counts as
        // 0.
        SharedPreferences prefs=getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);


        float coef0 = prefs.getFloat(WebService.createCoeffsKey(i,0,isLeft),0);
        float coef1 = prefs.getFloat(WebService.createCoeffsKey(i,1,isLeft),0);
        float coef2 = prefs.getFloat(WebService.createCoeffsKey(i,2,isLeft),0);
        float coef3 = prefs.getFloat(WebService.createCoeffsKey(i,3,isLeft),0);

        // The cube is taken in double: in int it overflows for readings above 1290.
        double_value+= ((double) analog_value * analog_value * analog_value * coef0);
        double_value+= (analog_value * analog_value * coef1);
        double_value+= (analog_value * coef2);
        double_value+= coef3;
        // Negative results are clamped to 0 before the cast truncates the fraction.
        if (double_value < 0) {
            double_value = 0;
        }
        int_value=(int) double_value;
        return int_value;
    }

    @Override
    public void generalAckResponse(boolean isLeft) {
        // Marks this side as acknowledged; streaming starts only once both sides are at state 1.
        if(isLeft) {
            leftState=1;
        }else {
            rightState=1;
        }
        if (leftState==1&&rightState==1)// wait for both insoles to acknowledge.
            InsoleManager.getInstance(context).startStreaming(context, 10);
    }

    @Override
    public void antEnableResponse(boolean isLeft, boolean ok) {
        if(isLeft) {
            leftEnable=true;
        }else {
            rightEnable=true;
        }
        if(leftEnable&&rightEnable)
            InsoleManager.getInstance(context).requestSelectiveStreaming((short) 0);
    }

}
