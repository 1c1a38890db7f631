/*
 * Lets the user pick one of two force exercises and opens ForceRecordingActivity for it. Tapping
 * the half-squat area sends "forceType" 0 and the standing area sends 1. The screen also registers
 * with InsoleManager unless demo mode is on, applies the Teko font to two labels, and handles
 * Up/Home as back.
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

public class ForceActivity extends Rpm2Activity {
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate so both click listeners can use it to build intents.
        this.context = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // set toolbar color and/or setting custom actionbar
        toolbar.setTitleTextColor(Color.WHITE);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        TextView hsText = (TextView) findViewById(R.id.hsText);
        TextView sText = (TextView) findViewById(R.id.sText);
        hsText.setTypeface(font);
        sText.setTypeface(font);

        SharedPreferences prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        // The demo flag defaults to false, so the insole delegate is registered unless demo mode
        // was switched on.
        if (!prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            InsoleManager mInsoleManager;
            mInsoleManager = InsoleManager.getInstance(context);
            mInsoleManager.setDelegate(context, this);
        }

        //Create back button and title in action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Force");

        LinearLayout halfSquatLayout = (LinearLayout) findViewById(R.id.half_squat_layout);
        halfSquatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ForceRecordingActivity.class);
                // Type 0 tells the recording screen this is the half squat.
                intent.putExtra("forceType", 0);
                startActivity(intent);

            }
        });

        LinearLayout standingLayout = (LinearLayout) findViewById(R.id.standing_layout);
        standingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ForceRecordingActivity.class);
                // Type 1 tells the recording screen this is the standing exercise.
                intent.putExtra("forceType", 1);
                startActivity(intent);
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up/Home behaves like the back button and is consumed here, and other items go to the
        // superclass.
        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
