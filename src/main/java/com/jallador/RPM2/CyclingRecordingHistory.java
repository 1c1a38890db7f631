/*
 * Shows a history of cycling exercises as a list and as a line chart of average power and cadence
 * per exercise. onCreate reads the "cyclingType" intent extra: -1 builds random demo rows, and any
 * other value loads exercises of that type from the database and averages each exercise's
 * recordings. Both paths fill parallel lists (time, cadence, power, id) and chart entries keyed by
 * loop index. The lists are then reversed for the adapter, while the chart keeps the loop order.
 * MyAdapter renders the rows and stores each row's id in its ViewHolder, which the click listener
 * reads to open CyclingExerciseDashboard.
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
import com.jallador.database.CyclingExercise;
import com.jallador.database.CyclingRecording;
import com.jallador.database.DBHelper;
import com.jallador.helper.Rpm2Activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

public class CyclingRecordingHistory extends Rpm2Activity {
    Context context;
    //Database Helper
    DBHelper dbHelper;
    /**
     * Holds the demo flag; when it is false the activity registers with InsoleManager, whatever
     * cyclingType is.
     */
    SharedPreferences prefs;
    //Intents
    Intent intent;
    //cursors for the exercises and the recordings of one exercise
    Cursor exerciseList;
    Cursor recordingList;
    //values passed in
    private int cyclingType;

    //*****logic values for db storage needed for recordings
    CyclingExercise ce;
    CyclingRecording cr;

    //Variables
    private int avgPow;
    /**
     * Scratch values reused for every exercise: they hold running sums inside the recording loop
     * and the averages after the division.
     */
    private int avgCad;

    //Data sets for adapter
    ArrayList<String> rowTime;
    /**
     * rowTime, averageCadence, averagePower and rowID are parallel: one index is one list row, so
     * they must always be reversed or changed together.
     */
    ArrayList<Integer> averagePower;
    ArrayList<Integer> averageCadence;
    //primary key
    ArrayList<Integer> rowID;
    ListView listView = null;
    //Data sets for chart
    private ArrayList<Entry> powerData;
    /**
     * Chart entries use the loop index i as x and are never reversed, so the chart runs in loop
     * order while the list runs the other way.
     */
    private ArrayList<Entry> cadenceData;
    ArrayList<String> xVals;
    LineChart chart;
    LineData data;
    LineDataSet cadenceDataSet;
    LineDataSet powerDataSet;
    ArrayList<LineDataSet> dataSets;
    MyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because the click listeners and the preference lookup both
        // read this field.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_cycling_recording);
        Toolbar myToolBar = (Toolbar) findViewById(R.id.my_toolbar); // Attaching the layout to the toolbar object
        setSupportActionBar(myToolBar);
        myToolBar.setTitleTextColor(Color.WHITE);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Cycling History");

        //retrieve data from intent
        intent = getIntent();
        //initialize db members
        ce = new CyclingExercise();
        cr = new CyclingRecording();

        //*****************//Create data sets for the chart
        rowTime = new ArrayList<String>();
        averagePower = new ArrayList<Integer>();
        averageCadence = new ArrayList<Integer>();
        rowID = new ArrayList<Integer>();

        //array for chart
        powerData = new ArrayList<Entry>();
        cadenceData = new ArrayList<>();
        //String x-axis
        xVals = new ArrayList<String>();

        //ADD CYCLING TYPE INTENT VALUE
        cyclingType = intent.getIntExtra("cyclingType", 0);
        //graphing------------------------
        chart = (LineChart) findViewById(R.id.chart);
        chart.setDescription("");
        //app preferences
        prefs = context.getSharedPreferences(
                "com.jallador.RPM2", MODE_PRIVATE);

        if (!prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            InsoleManager.getInstance(context).setDelegate(context, this); //Start listening for data!
        }
        //----------------------------
        if (cyclingType == -1) {
            //----Generate random demo data------
            //random range for number of recordings between 4 and 10
            Random rand = new Random();
            // nextInt(7) yields 0..6, so between 4 and 10 demo recordings are made.
            int recordingCount = rand.nextInt(7) + 4;
            Long startTime = System.currentTimeMillis();
            for (int i = 0; i < recordingCount; i++) {

                // Cadence falls in 60..84; power is (100..199)*2, so always an even value from 200
                // to 398.
                this.avgCad = rand.nextInt(25) + 60;
                this.avgPow = (rand.nextInt(100) + 100) * 2;
                // Gap is 6,000 to 99,999,999 ms, so consecutive demo recordings are between 6
                // seconds and about 27.8 hours apart.
                int timeGap = rand.nextInt(99994000) + 6000;
                //add a random space between recording times
                startTime = startTime - timeGap;
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy, hh:mm a");
                Date recordingDate = new Date(startTime);
                String recDayTime = formatter.format(recordingDate);
                rowTime.add(recDayTime);

                averagePower.add(avgPow);
                Entry powEn = new Entry(avgPow, i);
                powerData.add(powEn);

                averageCadence.add(avgCad);
                Entry cadEn = new Entry(avgCad, i);
                cadenceData.add(cadEn);

                rowID.add(i);
                xVals.add(i + 1 + "");
            }//end for
            // After reversal the list shows the oldest demo recording first; rowID is reversed
            // too, so with 5 rows the first row carries id 4 along with its own values.
            Collections.reverse(rowTime);
            Collections.reverse(averageCadence);
            Collections.reverse(averagePower);
            Collections.reverse(rowID);

            mAdapter = new MyAdapter(this, rowTime, averageCadence, averagePower, rowID);
            //Handle click on row
            listView = (ListView) findViewById(R.id.cyclingExercisesList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tag is the ViewHolder set in getView, and its id is the value from rowID
                    // for that position.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    int idVal = (int) holder.id;
                    Log.i("Captain's Log:", "Exercise ID: " + idVal);
                    Intent intent = new Intent(context, CyclingExerciseDashboard.class);
                    // Passes -1 so the dashboard can tell this is a demo exercise; the database
                    // branch sends no such extra.
                    intent.putExtra("demoType", cyclingType);
                    intent.putExtra("exercId", idVal);
                    startActivity(intent);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);

            //--graphing--------------------
            powerDataSet = new LineDataSet(powerData, "Power (Watts)");
            powerDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            powerDataSet.setColor(Color.rgb(255, 128, 0));
            powerDataSet.setCircleColor(Color.rgb(255, 128, 0));

            cadenceDataSet = new LineDataSet(cadenceData, "Cadence");
            cadenceDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            cadenceDataSet.setColor(Color.GREEN);
            cadenceDataSet.setCircleColor(Color.GREEN);

            dataSets = new ArrayList<>();
            dataSets.add(powerDataSet);
            dataSets.add(cadenceDataSet);

            //Add data to the chart
            data = new LineData(xVals, dataSets);
            chart.setData(data);
            //--refreshes graph--
            chart.invalidate();
            //---------------------------------
        } else {
            //INITIALIZE DATA BASE
            dbHelper = new DBHelper(this);
            // Cursor of exercises for this type; moveToFirst is needed before reading any column
            // in the loop.
            exerciseList = ce.getListData(dbHelper, cyclingType);
            exerciseList.moveToFirst();
            for (int i = 0; i < exerciseList.getCount(); i++) {
                // Fetches every recording sample of the current exercise by its id column.
                recordingList = cr.getData(dbHelper, exerciseList.getInt(exerciseList.getColumnIndex("id")));
                recordingList.moveToFirst();
                this.avgCad = 0;
                this.avgPow = 0;
                for (int j = 0; j < recordingList.getCount(); j++) {
                    // Power for one sample is left plus right; only sums are kept here, and the
                    // average comes after the loop.
                    this.avgPow += recordingList.getInt(recordingList.getColumnIndex("left_power")) + recordingList.getInt(recordingList.getColumnIndex("right_power"));
                    this.avgCad += recordingList.getInt(recordingList.getColumnIndex("cadence"));
                    recordingList.moveToNext();
                }
                //calculate an average for the recording
                if (recordingList.getCount() > 0) {
                    this.avgPow /= recordingList.getCount();
                    this.avgCad /= recordingList.getCount();
                }
                // Each recording cursor is closed before the next exercise opens a new one.
                recordingList.close();
                averagePower.add(avgPow);
                Entry powEn = new Entry(avgPow, i);
                powerData.add(powEn);

                averageCadence.add(avgCad);
                Entry cadEn = new Entry(avgCad, i);
                cadenceData.add(cadEn);

                // The raw database time string is kept here; MyAdapter tries to reformat it for
                // display.
                rowTime.add(exerciseList.getString(exerciseList.getColumnIndex("time_stamp")));
                rowID.add(exerciseList.getInt(exerciseList.getColumnIndex("id")));
                xVals.add(i + 1 + "");
                //move to the next recording row
                exerciseList.moveToNext();
            }//end for
            Collections.reverse(rowTime);
            Collections.reverse(averageCadence);
            Collections.reverse(averagePower);
            Collections.reverse(rowID);

            mAdapter = new MyAdapter(this, rowTime, averageCadence, averagePower, rowID);
            //Handle click on row
            listView = (ListView) findViewById(R.id.cyclingExercisesList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    int idVal = (int) holder.id;
                    Log.i("Captain's Log:", "Exercise ID: " + idVal);
                    Intent intent = new Intent(context, CyclingExerciseDashboard.class);
                    // Only the exercise id is sent; without "demoType" the dashboard reads the
                    // database.
                    intent.putExtra("exercId", idVal);
                    startActivity(intent);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);

            //--graphing--------------------
            powerDataSet = new LineDataSet(powerData, "Power (Watts)");
            powerDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            powerDataSet.setColor(Color.rgb(255, 128, 0));
            powerDataSet.setCircleColor(Color.rgb(255, 128, 0));

            cadenceDataSet = new LineDataSet(cadenceData, "Cadence");
            cadenceDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            cadenceDataSet.setColor(Color.GREEN);
            cadenceDataSet.setCircleColor(Color.GREEN);

            dataSets = new ArrayList<>();
            dataSets.add(powerDataSet);
            dataSets.add(cadenceDataSet);

            //Add data to the chart
            data = new LineData(xVals, dataSets);
            chart.setData(data);
            //--refreshes graph--
            chart.invalidate();
            //---------------------------------
        }
    }//onCreate

    //MenuItem Functionality
    //Back button functionality on top of page is handled here (back to previous page back button )
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns a value from start to end inclusive. With randBetween(1, 3), Math.random()*2 rounds
     * to 0, 1 or 2, so the two end values are each half as likely as the middle one.
     */
    public static int randBetween(int start, int end) {
        return start + (int) Math.round(Math.random() * (end - start));
    }

    /**
     * Per-row cache attached to a row view as its tag; in this code only id and the two TextViews
     * are assigned.
     */
    private final class ViewHolder {

        int type;
        float time;
        long date;
        long id;
        TextView timeTextView;
        TextView metricsTextView;

    }

    /**
     * Binds the four parallel lists to rows of cycling_exercise_row; it keeps references to the
     * activity's lists, not copies of them.
     */
    private class MyAdapter extends BaseAdapter {

        private ArrayList<String> elapsedTime;
        private ArrayList<Integer> cadence;
        private ArrayList<Integer> power;
        private ArrayList<Integer> dbRow;
        private LayoutInflater inflater;
        private ViewHolder mHolder = null;

        public MyAdapter(Context context, ArrayList<String> timeStamp, ArrayList<Integer> avgCadence, ArrayList<Integer> avgPower, ArrayList<Integer> id) {
            inflater = LayoutInflater.from(context);
            this.elapsedTime = timeStamp;
            this.cadence = avgCadence;
            this.power = avgPower;
            this.dbRow = id;
        }

        @Override
        public int getCount() {
            // Row count comes from the id list, so the other three lists must be at least as long.
            return dbRow.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Returns the row id at that position, the same value getView stores in the holder.
            return dbRow.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view gets a fresh holder; a recycled view reuses the holder already in its
            // tag.
            if (convertView == null) {
                mHolder = new ViewHolder();
                // Inflate the views from XML
                convertView = inflater.inflate(R.layout.cycling_exercise_row, null);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            //set values from db table to string value
            mHolder.timeTextView = (TextView) convertView.findViewById(R.id.recording_time);
            // The raw string is shown first so the row still has text if parsing below fails.
            mHolder.timeTextView.setText("" + elapsedTime.get(position));

            //Attempt to convert the time stamp string to readable format
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date dateObj = curFormater.parse(elapsedTime.get(position));
                SimpleDateFormat postFormater = new SimpleDateFormat("MM/dd/yy, hh:mm a");
                String newDateStr = postFormater.format(dateObj);
                mHolder.timeTextView.setText("" + newDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            mHolder.metricsTextView = (TextView) convertView.findViewById(R.id.recording_metrics);
            mHolder.metricsTextView.setText("Cad - " + String.valueOf(cadence.get(position)) + " Power - " + String.valueOf(power.get(position)));

            //DATABASE INDEXING VIA ARRAY LIST
            mHolder.id = dbRow.get(position);

            return convertView;
        }

    }

}
