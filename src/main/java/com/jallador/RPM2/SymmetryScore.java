/*
 * Shows two summary symmetry percentages, one for force and one for flexibility, and hosts the
 * app's navigation drawer. In demo mode onCreate fills both numbers with random values. Otherwise
 * it reads the newest stored entry for each exercise type through DBHelper, turns each left/right
 * pair into a smaller-over-larger percentage and averages those. Tapping either panel opens that
 * category's per-type breakdown screen. The demo flag in SharedPreferences is read at creation and
 * again on exit, and it decides whether InsoleManager is registered and later released. The drawer
 * toggle is synced after creation and on configuration changes so the menu icon matches the drawer
 * state.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.jallador.database.DBHelper;
import com.jallador.database.FlexExercise;
import com.jallador.database.ForceExercise;
import com.jallador.helper.Rpm2Activity;

import java.util.Random;

public class SymmetryScore extends Rpm2Activity {

    private String[] mDrawerTitles;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayAdapter<String> mAdapter;

    /**
     * Kept so the anonymous listeners and the exit dialog can build intents and dialogs with this
     * activity as their Context.
     */
    final Context activityContext = this;

    int backButtonCheck;

    TextView forceText, forceNumber, flexText, flexNumber;

    DBHelper dbHelper;

    /**
     * Scratch state for the score loops: the cursor, entry id and loaded record are reused for
     * every exercise type, and the two Added numbers end up holding the displayed averages.
     */
    Cursor forceExercises, flexExercises;
    int forceExerciseId, flexExerciseId, forceAddedNumber, flexAddedNumber;

    FlexExercise flexExercise;
    ForceExercise forceExercise;

    /**
     * Totals for the entry currently being scored; they are overwritten per type, so after
     * onCreate only the last computed pair remains.
     */
    double forceLeft, forceRight, flexLeft, flexRight;

    /**
     * Preferences file and key for the demo flag; the flag defaults to false, so a missing key
     * means live mode.
     */
    SharedPreferences prefs;
    String demoModeKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symmetry_score);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        backButtonCheck = 0;

        dbHelper = new DBHelper(this);

        // One Typeface instance is loaded from the assets and shared by all four labels.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        forceText = (TextView) findViewById(R.id.force_text);
        forceNumber = (TextView) findViewById(R.id.force_number);
        flexNumber = (TextView) findViewById(R.id.flex_number);
        flexText = (TextView) findViewById(R.id.flex_text);

        forceText.setTypeface(myTypeface);
        forceNumber.setTypeface(myTypeface);
        flexNumber.setTypeface(myTypeface);
        flexText.setTypeface(myTypeface);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // The menu icon replaces the up arrow because home taps open the drawer through
        // mDrawerToggle rather than navigating up.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        actionBar.setTitle("Symmetry Score");

        // Named reference to the activity, because inside the anonymous listeners 'this' refers to
        // the listener instead.
        final SymmetryScore activity = this;

        LinearLayout flexLayout = (LinearLayout) findViewById(R.id.flex_layout);
        flexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent flexScoreIntent = new Intent(activity, SymmetryScoreFlex.class);
                startActivity(flexScoreIntent);
            }
        });

        LinearLayout forceLayout = (LinearLayout) findViewById(R.id.force_layout);
        forceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent forceScoreIntent = new Intent(activity, SymmetryScoreForce.class);
                startActivity(forceScoreIntent);
            }
        });

        prefs = getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        demoModeKey = "com.jallador.RPM2.prefs_demo";
        // Only in live mode does the activity register itself with the InsoleManager singleton;
        // demo mode runs without it.
        if(!prefs.getBoolean(demoModeKey, false)){
            InsoleManager.getInstance(this).setDelegate(this, this);
        }

        if(prefs.getBoolean(demoModeKey, false)){

            Random rand = new Random();

            // nextInt(80) yields 0 to 79, so demo scores fall in 20 to 99 and never reach 100.
            forceAddedNumber = rand.nextInt(80) + 20;
            flexAddedNumber = rand.nextInt(80) + 20;
            forceNumber.setText(forceAddedNumber + "");
            flexNumber.setText(flexAddedNumber + "");

        } else {

            // Sums the per-type percentages for the two force exercise types, indices 0 and 1,
            // using the newest entry of each.
            forceAddedNumber = 0;
            // Set Force scores
            for (int i = 0; i < 2; i++) {

                forceExercises = ForceExercise.getListData(dbHelper, i);
                if (forceExercises.getCount() > 0) {
                    // The last row of the list is taken as the newest entry. Only its entryid is
                    // read here, and the full record is then loaded separately by that id.
                    forceExercises.moveToLast();
                    forceExerciseId = forceExercises.getInt(forceExercises.getColumnIndex("entryid"));
                    forceExercise = ForceExercise.getIdData(dbHelper, forceExerciseId);
                    // Each side's force is the sum of its four values, lf1 to lf4 for the left and
                    // rf1 to rf4 for the right.
                    forceLeft = forceExercise.lf1 + forceExercise.lf2 + forceExercise.lf3 + forceExercise.lf4;
                    forceRight = forceExercise.rf1 + forceExercise.rf2 + forceExercise.rf3 + forceExercise.rf4;
                    // Dividing the smaller side by the larger keeps the ratio between 0 and 1
                    // whichever side is stronger, and the int cast truncates. For example, left 40
                    // and right 50 give 0.8, so 80 is added. If both sides are 0 the ratio is NaN,
                    // which casts to 0.
                    forceAddedNumber += (int) ((Math.min(forceLeft, forceRight) / Math.max(forceLeft, forceRight)) * 100);
                }
                // Closed whether or not it had rows, so every per-type query releases its cursor
                // before the next one is opened.
                forceExercises.close();
            }
            // Divides by 2 however many types had data, so a type with no entries counts as 0.
            // Scores 80 and 90 give 170/2 = 85, while 80 and no entry give 40.
            forceAddedNumber = forceAddedNumber / 2;

            // The flex total uses the same scoring across six types, indices 0 to 5, but compares
            // each side's average angle instead of summed forces. For example, left 30 and right
            // 45 give 0.666, which truncates to 66.
            flexAddedNumber = 0;
            // Set Flex scores
            for (int i = 0; i < 6; i++) {

                flexExercises = FlexExercise.getListData(dbHelper, i);
                if (flexExercises.getCount() > 0) {
                    flexExercises.moveToLast();
                    flexExerciseId = flexExercises.getInt(flexExercises.getColumnIndex("entryid"));
                    flexExercise = FlexExercise.getIdData(dbHelper, flexExerciseId);
                    flexLeft = flexExercise.left_average_angle;
                    flexRight = flexExercise.right_average_angle;
                    flexAddedNumber += (int) ((Math.min(flexLeft, flexRight) / Math.max(flexLeft, flexRight)) * 100);
                }
                flexExercises.close();
            }

            // Integer division by 6 floors the mean and, as with force, treats types without
            // entries as 0.
            flexAddedNumber = flexAddedNumber / 6;

            forceNumber.setText(forceAddedNumber + "");
            flexNumber.setText(flexAddedNumber + "");
        }

        // Set List items
        mDrawerTitles = getResources().getStringArray(R.array.drawer_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.navList);

        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, mDrawerTitles));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle drives the home icon; opening or closing the drawer invalidates the options
        // menu so onPrepareOptionsMenu runs again.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        // Make it re-sync to allow redraw of hamburger to show drawer
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Log.i("Captain's Log", "Item clicked: " + position);

                // The cast assumes each row view is an AppCompatTextView. The text is only logged,
                // and navigation depends on the position alone.
                String itemText = ((AppCompatTextView) view).getText().toString();

                Log.i("Captain's Log", "Item: " + itemText);

                // Create an explicit intent object
                Intent intent;
                // Positions follow the order of R.array.drawer_items. Position 0 does nothing.
                // Positions 1 to 8 each start their activity with CLEAR_TOP and NEW_TASK and then
                // finish this one, so this screen does not stay underneath.
                switch (position) {
                    case 0:
                        break;

                    case 1:
                        intent = new Intent(activityContext, ExerciseActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();

                        break;

                    case 2:
                        intent = new Intent(activityContext, FirmwareActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();

                        break;

                    case 3:
                        intent = new Intent(activityContext, CalibrationActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();

                        break;

                    case 4:
                        intent = new Intent(activityContext, HistoryActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();


                        break;

                    case 5:
                        intent = new Intent(activityContext, OptionsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();

                        break;

                    case 6:
                        intent = new Intent(activityContext, AutoExerciseActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();

                        break;

                    // Restarting this same activity runs onCreate again, so the scores are
                    // recomputed from the database, or redrawn at random in demo mode.
                    case 7:
                        intent = new Intent(activityContext, SymmetryScore.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();

                        break;

                    case 8:
                        intent = new Intent(activityContext, AntControllerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();

                        break;

                    default:
                        break;
                }
            }
        });
    }

    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    /***
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update its icon after rotation and other configuration
        // changes.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Pressing back only shows the dialog; the activity finishes only through the dialog's
        // Exit button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                builder.setTitle("Exit app?");
                builder.setMessage("Do you wish to exit the app?")
                        .setCancelable(true)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Releases InsoleManager only in live mode, matching the
                                // registration in onCreate, before the activity finishes.
                                if(!prefs.getBoolean(demoModeKey, false)){
                                    InsoleManager.getInstance(activityContext).VoidInserts();
                                }
                                finish();
                            }
                        });
                builder.create().show();
            }
        });

    }
}
