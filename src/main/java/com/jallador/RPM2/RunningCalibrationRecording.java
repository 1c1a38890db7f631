/*
 * Records a running calibration session from two insoles, or from screen taps alone in demo mode,
 * and passes the averaged cadence and the elapsed seconds to RunningCalibrationDashboard. The
 * first tap starts the chronometer and, outside demo mode, sends an enable message to each insole.
 * The insole callbacks then move through antEnableResponse, generalAckResponse and
 * startExerciseCallback, and their per-side flags and states decide when the next request is sent.
 * Each streamingDataAck feeds a RunningStreaming, stores a cadence snapshot and asks for more
 * while recording is true. A second tap stops the timer, and the dashboard opens once
 * stopExerciseCallback has seen both sides stop.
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jallador.algorithm.RunningStreaming;
import com.jallador.helper.Rpm2Activity;

import java.util.ArrayList;

public class RunningCalibrationRecording extends Rpm2Activity {
    SharedPreferences prefs;
    String demoModeKey;
    Chronometer timer;
    Context context;
    TextView topText;
    TextView bottomText;

    /**
     * Seconds from the start tap to the stop tap, truncated by integer division, and sent to the
     * dashboard as the timeId extra.
     */
    private long timeWhenStopped = 0;
    Intent intent;
    private long elapsedTime = 0;
    Handler handler = new Handler();
    /**
     * Per-side progress: 0 at start, 1 after generalAckResponse, 2 after startExerciseCallback and
     * 3 after stopExerciseCallback. The tick listener and stopExerciseCallback act only when both
     * sides hold the same value.
     */
    int leftState;
    int rightState;
    /**
     * True between the start and stop taps. It also decides whether streamingDataAck asks again
     * and whether back is ignored.
     */
    boolean recording;
    private RunningStreaming leftStreaming;
    private RunningStreaming rightStreaming;
    /**
     * One cadence value per streaming packet for each side, averaged together in
     * stopExerciseCallback.
     */
    ArrayList<Integer> rightCadenceSnap;
    ArrayList<Integer> leftCadenceSnap;
    /**
     * Lets the tick listener send the first streaming requests only once, on the first tick where
     * both states are 2.
     */
    boolean firstTime;
    /**
     * Each is set to true when its side answers in antEnableResponse and is never cleared here.
     */
    Boolean leftEnable;
    Boolean rightEnable;
    String runningCalibKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_recording);



        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        myToolbar.setTitleTextColor(Color.WHITE);
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        recording  = false;
        firstTime = true;
        leftState = 0;
        rightState = 0;
        leftEnable = false;
        rightEnable = false;

        //setting back button!
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Recording");

        leftStreaming = new RunningStreaming();
        rightStreaming = new RunningStreaming();
        rightCadenceSnap = new ArrayList<>();
        leftCadenceSnap = new ArrayList<>();

        timer = findViewById(R.id.theTimer);
        topText = findViewById(R.id.recordingTopText);
        bottomText = findViewById(R.id.recordingBottomText);

        final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        topText.setText("Running Calibration");

        topText.setTypeface(tf);
        bottomText.setTypeface(tf);
        timer.setTypeface(tf);

        prefs = context.getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        boolean demoMode = prefs.getBoolean(demoModeKey, false);

        // In demo mode InsoleManager is not used at all. Taps only start and stop the chronometer,
        // and the stop tap opens the dashboard through demoStop.
        if(demoMode) {
            LinearLayout lin = findViewById(R.id.recordingScreen);

            lin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(!recording)
                    {
                        recording = true;
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();

                        bottomText.setText("Tap anywhere on the screen to stop");
                    }
                    else {
                        recording = false;
                        // This is read before the timer stops. With the base set at the start tap,
                        // 90,750 ms elapsed gives 90 s.
                        timeWhenStopped = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
                        timer.stop();

                        demoStop();

                    }

                }

            });

            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;


                }
            });

        }
        else{
            InsoleManager.getInstance(context).setDelegate(context, this);

            LinearLayout lin = findViewById(R.id.recordingScreen);

            lin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(!recording)
                    {
                        recording = true;
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();

                        bottomText.setText("Tap anywhere on the screen to stop");

                        // One enable request per side, using the same true/false flag as the
                        // isLeft callbacks. Each reply arrives in antEnableResponse.
                        InsoleManager.getInstance(context).sendAntEnableMessage(true, 100, 0);
                        InsoleManager.getInstance(context).sendAntEnableMessage(false, 100, 0);


                    }
                    else {
                        recording = false;
                        timeWhenStopped = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
                        timer.stop();
                        // The dashboard is not opened here; that waits until stopExerciseCallback
                        // has heard from both sides.
                        InsoleManager.getInstance(context).stopRecording();

                    }

                }

            });

            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;

                    // The chronometer ticks about once a second, so this check keeps polling until
                    // both sides reach state 2. After that, each further packet is requested from
                    // streamingDataAck.
                    if(leftState == 2 && rightState == 2 && firstTime)
                    {
                        // Exercise has started on both insoles, request the first streaming data
                        firstTime = false;
                        InsoleManager.getInstance(context).sendGetStreamingData(true);
                        InsoleManager.getInstance(context).sendGetStreamingData(false);
                    }


                }
            });

        }
    }


    /**
     * Marks a side as exercising (state 2). The next chronometer tick can then send the first
     * streaming requests.
     */
    @Override
    public void startExerciseCallback(boolean isLeft) {
        if (isLeft) {
            leftState = 2;
        } else {
            rightState = 2;
        }
    }

    /**
     * Synchronized on the activity so the state update and the both-stopped check run under one
     * lock. The average and the dashboard start happen only when both sides are at 3.
     */
    @Override
    public synchronized void stopExerciseCallback(boolean isLeft) {
        Log.i("Captain's log", "We're in the stop callback");
        if (isLeft) {
            leftState = 3;
        } else {
            rightState = 3;
        }
        if (leftState == 3 && rightState == 3) {
            Log.i("Captain's log", "We're in the stop callback both inserts have status 3");

            int totalCadence = 0;

            for(int i = 0; i < leftCadenceSnap.size(); i++)
            {
                totalCadence += leftCadenceSnap.get(i);
            }
            for(int i = 0; i < rightCadenceSnap.size(); i++)
            {
                totalCadence += rightCadenceSnap.get(i);
            }
            // Integer mean over all snapshots from both feet. For example, left [60, 62] and right
            // [58] give 180 / 3 = 60. A stop before any packet arrived gives 0.
            int snapshots = leftCadenceSnap.size() + rightCadenceSnap.size();
            int avgCadence = snapshots > 0 ? totalCadence / snapshots : 0;

            // Called after the snapshots have been summed and before this screen is left.
            InsoleManager.getInstance(context).clearInsertData();

            Log.i("Captain's log", "Cadence stored in intent: " + avgCadence);
            Log.i("Captain's log", "Time stored in intent: " + timeWhenStopped);

            // Start the calibration dashboard with avgCadence and timeWhenStopped passed as intent
            Intent runningDashboardIntent = new Intent(RunningCalibrationRecording.this, RunningCalibrationDashboard.class);
            runningDashboardIntent.putExtra("cadenceId", avgCadence);
            runningDashboardIntent.putExtra("timeId", timeWhenStopped);

            startActivity(runningDashboardIntent);
            // Finishing here removes this screen, so back from the dashboard does not return to a
            // finished recording.
            finish();

        }
    }

    /**
     * Opens the dashboard with no extras, so it uses its defaults of cadence 60 and 60 seconds.
     */
    public void demoStop(){
        Intent runningDashboardIntent = new Intent(RunningCalibrationRecording.this, RunningCalibrationDashboard.class);
        startActivity(runningDashboardIntent);
        finish();
    }

    //Back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            onBackPressed();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While recording, back does nothing, so the session ends only through the stop tap or the
     * disconnect dialog.
     */
    @Override
    public void onBackPressed() {
        if(!recording){
            finish();
        }
    }

    /**
     * Builds and shows the dialog on the UI thread, where dialogs must be shown. It cannot be
     * cancelled, so its Ok button, which runs handleDisconnect, is the only way out.
     */
    @Override
    public void disconnectInsole(boolean isLeft) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDiaBuilder = new AlertDialog.Builder(context);
                alertDiaBuilder.setTitle("Disconnection");
                alertDiaBuilder.setMessage("One or more of your insoles disconnected from the app." +
                                "We were not able to re-establish the connection, please restart " +
                                "the app and make sure both devices are connected and try again.")
                        .setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                handleDisconnect();
                            }
                        });
                AlertDialog alert = alertDiaBuilder.create();
                alert.show();
            }});

    }

    /**
     * Returns to CalibrationActivity and closes this screen.
     */
    public void handleDisconnect() {
        Intent intent = new Intent(context, CalibrationActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    public void streamingDataAck(boolean isLeft, int[] footData, int[][] streamData, int dataLength){
        // Copies the first four columns of each of the first dataLength rows into floats for
        // RunningStreaming. streamData must hold that many rows of at least four entries, or an
        // ArrayIndexOutOfBoundsException is thrown.
        float[][] tempStream = new float[dataLength][4];
        for(int i = 0; i < dataLength; ++i)
            for(int j = 0; j < 4; j++) tempStream[i][j] = streamData[i][j];
        if(isLeft){
            leftStreaming.addNewData(tempStream, dataLength);
            leftStreaming.calculateMetrics(context);
            // Takes the cadence computed by calculateMetrics for this side, adding one snapshot
            // per packet.
            leftCadenceSnap.add(leftStreaming.cadence);
        }
        else {
            rightStreaming.addNewData(tempStream, dataLength);
            rightStreaming.calculateMetrics(context);
            rightCadenceSnap.add(rightStreaming.cadence);
        }
        // While it's recording, send another streaming request
        if(recording){
            // Only the side that answered is asked again, so each foot keeps its own request loop
            // until the stop tap.
            InsoleManager.getInstance(context).sendGetStreamingData(isLeft);
        }
    }

    /**
     * Marks a side as acknowledged (state 1). When both sides are acknowledged, streaming starts
     * with the value 100.
     */
    @Override
    public void generalAckResponse(boolean isLeft) {
        if(isLeft){
            leftState = 1;
        }
        else{
            rightState = 1;
        }
        if(leftState == 1 && rightState == 1){
            // Both insoles acknowledged, start streaming
            InsoleManager.getInstance(this).startStreaming(this, 100);

        }
    }

    @Override
    public void antEnableResponse(boolean isLeft, boolean enable){
        // The response for the ANT enable request
        if(isLeft){
            leftEnable = true;
        }
        else{
            rightEnable = true;
        }

        // A reply from one side alone only sets that side's flag, and the request waits for the
        // other side.
        if(leftEnable && rightEnable){
            // Both insoles enabled, request selective streaming
            InsoleManager.getInstance(context).requestSelectiveStreaming((short)0);

        }
    }

}
