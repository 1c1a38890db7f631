/*
 * Runs the cycling calibration step where the left foot is loaded and the right foot is raised. It
 * combines its own readings with the opposite-pose readings passed in the intent to get per-sensor
 * multipliers and offsets, which it stores in shared preferences. Pressing start enables both
 * insoles and opens a 15 second recording window. The insole callbacks then move each side from
 * state 0 through acknowledged, started and stopped, while streamingDataAck keeps requesting
 * samples as long as recording is true. When both sides have stopped, the sample lists are
 * averaged, the results are saved and a summary dialog closes the screen. In demo mode no insole
 * is contacted, and the countdown only shows values that are already stored.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class CyclingCalibrationLeft  extends Rpm2Activity {

    Chronometer timer;
    Intent intent;
    private long elapsedTime = 0;

    /**
     * Per-sample readings from sensor columns 0 and 1 of the left insole, filled by
     * streamingDataAck and reduced by middleAverage into the left-down values.
     */
    private ArrayList <Integer> left1;
    private ArrayList <Integer> left2;

    /**
     * Same columns for the right insole; because the right foot is raised in this step, they
     * become the right-up values.
     */
    private ArrayList <Integer> right1;
    private ArrayList <Integer> right2;

    ImageView leftFoot;
    ImageView rightFoot;

    TextView instructions;
    TextView topInstructions;

    ProgressBar theBar;
    TextToSpeech ttsobj;

    String toSpeak;

    Handler handler = new Handler();
    /**
     * The left-up and right-down pairs arrive as intent extras from the opposite pose, and the
     * left-down and right-up pairs are measured on this screen.
     */
    double leftDown1, leftDown2, leftUp1, leftUp2;
    double rightDown1, rightDown2, rightUp1, rightUp2;
    /**
     * Net is the down reading minus the up reading per sensor, DownTotal adds a foot's two nets,
     * and the Weight values are the multipliers saved under the multiplier keys.
     */
    double leftDownTotal, rightDownTotal;
    double leftF1Net, leftF2Net, rightF1Net, rightF2Net;
    double leftF1Weight, leftF2Weight, rightF1Weight, rightF2Weight;
    /**
     * Calibration weight read from prefs, 100 when never set; it feeds both the single left value
     * and the per-sensor multipliers.
     */
    int theWeight;

    SharedPreferences prefs;
    String calibrationWeightKey;
    String caliValueLeftKey;
    String caliValueRightKey;
    String caliMinRightKey;
    String caliMinLeftKey;

    String demoModeKey;

    String caliMultiL1;
    String caliMultiL2;
    String caliMultiR1;
    String caliMultiR2;

    String caliOffSL1;
    String caliOffSL2;
    String caliOffSR1;
    String caliOffSR2;

    Boolean firstTime;
    /**
     * True only during the live 15 second window: streamingDataAck asks for another batch only
     * while it is set, and onBackPressed ignores back presses then.
     */
    Boolean recording;

    final Context context = this;

    TextView countDownTimer;

    /**
     * Set by antEnableResponse; selective streaming is requested only after both flags are true.
     */
    Boolean leftEnable;
    Boolean rightEnable;

    /**
     * Running sum of all four columns over every sample of a side, and the count of those samples,
     * used for the single-value results in stopExerciseCallback.
     */
    private int totalForceLeft;
    private int numPointsLeft;
    private int totalForceRight;
    private int numPointsRight;

    /**
     * Per-side progress: 0 before any reply, 1 after generalAckResponse, 2 after
     * startExerciseCallback, 3 after stopExerciseCallback.
     */
    int leftState;
    int rightState;

    /** The demo countdown, cancelled when the screen is destroyed. */
    CountDownTimer demoCountDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycling_calibration_new);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(0xFFFFFFFF);
        // Lists, flags, counters and states are reset here, so each opening of the screen starts a
        // fresh calibration.
        left1 = new ArrayList <Integer>();
        left2 = new ArrayList <Integer>();
        right1 = new ArrayList <Integer>();
        right2 = new ArrayList <Integer>();
        leftEnable = false;
        rightEnable = false;
        totalForceLeft = 0;
        numPointsLeft = 0;
        totalForceRight = 0;
        numPointsRight = 0;
        leftState = 0;
        rightState = 0;
        ActionBar myActionBar = getSupportActionBar();
        myActionBar.setDisplayHomeAsUpEnabled(true);
        myActionBar.setTitle("Calibration: Cycling Calibration");

        firstTime = true;

        intent = getIntent();

        // Readings from the opposite pose; an extra that is missing reads as 0, and that 0 then
        // enters the nets and offsets unchanged.
        leftUp1 = intent.getDoubleExtra("left1Up", 0);
        leftUp2 = intent.getDoubleExtra("left2Up", 0);
        rightDown1 = intent.getDoubleExtra("right1Down", 0);
        rightDown2 = intent.getDoubleExtra("right2Down", 0);

        recording = false;

        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        demoModeKey =  "com.jallador.RPM2.prefs_demo";
        calibrationWeightKey =  "com.jallador.RPM2.calibration_weight";
        caliValueLeftKey =  "com.jallador.RPM2.cali_left_value";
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

        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        // A missing weight falls back to 100, the figure used in the examples below.
        theWeight =  prefs.getInt(calibrationWeightKey, 100);

        countDownTimer = (TextView) findViewById(R.id.count_down_timer);

        countDownTimer.setTypeface(custom_font);
        toSpeak = "Raise right foot.";

        leftFoot = (ImageView) findViewById(R.id.DC_foot_left);
        rightFoot = (ImageView) findViewById(R.id.DC_foot_right);
        leftFoot.setImageResource(R.drawable.foot_icon_left_connected);
        rightFoot.setImageResource(R.drawable.foot_icon_right_dc);

        topInstructions = (TextView) findViewById(R.id.top_instructions);
        instructions = (TextView) findViewById(R.id.calibration_instructions);
        instructions.setText(R.string.calibration_instructions_left);
        instructions.setTypeface(custom_font);
        topInstructions.setTypeface(custom_font);

        ttsobj=new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        ttsobj.setLanguage(Locale.US);
                    }
                });
        // Demo mode never touches InsoleManager; start only speaks, hides the button and runs the
        // countdown, after which demoStop shows the stored values.
        if(prefs.getBoolean(demoModeKey, false)) {
            Button theStart = (Button) findViewById(R.id.startButton);
            theStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    elapsedTime = 0;
                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    v.setVisibility(View.GONE);

                    demoCountDown = new CountDownTimer(15000, 100) {
                        int countDowner = 15;

                        public void onTick(long millisUntilFinished) {
                            float time = (float) millisUntilFinished / (float) 1000;
                            // Ticks every 100 ms over 15 s but redraws only when the rounded
                            // second changes; for example 14,951 ms rounds to 15 and is skipped,
                            // while 14,400 ms rounds to 14 and shows " 14".
                            if (Math.round(time) != countDowner) {
                                countDowner = Math.round(time);
                                countDownTimer.setText(" " + countDowner);
                            }
                        }

                        public void onFinish() {
                            demoStop();

                        }
                    }.start();

                }

            });
        } else {

            // Hands this activity to InsoleManager as its delegate before anything is sent, so
            // replies to the start sequence can reach the callback methods below.
            InsoleManager.getInstance(context).setDelegate(context, this);


            Button theStart = (Button) findViewById(R.id.startButton);
            theStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    elapsedTime = 0;
                    // Sends the enable message with true and then false, the same flag the
                    // callbacks use to tell the left side from the right; antEnableResponse waits
                    // for both replies.
                    InsoleManager.getInstance(context).sendAntEnableMessage(true, 100, 0);
                    InsoleManager.getInstance(context).sendAntEnableMessage(false, 100, 0);

                    ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    v.setVisibility(View.GONE);
                    // From here on, each batch handled in streamingDataAck requests the next one.
                    recording = true;

                    new CountDownTimer(15000, 100) {
                        int countDowner = 15;

                        public void onTick(long millisUntilFinished) {
                            float time = (float) millisUntilFinished / (float) 1000;
                            // Same once-per-second display as the demo countdown.
                            if (Math.round(time) != countDowner) {
                                countDowner = Math.round(time);
                                countDownTimer.setText(" " + countDowner);
                                if (firstTime) {
                                    firstTime = false;
                                }
                            }
                        }

                        public void onFinish() {
                            // Clearing the flag ends the request loop in streamingDataAck;
                            // stopRecording follows a second later, which leaves time for a batch
                            // already requested to arrive.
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

        }
    }

    @Override
    protected void onDestroy() {
        // A demo countdown left running would show its dialog on the closed screen.
        if (demoCountDown != null) {
            demoCountDown.cancel();
        }
        ttsobj.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // app icon in action bar clicked; go home
            case android.R.id.home:
                // The home button goes through onBackPressed, so it is likewise ignored while
                // recording.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void startExerciseCallback(boolean isLeft) {
        // Marks the side as started and, after a 200 ms pause, asks for its first batch; later
        // batches are requested from streamingDataAck.
        if(isLeft)
            leftState = 2;
        else
            rightState = 2;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InsoleManager.getInstance(context).sendGetStreamingData(isLeft);
            }
        }, 200);
        if(!isLeft) {

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });

        }

    }

    @Override
    public void disconnectInsole(boolean isLeft) {
        // Built inside runOnUiThread so it works whatever thread calls in; the dialog cannot be
        // cancelled, so Ok, which leads to handleDisconnect, is the only way out.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Disconnection");

                builder.setMessage("One or more of your insoles disconnected from the app." +
                        "We were not able to re-establish the connection, please restart the app"
                        + " and make sure both devices are connected and try again.")
                        .setCancelable(false).setNegativeButton("Ok",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handleDisconnect();
                    }
                });

                AlertDialog alertD = builder.create();
                alertD.show();
            }
        });
    }

    public void handleDisconnect() {
        // Returns to CalibrationActivity and finishes this screen, discarding any partial
        // readings.
        Intent intent = new Intent(context, CalibrationActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public synchronized void stopExerciseCallback(boolean isLeft) {
        if(isLeft) {
            // If no left samples arrived, numPointsLeft is 0 and this double division gives NaN,
            // so nothing is stored and the earlier value stays. Example: weight 100 with an average
            // of 200 stores 0.5.
            double averageForce = (double)totalForceLeft/(double)numPointsLeft;
            float theCaliValue = (float) theWeight / (float) averageForce;
            Log.i("Captain's log", "Cali totalForce: " + totalForceLeft);
            Log.i("Captain's log", "Cali numPoints: " + numPointsLeft);
            Log.i("Captain's log", "Cali weight: " + theWeight);
            Log.i("Captain's log", "Left Cali value: " + theCaliValue);
            if (numPointsLeft > 0) {
                prefs.edit().putFloat(caliValueLeftKey, theCaliValue).apply();
            }
            leftState = 3;
        } else {
            // The right side stores its average raw force under the right minimum key, not a
            // weight ratio, and nothing without samples.
            double averageForce = (double)totalForceRight/(double)numPointsRight;
            Log.i("Captain's log", "Cali totalForce: " + totalForceRight);
            Log.i("Captain's log", "Cali numPoints: " + numPointsRight);
            Log.i("Captain's log", "Cali weight: " + theWeight);
            Log.i("Captain's log", "Right Min value: " + averageForce);
            if (numPointsRight > 0) {
                prefs.edit().putFloat(caliMinRightKey, (float) averageForce).apply();
            }
            rightState = 3;
        }
        // Runs when the second side stops and both states are 3; the method is synchronized, so
        // the two sides' calls do not run this check at the same time.
        if(leftState == 3 && rightState == 3) {
            Log.i("Captain's log", "Left  1 size: " + left1.size());
            Log.i("Captain's log", "Left  2 size: " + left2.size());
            Log.i("Captain's log", "Right  1 size: " + right1.size());
            Log.i("Captain's log", "Right  2 size: " + right2.size());
            // The left foot is down and the right foot raised in this step, so the left lists give
            // the down readings and the right lists the up readings; a list of 500 samples or
            // fewer averages to 0.
            leftDown1 = middleAverage(left1);
            leftDown2 = middleAverage(left2);
            rightUp1 = middleAverage(right1);
            rightUp2 = middleAverage(right2);

            Log.i("Captain's log", "Left Down 1: " + leftDown1);
            Log.i("Captain's log", "Left Down 2: " + leftDown2);
            Log.i("Captain's log", "Left Up 1: " + leftUp1);
            Log.i("Captain's log", "Left Up 2: " + leftUp2);

            Log.i("Captain's log", "Right Down 1: " + rightDown1);
            Log.i("Captain's log", "Right Down 2: " + rightDown2);
            Log.i("Captain's log", "Right Up 1: " + rightUp1);
            Log.i("Captain's log", "Right Up 2: " + rightUp2);

            // Net load of each sensor is its down reading minus its up reading.
            leftF1Net = leftDown1 - leftUp1;
            leftF2Net = leftDown2 - leftUp2;
            rightF1Net = rightDown1 - rightUp1;
            rightF2Net = rightDown2 - rightUp2;

            leftDownTotal = leftF1Net + leftF2Net;
            rightDownTotal = rightF1Net + rightF2Net;


            // Each multiplier is weight/total scaled by the sensor's share of the total, so a
            // foot's two multipliers add up to weight/total; with weight 100 and nets 300 and 100,
            // the total is 400, F1 = 0.25 * 0.75 = 0.1875 and F2 = 0.25 * 0.25 = 0.0625.
            leftF1Weight = ((double)theWeight / leftDownTotal)*(leftF1Net/leftDownTotal);
            leftF2Weight = ((double)theWeight / leftDownTotal)*(leftF2Net/leftDownTotal);

            rightF1Weight = ((double)theWeight / rightDownTotal)*(rightF1Net/rightDownTotal);
            rightF2Weight = ((double)theWeight / rightDownTotal)*(rightF2Net/rightDownTotal);

            prefs.edit().putFloat(caliMultiL1, (float) leftF1Weight).apply();
            prefs.edit().putFloat(caliMultiL2, (float) leftF2Weight).apply();
            prefs.edit().putFloat(caliMultiR1, (float) rightF1Weight).apply();
            prefs.edit().putFloat(caliMultiR2, (float) rightF2Weight).apply();

            // Offsets are the raised-foot readings, the same baselines subtracted in the nets
            // above.
            prefs.edit().putFloat(caliOffSL1, (float) leftUp1).apply();
            prefs.edit().putFloat(caliOffSL2, (float) leftUp2).apply();
            prefs.edit().putFloat(caliOffSR1, (float) rightUp1).apply();
            prefs.edit().putFloat(caliOffSR2, (float) rightUp2).apply();

            InsoleManager.getInstance(context).clearInsertData();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Calibration");

                    // apply updates the in-memory preferences at once, so these reads already see
                    // the multipliers just written.
                    builder.setMessage("Left F1 Weight: " + String.format("%.2f", prefs.getFloat(caliMultiL1, 0.0f))
                            + ", Left F2 Weight: " + String.format("%.2f", prefs.getFloat(caliMultiL2, 0.0f))
                            + ", Right F1 Weight: " + String.format("%.2f", prefs.getFloat(caliMultiR1, 0.0f))
                            + ", Right F2 Weight: " + String.format("%.2f", prefs.getFloat(caliMultiR2, 0.0f))
                            + "\n Calibration has been completed. If at any time you feel that your power meter values during cycling are in error, please perform the calibration again.")
                            .setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });

                    AlertDialog alertD = builder.create();
                    alertD.show();

                }
            });
        }


    }

    public void demoStop() {
        // Shows whatever single left and right values are already stored, or 0.00 when none are;
        // nothing is measured in demo mode.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Calibration");

                builder.setMessage("Left Multiplier: " + String.format("%.2f", prefs.getFloat(caliValueLeftKey, 0.0f)) + ", Right Multiplier: " + String.format("%.2f", prefs.getFloat(caliValueRightKey, 0.0f)) + "\n Calibration has been completed. If at any time you feel that your power meter values during cycling are in error, please perform the calibration again.")
                        .setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

                AlertDialog alertD = builder.create();
                alertD.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while recording is true; otherwise the screen finishes.
        if(recording){

        } else {
            finish();
        }
    }

    @Override
    public void streamingDataAck(boolean isLeft, int[] rawValues, int[][] theData, int size ) {
        // Reads only the first size rows: columns 0 and 1 go to the per-sensor lists and all four
        // columns to the total; for example, a row {10, 20, 30, 40} adds 10 and 20 to the lists
        // and 100 to the total.
        if(isLeft) {
            int tempTotal = 0;
            for (int i = 0; i < size; i++ ) {
                left1.add(theData[i][0]);
                left2.add(theData[i][1]);
                tempTotal += theData[i][0]+theData[i][1]+theData[i][2]+theData[i][3];
            }
            totalForceLeft += tempTotal;
            numPointsLeft += size;
        } else {
            int tempTotal = 0;
            for (int i = 0; i < size; i++ ) {
                right1.add(theData[i][0]);
                right2.add(theData[i][1]);
                tempTotal += theData[i][0]+theData[i][1]+theData[i][2]+theData[i][3];
            }
            totalForceRight += tempTotal;
            numPointsRight += size;
        }

        // Requesting the next batch from inside this reply forms a loop that lasts until the
        // countdown clears recording.
        if(recording) {
            InsoleManager.getInstance(context).sendGetStreamingData(isLeft);
        }
    }

    @Override
    public void generalAckResponse(boolean isLeft) {
        if(isLeft)
            leftState = 1;
        else
            rightState = 1;

        // Streaming starts when the second side acknowledges and both states read 1.
        if(leftState == 1 && rightState == 1) {
            InsoleManager.getInstance(this).startStreaming(this, 100);
        }

    }

    /**
     * Averages the list without its first and last 250 samples, dropping the start and end of the
     * recording; for example, 1000 samples average indices 250 to 749 and divide by 500. With 500
     * samples or fewer the loop never runs, the guard skips the division and 0 is returned.
     */
    public double middleAverage(ArrayList<Integer> list) {

        Log.i("Captain's log", "array size: " + list.size());
        double tempTotal = 0.0;
        for (int i = 250; i < list.size()-250; i++) {
            tempTotal += list.get(i);

        }
        Log.i("Captain's log", "Avg before divide: " + tempTotal);
        if(list.size() - 500 > 0)
            tempTotal =  tempTotal/(list.size()-500);

        Log.i("Captain's log", "Avg after divide: " + tempTotal);
        return tempTotal;
    }

    @Override
    public void antEnableResponse(boolean isLeft, boolean enable) {
        if(isLeft)
            leftEnable = true;
        else
            rightEnable = true;

        // Selective streaming is requested once both sides have replied, whatever enable value
        // they return.
        if(leftEnable && rightEnable) {
            InsoleManager.getInstance(context).requestSelectiveStreaming((short)0);
        }
    }
}
