/*
 * Reads a whole number from the input field and stores it in shared preferences under the running
 * calibration weight key. It then opens ForceCalibrationRightRunning and finishes this screen.
 * Outside demo mode it also passes itself to InsoleManager's setDelegate.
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

public class RunningForceCalibration extends Rpm2Activity{

    final Context context = this;
    SharedPreferences prefs;
    TextView infoText;
    String calibrationWeightKey;
    /**
     * Held so the anonymous click listener can finish this activity.
     */
    AppCompatActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycling_weight_calibration);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        myToolbar.setTitleTextColor(Color.WHITE);

        //setting back button!
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Running Force");


        prefs = context.getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);
        calibrationWeightKey = "com.jallador.RPM2.calibration_weight_running";

        boolean demoMode = prefs.getBoolean("com.jallador.RPM2.prefs_demo", false);

        // Demo mode leaves InsoleManager untouched.
        if(!demoMode) {
            InsoleManager.getInstance(context).setDelegate(context, this);
        }

        //getting textface
        final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        // Set next button
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                Intent forceCalibRightIntent = new Intent(context, ForceCalibrationRightRunning.class);


                EditText weightIn;
                weightIn = findViewById(R.id.weightInput);
                // The field takes digits only and must hold a whole number; empty text is
                // ignored and the user stays on this screen.
                int weightValue;
                try {
                    // Integer.parseInt also rejects numbers outside the int range, which end the
                    // click the same way as empty text.
                    weightValue = Integer.parseInt(weightIn.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }

                // apply writes to disk in the background but updates the in-memory value at once,
                // so the next screen already reads the new number.
                prefs.edit().putInt(calibrationWeightKey, weightValue).apply();

                startActivity(forceCalibRightIntent);
                // Because this screen is finished, back from the next screen does not return to
                // this form.
                activity.finish();

            }
        });

        infoText = findViewById(R.id.info_text);
        nextButton.setTypeface(tf);
        infoText.setTypeface(tf);

    }




    //Back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {

            onBackPressed();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
