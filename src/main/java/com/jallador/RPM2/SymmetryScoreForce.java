/*
 * Shows two symmetry scores, one for the latest stored exercise of type 0 and one for type 1. Each
 * score is the smaller of the summed left and right force readings as a percentage of the larger.
 * onCreate does all the work once: it inflates the layout, applies the Teko font and reads the
 * demo-mode flag from shared preferences. In demo mode both scores are random and no database or
 * insole access happens; otherwise the activity registers as the insole manager's delegate and
 * reads the exercises through DBHelper and ForceExercise. onOptionsItemSelected maps the toolbar
 * Up button to back navigation.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jallador.database.DBHelper;
import com.jallador.database.ForceExercise;
import com.jallador.helper.Rpm2Activity;

import java.util.Random;

public class SymmetryScoreForce extends Rpm2Activity {

    DBHelper dbHelper;
    TextView squatNumber, standingNumber;
    TextView squatText, standingText;

    Context activityContext;
    SharedPreferences prefs;
    String demoModeKey;

    Cursor squatExercises, standingExercises;
    int squatExerciseId, standingExerciseId;
    ForceExercise squat, standing;
    /**
     * Despite their names these hold the sum of the four zone readings per foot, not an average;
     * since the score is a ratio of the two, summing and averaging give the same result.
     */
    double squatLeftAverage, squatRightAverage, standingLeftAverage, standingRightAverage;
    int squatCalculatedNumber, standingCalculatedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityContext = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_symmetry_force);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);

        dbHelper = new DBHelper(this);

        Typeface type=Typeface.createFromAsset(getAssets(),"fonts/Teko-Regular.ttf");

        squatNumber = findViewById(R.id.squat_number);
        squatText = findViewById(R.id.squat_text);
        standingNumber = findViewById(R.id.standing_number);
        standingText = findViewById(R.id.standing_text);

        squatNumber.setTypeface(type);
        squatText.setTypeface(type);
        standingText.setTypeface(type);
        standingNumber.setTypeface(type);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed by setSupportActionBar above, so it is
        // not null here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Symmetry Score Force");

        prefs = activityContext.getSharedPreferences("com.jallador.RPM2", activityContext.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";
        // The delegate is registered only outside demo mode; the flag is read again on the next
        // line to choose how the scores are filled.
        if (prefs.getBoolean(demoModeKey, false) == false) InsoleManager.getInstance(activityContext).setDelegate(activityContext, SymmetryScoreForce.this);
        if (prefs.getBoolean(demoModeKey, false) == true) {
            Random rand = new Random();
            // nextInt(80) yields 0 to 79, so each demo score falls between 20 and 99.
            int squatscore = rand.nextInt(80) + 20;
            int standingscore = rand.nextInt(80) + 20;
            squatNumber.setText(squatscore + "");
            standingNumber.setText(standingscore + "");
        }
        else {
            //Get a cursor of all exercises of type 0 (squat), take the entry id of the last one,
            //load that exercise and score how evenly the force is split between both feet
            squatExercises = ForceExercise.getListData(dbHelper, 0);
            // With no stored rows of this type the label shows 0 instead of a score.
            if (squatExercises.getCount() > 0) {
                // The row taken is the one last in the cursor's order, and its entryid selects the
                // full exercise record.
                squatExercises.moveToLast();
                squatExerciseId = squatExercises.getInt(squatExercises.getColumnIndex("entryid"));
                squat = ForceExercise.getIdData(dbHelper, squatExerciseId);
                squatLeftAverage = squat.lf1 + squat.lf2 + squat.lf3 + squat.lf4;
                squatRightAverage = squat.rf1 + squat.rf2 + squat.rf3 + squat.rf4;
                // Example: a left sum of 300 and a right sum of 400 give 300 / 400 = 0.75, shown
                // as 75, while equal sums give 100. If both sums are 0, 0.0 / 0.0 is NaN and the
                // int cast turns it into 0.
                squatCalculatedNumber = (int) ((Math.min(squatLeftAverage, squatRightAverage) / Math.max(squatLeftAverage, squatRightAverage)) * 100);
                squatNumber.setText(squatCalculatedNumber + "");
            } else squatNumber.setText("0");

            //Get a cursor of all exercises of type 1 (standing), take the entry id of the last one,
            //load that exercise and score how evenly the force is split between both feet
            standingExercises = ForceExercise.getListData(dbHelper, 1);
            if (standingExercises.getCount() > 0) {
                standingExercises.moveToLast();
                standingExerciseId = standingExercises.getInt(standingExercises.getColumnIndex("entryid"));
                standing = ForceExercise.getIdData(dbHelper, standingExerciseId);
                standingLeftAverage = standing.lf1 + standing.lf2 + standing.lf3 + standing.lf4;
                standingRightAverage = standing.rf1 + standing.rf2 + standing.rf3 + standing.rf4;
                // Same ratio as the squat score, e.g. sums of 480 and 520 give 92.3, truncated to
                // 92 by the cast.
                standingCalculatedNumber = (int) ((Math.min(standingLeftAverage, standingRightAverage) / Math.max(standingLeftAverage, standingRightAverage)) * 100);
                standingNumber.setText(standingCalculatedNumber + "");
            } else standingNumber.setText("0");
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item falls through to the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
