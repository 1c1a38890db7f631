/*
 * Shows a separate flexibility symmetry percentage for each of six flex exercise types. In demo
 * mode each number is random. Otherwise each type index 0 to 5 is queried through FlexExercise,
 * and the newest entry's left and right average angles are compared as smaller over larger. The
 * truncated percentage goes into that type's TextView, or 0 when the type has no entries. The same
 * demo flag as the summary screen decides whether InsoleManager is registered. The six blocks are
 * independent and differ only in the type index and the fields and views they use.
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
import com.jallador.database.FlexExercise;
import com.jallador.helper.Rpm2Activity;

import java.util.Random;

public class SymmetryScoreFlex extends Rpm2Activity {

    final Context activityContext = this;

    DBHelper dbHelper;

    /**
     * One field per exercise type for label, number view, loaded record, cursor, entry id and
     * score; each set is used only by its own block in onCreate.
     */
    TextView hfText, heText, haText, keText, trText, hrText;
    TextView hfNumber, heNumber, haNumber, keNumber, trNumber, hrNumber;
    FlexExercise hfExercise, heExercise, haExercise, keExercise, trExercise, hrExercise;
    Cursor hfEx, heEx, haEx, keEx, trEx, hrEx;
    int hfExId, heExId, haExId, keExId, trExId, hrExId;
    int hfCalcNumber, heCalcNumber, haCalcNumber, keCalcNumber, trCalcNumber, hrCalcNumber;
    /**
     * Left and right average angles of the newest entry for each type; they keep their values
     * after onCreate.
     */
    double hfLeftAverage, hfRightAverage;
    double heLeftAverage, heRightAverage;
    double haLeftAverage, haRightAverage;
    double keLeftAverage, keRightAverage;
    double trLeftAverage, trRightAverage;
    double hrLeftAverage, hrRightAverage;

    SharedPreferences prefs;
    String demoModeKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symmetry_flex);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        dbHelper = new DBHelper(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow shown here is handled in onOptionsItemSelected.
        actionBar.setTitle("Symmetry Score Flexibility");

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        hfText = (TextView) findViewById(R.id.hfText);
        heText = (TextView) findViewById(R.id.heText);
        haText = (TextView) findViewById(R.id.haText);
        keText = (TextView) findViewById(R.id.keText);
        trText = (TextView) findViewById(R.id.trText);
        hrText = (TextView) findViewById(R.id.hrText);

        hfNumber = (TextView) findViewById(R.id.hfNumber);
        heNumber = (TextView) findViewById(R.id.heNumber);
        haNumber = (TextView) findViewById(R.id.haNumber);
        keNumber = (TextView) findViewById(R.id.keNumber);
        trNumber = (TextView) findViewById(R.id.trNumber);
        hrNumber = (TextView) findViewById(R.id.hrNumber);

        hfText.setTypeface(myTypeface);
        heText.setTypeface(myTypeface);
        haText.setTypeface(myTypeface);
        keText.setTypeface(myTypeface);
        trText.setTypeface(myTypeface);
        hrText.setTypeface(myTypeface);

        hfNumber.setTypeface(myTypeface);
        heNumber.setTypeface(myTypeface);
        haNumber.setTypeface(myTypeface);
        keNumber.setTypeface(myTypeface);
        trNumber.setTypeface(myTypeface);
        hrNumber.setTypeface(myTypeface);

        // Uses the same preferences file and demo key as SymmetryScore, so the demo setting
        // affects both screens alike.
        prefs = activityContext.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        demoModeKey = "com.jallador.RPM2.prefs_demo";
        // Registers with the InsoleManager singleton only when demo mode is off.
        if(!prefs.getBoolean(demoModeKey, false)){
            InsoleManager.getInstance(activityContext).setDelegate(activityContext, this);
        }

        if(prefs.getBoolean(demoModeKey, false)){
            Random rand = new Random();

            // Each value is drawn independently in 20 to 99, so demo numbers have no relation to
            // each other or to the summary screen's demo flex score.
            int hfAddedNumber = rand.nextInt(80) + 20;
            int heAddedNumber = rand.nextInt(80) + 20;
            int haAddedNumber = rand.nextInt(80) + 20;
            int keAddedNumber = rand.nextInt(80) + 20;
            int trAddedNumber = rand.nextInt(80) + 20;
            int hrAddedNumber = rand.nextInt(80) + 20;

            hfNumber.setText(hfAddedNumber + "");
            heNumber.setText(heAddedNumber + "");
            haNumber.setText(haAddedNumber + "");
            keNumber.setText(keAddedNumber + "");
            trNumber.setText(trAddedNumber + "");
            hrNumber.setText(hrAddedNumber + "");
        } else {

            // Set He
            heEx = FlexExercise.getListData(dbHelper, 0);
            // Type index 0 feeds the He views and index 1 the Hf views; changing an index would
            // show a score under another label.
            if (heEx.getCount() > 0) {
                // The last row is taken as the newest entry, and the full record is then loaded by
                // its entryid.
                heEx.moveToLast();
                heExId = heEx.getInt(heEx.getColumnIndex("entryid"));
                heExercise = FlexExercise.getIdData(dbHelper, heExId);
                heLeftAverage = heExercise.left_average_angle;
                heRightAverage = heExercise.right_average_angle;
                // Smaller over larger keeps the ratio at most 1 whichever leg is larger. Angles 30
                // and 45 give 0.666, truncated to 66. Equal nonzero angles give 100, and two zero
                // angles give NaN, which casts to 0.
                heCalcNumber = (int) ((Math.min(heLeftAverage, heRightAverage) / Math.max(heLeftAverage, heRightAverage)) * 100);

                heNumber.setText(heCalcNumber + "");
            } else {
                // A type with no stored entries shows 0 rather than staying blank.
                heNumber.setText("0");
            }
            // Closed after both branches, so each of the six queries releases its cursor before
            // the next begins.
            heEx.close();

            // Set Hf
            hfEx = FlexExercise.getListData(dbHelper, 1);
            if (hfEx.getCount() > 0) {
                hfEx.moveToLast();
                hfExId = hfEx.getInt(hfEx.getColumnIndex("entryid"));
                hfExercise = FlexExercise.getIdData(dbHelper, hfExId);
                hfLeftAverage = hfExercise.left_average_angle;
                hfRightAverage = hfExercise.right_average_angle;
                hfCalcNumber = (int) ((Math.min(hfLeftAverage, hfRightAverage) / Math.max(hfLeftAverage, hfRightAverage)) * 100);

                hfNumber.setText(hfCalcNumber + "");
            } else {
                hfNumber.setText("0");
            }
            hfEx.close();

            // Set Ha
            haEx = FlexExercise.getListData(dbHelper, 2);
            if (haEx.getCount() > 0) {
                haEx.moveToLast();
                haExId = haEx.getInt(haEx.getColumnIndex("entryid"));
                haExercise = FlexExercise.getIdData(dbHelper, haExId);
                haLeftAverage = haExercise.left_average_angle;
                haRightAverage = haExercise.right_average_angle;
                haCalcNumber = (int) ((Math.min(haLeftAverage, haRightAverage) / Math.max(haLeftAverage, haRightAverage)) * 100);

                haNumber.setText(haCalcNumber + "");
            } else {
                haNumber.setText("0");
            }
            haEx.close();

            // Set Ke
            keEx = FlexExercise.getListData(dbHelper, 3);
            if (keEx.getCount() > 0) {
                keEx.moveToLast();
                keExId = keEx.getInt(keEx.getColumnIndex("entryid"));
                keExercise = FlexExercise.getIdData(dbHelper, keExId);
                keLeftAverage = keExercise.left_average_angle;
                keRightAverage = keExercise.right_average_angle;
                keCalcNumber = (int) ((Math.min(keLeftAverage, keRightAverage) / Math.max(keLeftAverage, keRightAverage)) * 100);

                keNumber.setText(keCalcNumber + "");
            } else {
                keNumber.setText("0");
            }
            keEx.close();

            // Set Tr
            trEx = FlexExercise.getListData(dbHelper, 4);
            if (trEx.getCount() > 0) {
                trEx.moveToLast();
                trExId = trEx.getInt(trEx.getColumnIndex("entryid"));
                trExercise = FlexExercise.getIdData(dbHelper, trExId);
                trLeftAverage = trExercise.left_average_angle;
                trRightAverage = trExercise.right_average_angle;
                trCalcNumber = (int) ((Math.min(trLeftAverage, trRightAverage) / Math.max(trLeftAverage, trRightAverage)) * 100);

                trNumber.setText(trCalcNumber + "");
            } else {
                trNumber.setText("0");
            }
            trEx.close();

            // Set Hr
            hrEx = FlexExercise.getListData(dbHelper, 5);
            // Index 5 is the last of the six types, the same range the summary screen averages
            // over.
            if (hrEx.getCount() > 0) {
                hrEx.moveToLast();
                hrExId = hrEx.getInt(hrEx.getColumnIndex("entryid"));
                hrExercise = FlexExercise.getIdData(dbHelper, hrExId);
                hrLeftAverage = hrExercise.left_average_angle;
                hrRightAverage = hrExercise.right_average_angle;
                hrCalcNumber = (int) ((Math.min(hrLeftAverage, hrRightAverage) / Math.max(hrLeftAverage, hrRightAverage)) * 100);

                hrNumber.setText(hrCalcNumber + "");
            } else {
                hrNumber.setText("0");
            }
            hrEx.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back key, so both leave this screen through the
                // same onBackPressed path.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
