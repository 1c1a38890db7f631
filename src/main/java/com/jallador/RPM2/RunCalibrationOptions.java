/*
 * Offers two calibration routes: tapping the step row opens RunningCalibration, tapping the force
 * row opens RunningForceCalibration, and the toolbar's home arrow acts as Back.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

public class RunCalibrationOptions extends Rpm2Activity
{
    /**
     * Set to this activity so the click listeners can build their intents.
     */
    Context context;
    TextView stepText;
    TextView forceText;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_running_calibration_options);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        stepText = (TextView) findViewById(R.id.step_text);
        forceText = (TextView) findViewById(R.id.force_text);
        stepText.setTypeface(font);
        forceText.setTypeface(font);

        // Shows the up arrow, whose press onOptionsItemSelected turns into a Back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout stepLayout = (LinearLayout) findViewById(R.id.step_layout);
        stepLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This screen is not finished, so Back from either calibration screen returns
                // here.
                Intent intent = new Intent(context,RunningCalibration.class);
                startActivity(intent);
            }
        });

        LinearLayout forceLayout = (LinearLayout) findViewById(R.id.force_layout);
        forceLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context,RunningForceCalibration.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch(item.getItemId()){
            // The home item calls onBackPressed, so the arrow returns to the previous screen on
            // the stack; any other item goes to the superclass.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
