/*
 * Lists past running sessions of one type with their average cadence and step time, and plots
 * those averages as two line series. The "runningType" extra picks the source. A value of -1
 * builds 4 to 10 random demo sessions; any other value queries RunningExercise rows of that type
 * and averages the RunningRecording rows of each one. Either way the results go into parallel row
 * lists, which are reversed for display, and into chart entries, which keep their build order.
 * MyAdapter binds each list row from the same index in every list and stores the row's ID on its
 * view holder, which the click listener passes to RunningOldExerciseDashboard as "exercId" (demo
 * rows always pass -1).
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jallador.database.DBHelper;
import com.jallador.database.RunningExercise;
import com.jallador.database.RunningRecording;
import com.jallador.helper.Rpm2Activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

// Activity that shows a list of all stored gait records, along with a plot of gait metrics
public class RunningOldRecordingHistory extends Rpm2Activity {

    //Context and intent
    Context context;
    Intent intent;
    SharedPreferences prefs;

    //Running session type; -1 means demo data
    private int runningType;

    //Database
    DBHelper dbHelper;

    // Database cursor
    Cursor queryExercise;
    Cursor queryRecording;

    //Specific database objects
    RunningExercise runningExercise;

    //Adapter for all the items
    private ArrayList<String> rowTime;
    private ArrayList<Integer> rowPower;
    private ArrayList<Integer> rowCadence;
    private ArrayList<Integer> rowStep;
    private ArrayList<Integer> rowID;
    MyAdapter mAdapter;

    //ListView that displays all sessions
    ListView listView = null;

    //Chart objects
    LineChart chart;
    private ArrayList<Entry> powerData;
    private ArrayList<Entry> cadenceData;
    private ArrayList<Entry> stepData;
    ArrayList<LineDataSet> dataSets;
    LineDataSet powerDataSet;
    LineDataSet cadenceDataSet;
    LineDataSet stepDataSet;
    LineData data;
    ArrayList<String> xVals;

    //On Create for this activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Create the activity itself
        intent = getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_running_exercise);

        //Set up toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Running Exercise");


        context = this;
        // The default here is 0, not -1, so an intent without the extra queries type 0 instead of
        // showing demo data.
        runningType = intent.getIntExtra("runningType", 0);
        Log.i("Captain's log:", "Exercise ID retrieved in intent: " + runningType);

        //Set up chart
        chart = (LineChart) findViewById(R.id.chart);
        // Passing an empty string clears the chart's description text.
        chart.setDescription("");

        //Arrays used in the listview
        rowTime = new ArrayList<String>();
        rowCadence = new ArrayList<Integer>();
        rowPower = new ArrayList<Integer>();
        rowStep = new ArrayList<Integer>();
        rowID = new ArrayList<Integer>();

        //Create the arrays used in chart
        powerData = new ArrayList<Entry>();
        cadenceData = new ArrayList<Entry>();
        stepData = new ArrayList<Entry>();
        xVals = new ArrayList<String>();

        // Demo mode
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        String demoModeKey = "com.jallador.RPM2.prefs_demo";
        // Registration with InsoleManager is skipped only when the demo flag is stored as true.
        // The demo data itself is chosen by runningType.
        if (!prefs.getBoolean(demoModeKey, false)) {
            //Event handling for bluetooth data
            InsoleManager insoleManager = InsoleManager.getInstance(context);
            insoleManager.setDelegate(context, this);
        }

        //In demo mode then...
        if (runningType == -1) {

            // Arrays used to create the demo data
            Random r = new Random();
            // nextInt(7) yields 0..6, so between 4 and 10 demo sessions are built.
            int rand = r.nextInt(7) + 4;
            Long tsLong = System.currentTimeMillis();

            for (int i = 0; i < rand; i++) {

                //Random metrics for one demo session
                int tempPower = r.nextInt(20);
                // Demo cadence falls in 80..99 and step time in 200..499 ms.
                int tempCadence = r.nextInt(20) + 80;
                int tempStep = r.nextInt(300) + 200;

                //Step back a random time between 6 seconds and about 28 hours in ms
                int increase = r.nextInt(99994000) + 6000;
                // Each step back is at least 6000 ms, so the time stamps strictly decrease as i
                // grows.
                tsLong = tsLong - increase;

                //Parse the time and date into text form
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy, hh:mm a");
                Date d = new Date(tsLong);
                String ts = sdf.format(d);
                rowTime.add(ts);
                // Demo row IDs are just the loop index. The click listener ignores them and sends
                // -1 anyway.
                rowID.add(i);
                rowCadence.add(tempCadence);
                rowStep.add(tempStep);
                // Entry takes the value first and the x index second, so session i is plotted at x
                // index i.
                Entry entry2 = new Entry(tempCadence, i);
                cadenceData.add(entry2);
                Entry entry3 = new Entry(tempStep, i);
                stepData.add(entry3);
                // The x labels are 1-based, e.g. x index 0 is labelled "1".
                xVals.add("" + (i + 1));
            }

            //Make the data appear in reverse order, so most recent is displayed at top
            Collections.reverse(rowTime);
            Collections.reverse(rowCadence);
            Collections.reverse(rowStep);
            Collections.reverse(rowID);

            //Create the listview
            mAdapter = new MyAdapter(RunningOldRecordingHistory.this, rowTime, rowCadence, rowStep, rowID);
            listView = (ListView) findViewById(R.id.cyclingExercisesList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In demo mode the holder is not read, and every row opens the exercise
                    // dashboard with exercId -1.
                    ViewHolder selectedView = (ViewHolder) view.getTag();
                    Intent intent = new Intent(context, RunningOldExerciseDashboard.class);
                    intent.putExtra("exercId", -1);
                    startActivity(intent);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);

            //Creating data sets for chart
            cadenceDataSet = new LineDataSet(cadenceData, "Cadence");
            cadenceDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            cadenceDataSet.setColor(Color.GREEN);
            cadenceDataSet.setCircleColor(Color.GREEN);

            stepDataSet = new LineDataSet(stepData, "Step Time (ms)");
            stepDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            stepDataSet.setColor(Color.RED);
            stepDataSet.setCircleColor(Color.RED);

            //Creating a list of the data sets
            dataSets = new ArrayList<LineDataSet>();
            dataSets.add(cadenceDataSet);
            dataSets.add(stepDataSet);
            // xVals has one label per entry index, so it must stay the same length as each entry
            // list.
            data = new LineData(xVals, dataSets);
            chart.setData(data);
            chart.invalidate();


        }
        //Else not in demo mode
        else {

            //Get the database of data
            dbHelper = new DBHelper(this);
            queryExercise = RunningExercise.getOldListData(dbHelper, runningType);

            // Rows are walked by counting up to getCount rather than by checking the cursor's end.
            // An empty result skips the loop and leaves an empty list and chart.
            queryExercise.moveToFirst();
            int count = 0;
            while (count < queryExercise.getCount()) {
                int curId = queryExercise.getInt(queryExercise.getColumnIndex("id"));

                //Get all individual data of the exercise row
                runningExercise = RunningExercise.getIdData(dbHelper, curId);
                // This cursor is reopened for each exercise and closed before the next one.
                queryRecording = RunningRecording.getListData(dbHelper, curId);

                int avgCad = 0;
                int avgCount = 0;
                int avgStep = 0;

                //Calculate the average values for a session
                queryRecording.moveToFirst();
                // Step time sums both feet per recording, so the sum holds two values for each
                // recording.
                while (avgCount < queryRecording.getCount()) {
                    avgStep = avgStep + queryRecording.getInt(queryRecording.getColumnIndex("steptime_left"));
                    avgStep = avgStep + queryRecording.getInt(queryRecording.getColumnIndex("steptime_right"));
                    avgCad = avgCad + queryRecording.getInt(queryRecording.getColumnIndex("cadence"));
                    queryRecording.moveToNext();
                    avgCount++;
                }
                // With no recordings the division is skipped and both averages stay 0.
                if (queryRecording.getCount() != 0) {
                    // Integer division truncates. For example, left/right step times 300/310 and
                    // 320/330 sum to 1260; 1260 / 2 = 630, and 630 / 2 recordings = 315. Cadences
                    // 80 and 85 give 165 / 2 = 82.
                    avgStep = avgStep / 2 / queryRecording.getCount();
                    avgCad = avgCad / queryRecording.getCount();
                }
                queryRecording.close();

                //Set up the listview rows
                rowID.add(queryExercise.getInt(queryExercise.getColumnIndex("id")));
                rowTime.add(queryExercise.getString(queryExercise.getColumnIndex("time_stamp")));
                // Elapsed time is only logged; it is not shown in the list or the chart.
                Log.i("Captain's log:", "ELAPSED RETRIEVED TIME: " + queryExercise.getInt(queryExercise.getColumnIndex("elapsed_time")));


                rowCadence.add(avgCad);
                rowStep.add(avgStep);

                //Set up chart data
                Entry entry2 = new Entry(avgCad, count);
                cadenceData.add(entry2);

                Entry entry3 = new Entry(avgStep, count);
                stepData.add(entry3);

                xVals.add("" + (count + 1));
                count++;
                queryExercise.moveToNext();
            }
            queryExercise.close();


            //Make the data appear in reverse order, so most recent is displayed at top
            Collections.reverse(rowTime);
            Collections.reverse(rowCadence);
            Collections.reverse(rowStep);
            Collections.reverse(rowID);


            //Create the listview
            mAdapter = new MyAdapter(RunningOldRecordingHistory.this, rowTime, rowCadence, rowStep, rowID);
            listView = (ListView) findViewById(R.id.cyclingExercisesList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ViewHolder selectedView = (ViewHolder) view.getTag();
                    // The holder's id is the rowID value bound in getView for this row, i.e. the
                    // exercise's database ID.
                    int selectedViewId = (int) selectedView.id;
                    Intent intent = new Intent(context, RunningOldExerciseDashboard.class);
                    intent.putExtra("exercId", selectedViewId);
                    startActivity(intent);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);


            //Creating datasets
            cadenceDataSet = new LineDataSet(cadenceData, "Cadence");
            cadenceDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            cadenceDataSet.setColor(Color.GREEN);
            cadenceDataSet.setCircleColor(Color.GREEN);

            stepDataSet = new LineDataSet(stepData, "Step Time (ms)");
            stepDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            stepDataSet.setColor(Color.RED);
            stepDataSet.setCircleColor(Color.RED);

            dataSets = new ArrayList<LineDataSet>();
            dataSets.add(cadenceDataSet);
            dataSets.add(stepDataSet);
            data = new LineData(xVals, dataSets);
            chart.setData(data);
            chart.invalidate();
        }

    }


    //Home button goes back one level
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * getView sets id and the two TextViews on each bind, and the click listener reads id back
     * through the row view's tag.
     */
    private final class ViewHolder {
        long id;
        float time;
        TextView timeTextView;
        TextView metricsTextView;
        int type;
        long date;

    }

    //Adapter for processing the rows in the ListView
    private class MyAdapter extends BaseAdapter {

        /**
         * The list fields refer to the activity's own ArrayLists, which are already reversed
         * before the adapter is created.
         */
        private LayoutInflater inflater;
        private ArrayList<String> timeStamp;
        private ArrayList<Integer> cadence;
        private ArrayList<Integer> stepTime;
        private ArrayList<Integer> dbRow;
        private ViewHolder mHolder = null;

        public MyAdapter(Context context, ArrayList<String> timeStamp, ArrayList<Integer> cadence, ArrayList<Integer> stepTime, ArrayList<Integer> dbRow) {
            inflater = LayoutInflater.from(context);
            this.timeStamp = timeStamp;
            this.cadence = cadence;
            this.stepTime = stepTime;
            this.dbRow = dbRow;
        }

        @Override
        public int getCount() {
            // The row count comes from dbRow alone, so the other three lists must be at least as
            // long or getView fails on a missing index.
            return dbRow.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; row data is read straight from the lists by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The ID returned here is also passed as the id argument of onItemClick.
            return dbRow.get(position);
        }

        //Set the row in the listview
        @Override
        public
        View getView(int position, View convertView, ViewGroup parent) {
            // A row layout is inflated only when there is no recycled view, and its holder is
            // attached as the view's tag so it can be found again later.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cycling_exercise_row, null);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }


            mHolder.timeTextView = (TextView) convertView.findViewById(R.id.recording_time);
            // The raw time stamp is set first so it stays visible if the parse below fails.
            mHolder.timeTextView.setText("" + timeStamp.get(position));

            //Cleaner format for displaying time
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = null;
            try {
                d = sdf.parse(timeStamp.get(position));
                String ts = new SimpleDateFormat("MM/dd/yy, hh:mm a").format(d);
                mHolder.timeTextView.setText("" + ts);
            } catch (ParseException e) {
                e.printStackTrace();
            }


            mHolder.metricsTextView = (TextView) convertView.findViewById(R.id.recording_metrics);
            // The text is built as, for example, "Cad - 82 Steptime - 315".
            mHolder.metricsTextView.setText("Cad - " + String.valueOf(cadence.get(position)) + " Steptime - " + String.valueOf(stepTime.get(position)));
            // The id is rewritten on every bind, so a recycled view always carries the ID of the
            // row it currently shows.
            mHolder.id = dbRow.get(position);
            return convertView;
        }
    }
}
