/*
 * Shows a history of flexibility recordings as a line chart of right and left average angles and
 * as a tappable list. The data comes from random demo sessions when the "flexType" extra is -1, or
 * otherwise from the cursor that FlexExercise.getListData returns for that type. onCreate fills
 * index-aligned lists (times, right angles, left angles, row ids) and the chart entries in one
 * pass. It then reverses only the list-side arrays, so the list runs opposite to the chart's x
 * order. MyAdapter reads those lists by position and keeps each row's id in a ViewHolder, so a tap
 * opens FlexExerciseDashboard for that entry.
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
import com.jallador.database.FlexExercise;
import com.jallador.helper.Rpm2Activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

public class FlexRecordingHistory extends Rpm2Activity {
    Context context;
    FlexExercise flexExercise;
    Cursor exerciseList;
    DBHelper dbHelper;
    Intent intent;
    SharedPreferences prefs;

    ListView listView = null;
    MyAdapter mAdapter;

    /**
     * These four lists are index-aligned: position k in each describes the same recording, and
     * MyAdapter relies on that, so they must always be added to and reversed together.
     */
    ArrayList<Integer> rightAngle;
    ArrayList<Integer> leftAngle;
    ArrayList<Integer> rowID;
    ArrayList<String> rowTime;

    /**
     * Chart entries are never reversed, so x index 0 is the first row read from the cursor or the
     * first demo session generated.
     */
    private ArrayList<Entry> rightData;
    LineDataSet rightAngleDataSet;

    private ArrayList<Entry> leftData;
    LineDataSet leftAngleDataSet;

    ArrayList<LineDataSet> dataSets;

    /**
     * X-axis labels "1".."n", one per entry, matched to entries by x index in LineData.
     */
    ArrayList<String> xVals;
    LineChart chart;
    LineData data;


    private int avgCad;
    private int avgPow;

    /**
     * -1 selects demo mode; any other value is passed to the database query as the flexibility
     * type.
     */
    private int flexId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the click listeners below can build intents from it.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_flex_recording);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // set toolbar color and/or setting custom actionbar
        toolbar.setTitleTextColor(Color.WHITE);
        //Create back button and title in action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Flexibility History");
        intent = getIntent();
        flexExercise = new FlexExercise();

        rightAngle = new ArrayList<Integer>();
        leftAngle = new ArrayList<Integer>();

        rightData = new ArrayList<Entry>();
        leftData = new ArrayList<Entry>();

        xVals = new ArrayList<String>();

        rowID = new ArrayList<Integer>();

        rowTime = new ArrayList<String>();

        chart = (LineChart) findViewById(R.id.chart);
        chart.setDescription("");


        // A missing extra defaults to 0, which takes the stored-exercise path, so demo mode
        // happens only when the caller explicitly passes -1.
        flexId = intent.getIntExtra("flexType", 0);

        InsoleManager mInsoleManager;
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        // The demo preference defaults to false, so the insole delegate is registered unless demo
        // mode was switched on.
        if (!prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            mInsoleManager = InsoleManager.getInstance(context);
            mInsoleManager.setDelegate(context, this);
        }

        if (flexId == -1) { // Demo mode
            Random rand = new Random();
            // nextInt(7) yields 0..6, giving between 4 and 10 sessions inclusive.
            int numExercises = rand.nextInt(7) + 4;
            int randRightData;
            int randLeftData;
            int randTimeData;
            String formattedDate;
            Long curDate = System.currentTimeMillis();



            for (int i = 0; i < numExercises; i++) {
                // Each angle lands in 10..59 inclusive.
                randRightData = rand.nextInt(50) + 10;
                randLeftData = rand.nextInt(50) + 10;
                // Gap of 6000 to 99,999,999 ms (about 6 seconds to about 27.8 hours), subtracted
                // cumulatively, so each later i is further in the past than the one before.
                randTimeData = rand.nextInt(99994000) + 6000;
                curDate = curDate - randTimeData;

                // Demo times are already in display form, so MyAdapter's "yyyy-MM-dd HH:mm:ss"
                // parse throws and the row keeps this text unchanged.
                formattedDate = new SimpleDateFormat("MM/dd/yy, hh:mm a")
                        .format(new Date(curDate));

                rowTime.add(formattedDate);
                // Entry(value, xIndex): the angle is the y value and i is the x position.
                Entry leftEntry = new Entry(randLeftData, i);
                leftData.add(leftEntry);
                Entry rightEntry = new Entry(randRightData, i);
                rightData.add(rightEntry);

                rightAngle.add(randRightData);
                leftAngle.add(randLeftData);
                // Demo ids are just loop indices, and the dashboard receives them along with
                // demoType -1.
                rowID.add(i);
                xVals.add("" + (i + 1));
            }

            // Reversing the list data but not rightData, leftData or xVals makes the first list
            // row correspond to the last chart point.
            Collections.reverse(rowTime);
            Collections.reverse(rightAngle);
            Collections.reverse(leftAngle);
            Collections.reverse(rowID);

            mAdapter = new MyAdapter(this, rowTime, rightAngle, leftAngle, rowID);


            listView = (ListView) findViewById(R.id.cyclingExercisesList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The id comes from the ViewHolder tag filled in getView, so it follows the
                    // reversed rowID rather than the chart's order.
                    int exerciseId = (int)((ViewHolder)view.getTag()).id;
                    Log.i("Captain's Log:", "Exercise ID: " + exerciseId);
                    Intent intent = new Intent(context, FlexExerciseDashboard.class);
                    intent.putExtra("demoType", flexId);
                    intent.putExtra("exercId", exerciseId);
                    startActivity(intent);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);

            rightAngleDataSet = new LineDataSet(rightData, "Right");
            rightAngleDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            rightAngleDataSet.setColor(Color.rgb(255, 128, 0));
            rightAngleDataSet.setCircleColor(Color.rgb(255, 128, 0));

            leftAngleDataSet = new LineDataSet(leftData, "Left");
            leftAngleDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            leftAngleDataSet.setColor(Color.GREEN);
            leftAngleDataSet.setCircleColor(Color.GREEN);

            dataSets = new ArrayList<LineDataSet>();
            dataSets.add(rightAngleDataSet);
            dataSets.add(leftAngleDataSet);

            // Pairs the x labels with both data sets. Right is drawn in orange and left in green,
            // both against the left Y axis.
            data = new LineData(xVals, dataSets);
            chart.setData(data);
            // Forces a redraw now that new data has been set.
            chart.invalidate();
        } else { // Stored exercises
            dbHelper = new DBHelper(this);

            exerciseList = FlexExercise.getListData(dbHelper, flexId);
            // Positions the cursor on the first row. If the cursor is empty, getCount is 0, the
            // loop never reads it, and the chart and list stay empty.
            exerciseList.moveToFirst();

            for (int i = 0; i < exerciseList.getCount(); i++) {
                // Column indexes are looked up by name on every row, so a column missing from the
                // query would make every read in this loop fail.
                int c = exerciseList.getInt(exerciseList.getColumnIndex("left_average_angle"));
                Entry leftEntry = new Entry(c, i);
                leftData.add(leftEntry);

                int p = exerciseList.getInt(exerciseList.getColumnIndex("right_average_angle"));
                Entry rightEntry = new Entry(p, i);
                rightData.add(rightEntry);

                rightAngle.add(exerciseList.getInt(exerciseList.getColumnIndex("right_average_angle")));
                leftAngle.add(exerciseList.getInt(exerciseList.getColumnIndex("left_average_angle")));


                // Stored timestamps are expected in "yyyy-MM-dd HH:mm:ss", which MyAdapter parses
                // and reformats for display.
                rowTime.add(exerciseList.getString(exerciseList.getColumnIndex("time_stamp")));

                rowID.add(exerciseList.getInt(exerciseList.getColumnIndex("entryid")));
                xVals.add("" + (i + 1));

                // Advances in step with i, so row i of the cursor maps to chart x index i.
                exerciseList.moveToNext();

            }


            Collections.reverse(rowTime);
            Collections.reverse(rightAngle);
            Collections.reverse(leftAngle);
            Collections.reverse(rowID);


            mAdapter = new MyAdapter(this, rowTime, rightAngle, leftAngle, rowID);


            listView = (ListView) findViewById(R.id.cyclingExercisesList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    int exerciseId = (int)((ViewHolder)view.getTag()).id;
                    Log.i("Captain's Log:", "Exercise ID: " + exerciseId);
                    Intent intent = new Intent(context, FlexExerciseDashboard.class);
                    // Unlike the demo path, no demoType extra is sent, so the dashboard gets only
                    // the stored entry id.
                    intent.putExtra("exercId", exerciseId);
                    startActivity(intent);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);

            rightAngleDataSet = new LineDataSet(rightData, "Right");
            rightAngleDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            rightAngleDataSet.setColor(Color.rgb(255, 128, 0));
            rightAngleDataSet.setCircleColor(Color.rgb(255, 128, 0));

            leftAngleDataSet = new LineDataSet(leftData, "Left");
            leftAngleDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            leftAngleDataSet.setColor(Color.GREEN);
            leftAngleDataSet.setCircleColor(Color.GREEN);


            dataSets = new ArrayList<LineDataSet>();
            dataSets.add(rightAngleDataSet);
            dataSets.add(leftAngleDataSet);


            data = new LineData(xVals, dataSets);
            chart.setData(data);
            chart.invalidate();
        }
    }

    /**
     * Binds the four parallel lists to rows. cadence holds right angles and power holds left
     * angles, as passed in from onCreate.
     */
    private class MyAdapter extends BaseAdapter {
        private ArrayList<String> elapsedTime;
        private ArrayList<Integer> cadence;
        private ArrayList<Integer> power;
        private ArrayList<Integer> dbRow;
        private LayoutInflater inflater = null;
        private ViewHolder mHolder = null;

        public MyAdapter(Context ctx, ArrayList<String> values,
                         ArrayList<Integer> values1, ArrayList<Integer> values2,
                         ArrayList<Integer> values4) {
            inflater = LayoutInflater.from(ctx);
            elapsedTime = values;
            cadence = values1;
            power = values2;
            dbRow = values4;
        }

        @Override
        public int getCount() {
            // Row count comes from dbRow alone, which assumes the other three lists have the same
            // length.
            return dbRow.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Returns the stored row id for the position, so the click listener's id argument also
            // carries it.
            return dbRow.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row and its holder when one is offered, and inflates and tags a
            // new one only otherwise.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cycling_exercise_row,
                        null);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.timeTextView = (TextView) convertView
                    .findViewById(R.id.recording_time);
            mHolder.timeTextView.setText(elapsedTime.get(position) + "");

            // Reformats a stored timestamp into "MM/dd/yy, hh:mm a". If parsing fails, the stack
            // trace is printed and the raw text set above stays visible.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d;
            try {
                d = sdf.parse(elapsedTime.get(position));
                String formattedDate = new SimpleDateFormat("MM/dd/yy, hh:mm a")
                        .format(d);
                mHolder.timeTextView.setText(formattedDate + "");
            } catch (ParseException e) {
                e.printStackTrace();
            }



            mHolder.metricsTextView = (TextView) convertView
                    .findViewById(R.id.recording_metrics);
            mHolder.metricsTextView.setText("Right - " + String.valueOf(cadence.get(position)) + " Left - "
                    + String.valueOf(power.get(position)));
            // Records the row id on the holder so the list's click listener can read it back from
            // the view tag.
            mHolder.id = dbRow.get(position);

            return convertView;

        }
    }

    private final class ViewHolder {
        TextView timeTextView;
        TextView metricsTextView;
        long id;
        long date;
        float time;
        int type;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up/Home finishes through the back path instead of starting a new parent activity.
        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
