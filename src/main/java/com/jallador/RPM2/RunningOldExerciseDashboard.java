package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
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

public class RunningOldExerciseDashboard extends Rpm2Activity {
    Context context;

    //db objects
    DBHelper dbHelper;
    RunningExercise runningExercise;
    Cursor queryRecording;
    Cursor queryExercise;

    //regular objects
    private int exerciseId;
    private int combinedPower;
    private int combinedStep;
    Intent intent;

    //shared prefs
    SharedPreferences prefs;
    String demoModeKey;

    //listview objects
    ListView listView = null;
    private ArrayList<Integer> rowID;
    private ArrayList<Integer> rowTime;
    private ArrayList<Integer> rowCadence;
    private ArrayList<Integer> rowPower;
    private ArrayList<Integer> rowStep;
    MyAdapter mAdapter;

    //data arraylists
    private ArrayList<Entry> cadenceData;
    private ArrayList<Entry> powerData;
    private ArrayList<Entry> stepData;

    //graph objects
    LineChart chart;
    ArrayList<LineDataSet> dataSets;
    ArrayList<String> xVals;
    LineDataSet cadenceDataSet,stepDataSet;
    LineData data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //create and load layout
        intent = getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_running_exercise);
        context = this;

        //get and set custom toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        //get action bar to work with and set title
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Running Exercise");

        //get our chart from xml into an object
        chart = (LineChart) findViewById(R.id.chart);

        //get rid of description
        chart.setDescription("");

        //get our shared prefs for demo mode
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        // The insole delegate is registered only outside demo mode.
        if (!prefs.getBoolean(demoModeKey, false)) {
            InsoleManager.getInstance(context).setDelegate(context, this);
        }
        // An id of -1, which is also the result when the extra is missing, selects demo mode with
        // random data. Any other id loads that exercise from the database.
        exerciseId = intent.getIntExtra("exercId", -1);
        //check for demo mode ID
        if(exerciseId==-1){
            //fill the recording arraylists with dummy data
            rowTime = new ArrayList<>();
            rowCadence = new ArrayList<>();
            rowPower = new ArrayList<>();
            rowID = new ArrayList<>();
            rowStep = new ArrayList<>();

            powerData = new ArrayList<>();
            cadenceData = new ArrayList<>();
            stepData = new ArrayList<>();

            xVals = new ArrayList<String>();

            //initialize dummy variables
            int dummyCadence,dummyPower,dummyStep,stepRight;

            //get random object for rand numbers
            Random r = new Random();

            //initialize variables
            int elapsedTime=0;
            // Demo mode draws 4 to 10 points, 20 seconds apart. Cadence is 80 to 99 and step time
            // is 200 to 499 ms.
            int dummyPointCount = r.nextInt(7) + 4;

            //add all of the dummy data to arraylists and then add those to our graph data point arraylists
            for(int i = 0;i < dummyPointCount;i++){
                dummyCadence = r.nextInt(20) + 80;

                dummyPower = r.nextInt(20) + 90 + r.nextInt(20) + 90;
                dummyStep = r.nextInt(300)+200;
                // The right foot is up to 9 ms shorter than the left, so the averaged step stays
                // close to dummyStep, e.g. 300 and 295 give 297.
                stepRight = dummyStep - r.nextInt(10);
                // dummyPower is stored but never charted or listed; only cadence and step time
                // reach the chart and the list.
                combinedPower = dummyPower;
                combinedStep = dummyStep + stepRight;
                combinedStep = combinedStep/2;
                elapsedTime = elapsedTime + 20;
                rowTime.add(elapsedTime);
                rowCadence.add(dummyCadence);
                rowStep.add(combinedStep);
                rowID.add(i);
                // With this chart API an Entry takes (value, x index). The index i must match the
                // position of its label in xVals.
                Entry dummyCadencePoint = new Entry(dummyCadence, i);
                cadenceData.add(dummyCadencePoint);

                Entry dummyStepPoint = new Entry(combinedStep, i);
                stepData.add(dummyStepPoint);

                // Labels are 1-based for display, while entry indices start at 0.
                xVals.add("" + (i + 1));
            }

            //set up our custom adapter and set on click listener for arraylist
            mAdapter = new MyAdapter(this, rowTime,rowCadence,rowStep,rowID);
            listView = (ListView) findViewById(R.id.cyclingExercisesList);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //get our holder and database id from adapter
                    ViewHolder dataHolder = (ViewHolder) view.getTag();
                    long dbIdEnter = dataHolder.id;
                    // Demo rows open the recording screen without a "recId" extra, because there
                    // is no database row behind them.
                    Intent intent = new Intent(context, RunningOldRecordingDashboard.class);
                    startActivity(intent);
                }
            });

            //set custom adapter for list view
            listView.setAdapter(mAdapter);

            //register listview for context menu
            registerForContextMenu(listView);

            cadenceDataSet = new LineDataSet(cadenceData, "Cadence");
            // Both series share the left axis, so cadence (about 80 to 100) and step time
            // (hundreds of ms) are drawn on one scale.
            cadenceDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            cadenceDataSet.setColor(Color.GREEN);
            cadenceDataSet.setCircleColor(Color.GREEN);

            stepDataSet = new LineDataSet(stepData, "Step Time (ms)");
            stepDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            stepDataSet.setColor(Color.RED);
            stepDataSet.setCircleColor(Color.RED);


            //create array of data sets and add them to the chart
            dataSets = new ArrayList<>();
            dataSets.add(cadenceDataSet);
            dataSets.add(stepDataSet);

            data = new LineData(xVals, dataSets);
            chart.setData(data);

            chart.invalidate();



        }else {//load real data
            Log.i("Captain's log:","Exercise ID retrieved in intent: " + exerciseId);

            this.rowTime = new ArrayList<>();
            this.rowCadence = new ArrayList<>();
            this.rowPower = new ArrayList<>();
            this.rowID = new ArrayList<>();
            rowStep = new ArrayList<>();

            this.powerData = new ArrayList<>();
            this.cadenceData = new ArrayList<>();
            this.stepData = new ArrayList<>();

            //load the exercise information from the database
            dbHelper = new DBHelper(this);
            runningExercise = RunningExercise.getIdData(dbHelper,exerciseId);

            Log.i("Captain's log ", "Exercise ID: " + exerciseId);
            Log.i("Captain's log ","Exercise found: " + runningExercise.RunningExercise_ID);

            queryRecording = RunningRecording.getListData(dbHelper,exerciseId);
            // The loop is bounded by getCount and advances with moveToNext, so each pass reads the
            // next row. With zero rows the lists, chart and list view stay empty.
            queryRecording.moveToFirst();

            Log.i("Captain's log ","Number of rows: " + queryRecording.getCount());
            xVals = new ArrayList<String>();

            for(int i = 0; i < queryRecording.getCount();i++){

                // combinedPower is computed for each row but is not shown in the list or the chart
                // here.
                combinedPower = queryRecording.getInt(queryRecording.getColumnIndex("power_left"));
                combinedPower = combinedPower + queryRecording.getInt(queryRecording.getColumnIndex("power_right"));
                combinedStep = queryRecording.getInt(queryRecording.getColumnIndex("steptime_left"));
                combinedStep = combinedStep + queryRecording.getInt(queryRecording.getColumnIndex("steptime_right"));
                combinedStep = combinedStep / 2;

                rowTime.add(queryRecording.getInt(queryRecording.getColumnIndex("elapsed_time")));
                rowCadence.add(queryRecording.getInt(queryRecording.getColumnIndex("cadence")));
                rowStep.add(combinedStep);
                // The list keeps each row's "identry" value so a tap can pass it on as "recId".
                rowID.add(queryRecording.getInt(queryRecording.getColumnIndex("identry")));
                Entry dataPoint = new Entry(queryRecording.getInt(queryRecording.getColumnIndex("cadence")), i);
                cadenceData.add(dataPoint);

                Entry newDpoint = new Entry(combinedStep, i);
                stepData.add(newDpoint);

                xVals.add("" + (i + 1));
                queryRecording.moveToNext();
            }

            //set up our custom adapter and set on click listener for arraylist
            mAdapter = new MyAdapter(this, rowTime,rowCadence,rowStep,rowID);
            listView = (ListView) findViewById(R.id.cyclingExercisesList);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //get our holder and database id from adapter
                    ViewHolder dataHolder = (ViewHolder) view.getTag();
                    // The holder id is a long, but the receiving screen is given an int extra.
                    int dbIdEnter = (int)dataHolder.id;
                    Intent intent = new Intent(context, RunningOldRecordingDashboard.class);
                    intent.putExtra("recId", dbIdEnter);
                    startActivity(intent);
                }
            });

            //set custom adapter for list view
            listView.setAdapter(mAdapter);

            //register listview for context menu
            registerForContextMenu(listView);

            cadenceDataSet = new LineDataSet(cadenceData, "Cadence");
            cadenceDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            cadenceDataSet.setColor(Color.GREEN);
            cadenceDataSet.setCircleColor(Color.GREEN);

            stepDataSet = new LineDataSet(stepData, "Step Time (ms)");
            stepDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            stepDataSet.setColor(Color.RED);
            stepDataSet.setCircleColor(Color.RED);


            //create array of data sets and add them to the chart
            dataSets = new ArrayList<>();
            dataSets.add(cadenceDataSet);
            dataSets.add(stepDataSet);

            data = new LineData(xVals, dataSets);
            chart.setData(data);

            chart.invalidate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cycling_dashboard, menu);
        return true;
    }

    //**********************************************************************************************
    //Objective: Create a fit file from the data on the screen
    //
    //**********************************************************************************************
    public void createFit(){
        //create our fit object
        FitCreator fitCreator = new FitCreator();
        //get our exercise and recording data from the database so we have it
        queryRecording = RunningRecording.getListData(dbHelper, exerciseId);
        queryRecording.moveToFirst();
        runningExercise = RunningExercise.getIdData(dbHelper, exerciseId);

        //initialize variables
        combinedPower = 0;
        combinedStep = 0;
        int tempLeft,tempRight,tempStep,tempStepLeft,tempStepRight,tempGST,tempGSTLeft,tempGSTRight,tempCad;
        int totalCad = 0,totalGST = 0;
        Long tempParsedTimestamp;

        //loop through all of the recording data points in the database
        for(int i = 0; i < queryRecording.getCount(); i++){
            //get their power values
            tempLeft = queryRecording.getInt(queryRecording.getColumnIndex("power_left"));
            tempRight = queryRecording.getInt(queryRecording.getColumnIndex("power_right"));

            //get their cadence
            tempCad = queryRecording.getInt(queryRecording.getColumnIndex("cadence"));

            //get timestamp by converting db timestamp found in exercise table into long
            tempParsedTimestamp = convertTimeToLong(runningExercise.time_stamp)/1000;

            //get our elapsed time variable from the database
            tempParsedTimestamp = tempParsedTimestamp + queryRecording.getInt(queryRecording.getColumnIndex("elapsed_time"));

            //get our step time values
            tempStepLeft = queryRecording.getInt(queryRecording.getColumnIndex("steptime_left"));
            tempStepRight = queryRecording.getInt(queryRecording.getColumnIndex("steptime_right"));
            // Left and right step times are averaged with integer division, e.g. 400 and 395 give
            // 397.
            tempStep = (tempStepLeft + tempStepRight)/2;

            //get our G.S.T (ground strike time) values and average them
            tempGSTLeft = queryRecording.getInt(queryRecording.getColumnIndex("groundtime_left"));
            tempGSTRight = queryRecording.getInt(queryRecording.getColumnIndex("groundtime_right"));
            tempGST = (tempGSTLeft + tempGSTRight)/2;

            //have the fit engine add all of the values to their respective arraylists
            fitCreator.addRunningMessage(tempStep,tempGST,tempParsedTimestamp,tempCad,tempLeft,tempRight);

            //add our most recent point to our running totals
            combinedPower+=tempLeft+tempRight;
            combinedStep+=tempStep;
            totalGST+=tempGST;
            totalCad+=tempCad;
            queryRecording.moveToNext();
        }

        //average points (0 for an exercise without recordings)
        int count = queryRecording.getCount();
        combinedPower = count > 0 ? combinedPower / count : 0;
        int avgCad = count > 0 ? totalCad / count : 0;
        combinedStep = count > 0 ? combinedStep / count : 0;
        int avgGST = count > 0 ? totalGST / count : 0;

        //get timestamp by converting db timestamp found in exercise table into long
        tempParsedTimestamp =  convertTimeToLong(runningExercise.time_stamp)/1000;
        Log.i("Captain's Log", "Exercise Timestamp: " + tempParsedTimestamp + " elapsed: " + runningExercise.elapsed_time);

        //load the averaged values into our session points (single value)
        fitCreator.addRunningSession(combinedStep,avgGST, tempParsedTimestamp,avgCad,combinedPower,runningExercise.elapsed_time/1000);

        //create intent to email this exercise as an attachment
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // No recipient is filled in; the user picks one in the mail app.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "RPM2 Running - FIT File");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Attached is your RPM2 running .FIT file. Please feel free to upload this to the online training program of your choice.");

        boolean success;


        File external = Environment.getExternalStorageDirectory();
        File dir = new File(external + "/RPM2");
        success = true;
        // If the folder cannot be created, no file is written and no chooser is shown.
        if (!dir.exists()) {
            success = dir.mkdir();
        }

        if(success) {

            File dir2 = new File(dir + "/");
            // The file name comes from the exercise start time with separators replaced by
            // underscores. If parsing fails the name becomes "failed.fit".
            String name = (convertLongToTime(runningExercise.time_stamp)) + ".fit";
            File toSend = new File(dir2, name);
            try {
                toSend.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                FileOutputStream out = new FileOutputStream(toSend);
                byte[] bytes = fitCreator.toByteArray();
                out.write(bytes);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The attachment is offered only if the file exists and can be read after the write,
            // so a failed write does not open an empty mail.
            if(toSend.exists() && toSend.canRead()){
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.jallador.RPM2.fileprovider", toSend));
                startActivity(Intent.createChooser(emailIntent, "Send email"));
            }
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns epoch milliseconds.
     */
    public Long convertTimeToLong(String input){
        Date date = null;
        try
        {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(input);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return date.getTime();
    }

    /**
     * Despite its name, this takes the same text timestamp and only reformats it as
     * "yyyy_MM_dd_HH_mm_ss"; it returns "failed" when parsing fails.
     */
    public String convertLongToTime(String input){
        Date date2 = null;
        String convertedDate = "failed";
        try
        {
            date2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(input);
            SimpleDateFormat sdf2;

            sdf2 = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            convertedDate = sdf2.format(date2);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return convertedDate;
    }

    //**********************************************************************************************
    //Objective: Handle button options
    //
    //Returns: Type Boolean - true for the home button, otherwise the value of the super call
    //**********************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {



        // Handle item selection
        switch (item.getItemId()) {
            //home button
            case android.R.id.home:
                //go back one
                onBackPressed();
                return true;
            //graph screenshot menu item selected
            case R.id.action_cycling_screenshot:
                //if not demo mode then save dashboard bitmap
                //display confirmation dialog
                if (exerciseId != -1) {
                    //create screenshot
                    Bitmap screenShot = takeScreenshot();

                    //save the bitmap created; the message below says whether it was
                    boolean saved = saveBitmap(screenShot);

                    //create confirmation prompt builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Share");
                    builder.setMessage(saved ? "Dashboard saved for sharing" : "Dashboard could not be saved")
                            .setCancelable(true)
                            .setNegativeButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            //close the dialog
                                            dialog.cancel();

                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    //demo mode
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            //instantiate builder for dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Error");
                            builder.setMessage("Cannot share demo data").setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                //user chooses ok
                                public void onClick(DialogInterface dialog, int id) {
                                    //close dialog
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });

                }
                break;
            case R.id.action_cycling_share:
                if(exerciseId!=-1){

                    createFit();

                }else{
                    //demo mode
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            //instantiate builder for dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Error");
                            builder.setMessage("Cannot share demo data").setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                //user chooses ok
                                public void onClick(DialogInterface dialog, int id) {
                                    //close dialog
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });

                }
                break;
            default:
                break;
        }

        // Handled items break out of the switch and are still passed to the superclass. Only home
        // returns early.
        return super.onOptionsItemSelected(item);
    }
    public Bitmap takeScreenshot() {
        View v = findViewById(android.R.id.content).getRootView();
        // The drawing cache has to be enabled before getDrawingCache will return a bitmap of the
        // whole root view.
        v.setDrawingCacheEnabled(true);
        return v.getDrawingCache();
    }
    public boolean saveBitmap(Bitmap bitmap) {
        //get the location in storage to store dashboard for sharing
        File external = Environment.getExternalStorageDirectory();
        File dir = new File(external + "/RPM2/dashboards");

        boolean success = true;
        if (!dir.exists()) {
            success = dir.mkdirs();
        }
        if (success) {
            //create and save the bitmap
            File imagePath = new File(dir + "/" + "run-exercise-" + runningExercise.time_stamp + ".png");
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(imagePath);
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


    //**********************************************************************************************
    //Objective: CLass to hold visual entry recording items in adapter row for call back when user clicks
    //
    //Parameters : None
    //
    //Returns: Custom UI view holder object
    //**********************************************************************************************
    private final class ViewHolder
    {
        long id;
        long date;
        float time;
        TextView timeTextView;
        TextView metricsTextView;
        int type;
    }
    //**********************************************************************************************
    //Objective: CLass to control ui looping of table
    //**********************************************************************************************
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private ArrayList<Integer> elapsedTime;
        private ArrayList<Integer> cadence;
        private ArrayList<Integer> stepTime;
        private ArrayList<Integer> dbRow;

        private ViewHolder mHolder = null;

        /**
         * All four lists must have the same length, because getCount uses dbRow and getView
         * indexes the others by the same position.
         */
        public MyAdapter(Context context, ArrayList<Integer> elapsedTime, ArrayList<Integer> cadence, ArrayList<Integer> stepTime, ArrayList<Integer> dbRow) {
            inflater = LayoutInflater.from(context);
            this.elapsedTime = elapsedTime;
            this.cadence = cadence;
            this.stepTime = stepTime;
            this.dbRow = dbRow;
        }

        @Override
        public int getCount() {
            return dbRow.size();
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; callers use getItemId or the view's tag instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the recording's database id, not the list position.
            return dbRow.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cycling_exercise_row, null);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            //show elapsed time as mm:ss
            mHolder.timeTextView = (TextView) convertView.findViewById(R.id.recording_time);
            // Formats elapsed seconds as mm:ss with zero padding, e.g. 125 gives 125/60 = 2 and
            // 125%60 = 5, so "02:05"; 605 gives "10:05". Minutes are never wrapped into hours, so
            // 6000 seconds shows "100:00".
            if(elapsedTime.get(position)/60 > 9) {
                if (elapsedTime.get(position)%60 > 9) {
                    mHolder.timeTextView.setText(elapsedTime.get(position)/60 + ":" + elapsedTime.get(position)%60);
                } else {
                    mHolder.timeTextView.setText(elapsedTime.get(position)/60 + ":" + "0" + elapsedTime.get(position)%60);
                }
            } else {
                if (elapsedTime.get(position)%60 > 9) {
                    mHolder.timeTextView.setText("0" + elapsedTime.get(position)/60 + ":" + elapsedTime.get(position)%60);
                } else {
                    mHolder.timeTextView.setText("0" + elapsedTime.get(position)/60 + ":" + "0" + elapsedTime.get(position)%60);
                }
            }

            mHolder.metricsTextView = (TextView) convertView.findViewById(R.id.recording_metrics);
            mHolder.metricsTextView.setText("Cad - " + String.valueOf(cadence.get(position)) + " Steptime - " + String.valueOf(stepTime.get(position)));
            // Rows are recycled, so the id must be rewritten on every call; the click listener
            // reads it from the clicked view's tag to choose which recording to open.
            mHolder.id = dbRow.get(position);

            return convertView;
        }
    }
}
