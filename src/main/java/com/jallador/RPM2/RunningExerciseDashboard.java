/*
 * Shows one running exercise as a scrolling list of recording rows and a line chart of power and
 * cadence. The rows come either from randomly generated demo values, when the intent carries no
 * exercise ID, or from the exercise's saved recordings read through DBHelper. onCreate fills four
 * parallel row lists that feed both the list adapter and the chart entries. From the action bar, a
 * saved exercise can be stored as a dashboard screenshot, or exported to a FIT file that is shared
 * through an e-mail chooser or uploaded on a background task after an OAuth2 authorization
 * activity returns; demo data is refused for both actions.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jallador.algorithm.FitCreator;
import com.jallador.database.DBHelper;
import com.jallador.database.RunningExercise;
import com.jallador.database.RunningRecording;
import com.jallador.helper.OAuth2Helper;
import com.jallador.helper.Rpm2Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Activity for a single running exercise. exerciseId, dbHelper, runningExercise and queryRecording
 * are set in onCreate and read again later by createFit, saveBitmap and the share handlers, so
 * those handlers depend on onCreate having taken the saved-data branch.
 */
public class RunningExerciseDashboard extends Rpm2Activity {
    RunningExercise runningExercise; //stores all data pertaining to active exercise

    /**
     * Built over the four row lists, which it holds by reference rather than by copy.
     */
    MyAdapter mAdapter;
    ListView listView = null;
    Context context;
    SharedPreferences prefs; //stores demo boolean
    SharedPreferences otherPrefs; //default preferences handed to the OAuth2 helper
    /**
     * When this key is false or absent in prefs, onCreate hands this activity to the insole
     * manager as its delegate.
     */
    String demoModeKey;

    /**
     * Assigned only when a saved exercise is loaded, so createFit can run only for a real
     * exerciseId; the share actions check for -1 before calling it.
     */
    DBHelper dbHelper; //to store database and querys
    /**
     * Cursor over the exercise's recording rows, assigned in onCreate and again in createFit. It
     * is walked with moveToFirst and then moveToNext once per row.
     */
    Cursor queryRecording;
    Cursor queryExercise;


