/*
 * Shows one flexibility result: average angle, max angle and reps for each side, plus a
 * CanvasViewFlex drawn from the two average angles. The int extra "exercId" chooses the source:
 * -1, which is also the default when the extra is missing, produces random demo figures, and any
 * other value loads a stored FlexExercise through DBHelper. onCreate stores exerciseId and
 * flexExercise, and the menu handler and saveBitmap read them later. The screenshot menu action
 * captures the whole window and writes it as a PNG for stored records only; in demo mode it shows
 * an error dialog instead.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jallador.database.DBHelper;
import com.jallador.database.FlexExercise;
import com.jallador.helper.Rpm2Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class FlexExerciseDashboard extends Rpm2Activity {
    Context context;
    String demoModeKey;
    SharedPreferences prefs;
    /**
     * Captured from getIntent at the start of onCreate; it supplies both "exercId" and, in demo
     * mode, "demoType".
     */
    Intent intent;
    DBHelper dbHelper;
    /**
     * Set only when a stored record is shown; it stays null in demo mode, which is why sharing is
     * refused there.
     */
    FlexExercise flexExercise;

    TextView leftAverageView;
    TextView leftMaxView;
    TextView leftRepView;

    TextView rightAverageView;
    TextView rightMaxView;
    TextView rightRepView;

    TextView exerciseView;
    TextView leftLabel;
    TextView rightLabel;

    TextView averageTextLabel;
    TextView maxTextLabel;
    TextView repsTextLabel;

    private CanvasViewFlex customCanvas;
    /**
     * -1 marks demo mode; onOptionsItemSelected checks it before calling saveBitmap.
     */
    private int exerciseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent = getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_flex_exercise);

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        prefs = context.getSharedPreferences(
                "com.jallador.RPM2", Context.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";
        if (!prefs.getBoolean(demoModeKey, false)) {
            InsoleManager im = InsoleManager.getInstance(context);
            im.setDelegate(context, this);
        }

        ActionBar activityActionBar = getSupportActionBar();
        activityActionBar.setDisplayHomeAsUpEnabled(true);
        activityActionBar.setTitle("Flexibility Dashboard");

        // Any id other than -1 is treated as a database row id, so a launch without the extra
        // falls into the demo branch.
        exerciseId = intent.getIntExtra("exercId", -1);

        if (exerciseId == -1) {
            // Viewing the result of demo mode

            Typeface varela = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

            leftAverageView = findViewById(R.id.left_average_box);
            leftMaxView = findViewById(R.id.left_max_box);
            leftRepView = findViewById(R.id.left_reps_box);
            rightAverageView = findViewById(R.id.right_average_box);
            rightMaxView = findViewById(R.id.right_max_box);
            rightRepView = findViewById(R.id.right_reps_box);
            exerciseView =  findViewById(R.id.exercise_text_box);
            leftLabel = findViewById(R.id.left_text_label);
            rightLabel = findViewById(R.id.right_text_label);
            averageTextLabel = findViewById(R.id.average_text_label);
            maxTextLabel = findViewById(R.id.max_text_label);
            repsTextLabel = findViewById(R.id.reps_text_label);

            leftAverageView.setTypeface(varela);
            leftMaxView.setTypeface(varela);
            leftRepView.setTypeface(varela);
            rightAverageView.setTypeface(varela);
            rightMaxView.setTypeface(varela);
            rightRepView.setTypeface(varela);
            exerciseView.setTypeface(varela);
            leftLabel.setTypeface(varela);
            rightLabel.setTypeface(varela);
            averageTextLabel.setTypeface(varela);
            maxTextLabel.setTypeface(varela);
            repsTextLabel.setTypeface(varela);

            Random _rand = new Random();
            // nextInt(20) returns 0 to 19, so each demo angle lies in 40 to 59; likewise
            // nextInt(10) + 5 gives reps in 5 to 14.
            int leftAngle = _rand.nextInt(20) + 40;
            int rightAngle = _rand.nextInt(20) + 40;
            int leftReps = _rand.nextInt(10) + 5;
            int rightReps = _rand.nextInt(10) + 5;
            // Without a "demoType" extra the demo is labelled as exercise 0, Hip Extension.
            int demoType = intent.getIntExtra("demoType", 0);

            leftAverageView.setText(leftAngle + "\u00B0");
            // 1.5 times an int is a double, so the max shows a decimal; for example, a left angle
            // of 42 displays as "63.0°".
            leftMaxView.setText(1.5 * leftAngle + "\u00B0");
            leftRepView.setText(leftReps + "");

            rightAverageView.setText(rightAngle + "\u00B0");
            rightMaxView.setText(1.5 * rightAngle + "\u00B0");
            rightRepView.setText(rightReps + "");

            customCanvas = (CanvasViewFlex) findViewById(R.id.signature_canvas);
            // The canvas receives the average angles, not the max values shown in the boxes.
            customCanvas.setAngleValues(leftAngle, rightAngle);

            // A value outside 0 to 5 matches no case, so the exercise box keeps whatever text the
            // layout gives it.
            switch(demoType)
            {
                case 0:
                    exerciseView.setText("Hip Extension");
                    break;
                case 1:
                    exerciseView.setText("Hip Flexion");
                    break;
                case 2:
                    exerciseView.setText("Hip Abduction");
                    break;
                case 3:
                    exerciseView.setText("Knee Extension");
                    break;
                case 4:
                    exerciseView.setText("Toe Raise");
                    break;
                case 5:
                    exerciseView.setText("Heel Raise");
                    break;
            }
        } else {
            // Viewing the results of past recording
            dbHelper = new DBHelper(this);
            // The id is logged to trace which row the dashboard is about to load.
            Log.i("Captain's log:", "Exercise ID retrieved in intent: " + exerciseId);

            Typeface varela = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

            leftAverageView = findViewById(R.id.left_average_box);
            leftMaxView = findViewById(R.id.left_max_box);
            leftRepView = findViewById(R.id.left_reps_box);
            rightAverageView = findViewById(R.id.right_average_box);
            rightMaxView = findViewById(R.id.right_max_box);
            rightRepView = findViewById(R.id.right_reps_box);
            exerciseView =  findViewById(R.id.exercise_text_box);
            leftLabel = findViewById(R.id.left_text_label);
            rightLabel = findViewById(R.id.right_text_label);
            averageTextLabel = findViewById(R.id.average_text_label);
            maxTextLabel = findViewById(R.id.max_text_label);
            repsTextLabel = findViewById(R.id.reps_text_label);

            leftAverageView.setTypeface(varela);
            leftMaxView.setTypeface(varela);
            leftRepView.setTypeface(varela);
            rightAverageView.setTypeface(varela);
            rightMaxView.setTypeface(varela);
            rightRepView.setTypeface(varela);
            exerciseView.setTypeface(varela);
            leftLabel.setTypeface(varela);
            rightLabel.setTypeface(varela);
            averageTextLabel.setTypeface(varela);
            maxTextLabel.setTypeface(varela);
            repsTextLabel.setTypeface(varela);

            // The row is looked up by exerciseId, and its fields fill the six boxes and the canvas
            // below.
            flexExercise = FlexExercise.getIdData(dbHelper, exerciseId);

            leftAverageView.setText(flexExercise.left_average_angle + "\u00B0");
            leftMaxView.setText(flexExercise.left_max_angle + "\u00B0");
            leftRepView.setText(flexExercise.left_reps + "");

            rightAverageView.setText(flexExercise.right_average_angle + "\u00B0");
            rightMaxView.setText(flexExercise.right_max_angle + "\u00B0");
            rightRepView.setText(flexExercise.right_reps + "");

            customCanvas = (CanvasViewFlex) findViewById(R.id.signature_canvas);
            // The (int) casts drop any fractional part before the angles reach the canvas; for
            // example, 47.8 becomes 47.
            customCanvas.setAngleValues((int)flexExercise.left_average_angle, (int)flexExercise.right_average_angle);

            // Uses the same 0 to 5 exercise codes as the demo branch and as the flexType extras
            // sent by the menu screens.
            switch(flexExercise.flex_type)
            {
                case 0:
                    exerciseView.setText("Hip Extension");
                    break;
                case 1:
                    exerciseView.setText("Hip Flexion");
                    break;
                case 2:
                    exerciseView.setText("Hip Abduction");
                    break;
                case 3:
                    exerciseView.setText("Knee Extension");
                    break;
                case 4:
                    exerciseView.setText("Toe Raise");
                    break;
                case 5:
                    exerciseView.setText("Heel Raise");
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // Returning true makes the inflated menu, including the screenshot action, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_screenshot:
                // Merely just saving the bitmap here
                if (exerciseId == -1) {
                    // Menu callbacks already arrive on the UI thread, where runOnUiThread runs the
                    // Runnable straight away.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Error");
                            builder.setMessage("Cannot share demo data")
                                    .setCancelable(true)
                                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int id) {
                                            // Cancelling just dismisses the dialog; nothing else
                                            // depends on this choice.
                                            dialogInterface.cancel();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }
                else {
                    // The window is captured before any dialog is built, so the dialog never shows
                    // up in the saved image.
                    Bitmap screenShot = takeScreenshot();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Share");
                    // saveBitmap runs synchronously while the message is built; its boolean picks
                    // which of the two texts the dialog shows.
                    builder.setMessage(saveBitmap(screenShot) ? "Dashboard saved for sharing" : "Dashboard could not be saved")
                            .setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int id) {
                                    dialogInterface.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Turns on the drawing cache of the window's root view, so the capture includes the toolbar,
     * and returns the cached bitmap; the cache is left enabled afterwards.
     */
    public Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }


    /**
     * Writes to RPM2/dashboards on external storage. The file is named by the record's time stamp
     * (colons and space as underscores, which external storage allows), so saving the same record
     * again overwrites the earlier file. Needs flexExercise to be set, which is true only for saved
     * records. Errors are logged under "GREC"; returns true only when the file was written.
     */
    public boolean saveBitmap(Bitmap bitmap)
    {
        boolean success = true;
        // The directory is created only when it is missing; if mkdirs fails, success becomes false
        // and no file is attempted.
        File imagePath = new File(Environment.getExternalStorageDirectory() + "/RPM2/dashboards");
        if(!imagePath.exists()){
            success = imagePath.mkdirs();
        }

        if (success) {
            File imageFile = new File(imagePath + "/flex-exercise-" + flexExercise.time_stamp.replaceAll("[: ]", "_") + ".png");

            try {
                FileOutputStream fos = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                return true;
            } catch (FileNotFoundException e) {
                Log.e("GREC", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("GREC", e.getMessage(), e);
            }
        }
        // Reached when the directory could not be made or when opening or writing the file threw
        // an exception.
        return false;
    }
}
