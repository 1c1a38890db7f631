/*
 * Lets the user turn running power mode on or off and keeps the choice as a boolean in the app's
 * private preferences file under a fixed key. onCreate sets up the toolbar and the Teko font,
 * loads the stored flag into the switch, and saves each change back. The up arrow returns to the
 * previous screen.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

public class RunningOptions extends Rpm2Activity {

    Context context;
    SharedPreferences prefs;
    String runPowerKey;
    String runMetronomeKey;
    String runMetronomeBeatsKey;
    Switch powerToggle;
    TextView powerToggleText;
    TextView metroToggleText;
    TextView powerText;
    TextView bpmText;
    TextView metroText;
    EditText metroBeats;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_running_options);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        runPowerKey = "com.jallador.RPM2.run_power_mode";
        runMetronomeKey = "com.jallador.RPM2.run_metronome_mode";
        runMetronomeBeatsKey = "com.jallador.RPM2.run_metronome_beats";
        // The insole manager gets this screen as its delegate only when the demo flag is off. A
        // missing flag counts as off.
        if (!prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)){
            InsoleManager.getInstance(context).setDelegate(context, this);
        }

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        powerText = findViewById(R.id.power_text);
        powerToggleText = findViewById(R.id.power_toggle_text);
        powerText.setTypeface(font);
        powerToggleText.setTypeface(font);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Running Options");

        powerToggle = findViewById(R.id.power_toggle);
        // With no stored value the switch starts checked, so power mode counts as on until the
        // user turns it off.
        powerToggle.setChecked(prefs.getBoolean(runPowerKey, true));
        powerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() queues the write and returns at once. Each flip of the switch overwrites
                // the one stored boolean.
                prefs.edit().putBoolean(runPowerKey, isChecked).apply();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The toolbar's up arrow arrives as android.R.id.home and acts like the back button.
            // Every other item goes to the superclass.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
