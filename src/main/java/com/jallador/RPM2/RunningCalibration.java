/*
 * Lets the user pick a running calibration distance and then moves on to recording it. Each
 * spinner selection writes 100, 400 or 800 to the run_calibration_distance preference immediately.
 * Next opens RunningCalibrationRecording without extras and finishes this screen, so the chosen
 * distance reaches later screens only through SharedPreferences. Outside demo mode the activity
 * also registers itself as the InsoleManager delegate.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

public class RunningCalibration extends Rpm2Activity
{
    Context context;
    String runningCalibKey;
    SharedPreferences prefs;
    TextView runCalibOne;
    TextView runCalibTwo;
    TextView runCalibThree;
    TextView runCalibFour;
    TextView runCalibFive;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_running_calibration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        prefs = context.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);
        runningCalibKey = "com.jallador.RPM2.run_calibration_distance";
        boolean demoMode = prefs.getBoolean("com.jallador.RPM2.prefs_demo", false);

        if(!demoMode) {
            InsoleManager.getInstance(context).setDelegate(context, this);
        }

        // The listener below maps positions 0, 1 and 2 to 100, 400 and 800 regardless of the item
        // text, so reordering running_calibration_list changes which distance each entry stores.
        Spinner runningSpinner = (Spinner) findViewById(R.id.calibration_running_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.running_calibration_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        runningSpinner.setAdapter(adapter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Calibration, Running");

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        Button next = (Button) findViewById(R.id.nextButton);
        next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The distance is not put in the intent, and finish() makes Back from the
                // recording screen skip this one.
                Intent intent = new Intent(context, RunningCalibrationRecording.class);
                startActivity(intent);
                finish();
            }
        });

        runCalibOne = (TextView) findViewById(R.id.runCalib1);
        runCalibTwo = (TextView) findViewById(R.id.runCalib2);
        runCalibThree = (TextView) findViewById(R.id.runCalib3);
        runCalibFour = (TextView) findViewById(R.id.runCalib4);
        runCalibFive = (TextView) findViewById(R.id.runCalib5);

        next.setTypeface(font);
        runCalibOne.setTypeface(font);
        runCalibTwo.setTypeface(font);
        runCalibThree.setTypeface(font);
        runCalibFour.setTypeface(font);
        runCalibFive.setTypeface(font);

        // Android normally reports the initial selection once the spinner is laid out, so position
        // 0 writes 100 even if the user never touches the spinner.
        runningSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions beyond 2 match no case and leave the stored distance unchanged;
                // apply() writes asynchronously, so a read in the next screen sees the in-memory
                // value at once.
                switch (position)
                {
                    case 0 : prefs.edit().putInt(runningCalibKey,100).apply(); break;
                    case 1 : prefs.edit().putInt(runningCalibKey,400).apply(); break;
                    case 2 : prefs.edit().putInt(runningCalibKey,800).apply(); break;
                }
            }

            // Nothing is written when the selection clears, so the last stored distance stays in
            // effect.
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch(item.getItemId()){
            // The home arrow acts as Back, returning to the screen that opened calibration.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
