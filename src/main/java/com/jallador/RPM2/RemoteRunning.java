/*
 * Turns three spinner choices into a run length and recording plan, then coordinates two
 * asynchronous insole handshakes before moving on. The Go click parses the spinners, converts
 * hours and minutes to seconds in duration, derives the gap between recordings, and stores
 * recordings, delay and startTime in fields. Outside demo mode, antEnableResponse gathers one
 * answer per side and starts the auto exercise from those fields. startExerciseCallback then
 * gathers one start report per side, records their time offset and launches ReconnectActivity with
 * the stored values. Go must therefore write the fields before either callback reads them.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.jallador.helper.Rpm2Activity;

import java.util.ArrayList;

/**
 * Sets up a remote run: the user picks hours, minutes and a recording count, and Go hands the
 * session to ReconnectActivity. In demo mode that happens at once. Otherwise both insoles must
 * first answer that ANT was enabled, and then both must report the exercise start.
 */
public class RemoteRunning extends Rpm2Activity
{
    /**
     * Set to this activity in onCreate and used as the Context for dialogs, intents and
     * InsoleManager.getInstance calls, including from the callbacks.
     */
    Context context;
    private DrawerLayout mDrawerLayout;
    private String[] mDrawerTitles;
    private ListView mDrawerList;
    private ArrayAdapter<String> mAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    TextView descriptionText;
    TextView hrText;
    TextView durationText;
    TextView minText;
    TextView recordingText;

    Intent intent;
    String demoModeKey;
    SharedPreferences prefs;

    int backButtonCheck;
    /**
     * Offsets in milliseconds between the left and right start reports; startExerciseCallback
     * appends one entry once both sides have reported, and the list is sent as the differenceTime
     * extra.
     */
    ArrayList<Long> timeDifference;
    /**
     * Wall-clock time of each side's start report, taken when startExerciseCallback runs for that
     * side.
     */
    long rightTime;
    long leftTime;
    /**
     * Time of the most recent Go click; it is overwritten even when the click is then rejected by
     * the length check.
     */
    long startTime;
    /**
     * 0 until that side reports the exercise start, then 1; neither is reset, because the activity
     * finishes once both are 1.
     */
    int leftStatus;
    int rightStatus;

    /**
     * Run length in seconds, recording count and gap, written by the Go click and read later by
     * the insole callbacks; the demo click writes only the first two and keeps its delay in a
     * local.
     */
    int duration;
    int recordings;
    int delay;

