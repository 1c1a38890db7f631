/*
 * Shows a settings screen for cycling workouts: six spinners for interval duration, sprint
 * duration, time-trial duration, interval repetitions, sprint repetitions and crank length, each
 * backed by an int in one private SharedPreferences file. onCreate fills each spinner from a
 * string-array resource, then reads the stored int and turns it into a spinner position with a
 * switch. Only after that does it attach listeners, which turn the chosen position back into the
 * stored int and save it. The read switch and the write switch for each setting are inverses and
 * must be kept in step with each other and with the order of the resource array. When demo mode is
 * off, the screen also registers itself as the delegate of the InsoleManager singleton.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

public class CyclingOptions extends Rpm2Activity {

    /**
     * Set to this activity at the very start of onCreate, so the preferences lookup and the
     * InsoleManager call below both receive the activity as their Context.
     */
    Context c;

    TextView durationText, repetitionText;

    TextView cyclingIntervalText, cyclingSprintText, cyclingTimeTrialText, repIntervalText, repSprintText;
    TextView crankText, crankLengthText;

    /**
     * Assigned in onCreate before any listener is attached, so the anonymous listeners below can
     * always read it and the key fields.
     */
    SharedPreferences prefs;
    String repCyclingIntervalsKey;
    String repCyclingSprintKey;
    String timeCyclingIntervalsKey;
    String timeCyclingSprintKey;
    String timeCyclingTimeTrialKey;
    String crankCyclingKey;
    String demoModeKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c = this;
        setContentView(R.layout.activity_cycling_options);

        //Toolbar setup
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        // setSupportActionBar must run before getSupportActionBar, or the call below returns no
        // action bar to configure.
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        // The font is loaded from the app's assets and applied to the text labels further down, so
        // the asset path has to exist in the packaged assets.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(),"fonts/Teko-Regular.ttf");
        ActionBar ab = getSupportActionBar();
        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Cycling Options");

        // Every key below lives in this one named private file, so any screen that reads these
        // settings must open the same file name to see what this screen writes.
        prefs = c.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        demoModeKey = "com.jallador.RPM2.prefs_demo";

        // A missing demo flag reads as false, so the delegate is registered unless demo mode has
        // been explicitly stored as true.
        if (!prefs.getBoolean(demoModeKey, false)){
            InsoleManager.getInstance(c).setDelegate(c, this);
        }

        // These key strings are what ties stored values to settings; changing one makes previously
        // saved choices fall back to the defaults used in the reads below.
        repCyclingIntervalsKey = "com.jallador.RPM2.rep_cycling_interval";
        repCyclingSprintKey = "com.jallador.RPM2.rep_cycling_sprint";
        timeCyclingIntervalsKey = "com.jallador.RPM2.time_cycling_interval";
        timeCyclingSprintKey = "com.jallador.RPM2.time_cycling_sprint";
        timeCyclingTimeTrialKey = "com.jallador.RPM2.time_cycling_time_trial";
        crankCyclingKey = "com.jallador.RPM2.cycling_crank";

        // Spinner positions follow the order of entries in the resource array, and the switches
        // below hard-code that order, so reordering or inserting entries in an array means
        // changing both its read switch and its write switch.
        Spinner durationSpinner = findViewById(R.id.interval_duration_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.interval_durations, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(adapter);

        Spinner sprintDurationSpinner = findViewById(R.id.sprint_duration_spinner);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
                R.array.sprint_durations, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprintDurationSpinner.setAdapter(adapter2);

        Spinner timeTrialSpinner = findViewById(R.id.time_trial_duration_spinner);
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this,
                R.array.time_trial_durations, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeTrialSpinner.setAdapter(adapter3);

        Spinner intervalRepetitionSpinner = findViewById(R.id.interval_repetitions_spinner);
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this,
                R.array.interval_repetitions, android.R.layout.simple_spinner_item);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalRepetitionSpinner.setAdapter(adapter4);

        Spinner sprintRepetitionSpinner = findViewById(R.id.sprint_repetitions_spinner);
        ArrayAdapter<CharSequence> adapter5 = ArrayAdapter.createFromResource(this,
                R.array.sprint_repetitions, android.R.layout.simple_spinner_item);
        adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprintRepetitionSpinner.setAdapter(adapter5);

        Spinner crankLengthSpinner = findViewById(R.id.crank_spinner);
        ArrayAdapter<CharSequence> adapter6 = ArrayAdapter.createFromResource(this,
                R.array.crank_lenghts, android.R.layout.simple_spinner_item);
        adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        crankLengthSpinner.setAdapter(adapter6);

        durationText = findViewById(R.id.duration_text);
        repetitionText = findViewById(R.id.repetition_text);

        cyclingIntervalText = findViewById(R.id.cycling_interval_text);
        cyclingSprintText = findViewById(R.id.cycling_sprint_text);
        cyclingTimeTrialText = findViewById(R.id.cycling_time_trial_text);

        repIntervalText = findViewById(R.id.rep_interval_text);
        repSprintText = findViewById(R.id.rep_sprint_text);

        crankText = findViewById(R.id.crank_text);
        crankLengthText = findViewById(R.id.crank_length_text);

        durationText.setTypeface(myTypeface);
        repetitionText.setTypeface(myTypeface);

        cyclingIntervalText.setTypeface(myTypeface);
        cyclingSprintText.setTypeface(myTypeface);
        cyclingTimeTrialText.setTypeface(myTypeface);

        repIntervalText.setTypeface(myTypeface);
        repSprintText.setTypeface(myTypeface);

        crankText.setTypeface(myTypeface);
        crankLengthText.setTypeface(myTypeface);

        // Crank length is stored as 1 to 9 with position = value - 1; the default 4 selects
        // position 3 when nothing is saved yet. A stored value outside 1 to 9 hits the empty
        // default, and the spinner keeps the selection it starts with.
        switch(prefs.getInt(crankCyclingKey, 4)){
            case 1:
                crankLengthSpinner.setSelection(0);
                break;
            case 2:
                crankLengthSpinner.setSelection(1);
                break;
            case 3:
                crankLengthSpinner.setSelection(2);
                break;
            case 4:
                crankLengthSpinner.setSelection(3);
                break;
            case 5:
                crankLengthSpinner.setSelection(4);
                break;
            case 6:
                crankLengthSpinner.setSelection(5);
                break;
            case 7:
                crankLengthSpinner.setSelection(6);
                break;
            case 8:
                crankLengthSpinner.setSelection(7);
                break;
            case 9:
                crankLengthSpinner.setSelection(8);
                break;
            default:
                break;
        }

        // Interval repetitions are stored as 1 to 5, again position = value - 1; with nothing
        // saved, the default 1 gives position 0.
        switch (prefs.getInt(repCyclingIntervalsKey, 1)){
            case 1:
                intervalRepetitionSpinner.setSelection(0);
                break;
            case 2:
                intervalRepetitionSpinner.setSelection(1);
                break;
            case 3:
                intervalRepetitionSpinner.setSelection(2);
                break;
            case 4:
                intervalRepetitionSpinner.setSelection(3);
                break;
            case 5:
                intervalRepetitionSpinner.setSelection(4);
                break;
            default:
                break;
        }

        // Sprint repetitions are stored as 1 to 12 and map to positions 0 to 11; for example, a
        // stored 7 selects position 6.
        switch (prefs.getInt(repCyclingSprintKey, 1)){
            case 1:
                sprintRepetitionSpinner.setSelection(0);
                break;
            case 2:
                sprintRepetitionSpinner.setSelection(1);
                break;
            case 3:
                sprintRepetitionSpinner.setSelection(2);
                break;
            case 4:
                sprintRepetitionSpinner.setSelection(3);
                break;
            case 5:
                sprintRepetitionSpinner.setSelection(4);
                break;
            case 6:
                sprintRepetitionSpinner.setSelection(5);
                break;
            case 7:
                sprintRepetitionSpinner.setSelection(6);
                break;
            case 8:
                sprintRepetitionSpinner.setSelection(7);
                break;
            case 9:
                sprintRepetitionSpinner.setSelection(8);
                break;
            case 10:
                sprintRepetitionSpinner.setSelection(9);
                break;
            case 11:
                sprintRepetitionSpinner.setSelection(10);
                break;
            case 12:
                sprintRepetitionSpinner.setSelection(11);
                break;
            default:
                break;
        }

        // Here the stored value is a duration, not an index: 1, 2, 5, 10 and 30 map to positions 0
        // to 4, so a stored 10 selects position 3. Any other number, such as 3, matches no case
        // and leaves the spinner where it started.
        switch (prefs.getInt(timeCyclingIntervalsKey, 1)){
            case 1:
                durationSpinner.setSelection(0);
                break;
            case 2:
                durationSpinner.setSelection(1);
                break;
            case 5:
                durationSpinner.setSelection(2);
                break;
            case 10:
                durationSpinner.setSelection(3);
                break;
            case 30:
                durationSpinner.setSelection(4);
                break;
            default:
                break;
        }
        // Sprint durations are stored as 10, 20 or 30 and map to positions 0 to 2. The fallback 1
        // matches none of them, so with nothing saved this switch does nothing and no sprint value
        // is stored until the listener below writes one.
        switch (prefs.getInt(timeCyclingSprintKey, 1)){
            case 10:
                sprintDurationSpinner.setSelection(0);
                break;
            case 20:
                sprintDurationSpinner.setSelection(1);
                break;
            case 30:
                sprintDurationSpinner.setSelection(2);
                break;
            default:
                break;
        }
        // Time-trial durations are stored as 20, 30 or 45 and map to positions 0 to 2. As with
        // sprints, the fallback 1 matches no case and leaves the spinner unchanged.
        switch (prefs.getInt(timeCyclingTimeTrialKey, 1)){
            case 20:
                timeTrialSpinner.setSelection(0);
                break;
            case 30:
                timeTrialSpinner.setSelection(1);
                break;
            case 45:
                timeTrialSpinner.setSelection(2);
                break;
            default:
                break;
        }

        // Every listener is attached after the initial setSelection calls above. Each one writes
        // with apply(), which updates the in-memory preferences at once and saves to disk in the
        // background.
        crankLengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reverses the read mapping: position p stores p + 1, so picking position 3 stores
                // 4. This switch has no default branch, so a position beyond 8 would store
                // nothing.
                switch(position){
                    case 0:
                        prefs.edit().putInt(crankCyclingKey, 1).apply();
                        break;
                    case 1:
                        prefs.edit().putInt(crankCyclingKey, 2).apply();
                        break;
                    case 2:
                        prefs.edit().putInt(crankCyclingKey, 3).apply();
                        break;
                    case 3:
                        prefs.edit().putInt(crankCyclingKey, 4).apply();
                        break;
                    case 4:
                        prefs.edit().putInt(crankCyclingKey, 5).apply();
                        break;
                    case 5:
                        prefs.edit().putInt(crankCyclingKey, 6).apply();
                        break;
                    case 6:
                        prefs.edit().putInt(crankCyclingKey, 7).apply();
                        break;
                    case 7:
                        prefs.edit().putInt(crankCyclingKey, 8).apply();
                        break;
                    case 8:
                        prefs.edit().putInt(crankCyclingKey, 9).apply();
                        break;
                }
            }

            // Nothing is written when the selection is cleared, so the last stored crank value
            // stays in effect.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 0:
                        prefs.edit().putInt(timeCyclingIntervalsKey, 1).apply();
                        break;
                    case 1:
                        prefs.edit().putInt(timeCyclingIntervalsKey, 2).apply();
                        break;
                    case 2:
                        prefs.edit().putInt(timeCyclingIntervalsKey, 5).apply();
                        break;
                    case 3:
                        prefs.edit().putInt(timeCyclingIntervalsKey, 10).apply();
                        break;
                    case 4:
                        prefs.edit().putInt(timeCyclingIntervalsKey, 30).apply();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sprintDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 0:
                        prefs.edit().putInt(timeCyclingSprintKey, 10).apply();
                        break;
                    case 1:
                        prefs.edit().putInt(timeCyclingSprintKey, 20).apply();
                        break;
                    case 2:
                        prefs.edit().putInt(timeCyclingSprintKey, 30).apply();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        timeTrialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 0:
                        prefs.edit().putInt(timeCyclingTimeTrialKey, 20).apply();
                        break;
                    case 1:
                        prefs.edit().putInt(timeCyclingTimeTrialKey, 30).apply();
                        break;
                    case 2:
                        prefs.edit().putInt(timeCyclingTimeTrialKey, 45).apply();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        intervalRepetitionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position p stores p + 1, giving 1 to 5. Other positions hit the default and
                // store nothing.
                switch (position){
                    case 0:
                        prefs.edit().putInt(repCyclingIntervalsKey, 1).apply();
                        break;
                    case 1:
                        prefs.edit().putInt(repCyclingIntervalsKey, 2).apply();
                        break;
                    case 2:
                        prefs.edit().putInt(repCyclingIntervalsKey, 3).apply();
                        break;
                    case 3:
                        prefs.edit().putInt(repCyclingIntervalsKey, 4).apply();
                        break;
                    case 4:
                        prefs.edit().putInt(repCyclingIntervalsKey, 5).apply();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sprintRepetitionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 0:
                        prefs.edit().putInt(repCyclingSprintKey, 1).apply();
                        break;
                    case 1:
                        prefs.edit().putInt(repCyclingSprintKey, 2).apply();
                        break;
                    case 2:
                        prefs.edit().putInt(repCyclingSprintKey, 3).apply();
                        break;
                    case 3:
                        prefs.edit().putInt(repCyclingSprintKey, 4).apply();
                        break;
                    case 4:
                        prefs.edit().putInt(repCyclingSprintKey, 5).apply();
                        break;
                    case 5:
                        prefs.edit().putInt(repCyclingSprintKey, 6).apply();
                        break;
                    case 6:
                        prefs.edit().putInt(repCyclingSprintKey, 7).apply();
                        break;
                    case 7:
                        prefs.edit().putInt(repCyclingSprintKey, 8).apply();
                        break;
                    case 8:
                        prefs.edit().putInt(repCyclingSprintKey, 9).apply();
                        break;
                    case 9:
                        prefs.edit().putInt(repCyclingSprintKey, 10).apply();
                        break;
                    case 10:
                        prefs.edit().putInt(repCyclingSprintKey, 11).apply();
                        break;
                    case 11:
                        prefs.edit().putInt(repCyclingSprintKey, 12).apply();
                        break;
                    default:
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate; it is handled like the back button and
        // consumed by returning true. Any other menu item is passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
