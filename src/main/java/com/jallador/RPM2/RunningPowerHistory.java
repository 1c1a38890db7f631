/*
 * Shows a running history menu of seven tappable rows. Each row opens the recording history screen
 * with an integer in the "runningType" extra. onCreate sets up the toolbar and title, registers
 * with the insole manager unless demo mode is on, applies the Teko font to the row labels, and
 * then attaches one click listener per row. The type numbers run from 0 for the distance row up to
 * 6 for the row with id run_3200_layout, in the order the rows are wired below.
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

public class RunningPowerHistory extends Rpm2Activity {

    /**
     * Kept as a field because the anonymous click listeners need the activity as their Intent
     * context. Inside them, this refers to the listener.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        SharedPreferences prefs;
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        // In demo mode this screen is not registered as the insole manager's delegate. An absent
        // flag counts as not demo.
        if (!prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)){
            InsoleManager.getInstance(context).setDelegate(context, this);
        }

        // The font is loaded from the app's assets once and shared by all seven labels.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        TextView run_tv = (TextView)findViewById(R.id.run_distance_text);
        TextView run_r1 = (TextView)findViewById(R.id.r1Text);
        TextView run_r2 = (TextView)findViewById(R.id.r2Text);
        TextView run_r4 = (TextView)findViewById(R.id.r4Text);
        TextView run_r8 = (TextView)findViewById(R.id.r8Text);
        TextView run_r16 = (TextView)findViewById(R.id.r16Text);
        TextView run_r32 = (TextView)findViewById(R.id.run32Text);
        run_tv.setTypeface(font);
        run_r1.setTypeface(font);
        run_r2.setTypeface(font);
        run_r4.setTypeface(font);
        run_r8.setTypeface(font);
        run_r16.setTypeface(font);
        run_r32.setTypeface(font);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Running History");

        LinearLayout run_distanceHistory = (LinearLayout)findViewById(R.id.run_distance_layout);
        run_distanceHistory.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The rows differ only in their runningType value. Here it is 0, for the distance
                // row.
                Intent intent = new Intent(context, RunningRecordingHistory.class);
                intent.putExtra("runningType", 0);
                startActivity(intent);
            }
        });

        LinearLayout run100History = (LinearLayout)findViewById(R.id.run_100_layout);
        run100History.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(context, RunningRecordingHistory.class);
                // The value is 1 for the row with id run_100_layout, and it climbs by one per row
                // after that. The number, not the row's label text, is all that the started screen
                // receives.
                intent.putExtra("runningType", 1);
                startActivity(intent);
            }
        });

        LinearLayout run200History = (LinearLayout)findViewById(R.id.run_200_layout);
        run200History.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(context, RunningRecordingHistory.class);
                intent.putExtra("runningType", 2);
                startActivity(intent);
            }
        });

        LinearLayout run400History = (LinearLayout)findViewById(R.id.run_400_layout);
        run400History.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(context, RunningRecordingHistory.class);
                intent.putExtra("runningType", 3);
                startActivity(intent);
            }
        });

        LinearLayout run800History = (LinearLayout)findViewById(R.id.run_800_layout);
        run800History.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(context, RunningRecordingHistory.class);
                intent.putExtra("runningType", 4);
                startActivity(intent);
            }
        });

        LinearLayout run1600History = (LinearLayout)findViewById(R.id.run_1600_layout);
        run1600History.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(context, RunningRecordingHistory.class);
                intent.putExtra("runningType", 5);
                startActivity(intent);
            }
        });

        LinearLayout run3200History = (LinearLayout)findViewById(R.id.run_3200_layout);
        run3200History.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(context, RunningRecordingHistory.class);
                // 6 is the last value, for run_3200_layout. A new row would need a number that
                // none of the other six uses.
                intent.putExtra("runningType", 6);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The up arrow behaves like back and consumes the event. Other items fall through to
            // the superclass.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
