/*
 * Shows a history of left/right force balance as a line chart and a newest-first list, built
 * either from random demo values or from stored force exercise rows. onCreate reads the
 * "forceType" extra: -1 selects the demo branch, and any other value (0 when the extra is absent)
 * is passed to ForceExercise.getListData to query rows. Both branches fill the same index-aligned
 * lists (chart entries, x labels, per-row percentages, times and ids). Only the list-side lists
 * are then reversed before going to MyAdapter, so the chart runs oldest to newest while the list
 * shows newest first. Tapping a row opens ForceExerciseDashboard with the id taken from the
 * ViewHolder tag that MyAdapter.getView sets.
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
import com.jallador.database.ForceExercise;
import com.jallador.helper.Rpm2Activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

public class ForceRecordingHistory extends Rpm2Activity {

    SharedPreferences prefs;
    Context context;
    LineChart chart;
    LineData data;
    LineDataSet rightAngleDataSet;
    LineDataSet leftAngleDataSet;
    ArrayList<LineDataSet> dataSets;
    /**
     * Value of the "forceType" extra: -1 selects generated demo data, and anything else is a force
     * type used to query stored rows.
     */
    private int forceId;
    Intent intent;
    MyAdapter mAdapter;
    ListView listView = null;
    Cursor exerciseList;
    DBHelper dbHelper;
    ForceExercise fe;
    /**
     * Whole-number right percentages shown in the list; reversed after filling so index 0 is the
     * newest row, aligned with leftForce, rowTime and rowID.
     */
    ArrayList<Integer> rightForce;
    ArrayList<Integer> leftForce;
    /**
     * Chart points, one per row at x index i; they are never reversed, so the chart keeps the
     * order in which rows were generated or read.
     */
    private ArrayList<Entry> rightData;
    private ArrayList<Entry> leftData;
    /**
     * One-based x-axis labels "1", "2", ... matching the chart entry indexes.
     */
    ArrayList<String> xVals;
    /**
     * Id handed to the dashboard on tap: the loop index in demo mode, the entryid column
     * otherwise.
     */
    ArrayList<Integer> rowID;
    /**
     * Display time for each row: already formatted text in demo mode, the raw time_stamp column
     * otherwise.
     */
    ArrayList<String> rowTime;
    private int left;
    private int right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_force_recording);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        intent = getIntent();
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Force History");

        fe = new ForceExercise();
        rightForce = new ArrayList<Integer>();
        leftForce = new ArrayList<Integer>();
        rightData = new ArrayList<Entry>();
        leftData = new ArrayList<Entry>();
        xVals = new ArrayList<>();
        rowID = new ArrayList<>();
        rowTime = new ArrayList<>();

        // A missing extra gives 0, which goes down the database branch, not the demo one.
        forceId = intent.getIntExtra("forceType", 0);
        chart = findViewById(R.id.chart);
        chart.setDescription("");
        prefs = context.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);
        // The activity registers with InsoleManager as its delegate only when the demo preference
        // is off; the branch below is chosen by forceId, not by this flag.
        if (!prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            InsoleManager.getInstance(context).setDelegate(context, this);
        }
        if (forceId == -1) {
            // We have sent no data, so lets make some up
            Random rand = new Random();
            // Between 4 and 10 points, since nextInt(7) returns 0 to 6.
            int points = rand.nextInt(7) + 4;
            int time;
            // Start far enough back that the times, generated oldest first as stored rows come,
            // still end before now
            Long tsLong = System.currentTimeMillis() - points * 100000000L;
            Date date;
            String dateString;
            for (int i = 0; i < points; i++) {
                // We are making up a 100 percent number
                double lValue = rand.nextInt(400);
                // rValue is lValue plus a further 0 to 399, so it is never smaller than lValue
                // and, when positive, lValue/rValue stays at or below 1.
                double rValue = rand.nextInt(400) + lValue;
                // Those are in milliseconds, so lets build neat times
                time = rand.nextInt(99994000) + 6000;
                // Each step adds to the running timestamp, so every later index is later in time
                // than the one before.
                tsLong = tsLong + time;
                date = new Date(tsLong);
                // This is the adapter's output pattern, so the adapter's parse with "yyyy-MM-dd
                // HH:mm:ss" throws for these strings and the row keeps this text as it was set.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy, hh:mm a");
                dateString = dateFormat.format(date);
                rowTime.add(dateString);
                // Example: lValue 100 and rValue 300 give lPercent 33.33 and rPercent 66.67; the
                // int casts truncate these to 33 and 66, so a listed pair can sum to 99.
                double lPercent = (lValue / rValue) * 100;
                Entry lDE = new Entry((float) lPercent, i);
                leftData.add(lDE);
                double rPercent = 100 - lPercent;
                Entry rDE = new Entry((float) rPercent, i);
                rightData.add(rDE);
                rightForce.add((int) rPercent);
                leftForce.add((int) lPercent);
                rowID.add(i);
                xVals.add("" + (i + 1));
            }
            // We need to reverse these lists so that the most recent items appear at the top
            Collections.reverse(rowTime);
            Collections.reverse(leftForce);
            Collections.reverse(rightForce);
            Collections.reverse(rowID);
            // MyAdapter keeps these list references; all four must have the same length, since
            // getCount looks only at rowID.
            mAdapter = new MyAdapter(this, rowTime,
                    leftForce, rightForce, rowID);
            listView = findViewById(R.id.cyclingExercisesList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // The holder is the tag that MyAdapter.getView set on this row view, and its
                    // id is that row's rowID value.
                    final ViewHolder holder = (ViewHolder) view.getTag();
                    int exerciseId = (int)holder.id;
                    Log.i("Captain's Log:", "Exercise ID: " + exerciseId);
                    Intent i = new Intent(ForceRecordingHistory.this.context,
                            ForceExerciseDashboard.class);
                    // Only the demo branch adds demoType, carrying -1; forceId here is the
                    // generated loop index rather than a database id.
                    i.putExtra("demoType", forceId);
                    i.putExtra("forceId", exerciseId);
                    startActivity(i);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);
            // Both data sets use the left Y axis, so the two percentage lines share one scale.
            rightAngleDataSet = new LineDataSet(rightData, "Right");
            rightAngleDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            rightAngleDataSet.setColor(Color.rgb(255, 128, 0));
            rightAngleDataSet.setCircleColor(Color.rgb(255, 128, 0));
            leftAngleDataSet = new LineDataSet(leftData, "Left");
            leftAngleDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            leftAngleDataSet.setColor(Color.GREEN);
            leftAngleDataSet.setCircleColor(Color.GREEN);

            dataSets = new ArrayList<>();
            dataSets.add(rightAngleDataSet);
            dataSets.add(leftAngleDataSet);
            // LineData pairs the label list with the data sets, so the entry at x index i is
            // labelled i+1.
            data = new LineData(xVals, dataSets);
            chart.setData(data);
            chart.invalidate();
        } else {
            dbHelper = new DBHelper(this);
            Log.i("Captain's log", "Got all forcetype: " + forceId);
            // Cursor of stored exercises for this force type; the loop reads it getCount times,
            // starting at moveToFirst and stepping with moveToNext at the end of each pass.
            exerciseList = ForceExercise.getListData(dbHelper, forceId);
            Log.i("Captain's log", "Found this many forceExercise: " + exerciseList.getCount());
            exerciseList.moveToFirst();
            for (int i = 0; i < exerciseList.getCount(); i++) {
                // Sum the four force sensors of each insole
                int leftSum = (exerciseList.getInt(exerciseList.getColumnIndex("lf1")) +
                        exerciseList.getInt(exerciseList.getColumnIndex("lf2")) +
                        exerciseList.getInt(exerciseList.getColumnIndex("lf3")) +
                        exerciseList.getInt(exerciseList.getColumnIndex("lf4")));
                int rightSum = (exerciseList.getInt(exerciseList.getColumnIndex("rf1")) +
                        exerciseList.getInt(exerciseList.getColumnIndex("rf2")) +
                        exerciseList.getInt(exerciseList.getColumnIndex("rf3")) +
                        exerciseList.getInt(exerciseList.getColumnIndex("rf4")));
                // Example: a left sum of 300 and a right sum of 700 give a total of 1000, lPercent
                // 30 and rPercent 70; total is a double, so the division is not integer division,
                // which would give 0 for any left share below the whole.
                double total = leftSum + rightSum;
                double lPercent = (leftSum / total) * 100;
                Entry lDE = new Entry((float) lPercent, i);
                leftData.add(lDE);
                double rPercent = 100 - lPercent;
                Entry rDE = new Entry((float) rPercent, i);
                rightData.add(rDE);
                rightForce.add((int) rPercent);
                leftForce.add((int) lPercent);
                // The time_stamp text is stored unformatted; MyAdapter reformats it when it
                // matches "yyyy-MM-dd HH:mm:ss".
                rowTime.add(exerciseList.getString(exerciseList.getColumnIndex("time_stamp")));
                rowID.add(exerciseList.getInt(exerciseList.getColumnIndex("entryid")));
                xVals.add("" + (i + 1));
                exerciseList.moveToNext();
            }
            // We need to reverse these lists so that the most recent items appear at the top
            Collections.reverse(rowTime);
            Collections.reverse(leftForce);
            Collections.reverse(rightForce);
            Collections.reverse(rowID);
            mAdapter = new MyAdapter(this, rowTime,
                    leftForce, rightForce, rowID);
            listView = findViewById(R.id.cyclingExercisesList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    final ViewHolder holder = (ViewHolder) view.getTag();
                    int exerciseId = (int)holder.id;
                    Log.i("Captain's Log:", "Exercise ID: " + exerciseId);
                    Intent i = new Intent(ForceRecordingHistory.this.context,
                            ForceExerciseDashboard.class);
                    // Unlike the demo branch, no demoType extra is added, so the dashboard
                    // receives only the entryid.
                    i.putExtra("forceId", exerciseId);
                    startActivity(i);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);
            // Same styling as the demo branch: right in orange, left in green, both on the left
            // axis.
            rightAngleDataSet = new LineDataSet(rightData, "Right");
            rightAngleDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            rightAngleDataSet.setColor(Color.rgb(255, 128, 0));
            rightAngleDataSet.setCircleColor(Color.rgb(255, 128, 0));
            leftAngleDataSet = new LineDataSet(leftData, "Left");
            leftAngleDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            leftAngleDataSet.setColor(Color.GREEN);
            leftAngleDataSet.setCircleColor(Color.GREEN);

            dataSets = new ArrayList<>();
            dataSets.add(rightAngleDataSet);
            dataSets.add(leftAngleDataSet);
            data = new LineData(xVals, dataSets);
            chart.setData(data);
            chart.invalidate();
        }
    }

    /**
     * Per-row holder stored as the row view's tag; getView fills the two text views and id, and
     * the click listeners read id back.
     */
    private final class ViewHolder {
        TextView timeTextView;
        TextView metricsTextView;
        float time;
        long date;
        int type;
        long id;
    }

    /**
     * Adapter over four parallel lists passed in by onCreate; position p reads index p of each,
     * and the row count comes from dbRow alone.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Holder of the row most recently bound; reassigned on every getView call.
         */
        private ViewHolder mHolder = null;
        private ArrayList<String> elapsedTime;
        private ArrayList<Integer> left;
        private ArrayList<Integer> right;
        private ArrayList<Integer> dbRow;

        public MyAdapter(Context context, ArrayList<String> elapsedTime,
                         ArrayList<Integer> left, ArrayList<Integer> right, ArrayList<Integer> dbRow) {
            inflater = LayoutInflater.from(context);
            this.elapsedTime = elapsedTime;
            this.left = left;
            this.right = right;
            this.dbRow = dbRow;
        }

        @Override
        public int getCount() {
            // Row count; the other three lists must be at least this long, or get(position) throws
            // in getView.
            return dbRow.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position; row data is reached through getItemId or the view
            // tag instead.
            return null;
        }

        @Override
        public long getItemId(int position) {

            // Returns the stored id (entryid or demo index), not the position.
            return dbRow.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new view gets a fresh holder as its tag, while a recycled view reuses the holder
            // already attached to it.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cycling_exercise_row, null);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.timeTextView = convertView.findViewById(R.id.recording_time);
            // The raw text is set first so that it stays if parsing below fails.
            mHolder.timeTextView.setText("" + this.elapsedTime.get(position));
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date ct = inFormat.parse(elapsedTime.get(position));
                // Example: a stored time of 14:05:00 is shown as 02:05 PM, after the date part in
                // MM/dd/yy form.
                SimpleDateFormat outFormat = new SimpleDateFormat("MM/dd/yy, hh:mm a");
                String goal = outFormat.format(ct);
                mHolder.timeTextView.setText("" + goal);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mHolder.metricsTextView = convertView.findViewById(R.id.recording_metrics);
            // Shows the truncated percentages, for example "Left - 33 Right - 66".
            mHolder.metricsTextView.setText("Left - " + String.valueOf(this.left.get(position)) + " Right - " +
                    String.valueOf(this.right.get(position)));
            // Read back by the list's click listener to choose which exercise the dashboard opens.
            mHolder.id = dbRow.get(position);
            return convertView;
        }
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
