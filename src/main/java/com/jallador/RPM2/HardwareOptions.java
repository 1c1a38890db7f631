/*
 * Shows per-insole firmware version, memory in use and battery level, and offers buttons to put
 * both insoles into deep sleep or to rename them. onCreate reads the "prefs_demo" preference
 * twice. The first read fills the six value boxes with either "Demo mode" or values from the
 * InsoleManager singleton. The second read chooses button handlers, which in demo mode only show
 * error dialogs. Outside demo mode the activity registers as InsoleManager's delegate; onCreate
 * ends by calling getInsertStatus, and statusRequestCallback rewrites one battery box on the UI
 * thread. The boolean passed to InsoleManager selects the insole, with true feeding the left boxes
 * and false the right.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

public class HardwareOptions extends Rpm2Activity {
    /**
     * Section headings; each left/right pair below is a label and its value box for one insole.
     */
    TextView firmwareText;
    TextView miuText;
    TextView batteryText;

    TextView leftFirmwareText;
    TextView leftFirmwareBox;
    TextView leftMiuText;
    TextView leftMiuBox;
    TextView leftBatteryText;
    TextView leftBatteryBox;

    TextView rightFirmwareText;
    TextView rightFirmwareBox;
    TextView rightMiuText;
    TextView rightMiuBox;
    TextView rightBatteryText;
    TextView rightBatteryBox;

    Switch powerToggle;
    EditText metroBeats;

    SharedPreferences prefs;
    String runPowerKey;
    String runMetronomeKey;
    String runMetronomeBeatsKey;
    Button sleepBtn;
    Button nameButton;
    Context context;
    /**
     * Last names typed in the rename dialog, filled when OK is pressed; both start empty.
     */
    private String left_text_holder;
    private String right_text_holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_hardware);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // Same preference file and demo key that ForceRecordingHistory reads.
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        runPowerKey = "com.jallador.RPM2.run_power_mode";
        runMetronomeKey = "com.jallador.RPM2.run_metronome_mode";
        runMetronomeBeatsKey = "com.jallador.RPM2.run_metronome_beats";
        left_text_holder = "";
        right_text_holder = "";
        // One typeface loaded from assets is applied to every label and box and to both buttons.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        firmwareText = findViewById(R.id.firmware_text);
        leftFirmwareText = findViewById(R.id.left_fw_text);
        leftFirmwareBox = findViewById(R.id.left_version_box);
        rightFirmwareText = findViewById(R.id.right_fw_text);
        rightFirmwareBox = findViewById(R.id.right_version_box);

        miuText = findViewById(R.id.memory_text);
        leftMiuText = findViewById(R.id.left_miu_text);
        leftMiuBox = findViewById(R.id.left_miu_box);
        rightMiuText = findViewById(R.id.right_miu_text);
        rightMiuBox = findViewById(R.id.right_miu_box);

        batteryText = findViewById(R.id.battery_text);
        leftBatteryText = findViewById(R.id.left_battery_text);
        leftBatteryBox = findViewById(R.id.left_battery_box);
        rightBatteryText = findViewById(R.id.right_battery_text);
        rightBatteryBox = findViewById(R.id.right_battery_box);

        firmwareText.setTypeface(font);
        leftFirmwareText.setTypeface(font);
        leftFirmwareBox.setTypeface(font);
        rightFirmwareText.setTypeface(font);
        rightFirmwareBox.setTypeface(font);

        miuText.setTypeface(font);
        leftMiuText.setTypeface(font);
        leftMiuBox.setTypeface(font);
        rightMiuText.setTypeface(font);
        rightMiuBox.setTypeface(font);

        batteryText.setTypeface(font);
        leftBatteryBox.setTypeface(font);
        rightBatteryBox.setTypeface(font);
        leftBatteryText.setTypeface(font);
        rightBatteryText.setTypeface(font);

        // Demo mode shows a placeholder in every box instead of asking InsoleManager.
        if(prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)){

            leftFirmwareBox.setText("Demo mode");
            rightFirmwareBox.setText("Demo mode");

            leftMiuBox.setText("Demo mode");
            rightMiuBox.setText("Demo mode");

            leftBatteryBox.setText("Demo mode");
            rightBatteryBox.setText("Demo mode");

        } else {

            // Registered as delegate only outside demo mode, before the values are read.
            InsoleManager.getInstance(context).setDelegate(context, this);

            // The "" + concatenation turns whatever InsoleManager returns, numeric or object, into
            // text for the box.
            leftFirmwareBox.setText("" +
                    InsoleManager.getInstance(context).getFirmwareVersion(true));
            rightFirmwareBox.setText("" +
                    InsoleManager.getInstance(context).getFirmwareVersion(false));

            leftMiuBox.setText("" +
                    InsoleManager.getInstance(context).getMemeoryInUse(true));
            rightMiuBox.setText("" +
                    InsoleManager.getInstance(context).getMemeoryInUse(false));

            leftBatteryBox.setText("" +
                    InsoleManager.getInstance(context).getBatteryLevel(true));
            rightBatteryBox.setText("" +
                    InsoleManager.getInstance(context).getBatteryLevel(false));

        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Hardware");
        // Both branches assign sleepBtn and nameButton, so the setTypeface calls after them
        // always have a button.
        if (prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            // The demo handlers never touch InsoleManager; each one only opens a cancelable error
            // dialog.
            sleepBtn = findViewById(R.id.sleepButton);
            sleepBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Error");
                    builder.setMessage("Cannot use deep sleep in demo mode").setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            nameButton = findViewById(R.id.nameButton);
            nameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Error");
                    builder.setMessage("Cannot change insole names while in demo mode")
                            .setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }else {
            sleepBtn = findViewById(R.id.sleepButton);
            sleepBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Confirmation dialog; the empty vertical layout set as its view adds no
                    // inputs.
                    AlertDialog.Builder builder = new AlertDialog.Builder(HardwareOptions.this);
                    builder.setTitle("Put Insoles to Sleep");
                    final LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    builder.setMessage("Placing the insoles into deep sleep mode will conserve " +
                            "battery life but the insoles will require a reboot by placing them on " +
                            "the charger before you will be able to connect with them again. Are you" +
                            " sure you want to do this?");
                    builder.setView(layout);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes sends the deep sleep message to the left insole and then to the
                            // right; Cancel only dismisses.
                            InsoleManager.getInstance(context).sendDeepSleepMessage(true);
                            InsoleManager.getInstance(context).sendDeepSleepMessage(false);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });
            nameButton = findViewById(R.id.nameButton);
            nameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HardwareOptions.this);
                    builder.setTitle("Enter new insole names");
                    final LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    // Two plain-text fields, left then right, stacked in the vertical layout.
                    final EditText leftInput = new EditText(context);
                    leftInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    leftInput.setHint("Left name");
                    layout.addView(leftInput);
                    final EditText rightInput = new EditText(context);
                    rightInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    rightInput.setHint("Right name");
                    layout.addView(rightInput);

                    builder.setView(layout);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The typed text is sent as-is for both insoles, including an empty
                            // string when a field is left blank, since there is no check before
                            // changeInsoleName.
                            left_text_holder = leftInput.getText().toString();
                            right_text_holder = rightInput.getText().toString();
                            InsoleManager.getInstance(context).
                                    changeInsoleName(true, left_text_holder);
                            InsoleManager.getInstance(context).
                                    changeInsoleName(false, right_text_holder);

                            // After sending, a second dialog opens on top telling the user to
                            // restart and reconnect; this local builder shadows the outer one.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Insole name");
                            builder.setMessage("Insole names changed. Please restart the app and " +
                                    "reconnect to the insoles.").setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });
        }


        nameButton.setTypeface(font);
        sleepBtn.setTypeface(font);

        // Requests status through the InsoleManager singleton with this activity as the argument,
        // in both demo and normal mode, after the buttons are set up.
        InsoleManager.getInstance(this).getInsertStatus(this);
    }

    /**
     * Called with the insole that reported; the level itself is not passed in but read again from
     * InsoleManager. Views may only be changed on the UI thread, so the update is posted with
     * runOnUiThread, which runs it at once when already on that thread.
     */
    @Override
    public void statusRequestCallback(final boolean left){
        Log.i("Captain's Log", "Got battery level for " + (left?"left":"right") +
                " insole.");
        runOnUiThread(new Runnable() {
            public void run() {
                if(left) {
                    leftBatteryBox.setText("" +
                            InsoleManager.getInstance(context).getBatteryLevel(true));
                }else{
                    rightBatteryBox.setText("" +
                            InsoleManager.getInstance(context).getBatteryLevel(false));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        // The home arrow enabled in onCreate acts as back; other items go to the superclass.
        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }
}
