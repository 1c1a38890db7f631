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

/**
 * Activity where the running force calibration for the insole sensors takes place.
 * Force data of both insoles is recorded for 15 seconds and the resulting calibration
 * values are stored in the preferences.
 */
public class ForceCalibrationRightRunning extends Rpm2Activity {

    /**
     * Left force sensor data sum
     */
    private int leftForce = 0;

    /**
     * Total right force sensor data sum
     */
    private int rightForce = 0;

    /**
     * Number of right foot data points over the calibration session
     */
    private int rightPoints = 0;

    /**
     * Number of left foot data points
     */
    private int leftPoints = 0;



    /**
     * arrays for average value
     */
    private ArrayList<Integer> sumArrayLeft;

    /**
     * arrays for average value
     */
    private ArrayList<Integer> sumArrayRight;



    /**
     * Our context
     */
    final Context context = this;

    /**
     * The chronometer on Cali screen
     */
    Chronometer timer;

    /**
     * Weight used for calibration.
     */
    int theWeight;

    /**
     * Preferences holding if we are running in demo mode or not.
     */
    SharedPreferences prefs;

    /**
     * Key into the preferences that signifies the demo mode.
     */
    String demoModeKey;

    /**
     * Preference key for calibration.
     */
    String calibrationWeightKey;

    /**
     * Preference key for avergae right value
     */
    String caliAvgRightKey;

    /**
     * Preference key for minimum left
     */
    String caliMinLeftKey;

    /**
     * Elapsed time of the force calibration session.
     */
    private long elapsedTime = 0;

    /**
     * Various user prompts on the screen.
     */
    TextView countDownTimer, topInstructions, instructions;

    /**
     * TextToSpeech object for digital assistance
     */
    TextToSpeech ttsobj;

    /**
     * A string variable to hold instructions to speak.
     */
    String toSpeak;

    /**
     * State to keep track of when calibration is done for all sensors
     */
    int leftState, rightState;

    /**
     * ProgressBar
     */
    ProgressBar theBar;

    /**
     * Images of feet on the DC screen.
     */
    ImageView leftFoot, rightFoot;

    /**
     * The handler used for delayed commands.
     */
    Handler handler = new Handler();

    /**
     * Boolean to tell us when we are collecting data
     */
    Boolean recording;

    /**
     * First time streaming?
     */
    Boolean firstTime;

    /**
     * Enable states.
     */
    Boolean leftEnable, rightEnable;

