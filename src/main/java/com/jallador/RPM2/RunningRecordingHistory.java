/*
 * Shows a history of running exercises as a list and as a line chart of average power and cadence
 * per exercise. onCreate either builds random demo rows when runningType is -1, or reads that
 * type's exercises from the database and averages each exercise's recordings. Four parallel row
 * lists feed MyAdapter, while Entry lists feed the chart. The row lists are reversed before
 * display but the chart entries are not, so list position and chart x index run in opposite
 * directions. Tapping a row opens RunningExerciseDashboard with the row's exercise id, or -1 in
 * demo mode.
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

public class RunningRecordingHistory extends Rpm2Activity {
    Context context;
    MyAdapter mAdapter;
    ArrayList<String> xVals;
    ArrayList<LineDataSet> dataSets;
    DBHelper dbHelper;
    private ArrayList<Entry> powerData;
    private ArrayList<Entry> cadenceData;
    private ArrayList<Entry> stepData;
    LineDataSet powerDataSet;
    LineDataSet cadenceDataSet;
    LineDataSet stepDataSet;
    LineData data;
    Cursor queryExercise;
    Cursor queryRecording;
    ListView listView = null;
    private int exerciseId;
    Intent intent;
    RunningExercise exercise;
    private int runningType;
    LineChart chart;
    SharedPreferences prefs;

    private ArrayList<String> rowTime;
    private ArrayList<Integer> rowCadence;
    private ArrayList<Integer> rowPower;
    private ArrayList<Integer> rowID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent = getIntent();
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.dashboard_running_exercise);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Running Exercise");

        // The default of 0 applies when the extra is missing; only -1 selects the demo branch
        // below.
        runningType = intent.getIntExtra("runningType",0);
        Log.i("Captain's log:", "Exercise ID retrieved in intent: " + runningType);

        chart = (LineChart) findViewById(R.id.chart);
        // An empty description keeps the chart from drawing any description text.
        chart.setDescription("");

        // These four lists are parallel, so index k in each describes the same exercise. MyAdapter
        // reads them by position, so they must stay the same length and be reversed together.
        rowTime = new ArrayList<String>();
        rowCadence = new ArrayList<Integer>();
        rowPower = new ArrayList<Integer>();
        rowID = new ArrayList<Integer>();
        powerData = new ArrayList<Entry>();
        cadenceData = new ArrayList<Entry>();
        stepData = new ArrayList<Entry>();

        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        // The insole manager gets this activity as its delegate only when the demo preference is
        // off (it defaults to false). This check is independent of runningType.
        if (!prefs.getBoolean("com.jallador.RPM2.prefs_demo",false)) {
            InsoleManager insoleManager = InsoleManager.getInstance(context);
            insoleManager.setDelegate(context, this);
        }

        if (runningType == -1) {
            // Demo mode: generate random exercises
            xVals = new ArrayList<String>();
            Random r = new Random();

            // nextInt(7) yields 0..6, so 4 to 10 fake exercises are made.
            int exercisesCount = r.nextInt(7) + 4;
            Long utcTime = System.currentTimeMillis();

            for (int i = 0; i < exercisesCount; i++) {
                // Power is always even, from (0+90)*2 = 180 to (19+90)*2 = 218. Cadence spans
                // 80..99 and step time spans 200..499.
                int ranPower = (r.nextInt(20) + 90) * 2;
                int ranCadence = r.nextInt(20) + 80;
                int ranSteptime = r.nextInt(300) + 200;
                // The gap is 6000..99999999 ms: nextInt(99994000) gives 0..99993999, and 6000 is
                // added to that.
                int ranTime = r.nextInt((99999999 - 6000) + 1) + 6000;

                // Subtracting a fresh gap on each pass makes every exercise earlier than the one
                // before it, so index 0 is the most recent.
                utcTime = utcTime - ranTime;

                Date date = new Date(utcTime);
                // This pattern is already the display format. The adapter's parse of these strings
                // fails, and the text is shown as it is.
                DateFormat utcFormat = new SimpleDateFormat("MM/dd/yy, hh:mm a");

                String stringTime = utcFormat.format(date);

                rowTime.add(stringTime);
                rowID.add(i);

                rowCadence.add(ranCadence);
                rowPower.add(ranPower);

                // Each Entry takes the value and x index i. That index matches the label i+1 added
                // to xVals.
                Entry entryForPower = new Entry(ranPower, i);
                powerData.add(entryForPower);

                Entry entryForCadence = new Entry(ranCadence, i);
                cadenceData.add(entryForCadence);

                Entry entryForSteps = new Entry(ranSteptime, i);
                stepData.add(entryForSteps);

                xVals.add("" + (i+1));
            }
            // Only the row lists are reversed. The list therefore starts with the last generated,
            // oldest exercise, while chart x index 0 is the newest.
            Collections.reverse(rowTime);
            Collections.reverse(rowCadence);
            Collections.reverse(rowPower);
            Collections.reverse(rowID);

            mAdapter = new MyAdapter(this, rowTime, rowCadence, rowPower, rowID);
            listView = (ListView) findViewById(R.id.cyclingExercisesList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ViewHolder holder = (ViewHolder) view.getTag();

                    Intent intent = new Intent(context, RunningExerciseDashboard.class);
                    // Demo rows have no database record, so every row opens the dashboard with -1.
                    intent.putExtra("exercId", -1);
                    startActivity(intent);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);

            // Only power and cadence are plotted, and both share the left axis. stepData is filled
            // but never added to dataSets.
            powerDataSet = new LineDataSet(powerData, "Power (Watts)");
            powerDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            powerDataSet.setColor(Color.rgb(255, 128, 0));
            powerDataSet.setCircleColor(Color.rgb(255, 128, 0));

            cadenceDataSet = new LineDataSet(cadenceData, "Cadence");
            cadenceDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            cadenceDataSet.setColor(Color.GREEN);
            cadenceDataSet.setCircleColor(Color.GREEN);

            dataSets = new ArrayList<LineDataSet>();
            dataSets.add(powerDataSet);
            dataSets.add(cadenceDataSet);

            // xVals supplies the x-axis labels, so it must have one label per entry index.
            data = new LineData(xVals, dataSets);
            chart.setData(data);
            chart.invalidate();
        }
        else {
            dbHelper = new DBHelper(RunningRecordingHistory.this);

            // The loop below walks the cursor getCount() times from the first row. An empty result
            // skips the loop and leaves both the list and the chart empty.
            queryExercise = RunningExercise.getListData(dbHelper, runningType);
            queryExercise.moveToFirst();

            xVals = new ArrayList<String>();

            for (int i =0; i < queryExercise.getCount(); i++) {
                // The exercise's id keys the recording query and becomes the row id used on click.
                int dbRowValue = queryExercise.getInt(queryExercise.getColumnIndex("id"));

                exercise = RunningExercise.getIdData(dbHelper, dbRowValue);

                queryRecording = RunningRecording.getListData(dbHelper, dbRowValue);
                queryRecording.moveToFirst();

                // The sums are ints. Each recording adds both feet's power and both feet's step
                // time.
                int sumPower = 0;
                int sumSteptime = 0;
                int sumCadence = 0;

                for (int j = 0; j < queryRecording.getCount(); j++) {
                    sumPower = sumPower + queryRecording.getInt(queryRecording.getColumnIndex("power_right"));
                    sumPower = sumPower + queryRecording.getInt(queryRecording.getColumnIndex("power_left"));
                    sumSteptime = sumSteptime + queryRecording.getInt(queryRecording.getColumnIndex("steptime_left"));
                    sumSteptime = sumSteptime + queryRecording.getInt(queryRecording.getColumnIndex("steptime_right"));
                    sumCadence = sumCadence + queryRecording.getInt(queryRecording.getColumnIndex("cadence"));

                    queryRecording.moveToNext();
                }

                // The guard avoids division by zero, and an exercise with no recordings shows 0
                // for all averages. Example with two recordings, power 100+110 and 90+100: the sum
                // is 400, and 400/2 gives 200 combined watts. With step times 300+320 and 310+330,
                // the sum is 1260; halving gives 630 for one foot, and 630/2 gives 315. Integer
                // division truncates.
                if (queryRecording.getCount() != 0) {
                    sumPower = sumPower / queryRecording.getCount();
                    sumSteptime = (sumSteptime / 2) / queryRecording.getCount();
                    sumCadence = sumCadence / queryRecording.getCount();
                }
                // Each exercise opens its own recording cursor, so it is closed before the next
                // pass.
                queryRecording.close();

                rowID.add(queryExercise.getInt(queryExercise.getColumnIndex("id")));
                // The stored time stamp is expected as yyyy-MM-dd HH:mm:ss, the pattern the
                // adapter parses to reformat it.
                rowTime.add(queryExercise.getString(queryExercise.getColumnIndex("time_stamp")));

                Log.i("Captain's log:", "ELAPSED RETRIEVED TIME: " + queryExercise.getInt(queryExercise.getColumnIndex("elapsed_time")));

                rowCadence.add(sumCadence);
                rowPower.add(sumPower);

                Entry entryForPower = new Entry(sumPower, i);
                powerData.add(entryForPower);

                Entry entryForCadence = new Entry(sumCadence, i);
                cadenceData.add(entryForCadence);

                Entry entryForSteps = new Entry(sumSteptime, i);
                stepData.add(entryForSteps);

                xVals.add("" + (i + 1));
                queryExercise.moveToNext();
            }
            queryExercise.close();
            // The rows are reversed as in demo mode, so the list order is the reverse of the
            // chart's x order.
            Collections.reverse(rowTime);
            Collections.reverse(rowCadence);
            Collections.reverse(rowPower);
            Collections.reverse(rowID);

            mAdapter = new MyAdapter(this, rowTime, rowCadence, rowPower, rowID);
            listView = (ListView) findViewById(R.id.cyclingExercisesList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    // The holder's id was set in getView from the row list, so this is the
                    // database exercise id.
                    int item_value = (int) holder.id;

                    Intent intent = new Intent(context, RunningExerciseDashboard.class);
                    intent.putExtra("exercId", item_value);
                    startActivity(intent);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);

            powerDataSet = new LineDataSet(powerData, "Power (Watts)");
            powerDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            powerDataSet.setColor(Color.rgb(255, 128, 0));
            powerDataSet.setCircleColor(Color.rgb(255, 128, 0));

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

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled like the back button.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }


    /**
     * Renders one row per exercise from the four parallel lists it is given. The lists are kept by
     * reference, not copied.
     */
    private class MyAdapter extends BaseAdapter {
        private ArrayList<String> timeStamp;
        private ArrayList<Integer> cadence;
        private ArrayList<Integer> power;
        private ArrayList<Integer> dbRow;
        private ViewHolder mHolder = null;
        private LayoutInflater inflater;

        public MyAdapter(Context context, ArrayList<String> timeArray, ArrayList<Integer> cadenceArray,
                         ArrayList<Integer> powerArray, ArrayList<Integer> rowArray) {
            inflater = LayoutInflater.from(context);
            timeStamp = timeArray;
            cadence = cadenceArray;
            power = powerArray;
            dbRow = rowArray;
        }

        /**
         * The count comes from dbRow alone, so the other three lists must be at least as long.
         */
        public int getCount() {
            return dbRow.size();
        }

        public Object getItem(int position) {
            // Rows carry their data through the ViewHolder and getItemId, so no item object is
            // returned.
            return null;
        }

        public long getItemId(int position) {
            // This is the database id in normal mode and the generation index in demo mode.
            return dbRow.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the ViewHolder stored in its tag; a new row gets a fresh one.
            // The child views are looked up again either way.
            if (convertView == null) {
                mHolder = new ViewHolder();

                convertView = inflater.inflate(R.layout.cycling_exercise_row, null);
                convertView.setTag(mHolder);
            }
            else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.timeTextView = (TextView) convertView.findViewById(R.id.recording_time);
            // The raw text is set first, so a string that fails to parse still appears unchanged.
            mHolder.timeTextView.setText("" + timeStamp.get(position));

            // A parsable stored stamp is rewritten into MM/dd/yy, hh:mm a. Demo strings already
            // use that format, so they throw ParseException, which is only printed.
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = utcFormat.parse(timeStamp.get(position));
                String newDate = new SimpleDateFormat("MM/dd/yy, hh:mm a").format(date);

                mHolder.timeTextView.setText("" + newDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            mHolder.metricsTextView = (TextView) convertView.findViewById(R.id.recording_metrics);
            mHolder.metricsTextView.setText("Cad - " + String.valueOf(cadence.get(position)) + " Power - " +
                                            String.valueOf(power.get(position)));

            // The click listener reads this id to choose the exercise to open.
            mHolder.id = dbRow.get(position);
            return convertView;
        }
    }

    /**
     * Tag object attached to each list row that holds its text views and exercise id.
     */
    private final class ViewHolder {
        TextView timeTextView;
        TextView metricsTextView;
        long id;
        float time;
        long date;
        int type;
    }
}
