/*
 * Shows the per-foot gait metrics of one past running recording and lets the user save a
 * screenshot of the screen. onCreate picks the data source from the "recId" extra. A value of -1
 * fills the labels with random demo numbers; any other value loads a RunningRecording through
 * DBHelper and shows its fields. The loaded runningRecording is shared state that saveBitmap later
 * reads to build the image file name, so the share path in onOptionsItemSelected checks for the
 * demo ID before saving. Unless the demo preference is set, the activity also registers itself as
 * the InsoleManager delegate.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.jallador.database.DBHelper;
import com.jallador.database.RunningRecording;
import com.jallador.helper.Rpm2Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

// Activity for displaying gait metrics of a past running recording
public class RunningOldRecordingDashboard extends Rpm2Activity {

    //Context and intent
    Context context;
    Intent intent;
    SharedPreferences prefs;
    String demoModeKey;

    //Recording ID; -1 means demo data
    private int recordingId;

    //Database
    DBHelper dbHelper;

    //Old session specific objects
    RunningRecording runningRecording;

    //Chart objects
    BarChart chart;
    ArrayList<BarDataSet> dataSets;
    BarData data;
    ArrayList<String> xVals;

    //TextViews and relevant objects
    TextView powerTextLabel;
    TextView flightTextLabel;
    TextView groundTextLabel;
    TextView stepTextLabel;
    TextView strikeTextLabel;
    TextView leftPowerTextLabel;
    TextView rightPowerTextLabel;
    TextView leftFlightTextLabel;
    TextView rightFlightTextLabel;
    TextView leftGroundTextLabel;
    TextView rightGroundTextLabel;
    TextView leftStepTextLabel;
    TextView rightStepTextLabel;
    TextView leftStrikeTextLabel;
    TextView rightStrikeTextLabel;

    //On Create for the activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Create the activity itself
        intent = getIntent();
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.dashboard_old_running_recording);

        //Set up toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        // The font is loaded from the app's assets once, and the same Typeface is applied to all
        // fifteen labels below.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf" );
        ActionBar ab = getSupportActionBar();
        // The up arrow this shows arrives as android.R.id.home and is handled in
        // onOptionsItemSelected.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Running Exercise");

        //Create the textviews
        leftPowerTextLabel = (TextView) findViewById(R.id.left_power_text);
        leftStepTextLabel = (TextView)findViewById(R.id.left_step_text);
        leftGroundTextLabel = (TextView)findViewById(R.id.left_ground_text);
        leftFlightTextLabel = (TextView)findViewById(R.id.left_flight_text);
        leftStrikeTextLabel = (TextView) findViewById(R.id.left_strike_text);
        rightPowerTextLabel = (TextView) findViewById(R.id.right_power_text);
        rightStepTextLabel = (TextView) findViewById(R.id.right_step_text);
        rightGroundTextLabel = (TextView) findViewById(R.id.right_ground_text);
        rightFlightTextLabel = (TextView) findViewById(R.id.right_flight_text);
        rightStrikeTextLabel = (TextView) findViewById(R.id.right_strike_text);
        powerTextLabel = (TextView) findViewById(R.id.power_text);
        stepTextLabel = (TextView)findViewById(R.id.step_time_text);
        groundTextLabel = (TextView)findViewById(R.id.ground_time_text);
        flightTextLabel = (TextView)findViewById(R.id.flight_time_text);
        strikeTextLabel = (TextView)findViewById(R.id.strike_text);
        leftPowerTextLabel.setTypeface(font);
        leftStepTextLabel.setTypeface(font);
        leftGroundTextLabel.setTypeface(font);
        leftFlightTextLabel.setTypeface(font);
        leftStrikeTextLabel.setTypeface(font);
        rightPowerTextLabel.setTypeface(font);
        rightStepTextLabel.setTypeface(font);
        rightGroundTextLabel.setTypeface(font);
        rightFlightTextLabel.setTypeface(font);
        rightStrikeTextLabel.setTypeface(font);
        strikeTextLabel.setTypeface(font);
        flightTextLabel.setTypeface(font);
        groundTextLabel.setTypeface(font);
        stepTextLabel.setTypeface(font);
        powerTextLabel.setTypeface(font);

        //Demo mode
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";
        if(!prefs.getBoolean(demoModeKey, false)) {
            //Event handling for bluetooth data
            InsoleManager insoleManager = InsoleManager.getInstance(context);
            insoleManager.setDelegate(context, this);
        }

        //Get the recording ID that was sent as an intent to this activity
        recordingId = getIntent().getIntExtra("recId", -1);


        //If in demo mode, autogenerate data
        if(recordingId == -1) {
            Random r = new Random();
            // Power comes out in 90..109, step time in 200..499, flight time in 100..249 and
            // strike in 0..99.
            int powerLeft = r.nextInt(20) + 90;
            int powerRight = r.nextInt(20) + 90;
            int stepTimeLeft = r.nextInt(300) + 200;
            // The right step time is 0 to 9 ms shorter than the left, e.g. left 350 with a draw of
            // 4 gives 346.
            int stepTimeRight = stepTimeLeft - r.nextInt(10);
            int flightTimeLeft = r.nextInt(150) + 100;
            int flightTimeRight = r.nextInt(150) + 100;
            int strikeLeft = r.nextInt(100);
            int strikeRight = r.nextInt(100);
            leftPowerTextLabel.setText("" + powerLeft);
            leftStepTextLabel.setText("" + stepTimeLeft);
            leftGroundTextLabel.setText("" + flightTimeLeft);
            // The ground label gets the generated flight time, and the flight label gets step time
            // minus that value, e.g. 350 - 150 = 200.
            leftFlightTextLabel.setText("" + (stepTimeLeft - flightTimeLeft));
            rightPowerTextLabel.setText("" + powerRight);
            rightStepTextLabel.setText("" + stepTimeRight);
            rightGroundTextLabel.setText("" + flightTimeRight);
            rightFlightTextLabel.setText("" + (stepTimeRight - flightTimeRight));

            // Strike is bucketed as 0–32 Heel, 33–65 Mid and 66 and above Fore, e.g. a draw of 47
            // shows "Mid".
            if (strikeLeft < 33)
                leftStrikeTextLabel.setText("Heel");
            else if (strikeLeft < 66)
                leftStrikeTextLabel.setText("Mid");
            else leftStrikeTextLabel.setText("Fore");
            if (strikeRight < 33)
                rightStrikeTextLabel.setText("Heel");
            else if (strikeRight < 66)
                rightStrikeTextLabel.setText("Mid");
            else rightStrikeTextLabel.setText("Fore");


        }
        else {
            //Get the database of data
            dbHelper = new DBHelper(this);
            // This is the only place runningRecording is set. It stays null in demo mode, which is
            // why saveBitmap must not run for recordingId -1.
            runningRecording = RunningRecording.getIdData(dbHelper, recordingId);

            //Set up data in a textview
            leftPowerTextLabel.setText("" + runningRecording.power_left);
            leftStepTextLabel.setText("" + runningRecording.steptime_left);
            leftGroundTextLabel.setText("" + runningRecording.groundtime_left);
            leftFlightTextLabel.setText("" + runningRecording.flighttime_left);
            rightPowerTextLabel.setText("" + runningRecording.power_right);
            rightStepTextLabel.setText("" + runningRecording.steptime_right);
            rightGroundTextLabel.setText("" + runningRecording.groundtime_right);
            rightFlightTextLabel.setText("" + runningRecording.flighttime_right);

            // The same thresholds as the demo branch apply. Any stored value below 33, negatives
            // included, shows Heel, and anything from 66 up shows Fore.
            if (runningRecording.strike_left < 33)
                leftStrikeTextLabel.setText("Heel");
            else if (runningRecording.strike_left < 66)
                leftStrikeTextLabel.setText("Mid");
            else leftStrikeTextLabel.setText("Fore");
            if (runningRecording.strike_right < 33)
                rightStrikeTextLabel.setText("Heel");
            else if (runningRecording.strike_right < 66)
                rightStrikeTextLabel.setText("Mid");
            else rightStrikeTextLabel.setText("Fore");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Home button, pop 1 level back
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_screenshot) {
            // The demo check must come first because saveBitmap reads runningRecording, which is
            // only loaded for a real recording ID.
            if(recordingId == -1) {
                // onOptionsItemSelected is already called on the UI thread, so
                // Activity.runOnUiThread runs this Runnable right away.
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Error");
                        builder.setMessage("Cannot share demo data").setCancelable(
                                true)
                                .setNegativeButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
            else {
                // The bitmap is the whole root view, toolbar included, as rendered at the moment
                // the menu item is tapped.
                Bitmap bitmap = takeScreenshot();
                // saveBitmap returns whether the file was written, and the message says which.
                boolean saved = saveBitmap(bitmap);
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Share");
                builder.setMessage(saved ? "Dashboard saved for sharing" : "Dashboard could not be saved").setCancelable(
                        true)
                        .setNegativeButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // Only the home button returns true directly. The screenshot item falls through here and
        // returns whatever the superclass returns.
        return super.onOptionsItemSelected(item);
    }

    //Captures the root view as a bitmap
    public Bitmap takeScreenshot() {
        // getRootView climbs above the content frame, so the capture includes the window decor as
        // well as the layout.
        View rootView = findViewById(android.R.id.content).getRootView();
        // The drawing cache is left enabled after this call returns.
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    //Stores a screenshot in the /RPM2/dashboards/ directory
    public boolean saveBitmap(Bitmap bitmap) {
        // The folder sits under the external storage root, e.g. <root>/RPM2/dashboards.
        File imagePath = new File(Environment.getExternalStorageDirectory() + "/RPM2/dashboards");
        boolean dirReady = true;
        if (!imagePath.exists()) {
            // If mkdirs fails, dirReady becomes false, no file is written and the method returns
            // false.
            dirReady = imagePath.mkdirs();
        }

        if (dirReady) {
            // The name depends only on the recording's time stamp and ID, so sharing the same
            // recording again overwrites the earlier file. Colons and the space of the time stamp
            // become underscores, since external storage takes no colon in a file name.
            File imageFile = new File(imagePath + "/run-recording-" + runningRecording.time_stamp.replaceAll("[: ]", "_") + runningRecording.RunningRecording_ID + ".png");
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                return true;
            } catch (FileNotFoundException e) {
                // Both failure paths only log under the tag "GREC" and then fall through to return
                // false.
                Log.e("GREC", e.getMessage(), e);
            } catch (IOException io) {
                Log.e("GREC", io.getMessage(), io);
            }
        }
        return false;
    }
}