    /**
     * The demo countdown, cancelled in onDestroy so that it cannot open the next screen after
     * this one is left.
     */
    CountDownTimer demoTimer;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycling_calibration_new);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle("Running Force");

        leftForce = 0;
        leftPoints = 0;
        rightForce = 0;
        rightPoints = 0;
        // leftState and rightState restart at 0 so that both the ack check and the final state-3
        // check begin from a clean state.
        leftState = 0;
        rightState = 0;
        recording = false;
        firstTime = true;
        leftEnable = false;
        rightEnable = false;

        sumArrayRight = new ArrayList<>();
        sumArrayLeft = new ArrayList<>();


        // Get the font to use for titles.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        // Our preferences
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        // Grab our demo mode and weight preference keys.
        calibrationWeightKey = "com.jallador.RPM2.calibration_weight_running";
        caliAvgRightKey = "com.jallador.RPM2.cali_right_value_running";
        caliMinLeftKey = "com.jallador.RPM2.cali_left_min_running";
        demoModeKey = "com.jallador.RPM2.prefs_demo";
        // Grab our calibration weight.
        theWeight = prefs.getInt(calibrationWeightKey, 100);



        // Step 1
        toSpeak = "Raise left foot.";

        // Get image views.
        leftFoot 	= (ImageView) findViewById(R.id.DC_foot_left);
        rightFoot 	= (ImageView) findViewById(R.id.DC_foot_right);
        // Set initial images.
        leftFoot.setImageResource(R.drawable.foot_icon_left_dc);
        rightFoot.setImageResource(R.drawable.foot_icon_right_connected);

        // Top Instructions
        topInstructions = (TextView) findViewById(R.id.top_instructions);
        // Instructions.
        instructions = (TextView) findViewById(R.id.calibration_instructions);
        instructions.setText(R.string.calibration_instructions_right);
        // Count down timer.
        countDownTimer = (TextView) findViewById(R.id.count_down_timer);

        // Set the fonts.
        instructions.setTypeface(myTypeface);
        topInstructions.setTypeface(myTypeface);

        // Text to speech object
        ttsobj = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener(){
            @Override
            public void onInit(int status) {
                // The language is set regardless of the init status passed in.
                ttsobj.setLanguage(Locale.US);
            }
        });

        // In demo mode no delegate is set and no insole messages are sent. The countdown runs with
        // 1000 ms ticks, and demoStop opens ForceCalibrationLeftRunning.
        if(prefs.getBoolean(demoModeKey, false)){
            Button start = (Button) findViewById(R.id.startButton);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    elapsedTime = 0;
                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    // Hide the button.
                    v.setVisibility(View.GONE);

                    // Display our timer here.
                    demoTimer = new CountDownTimer(15000, 1000){
                        int countDowner = 15;
                        @Override
                        public void onTick(long millisUntilFinished) {
                            float seconds = millisUntilFinished / 1000.0f;
                            if(Math.round(seconds) != countDowner){
                                countDowner = Math.round(seconds);
                                countDownTimer.setText(" " + countDowner);
                            }
                        }
                        @Override
                        public void onFinish() {
                            demoStop();
                        }
                    };
                    demoTimer.start();
                }
            });
            start.setTypeface(myTypeface);
        }else {
            // Set delegate.
            InsoleManager.getInstance(context).setDelegate(context, this);
            Button start = (Button) findViewById(R.id.startButton);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset the elapsed time variable.
                    elapsedTime = 0;
                    // Send the enable message to both insoles.
                    InsoleManager.getInstance(context).sendAntEnableMessage(true, 100, 0);
                    // Both insoles are enabled with the same arguments, first the left (true) and
                    // then the right (false).
                    InsoleManager.getInstance(context).sendAntEnableMessage(false, 100, 0);
                    // Speak
                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);

                    // Hide the button.
                    v.setVisibility(View.GONE);
                    // Change this since now we are recording.
                    recording = true;
                    // Display our timer here.
                    CountDownTimer timer = new CountDownTimer(15000, 100){
                        int countDowner = 15;
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Get the remaining time in seconds.
                            float seconds = millisUntilFinished / 1000.0f;
                            // Only update things if it is a new whole second.
                            if(Math.round(seconds) != countDowner){
                                // Update the progress
                                countDowner = Math.round(seconds);
                                countDownTimer.setText(" " + (countDowner));
                                // Clear the first-time flag.
                                if(firstTime) {
                                    // Set the flag.
                                    firstTime = false;
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Recording is cleared first so streamingDataAck stops requesting
                            // data. stopRecording follows 1000 ms later, and any data received in
                            // that gap is still counted.
                            recording = false;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Stop recording sensor data.
                                    InsoleManager.getInstance(context).stopRecording();
                                }
                            },1000);

                        }
                    };
                    timer.start();
                }
            });
            start.setTypeface(myTypeface);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        if (demoTimer != null) {
            demoTimer.cancel();
        }
        ttsobj.shutdown();
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed(){
        // Back is ignored while recording, and the toolbar home button routes through here, so
        // both are blocked during the countdown.
        if(!recording) {
            finish();
        }
    }

    /**
     * {@inheritDoc}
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
     * {@inheritDoc}
     */
    @Override
    public void startExerciseCallback(boolean fLeft) {
        // Mark the sensor as started.
        if(fLeft) {
            // Marks this side as started. Its streaming request follows 200 ms later, one request
            // per side.
            leftState = 2;
        } else {
            rightState = 2;
        }
        // Then wait a 200ms and run stream.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() { InsoleManager.getInstance(context).sendGetStreamingData(fLeft); }
        }, 200);
        if(!fLeft) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnectInsole(boolean fLeft) {
        // Take user out of activity if we have disconnected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show the dialog.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                // The dialog cannot be cancelled, so Ok is the only way out. It leads to
                // handleDisconnect and the calibration page.
                alert.setTitle("Disconnection");
                alert.setMessage("One or more of your insoles disconnected from the app." +
                        "We were not able to re-establish the connection, please restart the app " +
                        "and make sure both devices are connected and try again.").setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleDisconnect();
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Handle the disconnect button press by taking the user to the calibration page.
     */
    public void handleDisconnect(){
        // Take the user to the calibration page.
        startActivity(new Intent(context, CalibrationActivity.class));
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void stopExerciseCallback(boolean fLeft) {
        // Store the average value for each one here.
        if(!fLeft) {
            // The stored right value is weight divided by the average summed force, for example
            // 100 / 400 = 0.25. The second put, using middleAverage, replaces the whole-session
            // value stored just before it. Neither is stored without samples: with none the first
            // is NaN, and with 500 or fewer middleAverage returns 0, which would give Infinity.
            rightState = 3;
            // Compute our resistance.
            double average = ((double) rightForce) / rightPoints;
            float theS = (float) ((float)theWeight / (float) average);
            // Print the log statements of this calibration.
            Log.i("Captain's log","Cali totalForce: " + rightForce);
            Log.i("Captain's log","Cali numPoints: " + rightPoints);
            Log.i("Captain's log","Cali weight: " + theWeight);
            Log.i("Captain's log","Right Cali value: " + theS);
            //store the value of right cali
            if (rightPoints > 0) {
                prefs.edit().putFloat(caliAvgRightKey, theS).apply();
            }
            /************ RIGHT SENSOR *****************/
            // Calculate average ArrayList value
            double newAverage = middleAverage(sumArrayRight);
            double aveResistance = (double) theWeight / newAverage;
            //store the value of right cali
            if (newAverage > 0) {
                prefs.edit().putFloat(caliAvgRightKey, (float) aveResistance).apply();
            }
        } else {
            // The left side stores a plain average of the raw summed force under the min key, not
            // a weight ratio. The later middleAverage put replaces the whole-session value when
            // middleAverage had more than 500 samples. A leftPoints of 0 makes the first average
            // NaN, so it is not stored then.
            leftState = 3;
            // Compute our resistance.
            double average = ((double) leftForce) / leftPoints;

            Log.i("Captain's log","Cali totalForce: " + leftForce);
            Log.i("Captain's log","Cali numPoints: " + leftPoints);
            Log.i("Captain's log","Cali weight: " + theWeight);
            Log.i("Captain's log","Left Cali value: " + average);
            //store the min value of left Cali
            if (leftPoints > 0) {
                prefs.edit().putFloat(caliMinLeftKey, (float) average).apply();
            }

            /************ LEFT SENSOR *****************/
            // Calculate average ArrayList value
            double newAverage = middleAverage(sumArrayLeft);
            //store the min value of left Cali
            if (newAverage > 0) {
                prefs.edit().putFloat(caliMinLeftKey, (float) newAverage).apply();
            }
        }
        // Moves to the next screen only after both insoles have reported stop, whichever arrives
        // first. Each side sets its state to 3 on its own reader thread; the method is
        // synchronized so that only the second report sees both stopped.
        if(leftState == 3 && rightState == 3) {
            startActivity(new Intent(context, ForceCalibrationLeftRunning.class));
            finish();
        }
    }

    /**
     * After the demo, go to the left force calibration.
     */
    public void demoStop(){
        startActivity(new Intent(context, ForceCalibrationLeftRunning.class));
        finish();
    }

    @Override
    public void streamingDataAck (boolean fLeft, int[] angles, int[][] forceValues, int len) {
        // Calculate the sum of our force sensors. Then store it in the appropriate sum.
        if(!fLeft){
            // Each sample is the sum of the four force sensor readings. It is both appended for
            // middleAverage and added to the running int total for the whole-session average.
            int totalUncaliForceRight = 0;
            for(int i = 0; i < len; i++) {
                sumArrayRight.add(forceValues[i][0]+forceValues[i][1]+forceValues[i][2]+forceValues[i][3] );
                // Calculate the sum of our sensor values.
                totalUncaliForceRight += forceValues[i][0]+forceValues[i][1]+forceValues[i][2]+forceValues[i][3];
            }
            rightForce += totalUncaliForceRight;
            // Update the number of data points we have now.
            rightPoints += len;
        } else {
            int totalUncaliForceLeft = 0;
            for(int i = 0; i < len; i++) {
                sumArrayLeft.add(forceValues[i][0]+forceValues[i][1]+forceValues[i][2]+forceValues[i][3] );
                // Calculate the sum of our sensor values.
                totalUncaliForceLeft += forceValues[i][0]+forceValues[i][1]+forceValues[i][2]+forceValues[i][3];
            }
            leftForce += totalUncaliForceLeft;
            // Update the number of data points we have now.
            leftPoints += len;
        }
        // If we are recording, ask for our data.
        if(recording) {
            // The next batch is requested only while recording is true. Once onFinish clears the
            // flag, no new request is sent, and batches already arriving are still summed.
            InsoleManager.getInstance(context).sendGetStreamingData(fLeft);
        }
    }

    /*
     * Description:   applyCoef
     * Reason:	      Coefficients for force sensor support
     */
    public int applyCoef(boolean left, int sensor, int val) {
        SharedPreferences prefs = getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);

        double output = 0;

        // Third order, in double so that 12-bit readings cannot overflow int
        output += (double) val * val * val * prefs.getFloat(WebService.createCoeffsKey(sensor, 0, left), 0);
        // Second order
        output += val * val * prefs.getFloat(WebService.createCoeffsKey(sensor, 1, left), 0);
        // First order
        output += val * prefs.getFloat(WebService.createCoeffsKey(sensor, 2, left), 0);
        // Zeroth order
        output += prefs.getFloat(WebService.createCoeffsKey(sensor, 3, left), 0);


        // Negative results clamp to 0. The int cast then truncates the fraction.
        if(output < 0 ) {
            output = 0;
        }

        return (int) output;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generalAckResponse(boolean fLeft) {
        // Mark the sensor as acknowledged.
        if (fLeft) leftState = 1; else  rightState = 1;
        // If both sensors are in a state enabled, start streaming.
        if (leftState == 1 && rightState == 1) {
            InsoleManager.getInstance(this).startStreaming(this, 100);
        }
    }

    /**
     * Averages only the middle of the recording, leaving out the first 250 and last 250 samples.
     * For example, 1500 samples average indices 250 to 1249, which is 1000 values. With 500 or
     * fewer samples the loop never runs and 0 is returned.
     */
    public double middleAverage(ArrayList<Integer> arrNums)
    {
        double total=0;
        Log.i("Captain's log","middle Average ArraySize: " + arrNums.size());
        // Skip the first 250 and last 250 data values
        for(int i=250; i<(arrNums.size()-250);i++)
        {
            total+=arrNums.get(i);
        }
        // The divisor is the count of middle samples. This check skips the division whenever no
        // middle samples exist, so the result stays 0 instead of NaN.
        if(arrNums.size()-500 > 0)
            total=total/((double) (arrNums.size()-500));
        Log.i("Captain's log","middle Average: " + total);
        return total;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void antEnableResponse(boolean fLeft, boolean on) {
        // The on argument is not read, so any response marks that side enabled. Selective
        // streaming is requested on each response once both flags are true. Neither flag is
        // cleared in this activity.
        if (fLeft) {
            leftEnable = true;
        } else {
            rightEnable = true;

        }
        // If both are on, send a request for streaming.
        if(leftEnable && rightEnable) {
            // Send a streaming request for selective fetch of streaming.
            InsoleManager.getInstance(context).requestSelectiveStreaming((short) 0);
        }

    }

}
