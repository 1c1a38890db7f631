/*
 * Shows the exercise menu. It has four tappable tiles, and each one starts its own exercise
 * screen. A navigation drawer jumps to the app's other top-level screens. onCreate builds
 * everything in one pass: it reads the demo flag from the app's private preferences, registers
 * this activity as InsoleManager's delegate only when demo mode is off, styles the tile captions,
 * wires the tiles, and sets up the drawer with its toggle. After that, onPostCreate,
 * onConfigurationChanged and onOptionsItemSelected keep the toggle in step, and Back opens a
 * confirm dialog instead of leaving at once.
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

public class ExerciseActivity extends Rpm2Activity {

    /**
     * Holds this activity as a Context so the anonymous listeners and dialog callbacks below can
     * build intents and dialogs without qualifying the outer instance each time.
     */
    final Context context = this;
    /**
     * Handle to the private preferences file; it is read in onCreate and read again when Exit is
     * chosen, rather than the demo flag being cached as a boolean.
     */
    SharedPreferences prefs;
    /**
     * Key of the demo flag inside prefs; a missing key reads as false, which means the screen
     * talks to real insoles.
     */
    String demoModeKey;

    /**
     * Drawer row labels from R.array.drawer_items; the click handler below picks a destination by
     * row position, not by label text, so this array's order must match the switch cases.
     */
    private String[] mDrawerTitles;
    private ArrayAdapter<String> mAdapter;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    int backButtonCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call below, or every lookup would
        // return null.
        setContentView(R.layout.activity_exercises);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        // The toolbar must become the support action bar before getSupportActionBar is used
        // further down, otherwise that call has no bar to return.
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        backButtonCheck = 0;

        prefs = context.getSharedPreferences("com.jallador.RPM2", context.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        //if we are in demo mode, do nothing, otherwise communicate with the insoles
        if(!prefs.getBoolean(demoModeKey, false)){
            //Talk to the insolemanager to let it know about this activity
            InsoleManager.getInstance(context).setDelegate(context, ExerciseActivity.this);
        }

        //Sets fonts for screen
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        // All four tile captions share the single Typeface loaded just above from the assets
        // folder.
        TextView cyclingText = (TextView) findViewById(R.id.cyclingText);
        TextView runningText = (TextView) findViewById(R.id.runningText);
        TextView flexText = (TextView) findViewById(R.id.flexText);
        TextView forceText = (TextView) findViewById(R.id.forceText);
        cyclingText.setTypeface(myTypeface);
        runningText.setTypeface(myTypeface);
        flexText.setTypeface(myTypeface);
        forceText.setTypeface(myTypeface);

        //Sets onclick listeners.
        //Each button leads to its respective exercise/activity screen.
        LinearLayout cyclingActivity = (LinearLayout) findViewById(R.id.cycling_activity_layout);
        // Tiles start their screen on top of this one without finishing it, so Back from an
        // exercise returns here; drawer picks, by contrast, finish this screen.
        cyclingActivity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, CyclingActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout flexibilityActivity = (LinearLayout) findViewById(R.id.flexibility_activity_layout);
        flexibilityActivity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FlexActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout forceActivity = (LinearLayout) findViewById(R.id.force_activity_layout);
        forceActivity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ForceActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout runningActivity = (LinearLayout) findViewById(R.id.running_activity_layout);
        runningActivity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RunningActivity.class);
                startActivity(intent);
            }
        });

        //sets actionbar view format and adds sidebar functionality
        ActionBar actionBar = getSupportActionBar();
        // Home-as-up with the menu icon turns the up button into the drawer button; its taps reach
        // onOptionsItemSelected as the home item, where the toggle handles them.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        actionBar.setTitle("Exercises");

        mDrawerTitles = getResources().getStringArray(R.array.drawer_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.navList);

        // Each row uses the framework's one-line layout, which is why the click handler below can
        // cast the tapped row view to AppCompatTextView and read its text.
        mDrawerList.setAdapter(
                new ArrayAdapter(this,
                        android.R.layout.simple_list_item_1, mDrawerTitles));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle draws the drawer icon and opens or closes the drawer; both callbacks
        // invalidate the options menu so onPrepareOptionsMenu runs again on every open and close.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close
        ){
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        } ;

        // syncState is posted so it runs after the first layout pass, when the drawer's open or
        // closed state is settled; onPostCreate calls it as well.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Registering the toggle as the drawer listener lets it see swipes as well as icon taps;
        // without it the icon and the two callbacks above would ignore manual drags.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Rows map by index: 1 Exercise, 2 Firmware, 3 Calibration, 4 History, 5 Options, 6
        // AutoExercise, 7 SymmetryScore, 8 AntController. Position 0 and any position past 8 match
        // no case, so a tap there only writes the two log lines.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                Log.i("Captain's Log", "Item clicked: " + position);
                AppCompatTextView item = (AppCompatTextView) view;
                Log.i("Captain's Log", "Item: " + item.getText().toString());

                switch(position) {

                    case 1:
                        // Row 1 reopens this same screen: a new ExerciseActivity is started and
                        // the current one is finished, so the stack ends up holding the fresh
                        // instance only.
                        Intent exerciseIntent = new Intent(ExerciseActivity.this.context, ExerciseActivity.class);
                        // Every branch repeats this pattern: start the target with CLEAR_TOP and
                        // NEW_TASK, then finish this activity, so moving through the drawer does
                        // not pile screens up behind one another.
                        exerciseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ExerciseActivity.this.startActivity(exerciseIntent);
                        ExerciseActivity.this.finish();
                        break;
                    case 2:
                        Intent firmwareIntent = new Intent(ExerciseActivity.this.context, FirmwareActivity.class);
                        firmwareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ExerciseActivity.this.startActivity(firmwareIntent);
                        ExerciseActivity.this.finish();

                        break;
                    case 3:
                        Intent calibrationIntent = new Intent(ExerciseActivity.this.context, CalibrationActivity.class);
                        calibrationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ExerciseActivity.this.startActivity(calibrationIntent);
                        ExerciseActivity.this.finish();

                        break;
                    case 4:
                        Intent historyIntent = new Intent(ExerciseActivity.this.context, HistoryActivity.class);
                        historyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ExerciseActivity.this.startActivity(historyIntent);
                        ExerciseActivity.this.finish();

                        break;
                    case 5:
                        Intent optionsIntent = new Intent(ExerciseActivity.this.context, OptionsActivity.class);
                        optionsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ExerciseActivity.this.startActivity(optionsIntent);
                        ExerciseActivity.this.finish();

                        break;
                    case 6:
                        Intent autoExerciseIntent = new Intent(ExerciseActivity.this.context, AutoExerciseActivity.class);
                        autoExerciseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ExerciseActivity.this.startActivity(autoExerciseIntent);
                        ExerciseActivity.this.finish();
                        break;
                    case 7:
                        Intent symmetryIntent = new Intent(ExerciseActivity.this.context, SymmetryScore.class);
                        symmetryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ExerciseActivity.this.startActivity(symmetryIntent);
                        ExerciseActivity.this.finish();
                        break;
                    case 8:
                        Intent antIntent = new Intent(ExerciseActivity.this.context, AntControllerActivity.class);
                        antIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ExerciseActivity.this.startActivity(antIntent);
                        ExerciseActivity.this.finish();
                        break;
                }
            }
        });
    }

    /**
     * super is never called, so Back on its own does nothing but open the dialog; the activity
     * closes only through the Exit button.
     */
    @Override
    public void onBackPressed() {
        ExerciseActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Exit app?");
                // The positive button is labelled Cancel and only dismisses. setCancelable(true)
                // also lets Back or a tap outside the dialog dismiss it without exiting.
                alertDialogBuilder.setMessage("Do you wish to exit the app?").setCancelable(true).setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                alertDialogBuilder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The demo flag is checked again here because no delegate was registered
                        // in demo mode; only outside demo mode is VoidInserts called on
                        // InsoleManager before the activity finishes.
                        if (!prefs.getBoolean(demoModeKey, false)) {
                            InsoleManager.getInstance(context).VoidInserts();
                        }
                        ExerciseActivity.this.finish();
                    }
                }).create().show();
            }
        });
    }

    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Re-syncs the toggle icon once any restored state has been applied, so a drawer left open
        // before the activity was recreated shows the matching icon.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes such as rotation so the toggle can refresh its drawable
        // for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // The toggle claims the home tap and opens or closes the drawer; any other item falls
            // through to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
