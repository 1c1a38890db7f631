/*
 * Lists seven run options, and each opens a recording screen with a runningType code showing which
 * row was tapped. Every row makes the same choice: if the run_power_mode preference is true or
 * unset it opens RunningRecordingActivity, otherwise RunningOldCalibration. The preference is read
 * at each tap, so a change made elsewhere takes effect on return without recreating this screen.
 * The demo flag is read once in onCreate and only decides whether this activity registers with
 * InsoleManager.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

public class RunningActivity extends Rpm2Activity
{

    /**
     * Same preference file that RemoteRunning and RunningCalibration open; runPowerKey names the
     * boolean that picks the target activity for every row.
     */
    SharedPreferences prefs;
    Context context;
    String runPowerKey;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        TextView runDistanceText = (TextView) findViewById(R.id.run_distance_text);
        TextView r1Text = (TextView) findViewById(R.id.r1Text);
        TextView r2Text = (TextView) findViewById(R.id.r2Text);
        TextView r4Text = (TextView) findViewById(R.id.r4Text);
        TextView r8Text = (TextView) findViewById(R.id.r8Text);
        TextView r16Text = (TextView) findViewById(R.id.r16Text);
        TextView run32Text = (TextView) findViewById(R.id.run32Text);
        runDistanceText.setTypeface(font);
        r1Text.setTypeface(font);
        r2Text.setTypeface(font);
        r4Text.setTypeface(font);
        r8Text.setTypeface(font);
        r16Text.setTypeface(font);
        run32Text.setTypeface(font);

        prefs = context.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);
        runPowerKey = "com.jallador.RPM2.run_power_mode";
        // Demo flag under the same key RemoteRunning reads; outside demo mode this activity
        // becomes the InsoleManager delegate.
        boolean demoMode = prefs.getBoolean("com.jallador.RPM2.prefs_demo", false);

        if(!demoMode) {
            InsoleManager.getInstance(context).setDelegate(context, this);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Running");

        // Rows map to runningType codes in order: run_distance_layout 0, run_100_layout 1,
        // run_200_layout 2, run_400_layout 3, run_800_layout 4, run_1600_layout 5, run_3200_layout
        // 6.
        LinearLayout runDistance = (LinearLayout) findViewById(R.id.run_distance_layout);
        runDistance.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent;
                // Defaults to true, so RunningRecordingActivity opens when the preference has
                // never been written.
                if(prefs.getBoolean(runPowerKey,true)) {
                    intent = new Intent(context, RunningRecordingActivity.class);
                } else {
                    intent = new Intent(context, RunningOldCalibration.class);
                }
                intent.putExtra("runningType", 0);
                // No finish() here, so Back from the recording screen returns to this list.
                startActivity(intent);
            }
        });

        LinearLayout run100 = (LinearLayout) findViewById(R.id.run_100_layout);
        run100.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent;
                if(prefs.getBoolean(runPowerKey,true)) {
                    intent = new Intent(context, RunningRecordingActivity.class);
                } else {
                    intent = new Intent(context, RunningOldCalibration.class);
                }
                intent.putExtra("runningType", 1);
                startActivity(intent);
            }
        });

        LinearLayout run200 = (LinearLayout) findViewById(R.id.run_200_layout);
        run200.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent;
                if(prefs.getBoolean(runPowerKey,true)) {
                    intent = new Intent(context, RunningRecordingActivity.class);
                } else {
                    intent = new Intent(context, RunningOldCalibration.class);
                }
                intent.putExtra("runningType", 2);
                // Each row builds a fresh intent, so the runningType of one tap never carries over
                // to the next.
                startActivity(intent);
            }
        });

        LinearLayout run400 = (LinearLayout) findViewById(R.id.run_400_layout);
        run400.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent;
                if(prefs.getBoolean(runPowerKey,true)) {
                    intent = new Intent(context, RunningRecordingActivity.class);
                } else {
                    intent = new Intent(context, RunningOldCalibration.class);
                }
                intent.putExtra("runningType", 3);
                startActivity(intent);
            }
        });

        LinearLayout run800 = (LinearLayout) findViewById(R.id.run_800_layout);
        run800.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent;
                if(prefs.getBoolean(runPowerKey,true)) {
                    intent = new Intent(context, RunningRecordingActivity.class);
                } else {
                    intent = new Intent(context, RunningOldCalibration.class);
                }
                intent.putExtra("runningType", 4);
                startActivity(intent);
            }
        });

        LinearLayout run1600 = (LinearLayout) findViewById(R.id.run_1600_layout);
        run1600.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent;
                if(prefs.getBoolean(runPowerKey,true)) {
                    intent = new Intent(context, RunningRecordingActivity.class);
                } else {
                    intent = new Intent(context, RunningOldCalibration.class);
                }
                intent.putExtra("runningType", 5);
                startActivity(intent);
            }
        });

        LinearLayout run3200 = (LinearLayout) findViewById(R.id.run_3200_layout);
        run3200.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent;
                if(prefs.getBoolean(runPowerKey,true)) {
                    intent = new Intent(context, RunningRecordingActivity.class);
                } else {
                    intent = new Intent(context, RunningOldCalibration.class);
                }
                // Last code in the 0 to 6 range; RemoteRunning sends 10, so the codes from these
                // rows and from that screen are all distinct.
                intent.putExtra("runningType", 6);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch(item.getItemId()){
            // The home arrow acts as Back, returning to whichever screen opened this list.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
