/*
 * Shows a menu of four cycling workouts, where each row starts CyclingRecordingActivity with an
 * integer cyclingType extra from 0 to 3. Outside demo mode the screen registers itself with
 * InsoleManager as the delegate, so insole updates reach it while it is shown. The toolbar's up
 * arrow is routed to the normal back behaviour.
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

public class CyclingActivity extends Rpm2Activity {

    Context context;
    String demoModeKey;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        context = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cycling);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        // Reads the same preference file and demo key that ConnectActivity writes: true after the
        // demo button, false once both insoles have reported ready.
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        //add the callback to allow insoles to update this as it starts to process data
        if(!prefs.getBoolean(demoModeKey, false))
            InsoleManager.getInstance(context).setDelegate(context, this);

        // The font is loaded once and applied in turn to each of the four workout labels.
        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/Teko-Regular.ttf" );

        TextView statementText;

        statementText = ((TextView)findViewById(R.id.cdText));
        statementText.setTypeface(font);

        statementText = ((TextView)findViewById(R.id.ciText));
        statementText.setTypeface(font);

        statementText = ((TextView)findViewById(R.id.csText));
        statementText.setTypeface(font);

        statementText = ((TextView)findViewById(R.id.ctText));
        statementText.setTypeface(font);


        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Cycling");

        ((LinearLayout)findViewById(R.id.cycling_distance_layout)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, CyclingRecordingActivity.class);
                    // cyclingType values: 0 for distance, 1 for interval, 2 for sprint and 3 for
                    // time trial, matching the row each listener is attached to.
                    intent.putExtra("cyclingType", 0);
                    startActivity(intent);
                }
        });
        ((LinearLayout)findViewById(R.id.cycling_interval_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CyclingRecordingActivity.class);
                intent.putExtra("cyclingType", 1);
                startActivity(intent);
            }
        });
        ((LinearLayout)findViewById(R.id.cycling_sprint_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CyclingRecordingActivity.class);
                intent.putExtra("cyclingType", 2);
                startActivity(intent);
            }
        });
        ((LinearLayout)findViewById(R.id.cycling_time_trial_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CyclingRecordingActivity.class);
                intent.putExtra("cyclingType", 3);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home id comes from the up arrow enabled in onCreate; it acts as back and consumes
        // the event, while other items go to the superclass.
        if(item.getItemId() == android.R.id.home)
            onBackPressed();
        else
            return super.onOptionsItemSelected(item);

        return true;
    }
}
