/*
 * Shows a menu of running history rows. Tapping a row opens RunningOldRecordingHistory with an int
 * extra, runningType, that tells it which row was tapped. The values are 0 for the distance row, 1
 * to 6 for the rows from run_100_layout to run_3200_layout, and 10 for the remote row. Outside
 * demo mode the screen passes itself to InsoleManager's setDelegate, and the toolbar's up arrow
 * acts as back.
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

public class RunningHistory extends Rpm2Activity{
    Context context;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is set before super.onCreate and is read only later in this method and in the
        // row listeners.
        context = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_running_history);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        myToolbar.setTitleTextColor(Color.WHITE);

        //setting back button!
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Running History");

        final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        // These views are looked up only to apply the Teko font. run32Text is the one id that does
        // not follow the rN pattern.
        TextView run_distanceText = findViewById(R.id.run_distance_text);
        TextView r1Text = findViewById(R.id.r1Text);
        TextView r2Text = findViewById(R.id.r2Text);
        TextView r4Text = findViewById(R.id.r4Text);
        TextView r8Text = findViewById(R.id.r8Text);
        TextView r16Text = findViewById(R.id.r16Text);
        TextView r32Text = findViewById(R.id.run32Text);
        TextView run_remoteText = findViewById(R.id.runRemoteText);

        run_distanceText.setTypeface(tf);
        r1Text.setTypeface(tf);
        r2Text.setTypeface(tf);
        r4Text.setTypeface(tf);
        r8Text.setTypeface(tf);
        r16Text.setTypeface(tf);
        r32Text.setTypeface(tf);
        run_remoteText.setTypeface(tf);



        // This uses the same preferences file and demo key as the other screens, so one switch
        // turns demo mode on for all of them.
        SharedPreferences prefs = context.getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);
        boolean demoMode = prefs.getBoolean("com.jallador.RPM2.prefs_demo", false);

        // In demo mode InsoleManager is not touched.
        if(!demoMode) {
            InsoleManager.getInstance(context).setDelegate(context, this);
        }

        // Each row's listener builds a new intent on every tap and leaves this screen open under
        // the history list.
        LinearLayout distanceLinear = findViewById(R.id.run_distance_layout);

        distanceLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent historyIntent = new Intent(context, RunningOldRecordingHistory.class);
                historyIntent.putExtra("runningType", 0);
                startActivity(historyIntent);
            }

        });

        // From here the runningType values go up by one: run_100 gives 1, run_200 gives 2, run_400
        // gives 3, run_800 gives 4, run_1600 gives 5 and run_3200 gives 6.
        LinearLayout run100Linear = findViewById(R.id.run_100_layout);

        run100Linear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent historyIntent = new Intent(context, RunningOldRecordingHistory.class);
                historyIntent.putExtra("runningType", 1);
                startActivity(historyIntent);
            }

        });

        LinearLayout run200Linear = findViewById(R.id.run_200_layout);

        run200Linear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent historyIntent = new Intent(context, RunningOldRecordingHistory.class);
                historyIntent.putExtra("runningType", 2);
                startActivity(historyIntent);
            }

        });

        LinearLayout run400Linear = findViewById(R.id.run_400_layout);

        run400Linear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent historyIntent = new Intent(context, RunningOldRecordingHistory.class);
                historyIntent.putExtra("runningType", 3);
                startActivity(historyIntent);

            }

        });

        LinearLayout run800Linear = findViewById(R.id.run_800_layout);

        run800Linear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent historyIntent = new Intent(context, RunningOldRecordingHistory.class);
                historyIntent.putExtra("runningType", 4);
                startActivity(historyIntent);
            }

        });

        LinearLayout run1600Linear = findViewById(R.id.run_1600_layout);

        run1600Linear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent historyIntent = new Intent(context, RunningOldRecordingHistory.class);
                historyIntent.putExtra("runningType", 5);
                startActivity(historyIntent);
            }

        });

        LinearLayout run3200Linear = findViewById(R.id.run_3200_layout);

        run3200Linear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent historyIntent = new Intent(context, RunningOldRecordingHistory.class);
                historyIntent.putExtra("runningType", 6);
                startActivity(historyIntent);
            }

        });

        // The remote row sends 10 rather than the next value, 7, which leaves a gap after 6.
        LinearLayout run_remoteLinear = findViewById(R.id.run_remote_layout);

        run_remoteLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent historyIntent = new Intent(context, RunningOldRecordingHistory.class);
                historyIntent.putExtra("runningType", 10);
                startActivity(historyIntent);
            }

        });

    }

    /**
     * Sends the toolbar's up arrow to onBackPressed and returns true to mark the item as handled.
     * Other items go to the superclass.
     */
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
