/*
 * Shows how pedalling force splits across four zones of each insole, each zone as a percentage of
 * both feet's combined force, with left and right totals, clock position, exercise name and time.
 * A demoType extra other than -1 fills the screen with random values and the current time, while
 * -1 loads a CyclingForce row by the forceId extra, then its CyclingRecording and CyclingExercise.
 * A layout listener calls moveMyStuff, which uses labelMover to pin each zone label to a fixed
 * fraction of its foot's container. The screenshot menu item saves the window as a PNG named from
 * the loaded records, so it is refused in demo mode.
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
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jallador.database.CyclingExercise;
import com.jallador.database.CyclingForce;
import com.jallador.database.CyclingRecording;
import com.jallador.database.DBHelper;
import com.jallador.helper.Rpm2Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class CyclingForceDashboard extends Rpm2Activity{
    Intent intent;

    /**
     * Zone labels, where suffixes 1 and 2 are centred on the one-third height line and 3 and 4 on
     * the two-thirds line of each foot's container. Each shows that zone's share of the force of
     * both feet together.
     */
    TextView lf1TextLabel, lf2TextLabel, lf3TextLabel, lf4TextLabel;
    TextView rf1TextLabel, rf2TextLabel, rf3TextLabel, rf4TextLabel;
    TextView  leftTotalForceTextLabel, rightTotalForceTextLabel;
    TextView exerciseTextLabel, clockPosTextLabel, timeTextLabel, timeTextBox;
    TextView leftText, rightText, clockTextLabel;

    /**
     * Sums filled in onCreate from either the random demo values or the loaded CyclingForce row,
     * and read only while formatting the labels.
     */
    private double totalLeftForce, totalRightForce;
    private double totalForce;
    /**
     * The left share of the combined force in percent. The right share is 100 minus it, so the two
     * add to exactly 100 before rounding.
     */
    private double totalLeftPercent, totalRightPercent;

    SharedPreferences prefs;
    String demoModeKey;

    DBHelper dbHelper;
    /**
     * Row id of the CyclingForce record to show, from the forceId extra. It is -1 when the extra
     * is absent and is only used when demoType is -1.
     */
    private int forceId;
    /**
     * All three are loaded in onCreate only when demoType is -1 and stay null in demo mode.
     * saveBitmap reads all three to build the file name.
     */
    CyclingForce cf;
    CyclingRecording cr;
    CyclingExercise ce;

    /**
     * -1 selects database mode. Values 0 to 3 pick the demo exercise title, and any other value
     * leaves the header as the layout defines it.
     */
    int demoType;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent = getIntent();
        super.onCreate(savedInstanceState);
        context = CyclingForceDashboard.this;
        setContentView(R.layout.dashboard_cycling_force);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor((Color.WHITE));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle("Cycling Force");

        /*get shared preferences*/
        prefs = context.getSharedPreferences("com.jallador.RPM2", 0);
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        // The insole delegate is registered only when the stored demo preference is off. This is
        // independent of the demoType extra, which decides what data the screen shows.
        if (!prefs.getBoolean(this.demoModeKey, false)) {
            InsoleManager.getInstance(context).setDelegate(context, this);
        }

        forceId = intent.getIntExtra("forceId", -1);

        // A missing extra reads as 0, so the screen falls into demo mode unless the caller
        // explicitly passes -1.
        demoType = intent.getIntExtra("demoType",0);
        // Demo mode shows random values, otherwise the force record is read from the database
        if (demoType != -1) {
            lf1TextLabel = (TextView) findViewById(R.id.textlf1);
            lf2TextLabel = (TextView) findViewById(R.id.textlf2);
            lf3TextLabel = (TextView) findViewById(R.id.textlf3);
            lf4TextLabel = (TextView) findViewById(R.id.textlf4);
            rf1TextLabel = (TextView) findViewById(R.id.textrf1);
            rf2TextLabel = (TextView) findViewById(R.id.textrf2);
            rf3TextLabel = (TextView) findViewById(R.id.textrf3);
            rf4TextLabel = (TextView) findViewById(R.id.textrf4);
            leftTotalForceTextLabel = (TextView) findViewById(R.id.left_total_force);
            rightTotalForceTextLabel = (TextView) findViewById(R.id.right_total_force);
            exerciseTextLabel = (TextView) findViewById(R.id.headerText);
            clockPosTextLabel = (TextView) findViewById(R.id.clock_text_box);
            timeTextLabel = (TextView) findViewById(R.id.time_text_label);
            timeTextBox = (TextView) findViewById(R.id.time_text_box);
            leftText = (TextView) findViewById(R.id.left_label);
            rightText = (TextView) findViewById(R.id.right_label);
            clockTextLabel = (TextView) findViewById(R.id.clock_text_label);

            // load the custom font for the text box items
            Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

            // Call function to properly place labels
            // Views have zero width and height until laid out, so labels are placed from a global
            // layout callback. It stays registered and runs after every layout pass.
            rf4TextLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    moveMyStuff();
                }
            });

            // Each zone gets a whole number from 0 to 99. A demo total therefore ranges from 0 to
            // 792 and is zero only when all eight draws are zero.
            Random rand = new Random();
            double toe1Left = rand.nextInt(100);
            double toe2Left = rand.nextInt(100);
            double midfootLeft = rand.nextInt(100);
            double heelLeft = rand.nextInt(100);
            double toe1Right = rand.nextInt(100);
            double toe2Right = rand.nextInt(100);
            double midfootRight = rand.nextInt(100);
            double heelRight = rand.nextInt(100);

            // The demo clock position comes straight from the demoCrank extra, 0 when absent, and
            // is only displayed.
            int demoCrank = intent.getIntExtra("demoCrank",0);

            totalLeftForce = toe1Left +  toe2Left + midfootLeft + heelLeft;
            totalRightForce = toe1Right + toe2Right + midfootRight + heelRight;

            totalForce = totalLeftForce + totalRightForce;

            totalLeftPercent = (totalLeftForce/totalForce) * 100;
            totalRightPercent = 100 - totalLeftPercent;

            // Each zone is divided by the two-foot total, not by its own foot's total, so the
            // eight labels together add to 100%. Example: left zones 10, 20, 30 and 40 with a
            // right total of 100 give a total of 200, so lf1 shows 10/200*100 = 5.0%. The "%3.1f"
            // format keeps one decimal place.
            lf1TextLabel.setText(String.format("%3.1f", toe1Left / totalForce * 100.0) + "%");
            lf2TextLabel.setText(String.format("%3.1f",toe2Left / totalForce * 100.0) + "%");

            lf3TextLabel.setText(String.format("%3.1f", midfootLeft / totalForce * 100.0) + "%");
            lf4TextLabel.setText(String.format("%3.1f", heelLeft / totalForce * 100.0) + "%");

            rf1TextLabel.setText(String.format("%3.1f", toe1Right / totalForce * 100.0) + "%");
            rf2TextLabel.setText(String.format("%3.1f", toe2Right / totalForce * 100.0) + "%");

            rf3TextLabel.setText(String.format("%3.1f", midfootRight / totalForce * 100.0) + "%");
            rf4TextLabel.setText(String.format("%3.1f", heelRight / totalForce * 100.0) + "%");

            // With the example above, the left total is 100/200*100 = 50.0% and the right total is
            // 100 - 50 = 50.0%.
            leftTotalForceTextLabel.setText((String.format("%3.1f", totalLeftPercent) + "%"));
            rightTotalForceTextLabel.setText((String.format("%3.1f", totalRightPercent) + "%"));

            clockPosTextLabel.setText("Clock Position: " + demoCrank);
            switch(demoType) {
                case 0:
                    exerciseTextLabel.setText("Exercise: Cycling Distance");
                    break;
                case 1:
                    exerciseTextLabel.setText("Exercise: Cycling Interval");
                    break;
                case 2:
                    exerciseTextLabel.setText("Exercise: Cycling Sprint");
                    break;
                case 3:
                    exerciseTextLabel.setText("Exercise: Cycling Time Trial");
                default:
                    break;
            }

            // Generate current time and date
            Calendar calendar = Calendar.getInstance(); // creates calendar
            System.out.println("Current time => " + calendar.getTime()); // prints the date and time
            // The pattern uses a 24-hour clock. In demo mode the shown time is the moment the
            // screen was created, not a recorded time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // formats time
            String formattedDate = sdf.format(calendar.getTime());
            timeTextBox.setText(formattedDate);

            lf1TextLabel.setTypeface(custom_font);
            lf2TextLabel.setTypeface(custom_font);
            lf3TextLabel.setTypeface(custom_font);
            lf4TextLabel.setTypeface(custom_font);
            rf1TextLabel.setTypeface(custom_font);
            rf2TextLabel.setTypeface(custom_font);
            rf3TextLabel.setTypeface(custom_font);
            rf4TextLabel.setTypeface(custom_font);
            timeTextBox.setTypeface(custom_font);
            leftTotalForceTextLabel.setTypeface(custom_font);
            rightTotalForceTextLabel.setTypeface(custom_font);
            clockTextLabel.setTypeface(custom_font);
            exerciseTextLabel.setTypeface(custom_font);
            timeTextLabel.setTypeface(custom_font);
            leftText.setTypeface(custom_font);
            rightText.setTypeface(custom_font);
            clockPosTextLabel.setTypeface(custom_font);
        }
        else {
            lf1TextLabel = (TextView) findViewById(R.id.textlf1);
            lf2TextLabel = (TextView) findViewById(R.id.textlf2);
            lf3TextLabel = (TextView) findViewById(R.id.textlf3);
            lf4TextLabel = (TextView) findViewById(R.id.textlf4);
            rf1TextLabel = (TextView) findViewById(R.id.textrf1);
            rf2TextLabel = (TextView) findViewById(R.id.textrf2);
            rf3TextLabel = (TextView) findViewById(R.id.textrf3);
            rf4TextLabel = (TextView) findViewById(R.id.textrf4);
            leftTotalForceTextLabel = (TextView) findViewById(R.id.left_total_force);
            rightTotalForceTextLabel = (TextView) findViewById(R.id.right_total_force);
            exerciseTextLabel = (TextView) findViewById(R.id.headerText);
            clockPosTextLabel = (TextView) findViewById(R.id.clock_text_box);
            timeTextLabel = (TextView) findViewById(R.id.time_text_label);
            timeTextBox = (TextView) findViewById(R.id.time_text_box);
            leftText = (TextView) findViewById(R.id.left_label);
            rightText = (TextView) findViewById(R.id.right_label);
            clockTextLabel = (TextView) findViewById(R.id.clock_text_label);


            dbHelper = new DBHelper(this);

            /* load the force record by its id, then its recording and exercise */
            cf = CyclingForce.getIdData(dbHelper, forceId);
            // Each lookup uses a key from the record before it: the force row names its recording,
            // and the recording names its exercise. The three lookups must therefore run in this
            // order.
            cr = CyclingRecording.getIdData(dbHelper, cf.cycling_recording);
            ce = CyclingExercise.getIdData(dbHelper, cr.cycling_exercise_id);

            // load the custom font for the text box items
            Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

            // Call @moveMyStuff to properly place labels
            rf4TextLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    moveMyStuff();
                }
            });

            // The arithmetic is the same as in the demo branch. If all eight stored values are
            // zero, the double divisions produce NaN rather than throwing.
            totalForce = cf.lf1 + cf.lf2 + cf.lf3 + cf.lf4 +
                    cf.rf1 + cf.rf2 + cf.rf3 + cf.rf4;
            totalLeftForce = cf.lf1 + cf.lf2 + cf.lf3 + cf.lf4;
            totalRightForce = cf.rf1 + cf.rf2 + cf.rf3 + cf.rf4;

            totalLeftPercent = (totalLeftForce/totalForce) * 100;
            totalRightPercent = 100 - totalLeftPercent;

            lf1TextLabel.setText(String.format("%3.1f", cf.lf1 / totalForce * 100.0) + "%");
            lf2TextLabel.setText(String.format("%3.1f", cf.lf2 / totalForce * 100.0) + "%");

            lf3TextLabel.setText(String.format("%3.1f", cf.lf3 / totalForce * 100.0) + "%");
            lf4TextLabel.setText(String.format("%3.1f", cf.lf4 / totalForce * 100.0) + "%");

            rf1TextLabel.setText(String.format("%3.1f", cf.rf1 / totalForce * 100.0) + "%");
            rf2TextLabel.setText(String.format("%3.1f", cf.rf2 / totalForce * 100.0) + "%");

            rf3TextLabel.setText(String.format("%3.1f", cf.rf3 / totalForce * 100.0) + "%");
            rf4TextLabel.setText(String.format("%3.1f", cf.rf4 / totalForce * 100.0) + "%");

            leftTotalForceTextLabel.setText((String.format("%3.1f", totalLeftPercent) + "%"));
            rightTotalForceTextLabel.setText((String.format("%3.1f", totalRightPercent) + "%"));

            clockPosTextLabel.setText("Clock Position: " + cf.clock_pos);
            
            // The title comes from the exercise row's exercise_id, using the same 0 to 3 mapping
            // as the demo branch. Other ids leave the layout's header text.
            switch(ce.exercise_id) {
                case 0:
                    exerciseTextLabel.setText("Exercise: Cycling Distance");
                    break;
                case 1:
                    exerciseTextLabel.setText("Exercise: Cycling Interval");
                    break;
                case 2:
                    exerciseTextLabel.setText("Exercise: Cycling Sprint");
                    break;
                case 3:
                    exerciseTextLabel.setText("Exercise: Cycling Time Trial");
                default:
                    break;
            }

            // The stored time stamp string is shown exactly as stored, without reformatting.
            timeTextBox.setText(ce.time_stamp);

            lf1TextLabel.setTypeface(custom_font);
            lf2TextLabel.setTypeface(custom_font);
            lf3TextLabel.setTypeface(custom_font);
            lf4TextLabel.setTypeface(custom_font);
            rf1TextLabel.setTypeface(custom_font);
            rf2TextLabel.setTypeface(custom_font);
            rf3TextLabel.setTypeface(custom_font);
            rf4TextLabel.setTypeface(custom_font);
            timeTextBox.setTypeface(custom_font);
            leftTotalForceTextLabel.setTypeface(custom_font);
            rightTotalForceTextLabel.setTypeface(custom_font);
            clockTextLabel.setTypeface(custom_font);
            exerciseTextLabel.setTypeface(custom_font);
            timeTextLabel.setTypeface(custom_font);
            leftText.setTypeface(custom_font);
            rightText.setTypeface(custom_font);
            clockPosTextLabel.setTypeface(custom_font);
        }
    }

    /**
     * Centres a label on a point given as fractions of its container's size: x = containerWidth *
     * xRatio - labelWidth/2, and likewise for y. Example: a container 400 wide, a label 60 wide
     * and an xRatio of 0.80 give 320 - 30 = 290. The halving is integer division, so a 61-pixel
     * label is offset by 30. Before layout all sizes are 0, so the label would land at 0.
     */
    public void labelMover(TextView label, LinearLayout container, float xRatio, float yRatio){
        float labelOffsetX = label.getWidth()/2;
        float labelOffsetY = label.getHeight()/2;

        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();

        label.setX(containerWidth * xRatio - labelOffsetX);
        label.setY(containerHeight * yRatio - labelOffsetY);
    }

    /**
     * Applies the same fractional grid to both feet. Zones 1 and 3 sit at 80% of the width and
     * zones 2 and 4 at 23%. Zones 1 and 2 sit at one third of the height and zones 3 and 4 at two
     * thirds. Because the listener runs on every layout pass, the positions follow any change in
     * the containers' size.
     */
    public void moveMyStuff(){
        LinearLayout l = (LinearLayout) findViewById(R.id.insole_force_split_left);
        LinearLayout r = (LinearLayout) findViewById(R.id.insole_force_split_right);

        labelMover(lf1TextLabel,l,(float) 0.80 , (float) 0.33);
        labelMover(lf2TextLabel,l,(float) 0.23 , (float) 0.33);
        labelMover(lf3TextLabel,l,(float) 0.80 , (float) 0.67);
        labelMover(lf4TextLabel,l,(float) 0.23 , (float) 0.67);

        labelMover(rf1TextLabel,r,(float) 0.80 , (float) 0.33);
        labelMover(rf2TextLabel,r,(float) 0.23 , (float) 0.33);
        labelMover(rf3TextLabel,r,(float) 0.80 , (float) 0.67);
        labelMover(rf4TextLabel,r,(float) 0.23 , (float) 0.67);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        switch (id) {
            case R.id.action_screenshot:
            {
                // Demo mode has no loaded records to name a file with, so only an error dialog is
                // shown there.
                if(demoType != -1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Error");
                            builder.setMessage("Cannot share demo data")
                                    .setCancelable(true)
                                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.create().show();
                        }
                    });
                }
                else {
                    // Capture and save run one after the other inside the menu callback, and the
                    // dialog text reports whether saveBitmap wrote the file.
                    Bitmap screenshot = takeScreenshot();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Share");
                    builder.setMessage(saveBitmap(screenshot) ? "Dashboard saved for sharing" : "Dashboard could not be saved")
                            .setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
            // After the screenshot case the switch breaks, and the superclass handler's result is
            // returned. Only the home case returns true directly.
            break;
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Turns on the drawing cache of the window's root view and returns the cached bitmap, so the
     * capture covers the whole view hierarchy, toolbar included. The cache stays enabled
     * afterwards.
     */
    public Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    /**
     * Writes the bitmap as a PNG under RPM2/dashboards on external storage. The file is named from
     * the exercise time stamp, the recording id and the clock position, and an existing file with
     * that name is overwritten. Because it reads ce, cr and cf, it depends on onCreate having
     * loaded them in database mode. It returns true only after the stream is flushed and closed.
     */
    public boolean saveBitmap(Bitmap bitmap) {
        File imagePath = new File(Environment.getExternalStorageDirectory() +"/RPM2/dashboards");

        // only write the file if the folder exists or could be created
        if(imagePath.exists() || imagePath.mkdirs()) {
            File newFile = new File(imagePath + "/cycle-force-" + ce.time_stamp + "-" + cr.CyclingRecording_ID + "-" + cf.clock_pos +".png");
            FileOutputStream fOut;
            try {
                fOut = new FileOutputStream(newFile);
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
                return true;

            } catch (FileNotFoundException e) {
                // Failures are logged under the tag GREC, and false tells the caller that no
                // file was written.
                Log.e("GREC", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("GREC", e.getMessage(), e);
            }
        }
        return false;
    }
}
