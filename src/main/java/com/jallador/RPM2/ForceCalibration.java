/*
 * Handles the first step of force calibration. It reads a whole-number weight from the input
 * field, saves it in shared preferences, then opens ForceCalibrationRight. This activity finishes
 * itself so going back skips it, and a tap with unusable input does nothing. Insole delegate
 * registration is skipped in demo mode.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

public class ForceCalibration extends Rpm2Activity {
    /**
     * Both reference this activity so the button's anonymous listener can start the next screen
     * and finish this one.
     */
    final Context context = this;
    AppCompatActivity activity = this;
    SharedPreferences prefs;
    String calibrationWeightKey;
    TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycling_weight_calibration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // set toolbar color and/or setting custom actionbar
        toolbar.setTitleTextColor(Color.WHITE);
        //Create back button and title in action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Calibration: Force");

        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        // The preference key the calibration weight is written under.
        calibrationWeightKey = "com.jallador.RPM2.calibration_weight";

        if (!prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            InsoleManager mInsoleManager;
            mInsoleManager = InsoleManager.getInstance(context);
            mInsoleManager.setDelegate(context, this);
        }

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ForceCalibrationRight.class);

                // The field is looked up on each tap, so whatever text is current at that moment
                // is used.
                EditText weightInput = (EditText) findViewById(R.id.weightInput);

                int weight;
                try {
                    // parseInt accepts "70" or "-5" but throws for empty text, "70.5", or values
                    // beyond int range. Any of these leaves the screen open with nothing saved.
                    weight = Integer.parseInt(weightInput.getText().toString());
                } catch (NumberFormatException e) {
                    // Ignore the tap until a valid weight is entered
                    return;
                }
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the next screen can already read the weight.
                prefs.edit().putInt(calibrationWeightKey, weight).apply();
                startActivity(intent);
                // Finishing after starting the next step removes this screen from the back stack.
                activity.finish();
            }
        });

        infoText = (TextView) findViewById(R.id.info_text);

        nextButton.setTypeface(font);
        infoText.setTypeface(font);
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
