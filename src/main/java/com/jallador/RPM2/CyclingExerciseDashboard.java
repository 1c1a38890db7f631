/*
 * Shows one cycling exercise as a list of samples and a line chart of power and cadence. The data
 * comes from database rows for the exercise id in the launching intent, or from random demo rows
 * when no id is given. onCreate fills parallel lists of time, cadence, averaged power and row id,
 * which feed both MyAdapter and the chart entries; tapping a row opens CyclingRecordingDashboard.
 * The options menu saves a PNG screenshot or shares the exercise as a FIT file built by createFit,
 * either through an email chooser or through an OAuth activity whose successful result rebuilds
 * the file and uploads it in the background with OAuth2Helper. Both menu actions show an error
 * dialog instead while exerciseId is -1.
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
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.jallador.algorithm.FitCreator;
import com.jallador.database.CyclingExercise;
import com.jallador.database.CyclingRecording;
import com.jallador.database.DBHelper;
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

public class CyclingExerciseDashboard extends Rpm2Activity{

    ListView listView = null;
    ActionBar actionBar;
    Context context;
    /**
     * rowID, rowTime, rowCadence and rowPower are parallel lists: index i in each describes the
     * same sample. MyAdapter keeps these same list references, so all four must stay the same
     * length.
     */
    private ArrayList<Integer> rowID;
    /**
     * Set from the "exercId" intent extra; -1 selects demo mode, and every database-backed path
     * (createFit, saveBitmap) relies on it being a real id.
     */
    private int exerciseId;
    private ArrayList<Integer> rowTime;
    private ArrayList<Integer> rowCadence;
    private ArrayList<Integer> rowPower;
    DBHelper dbHelper;
    Cursor queryExercise;
    Cursor queryRecording;
    MyAdapter mAdapter;
    /**
     * Scratch value shared by two methods: in onCreate it holds the per-row mean of left and right
     * power, and in createFit it holds a running sum that becomes the session average.
     */
    private int combinedPower;
    Intent intent;
    private ArrayList<Entry> powerData;
    private ArrayList<Entry> cadenceData;
    /**
     * Read from the intent with default 0 and, in demo mode only, forwarded to
     * CyclingRecordingDashboard when a row is tapped.
     */
    public int demoType;
    String demoModeKey;
    SharedPreferences prefs;
    LineChart chart;
    LineDataSet powerDataSet;
    LineDataSet cadenceDataSet;
    ArrayList<LineDataSet> dataSets;
    LineData data;
    CyclingExercise ce;
    ArrayList<String> xVals;
    /**
     * The credential store sits in the RPM2 folder at the root of external storage.
     */
    private static final File DATA_STORE_DIR = new File(Environment.getExternalStorageDirectory() +"/RPM2/"+"rpm2.store");
    /**
     * Static, yet reassigned on every onCreate; if creation fails it keeps its earlier value, or
     * null on the first run.
     */
    private static FileDataStoreFactory DATA_STORE_FACTORY;
    /** OAuth 2.0 scopes. */
    private static final String SCOPE = "file:write";
    /** Global instance of the HTTP transport. */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    /** Global instance of the JSON factory. */
    static final JsonFactory JSON_FACTORY = new JacksonFactory();
    /**
     * Built in onCreate from the default shared preferences and used later off the UI thread by
     * ApiCallExecutor.
     */
    private OAuth2Helper oAuth2Helper;
    SharedPreferences otherPrefs;

    private static final String AUTHORIZATION_SERVER_URL = "https://oauth.trainingpeaks.com/oauth/authorize";
    private static final String TOKEN_SERVER_URL = "https://oauth.trainingpeaks.com/oauth/token";
    private static final String CLIENT_ID_KEY = "YOUR_CLIENT_ID";
    private static final String CLIENT_ID_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * Request code passed to startActivityForResult in authorize and matched in onActivityResult;
     * both must use this same value for the upload to start.
     */
    private final int RESULT_CODE = 1337;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // getIntent already returns the launching intent before super.onCreate, so its extras can
        // be read here.
        intent = getIntent();
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_cycling_exercise);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(0xFFFFFFFF);

        chart = (LineChart) findViewById(R.id.chart);
        // An empty description string keeps the chart from drawing a description label.
        chart.setDescription("");// Hide the description

        // Store creation touches external storage and can throw; the exception is only logged, and
        // the screen still loads.
        try {
            Log.i("Captain's Log","Store dir: "+DATA_STORE_DIR.getAbsolutePath());
            DATA_STORE_FACTORY = new FileDataStoreFactory(DATA_STORE_DIR);
        } catch (Exception e) {
            Log.i("Captain's Log",e.getLocalizedMessage());
        }

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Preferences file opened in private mode (0). The InsoleManager delegate is set only when
        // the demo flag is false or absent.
        prefs = context.getSharedPreferences("com.jallador.RPM2", 0);
        demoModeKey="com.jallador.RPM2.prefs_demo";
        if(prefs.getBoolean(demoModeKey,false)== false)
            InsoleManager.getInstance(context).setDelegate(context,this);

        otherPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        oAuth2Helper = new OAuth2Helper(otherPrefs);

        // A missing "exercId" extra defaults to -1, which routes into the demo branch below.
        demoType = intent.getIntExtra("demoType",0);
        exerciseId = intent.getIntExtra("exercId",-1);

        if(exerciseId == -1){
            // no stored exercise: show randomly generated demo data
            this.setTitle("Cycling Exercise");
            context = this;
            Log.i("Captain's log:","Exercise ID retrieved in intent: "+exerciseId);
            rowTime = new ArrayList<Integer>();
            rowCadence = new ArrayList<Integer>();
            rowPower = new ArrayList<Integer>();
            rowID = new ArrayList<Integer>();
            powerData = new ArrayList<Entry>();
            cadenceData = new ArrayList<Entry>();
            xVals = new ArrayList<String>();
            Random rand1 = new Random();
            // Demo mode makes 4 to 10 rows. Each side's power is 100–199 W, cadence is 60–99, and
            // time steps by 20 (20, 40, 60, …), with ids 1..n.
            int numData = rand1.nextInt(7)+4;
            int lPow;
            int rPow;
            int cad;
            int time = 0;
            int i;
            int id = 0;
            for(i = 0; i < numData; i++){
                lPow = rand1.nextInt(100)+100;
                rPow = rand1.nextInt(100)+100;
                cad = rand1.nextInt(40)+60;
                time = time + 20;
                id += 1;
                // Power shown is the mean of both sides, truncated by integer division. For
                // example, left 150 and right 151 give 301 / 2 = 150.
                combinedPower = lPow;
                combinedPower += rPow;
                combinedPower /= 2;
                rowTime.add(time);
                rowCadence.add(cad);
                rowPower.add(combinedPower);
                rowID.add(id);
                // Entry takes the value, then the x index i. xVals gets the matching labels
                // "1".."n", so labels and indices line up.
                Entry powerM = new Entry(combinedPower, i);
                powerData.add(powerM);
                Entry cadenceM = new Entry(cad, i);
                cadenceData.add(cadenceM);
                xVals.add(""+(i+1));
            }

            mAdapter = new MyAdapter(this, rowTime, rowCadence, rowPower, rowID);
            listView = (ListView) findViewById(R.id.cyclingExercisesList);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position,
                                        long id) {
                    final ViewHolder holder = (ViewHolder) view.getTag();
                    // Demo rows have no database id, so only demoType is passed and no "recId".
                    Intent intent = new Intent(context, CyclingRecordingDashboard.class);
                    intent.putExtra("demoType", demoType);
                    startActivity(intent);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);

            powerDataSet = new LineDataSet(powerData, "Power (Watts)");
            // Both data sets use the left axis, so power and cadence share one scale.
            powerDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            powerDataSet.setColor(Color.rgb(255, 128, 0));
            powerDataSet.setCircleColor(Color.rgb(255, 128, 0));

            cadenceDataSet = new LineDataSet(cadenceData,"Cadence");
            cadenceDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            cadenceDataSet.setColor(Color.GREEN);
            cadenceDataSet.setCircleColor(Color.GREEN);

            dataSets = new ArrayList<>();
            dataSets.add(powerDataSet);
            dataSets.add(cadenceDataSet);

            // LineData pairs the x labels with both data sets; xVals must have an entry for every
            // x index that is used.
            data = new LineData(xVals,dataSets);
            chart.setData(data);

            // invalidate forces a redraw with the new data.
            chart.invalidate();// Refresh
        }
        else {
            context = this;
            Log.i("Captain's log:", "Exercise ID retrieved in intent: " + exerciseId);
            rowTime = new ArrayList<Integer>();
            rowCadence = new ArrayList<Integer>();
            rowPower = new ArrayList<Integer>();
            rowID = new ArrayList<Integer>();
            powerData = new ArrayList<Entry>();
            cadenceData = new ArrayList<Entry>();
            // dbHelper is only created in this branch. createFit and saveBitmap need it and ce,
            // which is why sharing is blocked in demo mode.
            dbHelper = new DBHelper(this);

            // ce holds the exercise row; its time_stamp is used later for the FIT start time and
            // for file names.
            ce = CyclingExercise.getIdData(dbHelper, exerciseId);
            Log.i("Captain's log ", "Exercise ID: " + exerciseId);
            Log.i("Captain's log ", "Exercise found: " + ce.CyclingExercise_ID);
            queryRecording = CyclingRecording.getData(dbHelper, exerciseId);

            // The cursor starts before the first row. moveToFirst plus one moveToNext per pass
            // reads each of the getCount rows exactly once.
            queryRecording.moveToFirst();

            int numRows = queryRecording.getCount();
            Log.i("Captain's log ", "Number of rows: " + numRows);
            xVals = new ArrayList<String>();
            for (int i = 0; i < queryRecording.getCount(); i++) {
                // Same truncated left/right mean as in demo mode, read from the left_power and
                // right_power columns.
                combinedPower = queryRecording.getInt(queryRecording.getColumnIndex("left_power"));
                combinedPower += queryRecording.getInt(queryRecording.getColumnIndex("right_power"));
                combinedPower /= 2;
                rowTime.add(queryRecording.getInt(queryRecording.getColumnIndex("elapsed_time")));
                rowCadence.add(queryRecording.getInt(queryRecording.getColumnIndex("cadence")));
                rowPower.add(combinedPower);
                // The "id" column becomes the adapter item id and ViewHolder.id, which the click
                // listener passes on as "recId".
                rowID.add(queryRecording.getInt(queryRecording.getColumnIndex("id")));
                Entry powerM = new Entry(combinedPower, i);
                powerData.add(powerM);
                Entry cadenceM = new Entry(queryRecording.getInt(queryRecording.getColumnIndex("cadence")), i);
                cadenceData.add(cadenceM);
                xVals.add("" + (i + 1));
                queryRecording.moveToNext();
            }

            mAdapter = new MyAdapter(this, rowTime, rowCadence, rowPower, rowID);
            listView = (ListView) findViewById(R.id.cyclingExercisesList);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position,
                                        long id) {
                    // The id comes from the tag that getView set on the row view, so it matches
                    // the tapped row's database id.
                    final long rowId = ((ViewHolder) view.getTag()).id;
                    Intent intent = new Intent(context, CyclingRecordingDashboard.class);
                    intent.putExtra("recId", (int) rowId);
                    startActivity(intent);
                }
            });
            listView.setAdapter(mAdapter);
            registerForContextMenu(listView);

            powerDataSet = new LineDataSet(powerData, "Power (Watts)");
            powerDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            powerDataSet.setColor(Color.rgb(255, 128, 0));
            powerDataSet.setCircleColor(Color.rgb(255, 128, 0));

            cadenceDataSet = new LineDataSet(cadenceData,"Cadence");
            cadenceDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            cadenceDataSet.setColor(Color.GREEN);
            cadenceDataSet.setCircleColor(Color.GREEN);

            dataSets = new ArrayList<>();
            dataSets.add(powerDataSet);
            dataSets.add(cadenceDataSet);

            data = new LineData(xVals,dataSets);
            chart.setData(data);

            chart.invalidate();// Refresh
        }
    }

    /**
     * Only starts the OAuth flow. The FIT file is built again and uploaded later in
     * onActivityResult, once the authorization activity returns RESULT_OK.
     */
    public void shareFitTp(String pathToFile){
        authorize();
    }

    /**
     * Sends the FIT file through any app that handles ACTION_SEND, picked from a chooser.
     */
    public void shareFitEmail(String pathToFile){
        // No FIT file could be written: there is nothing to send.
        if (pathToFile == null) {
            return;
        }
        File file = new File(pathToFile);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // An empty recipient array leaves the address for the user to fill in.
        sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "RPM2 Cycling - FIT File");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Attached is your RPM2 cycling .FIT file. Please feel free to upload this to the online training program of your choice.");
        // FileProvider.getUriForFile throws if the authority does not match a provider declared in
        // the manifest, or if the file lies outside that provider's configured paths.
        sharingIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(this, "com.jallador.RPM2.fileprovider", file));
        startActivity(Intent.createChooser(sharingIntent, "Send email"));

    }

    /**
     * Rebuilds the exercise and its recordings from the database, writes them as FIT messages plus
     * one session summary, and saves the bytes under the RPM2 folder. It returns the absolute
     * path, or null when the folder or file can't be made readable. It needs dbHelper, so it only
     * works for a stored exercise.
     */
    public String createFit(){
        FitCreator myFitFileCreator = new FitCreator();
        queryRecording = CyclingRecording.getData(dbHelper, exerciseId);
        queryRecording.moveToFirst();
        ce = CyclingExercise.getIdData(dbHelper, exerciseId);
        combinedPower = 0;
        int averageCadence = 0;
        int rPow;
        int lPow;
        int cad;
        long lngtime;

        for (int i = 0; i < queryRecording.getCount(); i++) {
            lPow = queryRecording.getInt(queryRecording.getColumnIndex("left_power"));
            rPow = queryRecording.getInt(queryRecording.getColumnIndex("right_power"));
            cad = queryRecording.getInt(queryRecording.getColumnIndex("cadence"));
            // convertTimeToLong gives milliseconds, so the start time is divided by 1000 into
            // seconds and each row's elapsed_time is added as seconds. For example, a start of
            // 1,000,000,000,000 ms becomes 1,000,000,000 s, and a row with elapsed_time 40 is
            // stamped 1,000,000,040.
            lngtime = convertTimeToLong(ce.time_stamp) / 1000;
            myFitFileCreator.addCyclingMessage(lPow,rPow,cad,lngtime + queryRecording.getInt(queryRecording.getColumnIndex("elapsed_time")));
            // The sum holds left plus right, not their mean. Rows of (100, 120) and (110, 130) sum
            // to 460, giving a session power of 460 / 2 = 230. onCreate would show 110 and 120 for
            // those rows.
            combinedPower += lPow + rPow;
            averageCadence += cad;
            queryRecording.moveToNext();
        }

        // A session without rows has averages of 0.
        combinedPower = queryRecording.getCount() > 0 ? combinedPower / queryRecording.getCount() : 0;
        averageCadence = queryRecording.getCount() > 0 ? averageCadence / queryRecording.getCount() : 0;
        Long ts = convertTimeToLong(ce.time_stamp) / 1000;
        Log.i("Captain's Log","Exercise Timestamp: "+ts+" elapsed: "+ce.elapsed_time);
        // The session uses the start in seconds and the exercise's elapsed_time divided by 1000.
        // It is added after all per-row messages, so it is serialized last.
        myFitFileCreator.addCyclingSession(combinedPower,averageCadence,ts,(ce.elapsed_time)/1000);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "RPM2 Cycling - FIT File");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Attached is your RPM2 cycling .FIT file. Please feel free to upload this to the online training program of your choice.");
        // mkdir creates only this one level, directly under the external storage root.
        File rpm2dir = new File(Environment.getExternalStorageDirectory() +"/RPM2");
        if(rpm2dir.exists() || rpm2dir.mkdir()){
            File rpm2DashDir=new File(rpm2dir +"/");
            // The name comes from the exercise timestamp with separators turned into underscores.
            // If parsing fails, the name is "failed.fit".
            String filename = convertLongToTime(ce.time_stamp) + ".fit";
            File dashFile=new File(rpm2DashDir,filename);
            try {
                // A failure here is only printed; the FileOutputStream below still tries to create
                // or truncate the file.
                dashFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                FileOutputStream out = new FileOutputStream(dashFile);
                // toByteArray serializes every message added above. Write errors are only printed,
                // and the existence check that follows decides the return value.
                byte[] outData = myFitFileCreator.toByteArray();
                out.write(outData);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A path is returned only for a file that exists and can be read; otherwise null,
            // which shareFitEmail treats as nothing to send.
            if(dashFile.exists() && dashFile.canRead()){
                return dashFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in the device's default time zone and returns epoch
     * milliseconds. A parse failure is only printed.
     */
    public Long convertTimeToLong(String dt) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = sdf.parse(dt);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return date.getTime();
    }

    /**
     * Takes a "yyyy-MM-dd HH:mm:ss" string and returns the same moment as "yyyy_MM_dd_HH_mm_ss",
     * which has no spaces or colons, for use as a file name. It returns "failed" if the input does
     * not parse.
     */
    public String convertLongToTime(String dt) {

        Date date = null;
        SimpleDateFormat format = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = sdf.parse(dt);
            format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        } catch (ParseException ex) {
            ex.printStackTrace();
            return "failed";
        }
        return format.format(date);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cycling_dashboard, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch(id) {
            case R.id.action_cycling_screenshot:

                // An exerciseId of -1 means no ce or dbHelper exists, so a dialog is shown instead
                // of a screenshot.
                if(exerciseId == -1){//demo data cannot be shared
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Error");
                            builder.setMessage("Cannot share demo data")
                                    .setCancelable(true)
                                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
                else {
                    // The dialog text depends on whether saveBitmap managed to write the PNG.
                    Bitmap bitmap = takeScreenshot();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Share");
                    builder.setMessage(saveBitmap(bitmap) ? "Dashboard saved for sharing" : "Dashboard could not be saved")
                            .setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

            case R.id.action_cycling_share:
                if(exerciseId == -1){//demo data cannot be shared
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Error");
                            builder.setMessage("Cannot share demo data")
                                    .setCancelable(true)
                                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
                else {
                    // The popup is anchored to the toolbar's share item view. Each share choice
                    // calls createFit, so a fresh FIT file is written every time.
                    PopupMenu popup = new PopupMenu(this, findViewById(R.id.action_cycling_share));
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.share_menu, popup.getMenu());

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_item_share_gmail:
                                    // Email path: the file is built now, and shareFitEmail returns
                                    // silently if createFit gave null.
                                    String pathFit = createFit();
                                    shareFitEmail(pathFit);
                                    break;
                                case R.id.menu_item_share_tp:
                                    // Upload path: the file is built here, but shareFitTp only
                                    // starts authorization, and the upload later uses the file
                                    // rebuilt in onActivityResult.
                                    String pathTPfit = createFit();
                                    shareFitTp(pathTPfit);
                                    Log.i("Captain's Log", "This has to be called, right?");
                                    break;
                            }
                            // Returning true marks the popup click as handled.
                            return true;
                        }
                    });
                    popup.show();
                }
                break;
            case android.R.id.home:
                onBackPressed();
                // The Up button returns at once. The screenshot and share cases break out and
                // still fall through to the superclass.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the drawing cache of the whole window's root view, including the toolbar, chart and
     * list. The cache is left enabled afterwards.
     */
    public Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    /**
     * Saves Bitmap to the phone
     *
     * @param bitmap Bitmap to be saved
     * @return true only when the file was written
     */
    public boolean saveBitmap(Bitmap bitmap) {
        // mkdirs creates both the RPM2 folder and its dashboards subfolder if they are missing.
        File rpm2dir = new File(Environment.getExternalStorageDirectory() +"/RPM2/dashboards");
        if(rpm2dir.exists() || rpm2dir.mkdirs()){
            File rpm2DashDir=new File(rpm2dir +"/");
            // The raw time_stamp string is used in the name as stored, including its space and
            // colons.
            String filename = "cycle-exercise-" + ce.time_stamp + ".png";
            File dashFile=new File(rpm2DashDir,filename);
            FileOutputStream output;
            try {
                output = new FileOutputStream(dashFile);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                output.flush();
                output.close();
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
     * Handles only the authorization request. RESULT_OK rebuilds the FIT file and starts the
     * background upload; any other result shows an error dialog. Results for other request codes
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                String fitPath = createFit();
                performApiCall(fitPath);
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Error");
                builder.setMessage("Failed to upload to Trainingpeaks. Please try again.")
                        .setCancelable(true)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private void authorize() {
        //start activity for result for getting a code
        startActivityForResult(new Intent().setClass(this, OAuthAccessTokenActivity.class), RESULT_CODE);

    }

    /**
     * The upload runs on an AsyncTask worker thread, because a network call on the UI thread would
     * be rejected.
     */
    private void performApiCall(String pathToFile) {
        new ApiCallExecutor(pathToFile).execute();
    }

    /**
     * The file path comes in through the constructor, not through the execute parameters.
     */
    private class ApiCallExecutor extends AsyncTask<Uri, Void, Void> {

        String apiResponse = null;
        String pathToFile = "";

        public ApiCallExecutor(String file){
            pathToFile = file;
        }

        @Override
        protected void onPostExecute(Void v) {
        }

        @Override
        protected Void doInBackground(Uri... params) {
            try {
                apiResponse = oAuth2Helper.executeApiPostCall(pathToFile);
                Log.i("AndroidOauth2", "Received response from API : " + apiResponse);
            } catch (Exception e) {
                e.printStackTrace();
                apiResponse = e.getMessage();
            }
            return null;
        }
    }

    /**
     * Stored as the tag of each row view. getView keeps id current, and the click listener reads
     * it.
     */
    private final class ViewHolder {
        public long id;
        public TextView timeTextView;
        public TextView metricsTextView;
        public float time;
        public long date;
        public int type;
    }

    /**
     * Adapts the parallel sample lists to rows. The row count is the size of dbRow, so the other
     * lists must be at least that long.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private ArrayList<Integer> elapsedTime = null;
        private ArrayList<Integer> cadence= null;
        private ArrayList<Integer> power = null;
        private ArrayList<Integer> dbRow = null;
        private ViewHolder mHolder = null;

        public MyAdapter(Context context, ArrayList<Integer> elapsedTime, ArrayList<Integer> cadence, ArrayList<Integer> power, ArrayList<Integer> dbRow) {
            inflater = LayoutInflater.from(context);
            this.elapsedTime = elapsedTime;
            this.cadence = cadence;
            this.power = power;
            this.dbRow = dbRow;
        }

        @Override
        public int getCount() {
            return dbRow.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the database row id, or 1..n in demo mode.
            return dbRow.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row view already carries its holder. Only new views are inflated and
            // tagged, but the text views are looked up again on every call.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cycling_exercise_row, null);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            mHolder.timeTextView = (TextView) convertView.findViewById(R.id.recording_time);
            // Formats seconds as mm:ss, zero-padding each part below 10. For example, 125 gives 2
            // min and 5 s, shown as "02:05", and 725 gives "12:05". Minutes are not capped at 59,
            // so 3700 shows "61:40".
            if(elapsedTime.get(position)/60 > 9){
                if(elapsedTime.get(position) % 60 > 9){
                    mHolder.timeTextView.setText(elapsedTime.get(position)/60+":"+elapsedTime.get(position) % 60);
                }
                else{
                    mHolder.timeTextView.setText(elapsedTime.get(position)/60+":0"+elapsedTime.get(position) % 60);
                }
            }
            else{
                if(elapsedTime.get(position) % 60 > 9){
                    mHolder.timeTextView.setText("0" + elapsedTime.get(position)/60+":"+elapsedTime.get(position) % 60);
                }
                else{
                    mHolder.timeTextView.setText("0" + elapsedTime.get(position)/60+":0"+elapsedTime.get(position) % 60);
                }
            }
            mHolder.metricsTextView =  (TextView) convertView.findViewById(R.id.recording_metrics);
            mHolder.metricsTextView.setText("Cad - "+String.valueOf(cadence.get(position))+" Power - "+String.valueOf(power.get(position)));
            // Refreshed on every call, so a recycled view reports the id of the row it now shows.
            mHolder.id = dbRow.get(position);
            return convertView;
        }
    }

}