    /**
     * Boxed flags that antEnableResponse unboxes in its && test, so onCreate sets both to false
     * before any answer can arrive.
     */
    Boolean leftEnable;
    Boolean rightEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        intent = getIntent();
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_running);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        descriptionText = (TextView) findViewById(R.id.description_text_label);
        hrText = (TextView) findViewById(R.id.hr_label);
        minText = (TextView) findViewById(R.id.min_label);
        recordingText = (TextView) findViewById(R.id.recordings_text_label);
        durationText = (TextView) findViewById(R.id.duration_text_label);
        descriptionText.setTypeface(font);
        hrText.setTypeface(font);
        minText.setTypeface(font);
        recordingText.setTypeface(font);
        durationText.setTypeface(font);

        backButtonCheck = 0;
        leftEnable = false;
        rightEnable = false;
        leftStatus = 0;
        rightStatus = 0;
        timeDifference = new ArrayList<Long>();

        Spinner configHourSpin = (Spinner) findViewById(R.id.spinner_duration_hours);
        Spinner configMinSpin = (Spinner) findViewById(R.id.spinner_duration_minutes);
        Spinner configRecordSpin = (Spinner) findViewById(R.id.spinner_recordings);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.hours_spin, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        configHourSpin.setAdapter(adapter);
        adapter = ArrayAdapter.createFromResource(this, R.array.minutes_spin, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        configMinSpin.setAdapter(adapter);
        // These calls preselect list positions, not values; the Go click parses the text of
        // whatever item is shown, so the default run depends on the hours_spin, minutes_spin and
        // recording_spin arrays.
        configMinSpin.setSelection(20);
        adapter = ArrayAdapter.createFromResource(this, R.array.recording_spin, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        configRecordSpin.setAdapter(adapter);
        configRecordSpin.setSelection(4);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_select_all);
        actionBar.setTitle("Remote Running");
        final Button goButton = ((Button) findViewById(R.id.go_button));
        goButton.setTypeface(font);
        prefs = context.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";
        // Read once here, so toggling demo mode later has no effect until this activity is
        // recreated; the flag also decides which click listener Go receives.
        boolean demoMode = prefs.getBoolean(demoModeKey, false);

        if(demoMode)
        {
            goButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // store the time
                    startTime = System.currentTimeMillis();
                    // get the form data from the screen
                    try
                    {
                        // Each spinner is parsed separately; an item that is not an integer falls
                        // back to 5 recordings, 0 hours or 20 minutes, and each fallback is
                        // logged.
                        recordings = Integer.parseInt(configRecordSpin.getSelectedItem().toString());
                        Log.i("Captain's log", "Recordings set " + recordings);
                    } catch (NumberFormatException e)
                    {
                        Log.i("Captain's log", "Could not parse recordings " + e);
                        recordings = 5;
                    }

                    int timeH = 0;
                    int timeM = 20;

                    try
                    {
                        timeH = Integer.parseInt(configHourSpin.getSelectedItem().toString());
                        Log.i("Captain's log", "timeH set " + timeH);
                    } catch (NumberFormatException e)
                    {
                        Log.i("Captain's log", "Could not parse time(h) " + e);
                        timeH = 0;
                    }

                    try
                    {
                        timeM = Integer.parseInt(configMinSpin.getSelectedItem().toString());
                        Log.i("Captain's log", "timeM set " + timeM);
                    } catch (NumberFormatException e)
                    {
                        Log.i("Captain's log", "Could not parse time(m) " + e);
                        timeM = 20;
                    }

                    // sort out the exercise duration
                    int totalTime = (timeH * 60) + timeM;
                    // Minutes to seconds: 1 h 30 min gives totalTime 90 and duration 5400.
                    duration = (totalTime * 60);

                    // Reserves 10 per recording and splits the rest into recordings + 1 gaps with
                    // integer division; 20 min and 5 recordings give (1200 - 50) / 6 = 191. This
                    // local shadows the delay field and is only logged.
                    int delay = ((duration - (recordings * 10)) / (recordings + 1));

                    // Rejects plans with fewer than 15 seconds per recording: 5 recordings need at
                    // least 75 seconds, so a 1-minute run (60) shows the error and nothing is
                    // launched.
                    if (((recordings) * 15) > duration)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Error");
                        builder.setMessage("Duration too short to support the amount of recordings. Either lower the number of recordings or increase the duration").setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();

                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else
                    {
                        Log.i("Captain's log", "Delay sent to the insoles " + delay);
                        Log.i("Captain's log", "Recordings sent to the insoles  " + recordings);

                        // The demo path launches ReconnectActivity at once, without the
                        // runningType extra that the insole path adds, and finish() keeps Back
                        // from returning to this setup screen.
                        Intent intent = new Intent(context, ReconnectActivity.class);
                        intent.putExtra("duration", duration);
                        intent.putExtra("recordings", recordings);
                        intent.putExtra("differenceTime", timeDifference);
                        intent.putExtra("startTime", startTime);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }
        else {

            // Only this branch registers the activity as the InsoleManager delegate, and it does
            // so before Go can be pressed.
            InsoleManager.getInstance(context).setDelegate(context, this);

            goButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // store the time
                    startTime = System.currentTimeMillis();
                    // get the form data from the screen
                    try
                    {
                        recordings = Integer.parseInt(configRecordSpin.getSelectedItem().toString());
                        Log.i("Captain's log", "Recordings set " + recordings);
                    } catch (NumberFormatException e)
                    {
                        Log.i("Captain's log", "Could not parse recordings " + e);
                        recordings = 5;
                    }

                    int timeH = 0;
                    int timeM = 20;

                    try
                    {
                        timeH = Integer.parseInt(configHourSpin.getSelectedItem().toString());
                        Log.i("Captain's log", "timeH set " + timeH);
                    } catch (NumberFormatException e)
                    {
                        Log.i("Captain's log", "Could not parse time(h) " + e);
                        timeH = 0;
                    }

                    try
                    {
                        timeM = Integer.parseInt(configMinSpin.getSelectedItem().toString());
                        Log.i("Captain's log", "timeM set " + timeM);
                    } catch (NumberFormatException e)
                    {
                        Log.i("Captain's log", "Could not parse time(m) " + e);
                        timeM = 20;
                    }

                    // sort out the exercise duration
                    int totalTime = (timeH * 60) + timeM;
                    duration = (totalTime * 60);

                    // Written to the field rather than a local because antEnableResponse passes it
                    // to startAutoExercise after both insoles answer.
                    delay = ((duration - (recordings * 10)) / (recordings + 1));
                    Log.i("Captain's log", "Delay sent to the insoles " + delay);
                    Log.i("Captain's log", "Recordings sent to the insoles  " + recordings);


                    // Same 15-seconds-per-recording rule as the demo path; when it fails, no ANT
                    // message is sent and the enable flags keep their values.
                    if (((recordings) * 15) > duration)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Error");
                        builder.setMessage("Duration too short to support the amount of recordings. Either lower the number of recordings or increase the duration").setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();

                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else
                    {
                        // enable ANT on both insoles; the exercise starts once both report it enabled
                        InsoleManager.getInstance(context).sendAntEnableMessage(true, 100, 0);
                        InsoleManager.getInstance(context).sendAntEnableMessage(false, 100, 0);
                    }
                }
            });
        }
    }

    /**
     * Called once per side when that side reports the exercise start; synchronized so the two
     * reports cannot interleave on the shared status and time fields. The offset is recorded, the
     * insoles are disconnected and the handover happens only after both reports have arrived.
     */
    @Override
    public synchronized void startExerciseCallback(boolean leftCall)
    {
        if(leftCall)
        {
            leftStatus = 1;
            leftTime = System.currentTimeMillis();
        }
        else
        {
            rightStatus = 1;
            rightTime = System.currentTimeMillis();
        }

        if(leftStatus == 1 && rightStatus == 1)
        {
            // Positive when the right side reported first: right at 1000 ms and left at 1250 ms
            // add 250.
            timeDifference.add((leftTime - rightTime));

            // Drops the insole connections before the screen switch.
            InsoleManager.getInstance(context).disconnectFromInserts();

            Intent intent = new Intent(context, ReconnectActivity.class);
            intent.putExtra("duration", duration);
            intent.putExtra("recordings", recordings);
            intent.putExtra("differenceTime", timeDifference);
            intent.putExtra("startTime", startTime);
            // Marks this handover with runningType 10, apart from the 0 to 6 codes that
            // RunningActivity sends.
            intent.putExtra("runningType",10);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each side's answer sets its flag to whether enabling succeeded. The auto exercise starts
     * only once both flags are set, using the recordings and delay stored by the Go click, and
     * clears them for the next Go.
     */
    @Override
    public synchronized void antEnableResponse(boolean leftCall, boolean enable)
    {
        if(leftCall)
        {
            // The latest answer per side wins, so a side that answers false keeps the start
            // waiting until it answers true.
            leftEnable = enable;
        }
        else
        {
            rightEnable = enable;
        }

        if(leftEnable && rightEnable)
        {
            leftEnable = false;
            rightEnable = false;
            // recordings and delay are the values stored by the last non-demo Go click that passed
            // the length check.
            InsoleManager.getInstance(context).startAutoExercise(100,true,recordings,delay);
        }
    }

    /**
     * Insole disconnects need no handling on this screen.
     */
    @Override
    public void disconnectInsole(boolean left) {

    }
}
