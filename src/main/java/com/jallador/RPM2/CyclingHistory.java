/*
 * Lists cycling exercise categories and opens CyclingRecordingHistory for the one tapped, passing
 * a code in the cyclingType extra: 0 for distance, 1 for interval, 2 for sprint, 3 for time trial
 * and 11 for the remote entry. Codes 0 to 3 match the exercise_id titles used by
 * CyclingForceDashboard. As in that screen, the insole delegate is registered only when the stored
 * demo preference is off, and the toolbar's up arrow goes back.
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

public class CyclingHistory extends Rpm2Activity {

    SharedPreferences prefs;
    String demoModeKey;

    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is set before super.onCreate and is later captured by the click listeners as
        // each Intent's source.
        context = CyclingHistory.this;
        super.onCreate(savedInstanceState);

        // The layout must contain every view id looked up below. A missing id returns null, and
        // the following setTypeface or setOnClickListener call then throws.
        setContentView(R.layout.history_cycling);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor((Color.WHITE));

        /*get shared preferences*/
        prefs = context.getSharedPreferences("com.jallador.RPM2", 0);
        // This is the same preference file and key that CyclingForceDashboard reads, so both
        // screens see the same demo setting.
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        // register Insole delegate manager
        if (!prefs.getBoolean(this.demoModeKey, false)) {
            InsoleManager.getInstance(context).setDelegate(context, this);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Cycling History");


        //Set font
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        TextView cdText = (TextView) findViewById(R.id.cdText);
        TextView ciText = (TextView) findViewById(R.id.ciText);
        TextView csText = (TextView) findViewById(R.id.csText);
        TextView ctText = (TextView) findViewById(R.id.ctText);
        TextView remoteText = (TextView) findViewById(R.id.remoteText);


        cdText.setTypeface(custom_font);
        ciText.setTypeface(custom_font);
        csText.setTypeface(custom_font);
        ctText.setTypeface(custom_font);
        remoteText.setTypeface(custom_font);

        LinearLayout cyclingDistance = (LinearLayout) findViewById(R.id.cycling_distance_layout);
        LinearLayout cyclingInterval = (LinearLayout) findViewById(R.id.cycling_interval_layout);
        LinearLayout cyclingSprint = (LinearLayout) findViewById(R.id.cycling_sprint_layout);
        LinearLayout cyclingTimeTrial = (LinearLayout) findViewById(R.id.cycling_time_trial_layout);
        LinearLayout cyclingRemote = (LinearLayout) findViewById(R.id.cycling_remote_layout);

        // Each tap builds a fresh Intent and starts a new history screen carrying that row's code.
        cyclingDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CyclingRecordingHistory.class);
                intent.putExtra("cyclingType", 0);
                startActivity(intent);
            }
        });

        cyclingInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CyclingRecordingHistory.class);
                intent.putExtra("cyclingType", 1);
                startActivity(intent);
            }
        });


        cyclingSprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CyclingRecordingHistory.class);
                intent.putExtra("cyclingType", 2);
                startActivity(intent);
            }
        });
        cyclingTimeTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CyclingRecordingHistory.class);
                intent.putExtra("cyclingType", 3);
                startActivity(intent);
            }
        });

        cyclingRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CyclingRecordingHistory.class);
                // The remote entry uses code 11 rather than continuing the 0 to 3 sequence of
                // exercise types.
                intent.putExtra("cyclingType", 11);
                startActivity(intent);
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the up arrow is handled here. Any other item falls through to the superclass.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }
}
