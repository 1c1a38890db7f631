/*
 * Runs a two-step ANT+ setup on the insoles and shows each step's progress. First it sends
 * calibration values for cycling or running mode, chosen by the ANTaction intent extra. Once the
 * right insole accepts them, it sends an enable message, and that message's confirmation ends the
 * flow. onCreate sends the first message. The response callbacks, which may run off the UI thread,
 * move the steps forward through shared boolean flags and post view changes with runOnUiThread.
 * Mode 0 skips calibration and sends enable messages straight away, and in demo mode nothing is
 * sent.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

/**
 * Extends Rpm2Activity so it can override antCalibrationResposne and antEnableResponse, the
 * callbacks that report each insole's reply.
 */
public class AntEnableActivity extends Rpm2Activity {

    ProgressBar transmit_progress, enable_progress;
    LinearLayout antTextLayout, antTransmitLayout, antEnableLayout, installBtn;
    TextView antText, transmittingText, transmittingStatus, enableText,
            enableStatus, installText, textLabel;

    SharedPreferences prefs;
    int antMode;
    /**
     * The CaliGood and EnableGood pairs record per-insole success, but only the right-insole flags
     * are checked to move on. allowedToLeave gates the Up button in onOptionsItemSelected.
     */
    boolean leftCaliGood, rightCaliGood, leftEnableGood, rightEnableGood, allowedToLeave;
    /**
     * These are SharedPreferences keys assigned in onCreate. Multipliers are read with a default
     * of 1.0 and offsets with a default of 0.0.
     */
    String caliMultiL1, caliMultiL2, caliMultiR1, caliMultiR2;
    String caliOffSL1, caliOffSL2, caliOffSR1, caliOffSR2;
    String crankCyclingKey, runPowerKey;
    String caliValueRightKey, caliValueLeftKey;
    String caliMinRightKey, caliMinLeftKey;
    String stepDistanceKey;
    Intent intent;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent = getIntent();
        context = AntEnableActivity.this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ant_enable);

        // Set up Toolbar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        // Set all fonts to Teko font
        Typeface teko_font = Typeface.createFromAsset(
                getAssets(),
                "fonts/Teko-Regular.ttf");

        // Reset some values
        leftCaliGood = false;
        rightCaliGood = false;
        leftEnableGood = false;
        rightEnableGood = false;
        allowedToLeave = false;

        // Get all the progress bars
        transmit_progress = findViewById(R.id.circle_transmit);
        enable_progress = findViewById(R.id.circle_enable);

        // Get all text views and set fonts
        antText = findViewById(R.id.ant_text);
        transmittingText = findViewById(R.id.transmitting_text);
        transmittingStatus = findViewById(R.id.transmitting_status);
        enableText = findViewById(R.id.enable_text);
        enableStatus = findViewById(R.id.enable_status);
        installText = findViewById(R.id.install_text);
        textLabel = findViewById(R.id.text_label);

        antText.setTypeface(teko_font);
        transmittingText.setTypeface(teko_font);
        transmittingStatus.setTypeface(teko_font);
        enableText.setTypeface(teko_font);
        enableStatus.setTypeface(teko_font);
        installText.setTypeface(teko_font);
        textLabel.setTypeface(teko_font);

        // Set up constants
        caliMultiL1 = "com.jallador.RPM2.multiplier_left_1";
        caliMultiL2 = "com.jallador.RPM2.multiplier_left_2";
        caliMultiR1 = "com.jallador.RPM2.multiplier_right_1";
        caliMultiR2 = "com.jallador.RPM2.multiplier_right_2";
        caliOffSL1 = "com.jallador.RPM2.offset_left_1";
        caliOffSL2 = "com.jallador.RPM2.offset_left_2";
        caliOffSR1 = "com.jallador.RPM2.offset_right_1";
        caliOffSR2 = "com.jallador.RPM2.offset_right_2";
        crankCyclingKey = "com.jallador.RPM2.cycling_crank";
        caliValueRightKey = "com.jallador.RPM2.cali_right_value_running";
        caliValueLeftKey = "com.jallador.RPM2.cali_left_value_running";
        caliMinRightKey = "com.jallador.RPM2.cali_right_min_running";
        caliMinLeftKey = "com.jallador.RPM2.cali_left_min_running";
        stepDistanceKey = "com.jallador.RPM2.stepdistance";

        // Hide progress check marks
        transmittingStatus.setVisibility(View.INVISIBLE);
        enableStatus.setVisibility(View.INVISIBLE);

        // Get layouts and set visibility status
        antTransmitLayout = findViewById(R.id.ant_transmit);
        antEnableLayout = findViewById(R.id.ant_enable);
        antTextLayout = findViewById(R.id.text_layout);
        // The enable row and the message area stay hidden until the calibration step reports a
        // result.
        antEnableLayout.setVisibility(View.INVISIBLE);
        antTextLayout.setVisibility(View.INVISIBLE);

        // Get intent mode (enable or disable)
        antMode = intent.getIntExtra("ANTaction", 0);

        // If mode is 0, we are disabling ANT+
        if (antMode == 0) {
            // A missing ANTaction extra reads as 0, meaning disable. With no calibration to send,
            // the transmit row is marked OK at once and the enable spinner is shown, so the screen
            // opens on the second step. Values 1 and 2 take the calibration branches below; any
            // other value goes to the direct enable-message branch, but only 0 gets this
            // pre-advanced layout.
            transmittingStatus.setVisibility(View.VISIBLE);
            transmittingStatus.setText("OK");
            transmit_progress.setVisibility(View.INVISIBLE);
            enable_progress.setVisibility(View.VISIBLE);
            enableText.setText("Disable ANT+");
            enableText.setVisibility(View.VISIBLE);
            antEnableLayout.setVisibility(View.VISIBLE);
        }

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        // Pressing the Up arrow enabled here is handled in onOptionsItemSelected, which may ignore
        // it.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Enabling ANT+");

        // Set up install button
        installBtn = findViewById(R.id.install_button);
        // The install button opens AntInstallActivity. It stays hidden until
        // calibrationUploadFailed or antEnableFailed shows it.
        installBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AntInstallActivity.class);
                startActivity(intent);
            }
        });
        installBtn.setVisibility(View.INVISIBLE);

        // Run power mode
        prefs = context.getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);
        // The same preferences file holds the demo flag, the crank index, the calibration values
        // and the step distance read below.
        runPowerKey = "com.jallador.RPM2.run_power_mode";

        // The demo flag defaults to false, so the real insole path runs unless demo mode has been
        // stored.
        if (!prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            // Not in DEMO mode
            // Inform InsoleManager about this activity
            InsoleManager.getInstance(context).setDelegate(context, AntEnableActivity.this);

            // Send messages
            if (antMode == 1) {
                // Cycling mode
                int currentIndex = prefs.getInt(crankCyclingKey, 6);
                // Index 1 gives 0.16, and each step up to index 8 adds 0.0025; index 8 gives
                // 0.1775. Index 9, or any other value including 0 and negatives, falls to the 0.18
                // branch. With nothing stored, the default index 6 gives 0.1725.
                float crankLength;
                if(currentIndex == 1){
                    crankLength = 0.16f;
                } else if(currentIndex == 2){
                    crankLength = 0.1625f;
                } else if(currentIndex == 3){
                    crankLength = 0.165f;
                } else if(currentIndex == 4){
                    crankLength = 0.1675f;
                } else if(currentIndex == 5){
                    crankLength = 0.17f;
                } else if(currentIndex == 6){
                    crankLength = 0.1725f;
                } else if(currentIndex == 7){
                    crankLength = 0.175f;
                } else if(currentIndex == 8){
                    crankLength = 0.1775f;
                } else {
                    crankLength = 0.18f;
                }

                // Get calibration data and send it to insoles
                float left1Multiplier = prefs.getFloat(caliMultiL1, 1.0f);
                // With no calibration stored, every multiplier reads 1.0 and every offset 0.0.
                float left2Multiplier = prefs.getFloat(caliMultiL2, 1.0f);
                float right1Multiplier = prefs.getFloat(caliMultiR1, 1.0f);
                float right2Multiplier = prefs.getFloat(caliMultiR2, 1.0f);

                float left1Offset = prefs.getFloat(caliOffSL1, 0.0f);
                float left2Offset = prefs.getFloat(caliOffSL2, 0.0f);
                float right1Offset = prefs.getFloat(caliOffSR1, 0.0f);
                float right2Offset = prefs.getFloat(caliOffSR2, 0.0f);

                // The right-side values go out with false as the first argument. The reply arrives
                // through antCalibrationResposne.
                InsoleManager.getInstance(context).sendAntCyclingCalibration(false,
                        right1Multiplier, right1Offset, right2Multiplier, right2Offset,
                        crankLength);
            }
            else if (antMode == 2) {
                // Running mode
                float stepDistance = prefs.getFloat(stepDistanceKey, 2.032f);

                // Get calibration data and send it to insoles
                float leftSlope = prefs.getFloat(caliValueLeftKey, 1.0f);
                // Running calibration uses the value keys as slopes and the min keys as offsets,
                // defaulting to 1.0 and 0.0. Step distance defaults to 2.032 when unset.
                float leftOffset = prefs.getFloat(caliMinLeftKey, 0.0f);
                float rightSlope = prefs.getFloat(caliValueRightKey, 1.0f);
                float rightOffset = prefs.getFloat(caliMinRightKey, 0.0f);

                // The right-side running values go out with false as the first argument, and the
                // reply comes back through antCalibrationResposne.
                InsoleManager.getInstance(context).sendAntRunningCalibration(false,
                        rightSlope, rightOffset, stepDistance);

            } else {
                // Disable
                InsoleManager.getInstance(AntEnableActivity.this).sendAntEnableMessage(true, 100, antMode);
                // Disabling needs no calibration, so an enable message goes out twice: first with
                // true, then with false as the first argument, each with 100 and the current mode.
                // antEnableResponse handles the replies.
                InsoleManager.getInstance(AntEnableActivity.this).sendAntEnableMessage(false, 100, antMode);
            }

        }
        else {
            // In DEMO mode
            allowedToLeave = true;
            // In demo mode nothing is sent to the insoles, so leaving is allowed at once and the
            // progress rows are replaced by the notice.
            antTransmitLayout.setVisibility(View.INVISIBLE);
            antTextLayout.setVisibility(View.VISIBLE);
            textLabel.setText("Cannot use ANT+ in DEMO-mode");
            textLabel.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While allowedToLeave is false, the Up press is consumed by returning true without
        // navigating. In this activity the flag is set only in demo mode and when the right insole
        // confirms the enable step.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (allowedToLeave) {
                    onBackPressed();
                }
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void antCalibrationResposne(boolean leftInsole, boolean success) {
        // Check if ANT+ parameters were received OK
        if(leftInsole) {
            // A failure from either side shows the calibration failure UI. Only rightCaliGood is
            // checked below to continue.
            if(success) {
                leftCaliGood = true;
            } else {
                calibrationUploadFailed();
            }
        } else {
            if(success) {
                rightCaliGood = true;
            } else {
                calibrationUploadFailed();
            }
        }

        // When the right insole parameters have been uploaded we continue
        if(rightCaliGood) {

            // After a right-side failure rightCaliGood stays false, so no enable message is sent.
            // On success, the view changes are posted to the UI thread because this callback may
            // arrive on another thread. The enable message then goes out with false as the first
            // argument, and its reply reaches antEnableResponse.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hide transmit progress bar and show check mark
                    transmit_progress.setVisibility(View.INVISIBLE);
                    transmittingStatus.setText("OK");
                    transmittingStatus.setVisibility(View.VISIBLE);

                    // Make enable progress visible
                    enable_progress.setVisibility(View.VISIBLE);
                    enableStatus.setVisibility(View.INVISIBLE);
                    antEnableLayout.setVisibility(View.VISIBLE);
                }
            });

            // Send ANT+ enable messages
            InsoleManager.getInstance(AntEnableActivity.this).sendAntEnableMessage(false, 100, antMode);

        }
    }

    /**
     * Marks the transmit step FAIL and offers the install button. allowedToLeave is not changed
     * here.
     */
    public void calibrationUploadFailed() {
        // Show error through UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transmit_progress.setVisibility(View.INVISIBLE);
                transmittingStatus.setText("FAIL");
                transmittingStatus.setVisibility(View.VISIBLE);
                textLabel.setText("Failure, ANT+ is not available on your insoles. Would you like to attempt to install it?");
                antTextLayout.setVisibility(View.VISIBLE);
                textLabel.setVisibility(View.VISIBLE);
                installBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * This mirrors antCalibrationResposne for the second step. A failure from either side shows
     * the enable failure, and only a right-side success finishes the flow. When that happens,
     * allowedToLeave is set on the callback thread, outside the posted Runnable, so the Up button
     * works from then on.
     */
    @Override
    public void antEnableResponse(boolean leftInsole, boolean success) {
        // Check if ANT+ enabling was received OK
        if(leftInsole) {
            if(success) {
                leftEnableGood = true;
            } else {
                antEnableFailed();
            }
        } else {
            if(success) {
                rightEnableGood = true;
            } else {
                antEnableFailed();
            }
        }

        // When the right insole reports that ANT+ has been enabled
        if(rightEnableGood) {
            // Update text
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hide enable progress bar and show check mark
                    enable_progress.setVisibility(View.INVISIBLE);
                    enableStatus.setText("OK");
                    enableStatus.setVisibility(View.VISIBLE);

                    // Inform user
                    if(antMode != 0){
                        // Any nonzero mode counts as enabling for the success text, and mode 0
                        // reports the disable.
                        textLabel.setText("Success, ANT+ enabled. Performing any exercise from the RPM2 app will disable ANT+.");
                    } else {
                        textLabel.setText("Success, ANT+ disabled.");
                    }
                    textLabel.setVisibility(View.VISIBLE);
                    antTextLayout.setVisibility(View.VISIBLE);
                }
            });

            // Allow user to leave this page
            allowedToLeave = true;
        }


    }

    /**
     * Shows the same failure text and install offer as calibrationUploadFailed, but on the enable
     * row.
     */
    public void antEnableFailed() {
        // Show error through UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enable_progress.setVisibility(View.INVISIBLE);
                enableStatus.setText("FAIL");
                enableStatus.setVisibility(View.VISIBLE);
                textLabel.setText("Failure, ANT+ is not available on your insoles. Would you like to attempt to install it?");
                antTextLayout.setVisibility(View.VISIBLE);
                textLabel.setVisibility(View.VISIBLE);
                installBtn.setVisibility(View.VISIBLE);
            }
        });
    }
}
