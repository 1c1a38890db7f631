package com.jallador.RPM2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

/**
 * Results screen for a running calibration run. It reads the average cadence and the elapsed
 * seconds from the launching intent, shows the derived figures and, outside demo mode, stores the
 * derived meters per step.
 */
public class RunningCalibrationDashboard extends Rpm2Activity{

    int thecadence;
    long thetime;
    int stepsTaken;
    float metersPerStep;
    TextView timeElapsedView;
    TextView distanceTraveledView;
    TextView avgCadenceView;
    TextView stepsTakenView;
    TextView metersPerStepView;
    TextView timeElapsedText;
    TextView distanceTraveledText;
    TextView avgCadenceText;
    TextView stepsTakenText;
    TextView metersPerStepText;
    TextView topText;
    double timeInMin;
    Intent intent;
    String runningCalibKey;
    Context context;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.dashboard_running_calibration);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        myToolbar.setTitleTextColor(Color.WHITE);

        // Gets the intent which contains the message data
        intent = getIntent();

        final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        //setting back button!
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Dashboard");


        prefs = context.getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);
        // The calibration distance is read from this key in meters, and is 100 if it was never
        // set.
        runningCalibKey = "com.jallador.RPM2.run_calibration_distance";

        boolean demoMode = prefs.getBoolean("com.jallador.RPM2.prefs_demo", false);

        if(!demoMode) {
            InsoleManager.getInstance(context).setDelegate(context, this);
        }



        //Getting calibration distance from SP
        int calibDistance = prefs.getInt(runningCalibKey, 100);




        // extracting the passed information from the cadence value.
        thecadence= intent.getIntExtra("cadenceId",60);
        // The demo stop path starts this screen without extras, so demo mode always shows these
        // defaults: cadence 60 over 60 seconds.
        thetime= intent.getLongExtra("timeId",60);

        Log.i("Captain's log", "Cadence retrieved from intent: " + thecadence);
        Log.i("Captain's log", "Time retrieved from intent: " + thetime);

        //The time from the recording intent is in seconds and is converted to minutes for the step count.
        timeInMin=thetime/60.0;

        //Getting text views from layouts
        timeElapsedView = findViewById(R.id.time_text_box);
        distanceTraveledView = findViewById(R.id.distance_text_box);
        avgCadenceView = findViewById(R.id.cadence_text_box);
        stepsTakenView = findViewById(R.id.steps_text_box);
        metersPerStepView = findViewById(R.id.meters_text_box);

        timeElapsedText = findViewById(R.id.time_text);
        distanceTraveledText = findViewById(R.id.distance_text);
        avgCadenceText = findViewById(R.id.cadence_text);
        stepsTakenText = findViewById(R.id.steps_text);
        metersPerStepText = findViewById(R.id.meters_text);

        topText = findViewById(R.id.top_text);
        
        timeElapsedView.setTypeface(tf);
        distanceTraveledView.setTypeface(tf);
        avgCadenceView.setTypeface(tf);
        stepsTakenView.setTypeface(tf);
        metersPerStepView.setTypeface(tf);

        timeElapsedText.setTypeface(tf);
        distanceTraveledText.setTypeface(tf);
        avgCadenceText.setTypeface(tf);
        stepsTakenText.setTypeface(tf);
        metersPerStepText.setTypeface(tf);

        topText.setTypeface(tf);


        //Showing time in timer view

        if(thetime/60>9)
        {
            // Minutes and seconds are each padded to two digits, so 125 s shows "02:05" and 605 s
            // shows "10:05". Minutes are never capped, so 6000 s shows "100:00".
            if(thetime%60>9)
            {
                timeElapsedView.setText(thetime/60 + ":" + thetime%60);
            }
            else
            {
                timeElapsedView.setText(thetime/60 + ":0" + thetime%60);

            }

        }
        else
        {
            if(thetime%60>9)
            {
                timeElapsedView.setText("0"+thetime/60 + ":" + thetime%60);

            }
            else
            {
                timeElapsedView.setText("0"+thetime/60 + ":0" + thetime%60);

            }


        }

        //Calculating steps taken and meters per step from the input calibration distance
        stepsTaken = (int)(thecadence*timeInMin)*2;
        // Cadence is counted per minute and doubled, matching the doubled cadence shown below. For
        // example, cadence 60 over 90 s gives 90, so 180 steps, and 100 m / 180 is about 0.56 m
        // per step. A run without steps (cadence 0, or under a step's time) shows 0.
        metersPerStep = stepsTaken > 0 ? (float) (calibDistance/(double)stepsTaken) : 0;



        distanceTraveledView.setText(calibDistance + " Meters");
        avgCadenceView.setText("" + thecadence*2);
        stepsTakenView.setText("" + stepsTaken);
        // String.format uses the default locale, so the decimal separator may be a comma.
        metersPerStepView.setText("" + String.format("%.2f",metersPerStep));

        //Storing meters per step in SP

        SharedPreferences prefs = context.getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);
        // This reads the same demo flag as at the top, so demo runs never overwrite the stored
        // step length, and neither does a run without steps.
        boolean demo = prefs.getBoolean("com.jallador.RPM2.prefs_demo", false);

        if(!demo && stepsTaken > 0){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("com.jallador.RPM2.stepdistance", metersPerStep).apply();
        }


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


}
