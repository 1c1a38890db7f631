/*
 * Shows an ANT+ control screen with three tappable rows: cycling, running and disable. Each row
 * opens AntEnableActivity with a different ANTaction extra. A navigation drawer, opened from the
 * toolbar's menu icon, jumps to the app's other screens and finishes this one. Pressing back asks
 * for confirmation before exiting. A demo-mode flag in shared preferences decides whether
 * InsoleManager is touched at all, both when the screen is created and when the user exits.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

import com.jallador.helper.Rpm2Activity;

public class AntControllerActivity extends Rpm2Activity {

    /**
     * Holds the activity itself, so the anonymous listeners and runnables below can pass it as a
     * Context where `this` would mean the listener.
     */
    final Context c = this;
    TextView cyclingText, runningText, disableText, antText;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private String[] mDrawerTitles;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayAdapter<String> mAdapter;

    SharedPreferences prefs;
    String demoModeKey;

    int backButtonCheck;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ant_controll);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        backButtonCheck = 0;
        // When the demo flag under demoModeKey is true, this screen never calls InsoleManager,
        // either here or in the exit handler.
        prefs = c.getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        if(!prefs.getBoolean(demoModeKey, false)) {
            // Registers this activity as the insole manager's delegate; skipped in demo mode.
            InsoleManager.getInstance(c).setDelegate(c, this);
        }

        // The font loaded from assets is applied to the four labels found below.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        LinearLayout cyclingOnClick = (LinearLayout)findViewById(R.id.ant_cycling);
        cyclingOnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(c, AntEnableActivity.class);
                // The extra tells AntEnableActivity which row was tapped: 1 for cycling, 2 for
                // running, 0 for disable.
                i.putExtra("ANTaction", 1);
                startActivity(i);
            }
        });

        LinearLayout runningOnClick = (LinearLayout)findViewById(R.id.ant_running);
        runningOnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(c, AntEnableActivity.class);
                i.putExtra("ANTaction", 2);
                startActivity(i);
            }
        });

        LinearLayout disableOnClick = (LinearLayout)findViewById(R.id.ant_disable);
        disableOnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(c, AntEnableActivity.class);
                i.putExtra("ANTaction", 0);
                startActivity(i);
            }
        });


        // Non-null here because setSupportActionBar was called with the toolbar above.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        // The home button shows a menu icon; taps on it reach mDrawerToggle through
        // onOptionsItemSelected.
        ab.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        ab.setTitle("ANT+ Control");

        cyclingText = findViewById(R.id.cycling_text);
        runningText = findViewById(R.id.running_text);
        disableText = findViewById(R.id.disable_text);
        antText = findViewById(R.id.ant_text);

        cyclingText.setTypeface(face);
        runningText.setTypeface(face);
        disableText.setTypeface(face);
        antText.setTypeface(face);

        mDrawerTitles = getResources().getStringArray(R.array.drawer_items);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.navList);

        mDrawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mDrawerTitles));
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
        // again.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        // Posting syncState delays it until after the drawer layout's first pass, so the toggle
        // icon matches the drawer's real state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Without registering the toggle as listener, drawer slide and open/close events would not
        // reach it.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the drawer_items array. Position 0 has no case, so tapping it
                // does nothing. Position 8 restarts this same screen.
                Log.i("Captain's Log", "Item clicked: " + position);
                // The cast throws ClassCastException if the row view is not an AppCompatTextView.
                AppCompatTextView drawerView = (AppCompatTextView) view;
                Log.i("Captain's Log", "Item: " + drawerView.getText().toString());
                switch (position) {
                    case 1: {
                        Intent exerciseIntent = new Intent(c, ExerciseActivity.class);
                        // CLEAR_TOP together with finish() keeps this screen from staying on the
                        // back stack behind the one just opened; the same pattern repeats in every
                        // case below.
                        exerciseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(exerciseIntent);
                        finish();
                        break;
                    }

                    case 2: {
                        Intent firmwareIntent = new Intent(c, FirmwareActivity.class);
                        firmwareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(firmwareIntent);
                        finish();
                        break;
                    }

                    case 3: {
                        Intent calibrationIntent = new Intent(c, CalibrationActivity.class);
                        calibrationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(calibrationIntent);
                        finish();
                        break;
                    }

                    case 4: {
                        Intent historyIntent = new Intent(c, HistoryActivity.class);
                        historyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(historyIntent);
                        finish();
                        break;
                    }

                    case 5: {
                        Intent optionsIntent = new Intent(c, OptionsActivity.class);
                        optionsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(optionsIntent);
                        finish();
                        break;
                    }

                    case 6: {
                        Intent autoExerciseIntent = new Intent(c, AutoExerciseActivity.class);
                        autoExerciseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(autoExerciseIntent);
                        finish();
                        break;
                    }

                    case 7: {
                        Intent symmetryScoreIntent = new Intent(c, SymmetryScore.class);
                        symmetryScoreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(symmetryScoreIntent);
                        finish();
                        break;
                    }

                    case 8: {
                        Intent AntControllerIntent = new Intent(c, AntControllerActivity.class);
                        AntControllerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(AntControllerIntent);
                        finish();
                        break;
                    }

                }
            }
        });


    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes taps on the menu icon to open or close the drawer; all other items
        // go to the parent class.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back always shows the dialog instead of closing
        // the screen directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);

                // set title
                alertDialogBuilder.setTitle("Exit app?");

                // set dialog message
                alertDialogBuilder
                        .setMessage("Do you wish to exit the app?")
                        .setCancelable(true)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Inserts are voided only outside demo mode, matching the delegate
                                // registration in onCreate; finish() then closes this activity.
                                if(!prefs.getBoolean(demoModeKey, false)) {
                                    InsoleManager.getInstance(c).VoidInserts();
                                }
                                finish();
                            }
                        });


                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();


            }
        });
    }
}
