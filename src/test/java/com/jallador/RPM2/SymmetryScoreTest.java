package com.jallador.RPM2;

import static com.jallador.RPM2.ForceTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.jallador.database.DBHelper;
import com.jallador.database.FlexExercise;
import com.jallador.database.ForceExercise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The symmetry scores: the smaller foot over the larger, from each type's newest recording. */
@RunWith(RobolectricTestRunner.class)
public class SymmetryScoreTest {

    @Test
    public void scoresComeFromEachTypesNewestRowAndMissingTypesCountAsZero() throws Exception {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        ForceExercise.setData(db, 5000, 0, 10, 0, 0, 0, 10, 0, 0, 0);
        ForceExercise.setData(db, 5000, 0, 10, 10, 10, 0, 10, 10, 10, 10); // half squat 30 / 40
        ForceExercise.setData(db, 5000, 1, 50, 0, 0, 0, 20, 20, 0, 0);     // standing 40 / 50
        FlexExercise.setData(db, 5000, 0, 0, 45, 60, 2, 50, 60, 2);        // hip extension 45 / 50
        FlexExercise.setData(db, 5000, 2, 2, 0, 0, 0, 0, 0, 0);            // hip abduction 0 / 0
        Activity hub = Robolectric.buildActivity(ExerciseActivity.class).setup().get();
        ListView drawer = hub.findViewById(R.id.navList);
        drawer.performItemClick(drawer.getAdapter().getView(7, null, drawer), 7, 7);
        Activity scores = Screens.next(hub);

        // force (75 + 80) / 2; flex 90 over all six exercises
        assertEquals("77 15", text(scores, R.id.force_number) + " " + text(scores, R.id.flex_number));
        scores.findViewById(R.id.force_layout).performClick();
        Activity force = Screens.next(scores);
        assertEquals("75 80", text(force, R.id.squat_number) + " " + text(force, R.id.standing_number));
        scores.findViewById(R.id.flex_layout).performClick();
        Activity flex = Screens.next(scores);
        assertEquals("90 0 0 0 0 0", text(flex, R.id.heNumber) + " " + text(flex, R.id.hfNumber) + " "
                + text(flex, R.id.haNumber) + " " + text(flex, R.id.keNumber) + " " + text(flex, R.id.trNumber)
                + " " + text(flex, R.id.hrNumber));
    }
}
