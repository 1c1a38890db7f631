/*
 * Shows a running dashboard with a grouped bar chart of step, flight and ground times for the left
 * and right foot, plus text labels with power and the three times for each side. onCreate reads
 * the "recId" extra. A value of -1, the default when the extra is absent, means no recording, and
 * both the chart and the labels get random demo numbers. Otherwise the recording is loaded from
 * the database before getDataSet runs, because getDataSet reads the recording field to choose
 * between random and stored values. For a loaded recording only, the menu's screenshot action
 * captures the window, writes it as a PNG under external storage, and reports the outcome in a
 * dialog.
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
import com.github.mikephil.charting.data.BarEntry;
import com.jallador.database.DBHelper;
import com.jallador.database.RunningRecording;
import com.jallador.helper.Rpm2Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class RunningRecordingDashboard extends Rpm2Activity {

    /**
     * Held from getIntent() so the recording id can be read later in onCreate.
     */
    Intent intent;
    ArrayList<String> xVals;
    Context context;
    BarChart chart;
    BarData data;
    TextView leftPowerTextLabel;
    TextView leftStepTextLabel;
    TextView leftGroundTextLabel;
    TextView leftFlightTextLabel;
    TextView rightPowerTextLabel;
    TextView rightStepTextLabel;
    TextView rightGroundTextLabel;
    TextView rightFlightTextLabel;
    TextView stepTextLabel;
    TextView groundTextLabel;
    TextView flightTextLabel;
    TextView powerTextLabel;
    /**
     * Rebuilt on each getDataSet call. Index 0 holds the left set and index 1 the right set.
     */
    ArrayList<BarDataSet> dataSets;
    DBHelper dbHelper;
    /**
     * Null on the demo path. getDataSet treats null as a request for random data, and saveBitmap
     * reads this recording's time stamp and id, so it must be set before either of them runs.
     */
    RunningRecording recording;
    /**
     * -1 stands for no recording. The screenshot menu item checks this value and refuses to share
     * demo data.
     */
    private int recordingId;
    SharedPreferences prefs;
    String demoModeKey;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        intent = getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_running_recording);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        context = this;
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Running Exercise");

        leftPowerTextLabel = findViewById(R.id.left_power_text);
        leftStepTextLabel = findViewById(R.id.left_step_text);
        leftGroundTextLabel = findViewById(R.id.left_ground_text);
        leftFlightTextLabel = findViewById(R.id.left_flight_text);
        rightPowerTextLabel = findViewById(R.id.right_power_text);
        rightStepTextLabel = findViewById(R.id.right_step_text);
        rightGroundTextLabel = findViewById(R.id.right_ground_text);
        rightFlightTextLabel = findViewById(R.id.right_flight_text);
        powerTextLabel = findViewById(R.id.power_text);
        stepTextLabel = findViewById(R.id.step_time_text);
        groundTextLabel = findViewById(R.id.ground_time_text);
        flightTextLabel = findViewById(R.id.flight_time_text);
        leftPowerTextLabel.setTypeface(font);
        leftStepTextLabel.setTypeface(font);
        leftGroundTextLabel.setTypeface(font);
        leftFlightTextLabel.setTypeface(font);
        rightPowerTextLabel.setTypeface(font);
        rightStepTextLabel.setTypeface(font);
        rightGroundTextLabel.setTypeface(font);
        rightFlightTextLabel.setTypeface(font);
        flightTextLabel.setTypeface(font);
        groundTextLabel.setTypeface(font);
        stepTextLabel.setTypeface(font);
        powerTextLabel.setTypeface(font);

        chart = (BarChart) findViewById(R.id.chart);
        // An empty string clears the chart's description text.
        chart.setDescription("");
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";
        if (!prefs.getBoolean(demoModeKey, false)){
            InsoleManager.getInstance(context).setDelegate(context, this);
        }

        // A missing extra gives -1, which selects the demo path.
        recordingId = intent.getIntExtra("recId", -1);
        if (recordingId == -1){
            // The chart comes from getDataSet, which uses its own random numbers here. The bars
            // and the text labels below are drawn from separate draws.
            data = new BarData(getXAxisValues(), getDataSet());
            chart.setData(data);
            // Both axes animate over 2000 ms.
            chart.animateXY(2000, 2000);
            chart.setContentDescription("");

            chart.invalidate();
            //Generate the random numbers
            Random random_generator = new Random();
            // Power lands in 90 to 109 for each foot, since nextInt(20) returns 0 to 19.
            int leftPowerNum = random_generator.nextInt(20) + 90;
            int rightPowerNum = random_generator.nextInt(20) + 90;
            // Step is 200 to 499. The right step is the left step minus 0 to 9, so the two stay
            // close: a left step of 350 gives a right step of 341 to 350.
            int leftStepNum = random_generator.nextInt(300) + 200;
            int rightStepNum = leftStepNum - random_generator.nextInt(10);
            // Ground is 100 to 249 for each foot.
            int leftGroundNum = random_generator.nextInt(150) + 100;
            int rightGroundNum = random_generator.nextInt(150) + 100;
            leftPowerTextLabel.setText("" + leftPowerNum);
            leftStepTextLabel.setText("" + leftStepNum);
            leftGroundTextLabel.setText("" + leftGroundNum);
            // Flight is step minus ground. For example, step 350 and ground 150 show a flight of
            // 200.
            leftFlightTextLabel.setText("" + (leftStepNum - leftGroundNum));
            rightPowerTextLabel.setText("" + rightPowerNum);
            rightStepTextLabel.setText("" + rightStepNum);
            rightGroundTextLabel.setText("" + rightGroundNum);
            rightFlightTextLabel.setText("" + (rightStepNum - rightGroundNum));
        } else {
            // The recording is read once here and must be in the field before getDataSet is called
            // below.
            dbHelper = new DBHelper(this);
            recording = RunningRecording.getIdData(dbHelper, recordingId);

            // The chart is set up the same way as on the demo path. Only the source of the bar
            // values differs, and getDataSet chooses it.
            data = new BarData(getXAxisValues(), getDataSet());
            chart.setData(data);
            chart.animateXY(2000, 2000);
            chart.setContentDescription("");
            chart.invalidate();
            // The labels show the stored fields directly. Flight is shown as stored and is not
            // recomputed from step and ground.
            leftPowerTextLabel.setText("" + recording.power_left);
            leftStepTextLabel.setText("" + recording.steptime_left);
            leftGroundTextLabel.setText("" + recording.groundtime_left);
            leftFlightTextLabel.setText("" + recording.flighttime_left);
            rightPowerTextLabel.setText("" + recording.power_right);
            rightStepTextLabel.setText("" + recording.steptime_right);
            rightGroundTextLabel.setText("" + recording.groundtime_right);
            rightFlightTextLabel.setText("" + recording.flighttime_right);
        }
    }

    /**
     * Builds two bar sets, left and right, of three entries each at x indices 0, 1 and 2. These
     * indices match the Step, Flight and Ground labels from getXAxisValues, so reordering one list
     * means reordering the other.
     */
    private ArrayList<BarDataSet> getDataSet() {
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        ArrayList<BarEntry> leftParameters= new ArrayList<>();
        ArrayList<BarEntry> rightParameters = new ArrayList<>();

        // The bars are random when no recording was loaded or the demo flag is set, and flight is
        // then computed as step minus ground.
        if (recording == null || prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            Random random_generator = new Random();
            int leftStepNum = random_generator.nextInt(300) + 200;
            int rightStepNum = leftStepNum - random_generator.nextInt(10);
            int leftGroundNum = random_generator.nextInt(150) + 100;
            int rightGroundNum = random_generator.nextInt(150) + 100;
            BarEntry v1e1 = new BarEntry(leftStepNum, 0);
            leftParameters.add(v1e1);
            BarEntry v1e2 = new BarEntry(leftStepNum - leftGroundNum, 1);
            leftParameters.add(v1e2);
            BarEntry v1e3 = new BarEntry(leftGroundNum, 2);
            leftParameters.add(v1e3);
            BarEntry v2e1 = new BarEntry(rightStepNum, 0);
            rightParameters.add(v2e1);
            BarEntry v2e2 = new BarEntry(rightStepNum - rightGroundNum, 1);
            rightParameters.add(v2e2);
            BarEntry v2e3 = new BarEntry(rightGroundNum, 2);
            rightParameters.add(v2e3);
        } else {
            // Stored values are cast to float because BarEntry takes its value as a float.
            BarEntry v1e1 = new BarEntry((float) recording.steptime_left, 0);
            leftParameters.add(v1e1);
            BarEntry v1e2 = new BarEntry((float) recording.flighttime_left, 1);
            leftParameters.add(v1e2);
            BarEntry v1e3 = new BarEntry((float) recording.groundtime_left, 2);
            leftParameters.add(v1e3);
            BarEntry v2e1 = new BarEntry((float) recording.steptime_right, 0);
            rightParameters.add(v2e1);
            BarEntry v2e2 = new BarEntry((float) recording.flighttime_right, 1);
            rightParameters.add(v2e2);
            BarEntry v2e3 = new BarEntry((float) recording.groundtime_right, 2);
            rightParameters.add(v2e3);
        }

        // "Left" and "Right" become the legend entries, and each set gets its own fixed colour.
        BarDataSet parameters1 = new BarDataSet(leftParameters, "Left");
        parameters1.setColor(Color.rgb(216, 110, 43));
        BarDataSet parameters2 = new BarDataSet(rightParameters, "Right");
        parameters2.setColor(Color.rgb(251, 187, 63));

        dataSets = new ArrayList<>();
        dataSets.add(parameters1);
        dataSets.add(parameters2);
        return dataSets;
    }

    /**
     * The list is also stored in the xVals field. A label's position in the list is the x index
     * that the entries use.
     */
    private ArrayList<String> getXAxisValues() {
        xVals = new ArrayList<String>();
        xVals.add("Step");
        xVals.add("Flight");
        xVals.add("Ground");
        return xVals;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // With no recording, sharing is refused with an error dialog and nothing is captured.
            case R.id.action_screenshot:
                if (recordingId == -1){
                    // Menu callbacks already run on the UI thread, so runOnUiThread runs this
                    // runnable at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Error");
                            builder.setMessage("Cannot share demo data")
                                    .setCancelable(true)
                                    .setNegativeButton("Ok", new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog1, int id){
                                            dialog1.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                } else {
                    // The dialog below tells whether saveBitmap wrote the file.
                    Bitmap bitmap = takeScreenshot();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Share");
                    builder.setMessage(saveBitmap(bitmap) ? "Dashboard saved for sharing" : "Dashboard could not be saved")
                            .setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog1, int id){
                                    dialog1.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // After the break, control reaches the superclass call, so the screenshot item
                // returns whatever the superclass returns rather than true.
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns on the drawing cache of the window's root view, which includes the toolbar, and
     * returns the cached bitmap of what is on screen. The cache stays enabled after the call.
     */
    public Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    /**
     * Writes the bitmap as a PNG into RPM2/dashboards under the external storage root and creates
     * the folders when they are absent. It returns true only after the write, flush and close all
     * succeed. It returns false when the folders can't be made or when a stream error is caught.
     * The recording field must be set, since the file name is built from it.
     */
    public boolean saveBitmap(Bitmap bitmap) {
        File imagePath = new File(Environment.getExternalStorageDirectory() + "/RPM2/dashboards");
        // Starts as true so that an existing folder counts as ready. Only a failed mkdirs turns it
        // false.
        boolean mkdir = true;
        if (!imagePath.exists()){
            mkdir = imagePath.mkdirs();
        }
        if (mkdir) {
            // The recording id follows the timestamp with no separator. Saving the same recording
            // again replaces the same file. Colons and the space of the time stamp become
            // underscores, since external storage takes no colon in a file name.
            File newFile = new File(imagePath + "/run-recording-" + recording.time_stamp.replaceAll("[: ]", "_") + recording.RunningRecording_ID + ".png");

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(newFile);
                // The quality of 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                return true;
            } catch (FileNotFoundException e) {
                // Failures go to the log under tag "GREC" and return false.
                Log.e("GREC", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("GREC", e.getMessage(), e);
            }
        }
        return false;
    }
}
