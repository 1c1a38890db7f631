/*
 * Shows the same six-exercise list as the recording menu, but each tap opens FlexRecordingHistory
 * to browse past results for that exercise. Each row's listener passes an int extra "flexType"
 * from 0 to 5 naming the exercise. As on the other flexibility screens, the activity passes itself
 * to the InsoleManager instance as its delegate unless the demo flag in shared preferences is set.
 * The toolbar's up arrow is routed back through onBackPressed.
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

public class FlexHistory extends Rpm2Activity {
    /**
     * Holds the activity so the anonymous listeners below can construct Intents from it.
     */
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;

        super.onCreate(savedInstanceState);
        // Reuses the activity_flexibility layout, so the view ids looked up below are the same
        // ones FlexActivity uses.
        setContentView(R.layout.activity_flexibility);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        ActionBar activityActionBar = getSupportActionBar();
        // Unlike FlexActivity, setHomeButtonEnabled is not called here; setDisplayHomeAsUpEnabled
        // alone shows the up arrow handled in onOptionsItemSelected.
        activityActionBar.setDisplayHomeAsUpEnabled(true);

        activityActionBar.setTitle("Flexibility");

        // One Typeface from assets is shared by all six row labels.
        Typeface varela = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        TextView hext = findViewById(R.id.heText);
        TextView hfxt = findViewById(R.id.hfText);
        TextView haxt = findViewById(R.id.haText);
        TextView kext = findViewById(R.id.keText);
        TextView trxt = findViewById(R.id.trText);
        TextView hrxt = findViewById(R.id.hrText);

        hext.setTypeface(varela);
        hfxt.setTypeface(varela);
        haxt.setTypeface(varela);
        kext.setTypeface(varela);
        trxt.setTypeface(varela);
        hrxt.setTypeface(varela);

        // The demo flag is read only after the labels are styled here, whereas FlexActivity checks
        // it before; either order works because the two steps share nothing.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);


        // A missing key reads as false, so by default the activity registers with InsoleManager.
        String demoModeKey = "com.jallador.RPM2.prefs_demo";
        if (!prefs.getBoolean(demoModeKey, false))
        {
            InsoleManager im = InsoleManager.getInstance(context);
            im.setDelegate(context, this);
        }

        LinearLayout hip_extension = findViewById(R.id.hip_extension_layout);
        hip_extension.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingHistory.class);
                // The same exercise codes as the recording menu, 0 hip extension through 5 heel
                // raise, so history and recordings agree on each exercise.
                i.putExtra("flexType", 0);
                startActivity(i);
            }
        });

        LinearLayout hip_flexion = findViewById(R.id.hip_flexion_layout);
        hip_flexion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingHistory.class);
                i.putExtra("flexType", 1);
                startActivity(i);
            }
        });

        LinearLayout hip_abduction = findViewById(R.id.hip_abduction_layout);
        hip_abduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingHistory.class);
                i.putExtra("flexType", 2);
                startActivity(i);
            }
        });

        LinearLayout knee_extension = findViewById(R.id.knee_extension_layout);
        knee_extension.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingHistory.class);
                i.putExtra("flexType", 3);
                startActivity(i);
            }
        });

        LinearLayout toe_raise = findViewById(R.id.toe_raise_layout);
        toe_raise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingHistory.class);
                i.putExtra("flexType", 4);
                startActivity(i);
            }
        });

        LinearLayout heel_raise = findViewById(R.id.heel_raise_layout);
        heel_raise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingHistory.class);
                i.putExtra("flexType", 5);
                startActivity(i);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow is consumed by returning true after onBackPressed; every other item goes to
        // the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
