/*
 * Runs one timed step of cycling calibration: a start button leads to a 15 second countdown,
 * either as a demo or while recording pressure from both insoles. In live mode the start tap
 * enables both insoles. antEnableResponse, generalAckResponse and startExerciseCallback then move
 * each side forward until its first data batch is requested. From there streamingDataAck stores
 * each batch and asks for the next while recording is true. When the countdown ends, recording
 * stops and stopRecording is sent one second later. Each stopExerciseCallback stores one side's
 * average, and once both sides have stopped the trimmed sensor averages are passed to
 * CyclingCalibrationLeft.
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

public class CyclingCalibrationRight extends Rpm2Activity {


    /**
     * Per-packet readings of pressure sensor index 0 (left1, right1) and index 1 (left2, right2).
     * They are appended in streamingDataAck and averaged by middleAverage once both sides have
     * stopped.
     */
    private ArrayList<Integer> left1;
    private ArrayList<Integer> left2;
    private ArrayList<Integer> right1;
    private ArrayList<Integer> right2;


    Boolean firstTime;

    /**
     * Progress of each insole: 0 at start, 1 after generalAckResponse, 2 after
     * startExerciseCallback and 3 after stopExerciseCallback. The next screen opens only when both
     * sides reach 3.
     */
    int leftState;
    int rightState;

    /**
     * True from the start tap until the countdown finishes. While it is true each data batch
     * requests another, and the back key is ignored.
     */
    Boolean recording;

    Handler handler;

    TextView countDownTimer;

    TextView topInstructions;
    TextView instructions;

    TextToSpeech ttsobj;
    String toSpeak;

    ProgressBar theBar;

    /**
     * Running sum of all four sensors over every packet, plus the packet count. Together they give
     * the per-side plain average computed in stopExerciseCallback.
     */
    private int totalForceLeft;
    private int numPointsLeft;

    private int totalForceRight;
    private int numPointsRight;

    Chronometer timer;
    private long elapsedTime = 0;

    /** The demo countdown, cancelled when the screen is destroyed. */
    CountDownTimer demoCountDown;

    Boolean rightEnable;
    Boolean leftEnable;

    ImageView leftFoot;
    ImageView rightFoot;

    int theWeight;

    String calibrationWeightKey;
    String demoModeKey;
    String caliValueLeftKey;
    String caliValueRightKey;
    String caliMinRightKey;
    String caliMinLeftKey;
    String caliMultiL1;
    String caliMultiL2;
    String caliMultiR1;
    String caliMultiR2;
    String caliOffSL1;
    String caliOffSL2;
    String caliOffSR1;
    String caliOffSR2;

    final Context context = this;

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycling_calibration_new);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE); //set a color for your title

        this.handler = new Handler();

        this.left1 = new ArrayList<Integer>();
        this.left2 = new ArrayList<Integer>();
        this.right1 = new ArrayList<Integer>();
        this.right2 = new ArrayList<Integer>();

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Calibration: Cycling Calibration");

        totalForceLeft = 0;
        numPointsLeft = 0;
        totalForceRight = 0;
        numPointsRight = 0;

        leftState = 0;
        rightState = 0;

        recording = false;
        leftEnable = false;
        rightEnable = false;
        firstTime = true;

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        prefs = context.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);

        demoModeKey = "com.jallador.RPM2.prefs_demo";

        calibrationWeightKey = "com.jallador.RPM2.calibration_weight";

        caliValueLeftKey = "com.jallador.RPM2.cali_left_value";

        caliValueRightKey = "com.jallador.RPM2.cali_right_value";

        caliMinRightKey = "com.jallador.RPM2.cali_right_min";

        caliMinLeftKey = "com.jallador.RPM2.cali_left_min";

        caliMultiL1 = "com.jallador.RPM2.multiplier_left_1";
        caliMultiL2 = "com.jallador.RPM2.multiplier_left_2";
        caliMultiR1 = "com.jallador.RPM2.multiplier_right_1";
        caliMultiR2 = "com.jallador.RPM2.multiplier_right_2";
        caliOffSL1 = "com.jallador.RPM2.offset_left_1";
        caliOffSL2 = "com.jallador.RPM2.offset_left_2";
        caliOffSR1 = "com.jallador.RPM2.offset_right_1";
        caliOffSR2 = "com.jallador.RPM2.offset_right_2";

        countDownTimer = (TextView) findViewById(R.id.count_down_timer);
        countDownTimer.setTypeface(font);



        // The weight entered on the previous screen, or 100 when nothing was stored. It is the
        // numerator of the right-side value.
        theWeight = prefs.getInt(calibrationWeightKey, 100);

        toSpeak = "Raise left foot.";

        leftFoot = (ImageView) findViewById(R.id.DC_foot_left);
        rightFoot = (ImageView) findViewById(R.id.DC_foot_right);


        leftFoot.setImageResource(R.drawable.foot_icon_left_dc);
        rightFoot.setImageResource(R.drawable.foot_icon_right_connected);


        topInstructions = (TextView) findViewById(R.id.top_instructions);

        instructions = (TextView) findViewById(R.id.calibration_instructions);

        instructions.setText(R.string.calibration_instructions_right);

        instructions.setTypeface(font);
        topInstructions.setTypeface(font);


        // The language is applied in the initialization callback, after the engine has finished
        // starting.
        ttsobj = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        ttsobj.setLanguage(Locale.US);
                    }
                });

        // Demo mode needs no insoles: the button only runs the countdown and then moves on, and no
        // readings are recorded or stored.
        if(prefs.getBoolean(demoModeKey,false)) {

            Button startButton = (Button) findViewById(R.id.startButton);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    elapsedTime = 0;
                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    v.setVisibility(View.GONE);

                    // Kept in a field so onDestroy can cancel it. countDowner starts at 15, so the
                    // label changes only when the rounded remaining seconds drop; for example,
                    // 14499 ms rounds to 14 and shows " 14".
                    demoCountDown = new CountDownTimer(15000, 1000) {
                        int countDowner = 15;

                        public void onTick(long millisUntilFinished) {
                            float second = (millisUntilFinished / 1000.0f);
                            if (Math.round(second) != countDowner) {
                                countDowner = Math.round(second);
                                countDownTimer.setText(" " + countDowner);
                            }
                        }

                        public void onFinish() {

                            demoStop();
                        }
                    }.start();
                }
            });
            startButton.setTypeface(font);
        }
        else {


            // Registers this activity as the insole delegate, the receiver of the callback methods
            // below in live mode.
            InsoleManager.getInstance(context).setDelegate(context, this);

            Button startButton = (Button) findViewById(R.id.startButton);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    elapsedTime = 0;
                    // Both enable calls must be answered in antEnableResponse before selective
                    // streaming is requested.
                    InsoleManager.getInstance(context).sendAntEnableMessage(true, 100, 0);
                    InsoleManager.getInstance(context).sendAntEnableMessage(false, 100, 0);


                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    v.setVisibility(View.GONE);
                    recording = true;

                    // Ticks every 100 ms, so the label changes within a tenth of a second of each
                    // rounding boundary, unlike the one-second demo ticks.
                    new CountDownTimer(15000, 100) {
                        int countDowner = 15;

                        public void onTick(long millisUntilFinished) {
                            float second = (millisUntilFinished / 1000.0f);
                            if (Math.round(second) != countDowner) {
                                countDowner = Math.round(second);
                                countDownTimer.setText(" " + countDowner);

                                if (firstTime) {
                                    firstTime = false;
                                }
                            }
                        }

                        public void onFinish() {

                            // Clearing the flag stops streamingDataAck from requesting more
                            // batches. The one-second delay before stopRecording gives batches
                            // already requested time to arrive and be counted.
                            recording = false;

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
            startButton.setTypeface(font);
        }
    }

    @Override
    protected void onDestroy() {
        // A demo countdown left running would open the next step after this screen was left.
        if (demoCountDown != null) {
            demoCountDown.cancel();
        }
        // Releases the speech engine created in onCreate.
        ttsobj.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so it is also ignored while recording.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Marks this side as started and, 200 ms later, requests its first data batch. From then on
     * streamingDataAck keeps the requests going.
     */
    @Override
    public void startExerciseCallback(final boolean fLeft) {

        if(fLeft) {
            leftState = 2;
        }
        else {
            rightState = 2;
        }


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                InsoleManager.getInstance(context).sendGetStreamingData(fLeft);
            }
        }, 200);

        if(fLeft == false) {

            this.runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }



    }

    @Override
    public void disconnectInsole(boolean fLeft) {
        // Posted to the UI thread, since dialogs must be shown there. The dialog cannot be
        // cancelled, so Ok is the only way out, and it returns to CalibrationActivity.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Disconnection");
                builder.setMessage("One or more of your insoles disconnected from the app." +
                        "We were not able to re-establish the connection, please restart the app and make sure both devices are connected and try again.")
                        .setCancelable(false).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        handleDisconnect();
                    }
                });

                AlertDialog alertD = builder.create();
                alertD.show();


            }});

    }

    /**
     * Leaves the calibration flow for CalibrationActivity and closes this screen.
     */
    public void handleDisconnect() {
        Intent i = new Intent(context, CalibrationActivity.class);
        startActivity(i);

        finish();
    }



    /**
     * Called once per side. Being synchronized keeps the two sides' calls from interleaving, so
     * when the second side finishes, the check below sees both states set.
     */
    @Override
    public synchronized void stopExerciseCallback(boolean fLeft) {

        if (fLeft == true) {
            leftState = 3;

            // Mean summed four-sensor force per packet. If no packets arrived, numPointsLeft is
            // zero and the double division gives NaN rather than throwing, so nothing is stored.
            double leftAverage = (double) totalForceLeft / numPointsLeft;

            Log.i("Captain's log", "Cali totalForce: "+totalForceLeft);
            Log.i("Captain's log", "Cali numPoints: "+numPointsLeft);

            Log.i("Captain's log", "Cali weight: "+theWeight);
            Log.i("Captain's log", "Left Cali value: " + leftAverage);
            // The left result is the raw average force, stored under the left minimum key; the
            // right side below stores a scale factor instead.
            if (numPointsLeft > 0) {
                prefs.edit().putFloat(caliMinLeftKey, (float) leftAverage).apply();
            }

        } else {
            rightState = 3;

            double rightAverage = (double) totalForceRight / numPointsRight;
            float weight = (float) theWeight;

            // Scale factor from raw force to weight units; for example, a weight of 100 over an
            // average of 400 gives 0.25. With no packets the average is NaN and so is this value,
            // and the guard below keeps it from being stored.
            float rightCaliValue = weight / (float) rightAverage;

            Log.i("Captain's log", "Cali totalForce: "+totalForceRight);
            Log.i("Captain's log", "Cali numPoints: "+numPointsRight);

            Log.i("Captain's log", "Cali weight: "+theWeight);
            Log.i("Captain's log", "Right Min value: " + rightCaliValue);
            if (numPointsRight > 0) {
                prefs.edit().putFloat(caliValueRightKey, rightCaliValue).apply();
            }

        }


        // Both sides have finished: the trimmed averages of sensors 0 and 1 go to
        // CyclingCalibrationLeft as extras, named Up for left and Down for right.
        if(leftState == 3 && rightState == 3) {

            double averageL1 = middleAverage(left1);
            double averageL2 = middleAverage(left2);

            double averageR1 = middleAverage(right1);
            double averageR2 = middleAverage(right2);

            Intent i = new Intent(context, CyclingCalibrationLeft.class);

            i.putExtra("left1Up", averageL1);
            i.putExtra("left2Up", averageL2);
            i.putExtra("right1Down", averageR1);
            i.putExtra("right2Down", averageR2);

            startActivity(i);

            finish();


        }
    }

    @Override
    public void onBackPressed() {

        // Back is swallowed during the countdown so recording cannot be cut short; after that it
        // just closes this screen.
        if(recording == false) {
            finish();
        }
    }


    /**
     * Ends the demo by opening CyclingCalibrationLeft with no extras, since nothing was measured.
     */
    public void demoStop() {


        Intent i = new Intent(context, CyclingCalibrationLeft.class);

        startActivity(i);

        finish();
    }


    /**
     * Reads only the first numPackets rows of pressure, each of which must hold at least four
     * sensor values. Sensors 0 and 1 are also kept one by one for the trimmed averages, while the
     * four-sensor total feeds the plain average.
     */
    @Override
    public void streamingDataAck(boolean fLeft, int[] imuValues, int[][] pressure, int numPackets) {


        if(fLeft) {


            for(int i = 0; i < numPackets; ++i) {


                left1.add(pressure[i][0]);
                left2.add(pressure[i][1]);

                totalForceLeft += pressure[i][0] + pressure[i][1] + pressure[i][2] + pressure[i][3];
            }

            numPointsLeft += numPackets;
        }
        else {

            for(int i = 0; i < numPackets; ++i) {


                right1.add(pressure[i][0]);
                right2.add(pressure[i][1]);

                totalForceRight += pressure[i][0] + pressure[i][1] + pressure[i][2] + pressure[i][3];
            }

            numPointsRight += numPackets;
        }


        // Requesting the next batch only while recording ends the streaming loop once the
        // countdown has finished.
        if(recording == true) {
            InsoleManager.getInstance(context).sendGetStreamingData(fLeft);
        }
    }

    /**
     * Once both sides have acknowledged, startStreaming is called with this activity and 100.
     */
    @Override
    public void generalAckResponse(boolean fLeft) {
        if(fLeft)
            leftState = 1;
        else
            rightState = 1;

        if (leftState == 1 && rightState == 1)
            InsoleManager.getInstance(this).startStreaming(this, 100);



    }


    // Averages the values, skipping the first and last 250 samples
    public double middleAverage(ArrayList<Integer> list) {
        double average = 0;

        for(int i  = 250; i < list.size()-250; ++i) {
            average += list.get(i).intValue();


        }

        // Divides by the number of middle samples; for example, 600 samples keeps indices 250 to
        // 349 and divides by 100. With 500 or fewer samples the loop never runs and 0 is returned.
        if(list.size()-500 > 0) {
            average = average/(list.size()-500);



        }

        return average;
    }

    /**
     * Records which side replied; once both sides have replied, selective streaming is requested
     * with 0.
     */
    @Override
    public void antEnableResponse(boolean fLeft, boolean result) {

        if(fLeft)
            leftEnable = true;
        else
            rightEnable = true;

        if(leftEnable && rightEnable)
            InsoleManager.getInstance(context).requestSelectiveStreaming((short) 0);
    }
}