    Intent intent;
    private int exerciseId; //-1 when demo data is displayed, OR actual exercise ID unique to phone
    /**
     * rowTime, rowCadence, rowPower and rowID are parallel: index i in each list describes the
     * same recording row, so they must all grow together.
     */
    private ArrayList<Integer> rowTime;
    private ArrayList<Integer> rowCadence;
    private ArrayList<Integer> rowPower;
    private ArrayList<Integer> rowID; //holds specific recordingID's to be passed to intent for detail viewing
    //Linecharts
    LineChart chart;
    /**
     * Chart entries take the value first and the row position second, so row i is plotted at x
     * index i with label i+1 from xVals.
     */
    private ArrayList<Entry> powerData;
    private ArrayList<Entry> cadenceData;
    /**
     * Holds the mean of the left and right step times for each row, filled in the same loops as
     * the power and cadence entries.
     */
    private ArrayList<Entry> stepData;
    LineDataSet powerDataSet;
    LineDataSet cadenceDataSet;
    LineDataSet stepDataSet;
    /**
     * Only the power and cadence sets are placed in this list and handed to the chart.
     */
    ArrayList<LineDataSet> dataSets;
    LineData data;
    /**
     * X-axis labels "1", "2", ... with one label per entry, so their count must match the entry
     * count of each data set.
     */
    ArrayList<String> xVals;
    /**
     * In onCreate this is the sum of left and right power for the current row; in createFit it is
     * a running total across rows that is later divided into an average.
     */
    private int combinedPower;						//holds combined right and left power
    /**
     * Integer mean of left and right step time, e.g. 300 and 295 give 595 / 2 = 297.
     */
    private int combinedStep;
    //Trainingpeaks API constant and object, so we can post activity file to TP if we authenticate
    private OAuth2Helper oAuth2Helper;
    /**
     * Request code passed by authorize to startActivityForResult, and matched in onActivityResult
     * to recognize the authorization result.
     */
    private final int RESULT_CODE = 1337;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An intent extra "exercId" selects the exercise; it is read further down to choose
        // between demo and saved data.
        intent = getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_running_exercise);
        context = this;

        //Toolbar as the action bar for the dashboard
        Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextColor(Color.WHITE);
        ActionBar ab = getSupportActionBar();
        // Up navigation is handled by the android.R.id.home case in onOptionsItemSelected, which
        // calls onBackPressed.
        ab.setDisplayHomeAsUpEnabled(true); //show home as up so we can return to previous page
        ab.setTitle("Running Exercise");

        prefs = context.getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        otherPrefs  = PreferenceManager.getDefaultSharedPreferences(this);
        oAuth2Helper = new OAuth2Helper(otherPrefs);

        chart = (LineChart) findViewById(R.id.chart);
        chart.setDescription("");

        // The insole manager is wired up only outside demo mode; in demo mode no delegate is set
        // from here.
        if (!prefs.getBoolean(demoModeKey, false)) {
            InsoleManager manager = InsoleManager.getInstance(context);
            manager.setDelegate(context, this);
        }

        // A missing extra yields -1, which selects the demo branch and later blocks sharing.
        exerciseId = intent.getIntExtra("exercId", -1);    //id of -1 means there's no id being passed in

        //00000000000000000000000000000000000000000000
        //00 *** GENERATE RANDOM DEMO DATA BELOW***
        //00000000000000000000000000000000000000000000
        if (exerciseId == -1) {
            rowTime = new ArrayList<Integer>();
            rowCadence = new ArrayList<Integer>();
            rowPower = new ArrayList<Integer>();
            rowID = new ArrayList<Integer>();
            powerData = new ArrayList<Entry>();
            cadenceData = new ArrayList<Entry>();
            stepData = new ArrayList<Entry>();
            xVals = new ArrayList<String>();

            Random rand = new Random();
            // nextInt(7) returns 0..6, so between 4 and 10 demo rows are generated.
            int cycles = rand.nextInt(7) + 4;

            int seconds = 0;
            int cadence;
            int power;
            int powerLeft;
            int powerRight;
            int stepLeft;
            int stepRight;
            for (int x = 0; x < cycles; x++) {
                // Cadence lands in 80..99; each side's power lands in 90..109, so combined power
                // is 180..218, e.g. 95 + 102 = 197.
                cadence = rand.nextInt(20) + 80;
                powerLeft = rand.nextInt(20) + 90;
                powerRight = rand.nextInt(20) + 90;
                // Elapsed time rises by 20 seconds per row, so rows read 00:20, 00:40, 01:00 and
                // so on in the list.
                seconds += 20;

                // Left step time is 200..499 and right is 0..9 below it; e.g. 300 and 294 average
                // to 594 / 2 = 297.
                stepLeft = rand.nextInt(300) + 200;
                stepRight = stepLeft - rand.nextInt(10);


                combinedPower = powerLeft;
                combinedPower += powerRight;
                combinedStep = stepLeft;
                combinedStep += stepRight;
                combinedStep /= 2;


                rowTime.add(seconds);
                rowCadence.add(cadence);
                rowPower.add(combinedPower);
                // Demo rows use their list position as the ID because they have no database row.
                rowID.add(x);


                Entry e1 = new Entry(combinedPower,x);
                powerData.add(e1);

                Entry e2 = new Entry(cadence,x);
                cadenceData.add(e2);

                Entry e3 = new Entry(combinedStep,x);
                stepData.add(e3);

                xVals.add("" + (x+1));
            }
            mAdapter = new MyAdapter(this, rowTime, rowCadence, rowPower, rowID);
            listView = (ListView) findViewById(R.id.cyclingExercisesList); // find listview
            // Tapping a demo row opens the recording detail screen without any extra attached to
            // the intent.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // the row's ViewHolder carries the recording ID
                    ViewHolder holder = (ViewHolder) view.getTag();

                    long recId = holder.id;
                    Intent intent = new Intent(context, RunningRecordingDashboard.class);
                    startActivity(intent);
                }


            });
            listView.setAdapter(mAdapter);
            //Register list for long click context menu
            registerForContextMenu(listView);

            // Both lines share the left axis, with power drawn in orange and cadence in green.
            powerDataSet = new LineDataSet(powerData, "Power (Watts)");
            powerDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            powerDataSet.setColor(Color.rgb(255,128,0));
            powerDataSet.setCircleColor(Color.rgb(255,128,0));

            cadenceDataSet = new LineDataSet(cadenceData, "Cadence");
            cadenceDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            cadenceDataSet.setColor(Color.GREEN);
            cadenceDataSet.setCircleColor(Color.GREEN);

            dataSets = new ArrayList<LineDataSet>();
            dataSets.add(powerDataSet);
            dataSets.add(cadenceDataSet);


            // Labels and data sets are combined here; the chart stays unchanged until setData and
            // invalidate run.
            data = new LineData(xVals, dataSets);

            chart.setData(data);

            // invalidate forces the chart to redraw with the new data.
            chart.invalidate();
        }
        //0000000000000000000000000000000000000000000000
        //00 *** RETRIEVE SAVED DATA FROM SQLITE BELOW***
        //0000000000000000000000000000000000000000000000
        else {
            Log.i("Captain's log:", "Exercise ID retrieved in intent: " + exerciseId);
            rowTime = new ArrayList<Integer>();
            rowCadence = new ArrayList<Integer>();
            rowPower = new ArrayList<Integer>();
            rowID = new ArrayList<Integer>();
            powerData = new ArrayList<Entry>();
            cadenceData = new ArrayList<Entry>();
            stepData = new ArrayList<Entry>();

            //query recording table for all entries matching current exerciseID
            dbHelper = new DBHelper(this);
            // Loads the exercise row for this ID; its time_stamp and elapsed_time are also used
            // when saving and exporting.
            runningExercise = RunningExercise.getIdData(dbHelper, exerciseId);
            Log.i("Captain's log ", "Exercise ID: "+exerciseId);
            Log.i("Captain's log ","Exercise found: " + runningExercise.RunningExercise_ID);
            // Recordings belonging to this exercise; the cursor must be placed on the first row
            // before the index-based loop reads from it.
            queryRecording = RunningRecording.getListData(dbHelper, exerciseId);
            queryRecording.moveToFirst();

            Log.i("Captain's log ", "Number of rows: "+queryRecording.getCount());
            //create ListView object for row display for each recording
            xVals = new ArrayList<String>();
            // Reads getCount rows, advancing with moveToNext at the end of each pass. With zero
            // rows nothing is added, so the list and chart are empty.
            for (int x = 0; x < queryRecording.getCount(); x++) {
                // Columns are looked up by name on every row; power_left plus power_right gives
                // the combined power, e.g. 100 + 104 = 204.
                combinedPower = queryRecording
                        .getInt(queryRecording.getColumnIndex("power_left"));
                combinedPower += queryRecording
                        .getInt(queryRecording.getColumnIndex("power_right"));
                combinedStep = queryRecording
                        .getInt(queryRecording.getColumnIndex("steptime_left"));
                combinedStep += queryRecording
                        .getInt(queryRecording.getColumnIndex("steptime_right"));
                combinedStep /= 2;
                rowTime.add(queryRecording.getInt(queryRecording
                        .getColumnIndex("elapsed_time")));
                rowCadence.add(queryRecording.getInt(queryRecording
                        .getColumnIndex("cadence")));
                rowPower.add(combinedPower);
                // The identry value becomes the row's ID, which the click handler sends to the
                // detail screen as "recId".
                rowID.add(queryRecording.getInt(queryRecording
                        .getColumnIndex("identry")));

                Entry e1 = new Entry(combinedPower,x);
                powerData.add(e1);

                Entry e2 = new Entry(queryRecording.getInt(queryRecording
                        .getColumnIndex("cadence")),x);
                cadenceData.add(e2);

                Entry e3 = new Entry(combinedStep,x);
                stepData.add(e3);

                xVals.add("" + (x+1));

                queryRecording.moveToNext();  //jump to the next row
            }
            mAdapter = new MyAdapter(this, rowTime, rowCadence, rowPower, rowID);
            listView = (ListView) findViewById(R.id.cyclingExercisesList); // find listview
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // the row's ViewHolder carries the recording ID passed on to the detail view
                    ViewHolder holder = (ViewHolder) view.getTag();

                    // The holder keeps the ID as a long; it is narrowed to int to match the
                    // "recId" extra.
                    int recId = (int) holder.id;
                    Intent intent = new Intent(context, RunningRecordingDashboard.class);
                    intent.putExtra("recId", recId);
                    startActivity(intent);
                }


            });
            listView.setAdapter(mAdapter);
            //Register list for long click context menu
            registerForContextMenu(listView);

            powerDataSet = new LineDataSet(powerData, "Power (Watts)");
            powerDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            powerDataSet.setColor(Color.rgb(255,128,0));
            powerDataSet.setCircleColor(Color.rgb(255,128,0));

            cadenceDataSet = new LineDataSet(cadenceData, "Cadence");
            cadenceDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            cadenceDataSet.setColor(Color.GREEN);
            cadenceDataSet.setCircleColor(Color.GREEN);

            dataSets = new ArrayList<LineDataSet>();
            dataSets.add(powerDataSet);
            dataSets.add(cadenceDataSet);


            data = new LineData(xVals, dataSets);

            chart.setData(data);

            chart.invalidate();
        }
    }

    /**
     * The inflated menu provides the screenshot and share items that onOptionsItemSelected
     * handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cycling_dashboard, menu);
        return true;

    }

    //Shares the FIT file at the given path by e-mail
    public void shareFitEmail(String path){
        // Sends the file as a text/plain attachment with no preset recipients and lets the user
        // pick an app from a chooser.
        File file = new File(path);

        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("text/plain");
        mailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[0]);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "RPM2 Running - FIT File");
        mailIntent.putExtra(Intent.EXTRA_TEXT, "Attached is your RPM2 running .FIT file. Please feel free to upload this to the online training program of your choice.");
        // FileProvider builds a content URI under the given authority; getUriForFile throws
        // IllegalArgumentException if the path lies outside the provider's configured paths.
        mailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.jallador.RPM2.fileprovider", file));
        startActivity(Intent.createChooser(mailIntent, "Send email"));
    }
    /**
     * Only starts authorization. The upload itself happens in onActivityResult, which calls
     * createFit again and posts the path it returns.
     */
    public void shareFitTp(String fileName){
        authorize();
    }
    //Method to Create a new FIT file

    public String createFit(){
        FitCreator fc = new FitCreator();
        // Runs the query again so the loop starts from a fresh cursor rather than from the one
        // onCreate already moved past the end.
        queryRecording = RunningRecording.getListData(dbHelper, exerciseId);
        queryRecording.moveToFirst();

        runningExercise = RunningExercise.getIdData(dbHelper, exerciseId);

        combinedPower = 0;
        combinedStep = 0;
        int cadence = 0;
        int cadenceSum = 0;
        int groundTimeSum = 0;
        for (int x = 0; x < queryRecording.getCount(); x++) {
            int pLeft = queryRecording
                    .getInt(queryRecording.getColumnIndex("power_left"));
            int pRight = queryRecording
                    .getInt(queryRecording.getColumnIndex("power_right"));
            cadence = queryRecording.getInt(queryRecording
                    .getColumnIndex("cadence"));
            // Each record's time is the exercise start, converted from milliseconds to epoch
            // seconds, plus the row's elapsed_time.
            Long time = convertTimeToLong(runningExercise.time_stamp) / 1000;

            time += queryRecording.getInt(queryRecording.getColumnIndex("elapsed_time"));
            int sTime = 0;
            sTime = queryRecording.getInt(queryRecording
                    .getColumnIndex("steptime_left"));
            sTime += queryRecording.getInt(queryRecording
                    .getColumnIndex("steptime_right"));
            // Integer mean of both sides, e.g. 301 + 298 = 599, halved to 299; ground time is
            // averaged the same way below.
            sTime /= 2;
            int gTime = 0;
            gTime = queryRecording.getInt(queryRecording
                    .getColumnIndex("groundtime_left"));
            gTime += queryRecording.getInt(queryRecording
                    .getColumnIndex("groundtime_right"));
            gTime /= 2;
            // One record message per recording row, carrying the averaged step and ground times
            // and both power sides separately.
            fc.addRunningMessage(sTime, gTime, time, cadence, pLeft, pRight);
            // Accumulates totals for the session summary; power sums both sides, so its later
            // average is a combined left-plus-right figure.
            combinedPower += pLeft;
            combinedPower += pRight;
            combinedStep += sTime;
            groundTimeSum += gTime;
            cadenceSum += cadence;
            queryRecording.moveToNext(); //jump to next entry
        }
        // An exercise without recordings keeps its sums at 0. Averages truncate, e.g. combined
        // power 410 over 2 rows gives 205.
        if (queryRecording.getCount() != 0) {
            combinedPower /= queryRecording.getCount(); //average of total across all records
            cadenceSum /= queryRecording.getCount(); //average of total across all records

            combinedStep /= queryRecording.getCount();
            groundTimeSum /= queryRecording.getCount();
        }

        //final step creates an overview of the run as a whole.
        Long exerciseStart = convertTimeToLong(runningExercise.time_stamp)/1000;
        Log.i("Captain's Log", "Exercise Timestamp: "+exerciseStart + " elapsed: "+runningExercise.elapsed_time);
        // Session duration is the exercise's elapsed_time divided by 1000.
        fc.addRunningSession(combinedStep, groundTimeSum, exerciseStart, cadenceSum, combinedPower, runningExercise.elapsed_time/1000);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL  , new String[0]);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "RPM2 Running - FIT File");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Attached is your RPM2 running .FIT file. Please feel free to upload this to the online training program of your choice.");

        // Stays true when the directory already exists, so an existing folder counts as success.
        boolean success = true;
        //we start making an instance of the file we want to send
        File newDir = new File(Environment.getExternalStorageDirectory() + "/RPM2");

        if (!newDir.exists()) {
            // mkdir creates only the RPM2 level, directly under the external storage root.
            success = newDir.mkdir();
        }
        if (success) {
            //enter destination path for text file
            File internalDir = new File(newDir + "/");
            // Named after the reformatted exercise timestamp; if parsing fails, convertLongToTime
            // returns "failed" and the file becomes failed.fit.
            String newFile = convertLongToTime(runningExercise.time_stamp) + ".fit";
            File fitFile = new File(internalDir, newFile);
            try{
                // createNewFile returns false when the file already exists. Failures are only
                // logged, and the write below is still attempted.
                fitFile.createNewFile();
            }catch(IOException e){
                e.printStackTrace();
            }
            //Next we try to write the FIT file to external
            try{
                FileOutputStream out = new FileOutputStream(fitFile);
                out.write(fc.toByteArray());
                out.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // A path is returned only if the file now exists and can be read; otherwise the method
            // falls through to null.
            if ((fitFile.exists()) && (fitFile.canRead())) {
                return fitFile.getAbsolutePath();
            }
        }
        return null;
    }
    //Converts a "yyyy-MM-dd HH:mm:ss" timestamp to epoch milliseconds
    public Long convertTimeToLong(String startTime){

        Long time = null;
        Date date = null;

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            date = inputFormat.parse(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        time = date.getTime();
        return time;
    }
    //Reformats a "yyyy-MM-dd HH:mm:ss" timestamp for use in a file name
    public String convertLongToTime(String startTime){
        Date date = null;
        String time = "failed";

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = inputFormat.parse(startTime);
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            time = outputFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }


        return time;
    }
    // method that tells what item in the Action Bar has been selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_cycling_screenshot:
                        // Demo data cannot be saved or shared, so only an error dialog is shown.
                        if (exerciseId == -1) {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("Error");
                                    builder.setMessage("Cannot share demo data").setCancelable(true)
                                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                        } else {
                            // The dialog text reports whether saveBitmap managed to write the PNG.
                            Bitmap image = takeScreenshot();

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Share");
                            builder.setMessage(saveBitmap(image) ? "Dashboard saved for sharing" : "Dashboard could not be saved").setCancelable(true)
                                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                break;
            case R.id.action_cycling_share:
                        if (exerciseId == -1) {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("Error");
                                    builder.setMessage("Cannot share demo data").setCancelable(true)
                                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                        } else {
                            // The popup is anchored to the share item's view in the action bar.
                            PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.action_cycling_share));
                            popupMenu.getMenuInflater().inflate(R.menu.share_menu, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {

                                    switch (item.getItemId()) {
                                        case R.id.menu_item_share_gmail:
                                            // The e-mail chooser opens only when createFit
                                            // returned a path.
                                            String fileName = createFit();

                                            if (fileName != null) {
                                                shareFitEmail(fileName);
                                            }
                                            break;
                                        case R.id.menu_item_share_tp:
                                            // The returned path is passed on, but the upload posts
                                            // the file that createFit builds again after
                                            // authorization.
                                            String fileNameTP = createFit();
                                            shareFitTp(fileNameTP);

                                            Log.i("Captain's Log","This has to be called, right?");
                                            break;

                                    }
                                    return true;
                                }
                            });

                            popupMenu.show();
                        }
                break;
            case android.R.id.home:
                onBackPressed(); //button leads to previous screen of application
                return true;
        }
        // The screenshot and share cases break out of the switch and also reach this call; only
        // home returns early.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Captures the whole window by enabling the root view's drawing cache and returning the cached
     * bitmap held by that view.
     */
    public Bitmap takeScreenshot() {
        View v = findViewById(android.R.id.content);
        View v2 = v.getRootView();
        v2.setDrawingCacheEnabled(true);
        return v2.getDrawingCache();
    }

    /**
     * Writes the bitmap as a PNG under RPM2/dashboards, creating nested directories as needed. The
     * file name embeds the raw time_stamp. Returns true only after the write, flush and close all
     * succeed; any I/O error is logged and gives false.
     */
    public boolean saveBitmap(Bitmap bitmap) {

        boolean success = true;
        //we start making an instance of the file we want to send

        File newDir = new File(Environment.getExternalStorageDirectory() + "/RPM2/dashboards");
        if (!newDir.exists()){
            success = newDir.mkdirs();
        }
        if (success) {
            File imagePath = new File(newDir + "/run-exercise-"+runningExercise.time_stamp+".png");
            FileOutputStream fos;
            try {

                fos = new FileOutputStream(imagePath);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                fos.flush();
                fos.close();
                return true;
            } catch (FileNotFoundException e) {
                Log.e("GREC", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("GREC", e.getMessage(), e);
            }
        }
        return false;
    }
    /**
     * Handles the authorization result. RESULT_OK rebuilds the FIT file and posts it in the
     * background; any other result shows an upload error dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                performApiCall(createFit());
            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Error");
                builder.setMessage("Failed to upload to Trainingpeaks. Please try again.").setCancelable(true)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private void authorize() {
        // Opens the OAuth access token screen; its result arrives in onActivityResult under
        // RESULT_CODE.
        startActivityForResult(new Intent().setClass(this, OAuthAccessTokenActivity.class), RESULT_CODE);
    }

    /**
     * The AsyncTask carries the path in its constructor, so the execute parameters are an empty
     * array.
     */
    private void performApiCall(String path) {
        new ApiCallExecutor(path).execute(new Uri[0]);
    }

    /**
     * Adapter over the four parallel row lists. The row count comes from dbRow, so the time,
     * cadence and power lists must be at least as long.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private ArrayList<Integer> elapsedTime;
        private ArrayList<Integer> cadence;
        private ArrayList<Integer> power;
        private ArrayList<Integer> dbRow;
        private ViewHolder mHolder = null;

        public MyAdapter(Context context,
                         ArrayList<Integer> t,
                         ArrayList<Integer> c,
                         ArrayList<Integer> p,
                         ArrayList<Integer> d) {
            super();
            inflater = LayoutInflater.from(context);
            elapsedTime = t;
            cadence = c;
            power = p;
            dbRow = d;

        }

        @Override
        public int getCount() {
            return dbRow.size();
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            // Returns the recording ID (or the demo position), which AdapterView passes to
            // onItemClick as its id argument.
            return dbRow.get(index);
        }

        @Override
        public View getView(int index, View convertView,
                            ViewGroup parent) {

            // Reuses a recycled row view and its holder when one is supplied, and inflates a new
            // row only otherwise.
            View vi = convertView;
            if (vi == null) {
                mHolder = new ViewHolder();
                // viewholder pattern, allows me to store the recording ID in a tag for identification
                vi = inflater.inflate(R.layout.cycling_exercise_row, null);
                vi.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) vi.getTag();
            }

            mHolder.timeTextView = (TextView) vi
                    .findViewById(R.id.recording_time);

            // Formats elapsed seconds as mm:ss, padding each part below 10 with a zero; e.g. 65
            // gives 01:05 and 605 gives 10:05.
            if((elapsedTime.get(index) / 60) > 9){
                if((elapsedTime.get(index) % 60) > 9) {
                    mHolder.timeTextView.setText(elapsedTime.get(index) / 60 + ":" + elapsedTime.get(index) % 60);
                }
                else{
                    mHolder.timeTextView.setText(elapsedTime.get(index) / 60 + ":0" + elapsedTime.get(index) % 60);
                }
            }
            else{
                if((elapsedTime.get(index) % 60) > 9) {
                    mHolder.timeTextView.setText("0"+elapsedTime.get(index) / 60 + ":" + elapsedTime.get(index) % 60);
                }
                else{
                    mHolder.timeTextView.setText("0"+elapsedTime.get(index) / 60 + ":0" + elapsedTime.get(index) % 60);
                }
            }
            mHolder.metricsTextView = (TextView) vi
                    .findViewById(R.id.recording_metrics);

            mHolder.metricsTextView.setText("Cad - " + String.valueOf(cadence.get(index)) + " Power - " + String.valueOf(power.get(index)));
            // The click listeners in onCreate read this ID back through the view's tag.
            mHolder.id = dbRow.get(index);

            return vi;
        }
    }
    /**
     * Per-row holder stored as the row view's tag. In this file only the two text views and id are
     * assigned.
     */
    private final class ViewHolder {
        TextView timeTextView;
        TextView metricsTextView;
        int type;
        float time;
        long id;
        long date;
    }

    /**
     * Posts the FIT file off the main thread through the shared OAuth2 helper.
     */
    private class ApiCallExecutor extends AsyncTask<Uri, Void, Void> {
        String apiResponse = null;
        String pathToFile = "";

        public ApiCallExecutor(String path){
            pathToFile = path;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            try {
                // Any exception is caught and its message is kept in apiResponse in place of a
                // response.
                apiResponse = oAuth2Helper.executeApiPostCall(pathToFile);
                Log.i("AndroidOauth2", "Received response from API : " + apiResponse);
            } catch (Exception e) {
                e.printStackTrace();
                apiResponse = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
