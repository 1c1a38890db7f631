/*
 * Collects the calibration weight before the cycling measurement. The Next button parses the field
 * as an integer, stores it in shared preferences under the key that CyclingCalibrationRight reads,
 * and opens that screen. Outside demo mode it also registers itself as the insole delegate.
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
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

public class CyclingCalibrationWeight extends Rpm2Activity {

    TextView infoText;

    String calibrationWeightKey;
    String demoModeKey;

    final Context context = this;

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycling_weight_calibration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE); //set a color for your title

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Calibration: Cycling Calibration");


        prefs = context.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);

        calibrationWeightKey = "com.jallador.RPM2.calibration_weight";

        prefs = context.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);

        demoModeKey = "com.jallador.RPM2.prefs_demo";
        // In demo mode no insoles are used, so no delegate is registered.
        if(!prefs.getBoolean(demoModeKey,false)) {
            InsoleManager.getInstance(context).setDelegate(context, this);
        }


        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(context, CyclingCalibrationRight.class);
                EditText weightInput = (EditText) findViewById(R.id.weightInput);
                String weightTxt = weightInput.getText().toString();

                // The field is parsed as a whole number. Text that is not an integer (an empty
                // field) keeps the user on this screen with nothing stored.
                int weightInt;
                try {
                    weightInt = Integer.parseInt(weightTxt);
                } catch (NumberFormatException e) {
                    return;
                }

                // Stored before the next screen starts, since that screen reads it in onCreate and
                // falls back to 100 when it is missing.
                prefs.edit().putInt(calibrationWeightKey, weightInt).apply();

                startActivity(i);

                // Finishing removes this screen from the back stack, so backing out of the next
                // screen does not return here.
                finish();

            }
        });

        infoText = (TextView) findViewById((R.id.info_text));

        nextButton.setTypeface(font);
        infoText.setTypeface(font);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back key.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
