/*
 * Displays one cycling recording: left and right power, cadence, a combined power figure and
 * elapsed time, and hands the recording plus its per-clock-position force samples to a CanvasView
 * through setCrankValues. When the intent carries no "recId" extra, it builds a random recording
 * with twelve force samples. Otherwise it loads the recording, its exercise and its force rows
 * through DBHelper. The options menu goes back, or captures the window as a bitmap and writes it
 * as a PNG under external storage, which is refused for demo data because the file name needs the
 * exercise loaded only in the database branch.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

import com.jallador.database.CyclingExercise;
import com.jallador.database.CyclingForce;
import com.jallador.database.CyclingRecording;
import com.jallador.database.DBHelper;
import com.jallador.helper.Rpm2Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Random;

public class CyclingRecordingDashboard extends Rpm2Activity {

    Context c;
    DBHelper dbHelper;

    /**
     * Canvas from the layout that receives the recording and force list in both branches via
     * setCrankValues.
     */
    private CanvasView customCanvas;
    Intent intent;
    /**
     * Database cursor used only to walk force-row ids for this recording; each full CyclingForce
     * is fetched again by id inside the loop.
     */
    Cursor forceList;
    CyclingRecording cr;
    /**
     * Force samples passed to the canvas; in demo mode it holds exactly twelve entries with
     * clock_pos 1 to 12.
     */
    ArrayList<CyclingForce> cf;
    /**
     * Reused as a loop variable, but each iteration assigns a new object, so every list entry is a
     * distinct sample.
     */
    CyclingForce cfItem;
    CyclingExercise ce;
    DateFormat df;
    TextView cadenceBox, elapsedBox, peakPowerBox, leftPowerBox, rightPowerBox, cadenceLabel, elapsedLabel, averageLabel1, averageLabel2, leftPowerLabel, rightPowerLabel;
    Paint paint;
    Canvas canvas;
    Bitmap mBitmap;
    float left, right, top, bottom;
    /**
     * Preference key for demo mode; when it reads true, this activity does not register itself
     * with InsoleManager.
     */
    String demoModeKey;
    /**
     * Read from the "demoType" extra (default 0); it is forwarded to the canvas only in the
     * random-data branch.
     */
    public int demoType;
    SharedPreferences prefs;
    /**
     * -1 means no stored recording: it selects the random-data branch in onCreate and blocks
     * sharing in the menu handler.
     */
    private int recordingId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        intent = getIntent();

        super.onCreate(savedInstanceState);
        c = this;
        setContentView(R.layout.dashboard_cycling_recording);
        // TOOLBAR----------------------------------------------------------------------------------
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Cycling Recording");

        // An absent key reads as false, so by default the activity registers as the insole
        // delegate.
        prefs = c.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";
        if (!prefs.getBoolean(demoModeKey, false)) {
            // Registers this activity as the InsoleManager delegate when demo mode is off.
            InsoleManager.getInstance(c).setDelegate(c, this);
        }
        demoType = intent.getIntExtra("demoType", 0);
        // Falls back to -1 when the extra is missing, which routes to generated data below.
        recordingId = intent.getIntExtra("recId", -1);
        if (recordingId == -1) {
            // No recording given: show randomly generated demo data
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
            elapsedLabel = (TextView) findViewById(R.id.elapsed_text_label);
            elapsedBox = (TextView) findViewById(R.id.elapsed_time_box);

            averageLabel1 = (TextView) findViewById(R.id.peak_power_label);
            averageLabel2 = (TextView) findViewById(R.id.peak_power_label2);
            peakPowerBox = (TextView) findViewById(R.id.peak_power_box);
            leftPowerLabel = (TextView) findViewById(R.id.left_power_label);
            leftPowerBox = (TextView) findViewById(R.id.left_power_box);
            cadenceLabel = (TextView) findViewById(R.id.cadence_label);
            cadenceBox = (TextView) findViewById(R.id.cadence_box);
            rightPowerLabel = (TextView) findViewById(R.id.right_power_label);
            rightPowerBox = (TextView) findViewById(R.id.right_power_box);

            elapsedLabel.setTypeface(typeface);
            elapsedBox.setTypeface(typeface);

            averageLabel1.setTypeface(typeface);
            averageLabel2.setTypeface(typeface);
            peakPowerBox.setTypeface(typeface);
            leftPowerLabel.setTypeface(typeface);
            leftPowerBox.setTypeface(typeface);
            cadenceLabel.setTypeface(typeface);
            cadenceBox.setTypeface(typeface);
            rightPowerLabel.setTypeface(typeface);
            rightPowerBox.setTypeface(typeface);

            df = DateFormat.getDateTimeInstance();
            Log.i("Captain's Log", "Recording ID: " + recordingId);

            // Unseeded, so the demo values differ on every launch.
            Random random = new Random();

            cr = new CyclingRecording();
            // nextInt(n) returns 0 to n-1, so powers fall in 100 to 199, elapsed time in 200 to
            // 999 seconds, and cadence in 60 to 99.
            cr.right_power = (100 + random.nextInt(100));
            cr.left_power = (100 + random.nextInt(100));
            cr.elapsed_time = (200 + random.nextInt(800));
            cr.cadence = (60 + random.nextInt(40));
            cf = new ArrayList<CyclingForce>();

            for (int x = 0; x < 12; x++) {
                cfItem = new CyclingForce();
                // Clock positions run 1 to 12, and each of the eight force values is 0 to 99.
                cfItem.clock_pos = (x + 1);
                cfItem.lf1 = random.nextInt(100);
                cfItem.lf2 = random.nextInt(100);
                cfItem.lf3 = random.nextInt(100);
                cfItem.lf4 = random.nextInt(100);
                cfItem.rf1 = random.nextInt(100);
                cfItem.rf2 = random.nextInt(100);
                cfItem.rf3 = random.nextInt(100);
                cfItem.rf4 = random.nextInt(100);
                cf.add(cfItem);
            }

            customCanvas = (CanvasView) findViewById(R.id.signature_canvas);

            customCanvas.setCrankValues(cr, cf);
            // Only the demo branch sets demoType on the canvas; the database branch leaves the
            // canvas's own value.
            customCanvas.demoType = demoType;
            leftPowerBox.setText(cr.left_power + "w");
            rightPowerBox.setText(cr.right_power + "w");
            cadenceBox.setText(cr.cadence + "");
            // The box shows the integer mean of both sides; for example, 150 and 171 give 321 / 2
            // = 160.
            peakPowerBox.setText(((cr.left_power + cr.right_power) / 2) + "");

            // Minutes and seconds are each zero-padded to two digits when they are 9 or less; for
            // example, 605 s is 10 min 5 s and shows "10:05", and 125 s shows "02:05".
            if (cr.elapsed_time / 60 > 9) {
                if (cr.elapsed_time % 60 > 9) {
                    elapsedBox.setText((cr.elapsed_time / 60) + ":" + (cr.elapsed_time % 60));
                } else {
                    elapsedBox.setText((cr.elapsed_time / 60) + ":0" + (cr.elapsed_time % 60));
                }
            } else if (cr.elapsed_time % 60 > 9) {
                elapsedBox.setText("0" + (cr.elapsed_time / 60) + ":" + (cr.elapsed_time % 60));
            } else {
                elapsedBox.setText("0" + (cr.elapsed_time / 60) + ":0" + (cr.elapsed_time % 60));
            }

        } else {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
            elapsedLabel = (TextView) findViewById(R.id.elapsed_text_label);
            elapsedBox = (TextView) findViewById(R.id.elapsed_time_box);

            averageLabel1 = (TextView) findViewById(R.id.peak_power_label);
            averageLabel2 = (TextView) findViewById(R.id.peak_power_label2);
            peakPowerBox = (TextView) findViewById(R.id.peak_power_box);
            leftPowerLabel = (TextView) findViewById(R.id.left_power_label);
            leftPowerBox = (TextView) findViewById(R.id.left_power_box);
            cadenceLabel = (TextView) findViewById(R.id.cadence_label);
            cadenceBox = (TextView) findViewById(R.id.cadence_box);
            rightPowerLabel = (TextView) findViewById(R.id.right_power_label);
            rightPowerBox = (TextView) findViewById(R.id.right_power_box);

            elapsedLabel.setTypeface(typeface);
            elapsedBox.setTypeface(typeface);

            averageLabel1.setTypeface(typeface);
            averageLabel2.setTypeface(typeface);
            peakPowerBox.setTypeface(typeface);
            leftPowerLabel.setTypeface(typeface);
            leftPowerBox.setTypeface(typeface);
            cadenceLabel.setTypeface(typeface);
            cadenceBox.setTypeface(typeface);
            rightPowerLabel.setTypeface(typeface);
            rightPowerBox.setTypeface(typeface);

            dbHelper = new DBHelper(this);
            df = DateFormat.getDateTimeInstance();
            Log.i("Captain's Log", "Recording ID: " + recordingId);
            // The exercise is looked up through the recording's cycling_exercise_id; saveBitmap
            // later needs ce.time_stamp for the file name.
            cr = CyclingRecording.getIdData(dbHelper, recordingId);
            ce = CyclingExercise.getIdData(dbHelper, cr.cycling_exercise_id);
            forceList = CyclingForce.getData(dbHelper, recordingId);
            // The cursor must sit on the first row before the loop reads the "id" column, and the
            // loop advances it once per row for getCount rows.
            forceList.moveToFirst();
            cf = new ArrayList<CyclingForce>();

            for (int x = 0; x < forceList.getCount(); x++) {
                // Each sample is reloaded as a full CyclingForce by its id instead of being read
                // from the cursor row.
                cfItem = CyclingForce.getIdData(dbHelper, forceList.getInt(forceList.getColumnIndex("id")));
                cf.add(cfItem);
                forceList.moveToNext();
            }
            customCanvas = (CanvasView) findViewById(R.id.signature_canvas);

            customCanvas.setCrankValues(cr, cf);

            leftPowerBox.setText(cr.left_power + "w");
            rightPowerBox.setText(cr.right_power + "w");
            cadenceBox.setText(cr.cadence + "");
            // Same integer average of left and right power as in the demo branch.
            peakPowerBox.setText(((cr.left_power + cr.right_power) / 2) + "");

            // Same two-digit minute and second padding as the demo branch; minutes above 99 simply
            // print with more digits.
            if (cr.elapsed_time / 60 > 9) {
                if (cr.elapsed_time % 60 > 9) {
                    elapsedBox.setText((cr.elapsed_time / 60) + ":" + (cr.elapsed_time % 60));
                } else {
                    elapsedBox.setText((cr.elapsed_time / 60) + ":0" + (cr.elapsed_time % 60));
                }
            } else if (cr.elapsed_time % 60 > 9) {
                elapsedBox.setText("0" + (cr.elapsed_time / 60) + ":" + (cr.elapsed_time % 60));
            } else {
                elapsedBox.setText("0" + (cr.elapsed_time / 60) + ":0" + (cr.elapsed_time % 60));
            }
            // ce is only loaded in this branch, so its time stamp is logged here.
            Log.i("Captain's log:", "Timestamp found: " + ce.time_stamp);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Home/Up button
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
                return true;
            case R.id.action_screenshot:
                // Demo data has no exercise row, and saveBitmap builds its file name from ce, so
                // sharing is refused with an error dialog instead.
                if (recordingId == -1) {
                    // The error dialog is built and shown from a runnable posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(c);
                            builder.setTitle("Error");
                            builder.setMessage("Cannot share demo data").setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            builder.create().show();
                        }
                    });
                } else {
                    // The window is captured before the result dialog is created, and the dialog
                    // message reports whether saveBitmap succeeded.
                    Bitmap bitmap = takeScreenshot();

                    AlertDialog.Builder builder = new AlertDialog.Builder(c);
                    builder.setTitle("Share");
                    builder.setMessage(saveBitmap(bitmap) ? "Dashboard saved for sharing" : "Dashboard could not be saved").setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            // Unhandled items go to the superclass.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public Bitmap takeScreenshot() {
        // Uses the root view above the content frame, so the capture includes the toolbar as well
        // as the dashboard.
        View rootView = findViewById(android.R.id.content).getRootView();
        // Enabling the drawing cache lets getDrawingCache return a bitmap of the current
        // rendering; the cache is left enabled afterwards.
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    public boolean saveBitmap(Bitmap bitmap) {
        // Files go to an RPM2/dashboards folder under the external storage root, created on demand
        // below.
        File dir = new File(Environment.getExternalStorageDirectory() + "/RPM2/dashboards");
        boolean success = true;
        // The file is written only when the directory already exists or mkdirs reports success.
        if (!dir.exists()) {
            success = dir.mkdirs();
        }
        if (success) {
            // The name joins the exercise time stamp and recording id with no separator; for
            // example, stamp "X" and id 7 give "cycle-recording-X7.png".
            File f = new File(dir + "/cycle-recording-" + ce.time_stamp + cr.CyclingRecording_ID+".png");

            FileOutputStream ostream;
            try {
                ostream = new FileOutputStream(f);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.flush();
                ostream.close();
                // True is returned only after compress, flush and close all complete without
                // throwing.
                return true;
            } catch (FileNotFoundException e) {
                // Write failures are logged under "GREC", and false tells the caller.
                Log.e("GREC", e.getMessage(), e);

            } catch (IOException e) {
                // Other I/O errors during compress, flush or close are logged the same way.
                Log.e("GREC", e.getMessage(), e);
            }
        }
        // Reached when the directory could not be created or when writing threw.
        return false;
    }
}
