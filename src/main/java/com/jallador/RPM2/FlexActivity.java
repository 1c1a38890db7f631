/*
 * Presents six flexibility exercises as tappable rows and starts a recording screen for the one
 * the user picks. Each row's listener opens FlexRecordingActivity with an int extra "flexType"
 * from 0 to 5 that names the exercise. When the demo flag in shared preferences is off, the
 * activity passes itself to the InsoleManager instance as its delegate before the rows are wired.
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

public class FlexActivity extends Rpm2Activity {
    /**
     * Holds the activity itself so the anonymous click listeners below can build Intents without
     * writing FlexActivity.this.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;

        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below; otherwise those calls
        // return null and the setTypeface and setOnClickListener calls would throw
        // NullPointerException.
        setContentView(R.layout.activity_flexibility);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        // getSupportActionBar only returns this toolbar after setSupportActionBar above, so these
        // two steps must stay in this order.
        ActionBar activityActionBar = getSupportActionBar();
        activityActionBar.setDisplayHomeAsUpEnabled(true);
        activityActionBar.setHomeButtonEnabled(true);

        activityActionBar.setTitle("Flexibility");

        // The same preference file and demo key are read by the other flexibility screens; a
        // missing key counts as false, meaning device mode.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);

        String demoModeKey = "com.jallador.RPM2.prefs_demo";
        if (!prefs.getBoolean(demoModeKey, false))
        {
            // In device mode the activity is handed to the InsoleManager obtained through
            // getInstance, with both the context and the activity passed in.
            InsoleManager im = InsoleManager.getInstance(context);
            im.setDelegate(context, this);
        }
        // One Typeface is loaded from assets and shared by all six row labels rather than loaded
        // once per label.
        Typeface tekoFont = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        TextView heText = findViewById(R.id.heText);
        TextView hfText = findViewById(R.id.hfText);
        TextView haText = findViewById(R.id.haText);
        TextView keText = findViewById(R.id.keText);
        TextView trText = findViewById(R.id.trText);
        TextView hrText = findViewById(R.id.hrText);

        heText.setTypeface(tekoFont);
        hfText.setTypeface(tekoFont);
        haText.setTypeface(tekoFont);
        keText.setTypeface(tekoFont);
        trText.setTypeface(tekoFont);
        hrText.setTypeface(tekoFont);

        LinearLayout hip_extension = findViewById(R.id.hip_extension_layout);
        hip_extension.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingActivity.class);
                // Exercise codes used by every row: 0 hip extension, 1 hip flexion, 2 hip
                // abduction, 3 knee extension, 4 toe raise, 5 heel raise; the dashboard maps the
                // same numbers back to these names.
                i.putExtra("flexType", 0);
                startActivity(i);
            }
        });

        LinearLayout hip_flexion = findViewById(R.id.hip_flexion_layout);
        hip_flexion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingActivity.class);
                i.putExtra("flexType", 1);
                startActivity(i);
            }
        });

        LinearLayout hip_abduction = findViewById(R.id.hip_abduction_layout);
        hip_abduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingActivity.class);
                i.putExtra("flexType", 2);
                startActivity(i);
            }
        });

        LinearLayout knee_extension = findViewById(R.id.knee_extension_layout);
        knee_extension.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingActivity.class);
                i.putExtra("flexType", 3);
                startActivity(i);
            }
        });

        LinearLayout toe_raise = findViewById(R.id.toe_raise_layout);
        toe_raise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingActivity.class);
                i.putExtra("flexType", 4);
                startActivity(i);
            }
        });

        LinearLayout heel_raise = findViewById(R.id.heel_raise_layout);
        heel_raise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FlexRecordingActivity.class);
                i.putExtra("flexType", 5);
                startActivity(i);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the up arrow enabled in onCreate; it is consumed here by returning
        // true, and every other item goes to the superclass.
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
