/*
 * Runs a timed foot-calibration session. A tap on the screen starts a chronometer. Spoken prompts
 * at 4, 8 and 12 seconds ask the user to raise the right foot, raise the left foot, then stand on
 * both. At 16 seconds, or on a second tap, the session ends. When the demo preference is set, no
 * insole is used and demoStop opens DownloadActivity directly. Otherwise InsoleManager records
 * between the taps, and moveToNextScreen runs once both sides have reported a stop through
 * stopExerciseCallback, or after the user acknowledges a disconnection dialog.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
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

import com.jallador.database.DBHelper;
import com.jallador.helper.Rpm2Activity;

import java.util.Locale;

public class RunningOldCalibration extends Rpm2Activity {
    Intent intent;
    boolean recording;
    TextView topText;
    Chronometer timer;
    /**
     * timeWhenStopped is in milliseconds from the chronometer base to the stop. elapsedTime is in
     * whole seconds while ticking and is overwritten by moveToNextScreen.
     */
    private long timeWhenStopped = 0, elapsedTime = 0;
    DBHelper dbHelper;
    /**
     * leftState and rightState start at 0 as int fields. They become 2 after startExerciseCallback
     * and 3 after stopExerciseCallback for that side.
     */
    int runType,leftState,rightState;
    /**
     * Holds the one second that a late tick jumped over. It is cleared at the end of every tick,
     * so it only matters for the tick that found the gap.
     */
    private long skippedTick;
    private int runningType;
    Context c;
    String toSpeak;
    TextToSpeech ttsobj;
    /**
     * Previous tick's elapsedTime, used to detect a jump of more than one second.
     */
    private long lastTick;
    SharedPreferences prefs;
    String demoModeKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent = getIntent();
        c = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Recording");
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        timer = findViewById(R.id.theTimer);
        // Keeps the display on so the timer and spoken prompts keep running during the session
        // without the user touching the phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dbHelper = new DBHelper(this);
        runningType = intent.getIntExtra("runningType", 0);
        // Writes runningType back into this activity's own intent, with 0 when the extra was
        // absent.
        intent.putExtra("runningType", runningType);
        lastTick = 0;
        skippedTick=0;
        runType=0;
        recording = false;
        // The US locale is set in onInit, which runs only once the speech engine has finished
        // starting.
        ttsobj = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        ttsobj.setLanguage(Locale.US);
                    }
                });
        topText = findViewById(R.id.recordingTopText);
        topText.setText("Calibration");
        topText.setTypeface(custom_font);
        timer.setTypeface(custom_font);
        prefs = c.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);

        demoModeKey = "com.jallador.RPM2.prefs_demo";
        // Demo mode is read once here, so it decides which pair of listeners is installed for the
        // whole life of the screen.
        if (prefs.getBoolean(demoModeKey, false) == true) {
            LinearLayout ll = findViewById(R.id.recordingScreen);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!recording) {
                        // Zeroing lastTick and elapsedTime before a new base makes the first tick
                        // compare against 0. So gap detection starts fresh on every run.
                        lastTick = 0;
                        elapsedTime = 0;
                        recording = true;
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();
                    } else {
                        recording = false;
                        // Stores milliseconds since the base, later turned into seconds for the
                        // next screen.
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
                    // Example: if the last tick saw 3 and this one sees 5, then 5 - 3 = 2 > 1, so
                    // skippedTick becomes 4. The "Raise right foot" prompt still plays. A jump
                    // from 3 to 6 only recovers second 5, so second 4 would be lost.
                    lastTick=elapsedTime;
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;

                    if(elapsedTime-lastTick>1){
                        skippedTick=elapsedTime-1;
                        Log.i("Captain's Log", "Skipped tick: " + skippedTick);
                    }

                    Log.i("Captain's Log", "time elapsed: " + elapsedTime);
                    // The branches are tested in order and only one prompt speaks per tick.
                    // QUEUE_FLUSH drops any utterance still pending.
                    if(elapsedTime==4 || skippedTick==4){
                        toSpeak="Raise right foot.";
                        ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH , null);
                    }else if(elapsedTime==8  || skippedTick==8){
                        toSpeak="Raise left foot.";
                        ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH , null);
                    }else if(elapsedTime==12  || skippedTick==12) {
                        toSpeak="Put both feet on the ground.";
                        ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH , null);
                    }else if(elapsedTime==16  || skippedTick==16) {
                        recording = false;
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();
                        Log.i("Captain's Log", "Calling stopRecording");
                        demoStop();
                    }
                    // Cleared after every tick so a past gap never matches a later prompt.
                    skippedTick=0;
                }
            });
        } else {
            // Registers this activity with InsoleManager and clears its insert data before any
            // recording can start from a tap.
            InsoleManager.getInstance(c).setDelegate(c, this);
            InsoleManager.getInstance(c).clearInsertData();
            LinearLayout ll = findViewById(R.id.recordingScreen);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!recording) {
                        lastTick = 0;
                        elapsedTime = 0;
                        recording = true;
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();
                        InsoleManager.getInstance(c).startRecording(c, 100);
                    } else {
                        recording = false;
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();
                        Log.i("Captain's Log", "Calling stopRecording");
                        // Only the recording is stopped here. Leaving this screen waits for
                        // stopExerciseCallback from both sides or the disconnection dialog.
                        InsoleManager.getInstance(c).stopRecording();
                    }
                }
            });

            // Same timing and prompts as the demo listener, but the 16-second stop goes to the
            // insole manager instead of demoStop.
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    lastTick=elapsedTime;
                    elapsedTime = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;

                    if(elapsedTime-lastTick>1){
                        skippedTick=elapsedTime-1;
                        Log.i("Captain's Log", "Skipped tick: " + skippedTick);
                    }

                    Log.i("Captain's Log", "time elapsed: " + elapsedTime);
                    if(elapsedTime==4  || skippedTick==4){
                        toSpeak="Raise right foot.";
                        ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH , null);
                    }else if(elapsedTime==8  || skippedTick==8){
                        toSpeak="Raise left foot.";
                        ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH , null);
                    }else if(elapsedTime==12  || skippedTick==12) {
                        toSpeak="Put both feet on the ground.";
                        ttsobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH , null);
                    }else if(elapsedTime==16  || skippedTick==16) {
                        recording = false;
                        timeWhenStopped = SystemClock.elapsedRealtime() - timer.getBase();
                        timer.stop();
                        Log.i("Captain's Log", "Calling stopRecording");
                        InsoleManager.getInstance(c).stopRecording();
                    }
                    skippedTick=0;
                }
            });
        }



    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine created in onCreate.
        ttsobj.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While a run is in progress, back presses are ignored so the session can't be left half
        // recorded.
        if (!recording) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Respond to the action bar's Up/Home button

            case android.R.id.home:
                // The Up button goes through the same recording guard as the hardware back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void startExerciseCallback(boolean isLeft){
        if (isLeft) {
            leftState = 2;
        } else {
            rightState = 2;
        }

    }

    /**
     * Builds and shows the dialog through runOnUiThread, so the dialog is created on the UI thread
     * whichever thread this is called from.
     */
    public void disconnectInsole(boolean flag){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setTitle("Disconnection");
                // The dialog can't be dismissed by tapping outside it, so the Ok button is the
                // only way forward.
                builder.setMessage("One or more of your insoles disconnected from the app." +
                        "We were not able to re-establish the connection, please restart the app and make sure both devices are connected and try again.")
                        .setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                // If the run was never stopped, timeWhenStopped is still 0, so
                                // exerciseTime is sent as 0.
                                moveToNextScreen();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    public void moveToNextScreen(){
        // The cast applies to timeWhenStopped before the division, and integer division drops the
        // remainder: 16420 ms gives 16 seconds.
        elapsedTime = (int) timeWhenStopped / 1000;
        Intent iDownload = new Intent(this, DownloadActivity.class);
        iDownload.putExtra("exerciseType", 2);
        iDownload.putExtra("exerciseSubType", runningType);
        iDownload.putExtra("exerciseTime", (int)elapsedTime);
        iDownload.putExtra("nextExercise", 1);
        startActivity(iDownload);
        // Finishing removes this screen, so back from DownloadActivity won't return to a spent
        // session.
        finish();
    }

    /**
     * Being synchronized makes each state update and the both-sides check one step.
     * Near-simultaneous left and right stops then can't both see 3 and open the next screen twice.
     */
    public synchronized void stopExerciseCallback(boolean isLeft){

        if (isLeft) {
            leftState = 3;
        } else {
            rightState = 3;
        }
        // Only true once both sides have reported a stop. Any later stop call while both are still
        // 3 would call moveToNextScreen again.
        if ((leftState == 3) && (rightState == 3)) {
            moveToNextScreen();
        }
    }

    /**
     * Unlike moveToNextScreen, this sends no exerciseTime extra.
     */
    public void demoStop() {

        Intent iDownload = new Intent(this, DownloadActivity.class);
        iDownload.putExtra("exerciseType", 2);
        iDownload.putExtra("exerciseSubType", runningType);
        iDownload.putExtra("nextExercise", 1);
        startActivity(iDownload);
        finish();
    }
}
