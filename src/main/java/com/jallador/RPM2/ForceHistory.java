/*
 * Shows a choice of two exercise types and opens ForceRecordingHistory for the one tapped, passing
 * its code in the "forceType" extra. Outside demo mode it also registers itself with the insole
 * manager, and the home button goes back through onBackPressed.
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

public class ForceHistory extends Rpm2Activity {
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Force History");
        Typeface tekoFont = Typeface.createFromAsset(
                getAssets(), "fonts/Teko-Regular.ttf");
        TextView hsTextView = (TextView) this.findViewById(R.id.hsText);
        TextView sTextView = (TextView) this.findViewById(R.id.sText);

        hsTextView.setTypeface(tekoFont);
        sTextView.setTypeface(tekoFont);

        SharedPreferences prefs = context.getSharedPreferences("com.jallador.RPM2",
                Context.MODE_PRIVATE);
        String demoModeKey = "com.jallador.RPM2.prefs_demo";
        // Reads the same preference file and demo key as the dashboard; a missing flag counts as
        // real data, so the activity registers with the insole manager.
        if (!prefs.getBoolean(demoModeKey, false)) {
            InsoleManager insoleManager = InsoleManager.getInstance(context);
            insoleManager.setDelegate(context, this);
        }

        LinearLayout halfSquatHistory = (LinearLayout) this.findViewById(R.id.half_squat_layout);
        halfSquatHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type codes match the dashboard's exercise names, with 0 as Half Squat and 1
                // as Standing.
                Intent intent = new Intent(context, ForceRecordingHistory.class);
                //0 for Half Squat
                intent.putExtra("forceType", 0);
                startActivity(intent);
            }
        });

        LinearLayout standingHistory = (LinearLayout) this.findViewById(R.id.standing_layout);
        standingHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ForceRecordingHistory.class);
                //1 for Standing
                intent.putExtra("forceType", 1);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            //if home button is pressed
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
