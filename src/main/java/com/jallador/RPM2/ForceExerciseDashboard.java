/*
 * Shows one force reading as per-sensor percentages over two insole outlines, taken either from a
 * stored record or from random demo values, and can save a screenshot of it as a PNG. onCreate
 * picks the source from the "forceId" extra: -1 means demo, and any other value loads that record
 * through DBHelper. Both branches fill the same labels, totals, elapsed time, exercise name and
 * date. A layout listener then calls moveMyStuff, which uses labelMover to place each label at a
 * fraction of its insole layout. The share menu item runs takeScreenshot and then saveBitmap, and
 * is refused for demo data because the file name comes from the loaded record.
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

import com.jallador.database.DBHelper;
import com.jallador.database.ForceExercise;
import com.jallador.helper.Rpm2Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class ForceExerciseDashboard extends Rpm2Activity {
    Context context;
    DBHelper dbHelper;
    /**
     * Record loaded in the stored-data branch; it stays null in demo mode, which is why sharing
     * checks forceId before saveBitmap reads it.
     */
    ForceExercise fe;

    /**
     * Id from the launching intent; -1, which is also the default when the extra is absent,
     * selects demo mode.
     */
    private int forceId;
    private double totalLeftForce;
    private double totalLeftPercent;
    private double totalRightPercent;
    private double totalForce;
    /**
     * Elapsed time in whole seconds, later split into the hours, minutes and seconds fields for
     * the time box.
     */
    int theTime;
    int seconds;
    int minutes;
    int hours;
    TextView lf1TextLabel, lf2TextLabel, lf3TextLabel, lf4TextLabel;
    TextView rf1TextLabel, rf2TextLabel, rf3TextLabel, rf4TextLabel;
    TextView leftTotalForceTextLabel, rightTotalForceTextLabel;
    TextView timeTextLabel, dateTextLabel, exerciseTextLabel;
    TextView timeTextBox, dateTextBox;
    TextView leftText, rightText;

    /**
     * The record's parsed timestamp and its short MM-dd-yy form that is shown in the date box.
     */
    Date myDate;
    String myDateString;
    Intent intent;

    String demoModeKey;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent = getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_force_exercise);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        context = this;
        Typeface tekoFont =
                Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");

        prefs = context.getSharedPreferences("com.jallador.RPM2",
                Context.MODE_PRIVATE);

        //if we are not in demo mode (real data)
        demoModeKey = "com.jallador.RPM2.prefs_demo";
        // The demo flag defaults to false, so the activity registers itself with the insole
        // manager unless demo mode was explicitly switched on.
        if (!prefs.getBoolean(demoModeKey, false)) {
            InsoleManager insoleManager = InsoleManager.getInstance(context);
            insoleManager.setDelegate(context, this);
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Force Dashboard");
        //get this force id
        forceId = intent.getIntExtra("forceId", -1);

        // Demo branch: no database access, so fe stays null and every value shown is generated
        // here.
        if (forceId == -1) {
            lf1TextLabel = (TextView) this.findViewById(R.id.textlf1);
            lf2TextLabel = (TextView) this.findViewById(R.id.textlf2);
            lf3TextLabel = (TextView) this.findViewById(R.id.textlf3);
            lf4TextLabel = (TextView) this.findViewById(R.id.textlf4);
            rf1TextLabel = (TextView) this.findViewById(R.id.textrf1);
            rf2TextLabel = (TextView) this.findViewById(R.id.textrf2);
            rf3TextLabel = (TextView) this.findViewById(R.id.textrf3);
            rf4TextLabel = (TextView) this.findViewById(R.id.textrf4);
            leftTotalForceTextLabel = (TextView) this.findViewById(R.id.left_total_force);
            rightTotalForceTextLabel = (TextView) this.findViewById(R.id.right_total_force);

            exerciseTextLabel = (TextView) this.findViewById(R.id.exercise_text_box);
            timeTextLabel = (TextView) this.findViewById(R.id.time_text);
            dateTextLabel = (TextView) this.findViewById(R.id.date_text);
            timeTextBox = (TextView) this.findViewById(R.id.time_text_box);
            dateTextBox = (TextView) this.findViewById(R.id.date_text_box);

            leftText = (TextView) this.findViewById(R.id.left_text);
            rightText = (TextView) this.findViewById(R.id.right_text);

            //layout for insole is being drawn
            rf4TextLabel.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Runs on each layout pass while the listener stays registered, so
                            // labels are placed once they and the insole layouts have real sizes;
                            // before layout their widths are 0.
                            moveMyStuff();
                        }
                    });

            //random demo forces for each sensor
            Random rand = new Random();
            // Each sensor gets an integer from 0 to 99, stored as a double so the percentage
            // divisions below are floating-point.
            double lf1 = rand.nextInt(100);
            double lf2 = rand.nextInt(100);
            double lf3 = rand.nextInt(100);
            double lf4 = rand.nextInt(100);
            double rf1 = rand.nextInt(100);
            double rf2 = rand.nextInt(100);
            double rf3 = rand.nextInt(100);
            double rf4 = rand.nextInt(100);

            // Only chooses the exercise name shown; it has no effect on the random values.
            int demoType = intent.getIntExtra("demoType", 0);

            totalForce = lf1 + lf2 + lf3 + lf4 + rf1 + rf2 + rf3 + rf4;
            totalLeftForce = lf1 + lf2 + lf3 + lf4;
            // Example: left sensors 30, 20, 10 and 40 and a right total of 100 give totalForce
            // 200, so totalLeftPercent is 50.0 and the right side gets the remaining 50.0.
            totalLeftPercent = (totalLeftForce / totalForce) * 100.0;
            totalRightPercent = 100.0 - totalLeftPercent;

            // Each sensor is shown as a share of both feet combined, not of its own foot, so the
            // eight labels add up to about 100%. With a total of 200, a value of 30 shows as
            // 15.0%.
            lf1TextLabel.setText(String.format("%.1f", ((lf1 / totalForce) * 100.0)) + "%");
            lf2TextLabel.setText(String.format("%.1f", ((lf2 / totalForce) * 100.0)) + "%");
            lf3TextLabel.setText(String.format("%.1f", ((lf3 / totalForce) * 100.0)) + "%");
            lf4TextLabel.setText(String.format("%.1f", ((lf4 / totalForce) * 100.0)) + "%");
            rf1TextLabel.setText(String.format("%.1f", ((rf1 / totalForce) * 100.0)) + "%");
            rf2TextLabel.setText(String.format("%.1f", ((rf2 / totalForce) * 100.0)) + "%");
            rf3TextLabel.setText(String.format("%.1f", ((rf3 / totalForce) * 100.0)) + "%");
            rf4TextLabel.setText(String.format("%.1f", ((rf4 / totalForce) * 100.0)) + "%");


            leftTotalForceTextLabel.setText(String.format("%.1f", totalLeftPercent) + "%");
            rightTotalForceTextLabel.setText(String.format("%.1f", totalRightPercent) + "%");

            //time
            theTime = rand.nextInt(180 - 10) + 10;

            // theTime above lies between 10 and 179 seconds, because nextInt(170) returns 0 to
            // 169.
            Log.i("Captain's log", "Elapsed time: " + theTime);
            // Worked split: 3725 seconds gives 1 hour, leaving 125, which is 2 minutes and 5
            // seconds, so the box shows 01:02:05.
            hours = theTime / 3600;
            Log.i("Captain's log", "Hours: " + hours);
            minutes = (theTime - (hours * 3600)) / 60;
            Log.i("Captain's log", "minutes: " + minutes);
            seconds = theTime - (hours * 3600) - (minutes * 60);
            Log.i("Captain's log", "seconds: " + seconds);

            // Each part is padded to two digits and appended to the text already in the box. An
            // hour count of 100 or more prints in full.
            if (hours < 10) {
                timeTextBox.setText("0" + hours + ":");
            } else {
                timeTextBox.setText(hours + ":");
            }
            if (minutes < 10) {
                timeTextBox.setText(timeTextBox.getText() + "0" + minutes + ":");
            } else {
                timeTextBox.setText(timeTextBox.getText() + "" + minutes + ":");
            }
            if (seconds < 10) {
                timeTextBox.setText(timeTextBox.getText() + "0" + seconds);
            } else {
                timeTextBox.setText(timeTextBox.getText() + "" + seconds);
            }

            lf1TextLabel.setTypeface(tekoFont);
            lf2TextLabel.setTypeface(tekoFont);
            lf3TextLabel.setTypeface(tekoFont);
            lf4TextLabel.setTypeface(tekoFont);
            rf1TextLabel.setTypeface(tekoFont);
            rf2TextLabel.setTypeface(tekoFont);
            rf3TextLabel.setTypeface(tekoFont);
            rf4TextLabel.setTypeface(tekoFont);

            timeTextBox.setTypeface(tekoFont);
            leftTotalForceTextLabel.setTypeface(tekoFont);
            rightTotalForceTextLabel.setTypeface(tekoFont);
            dateTextBox.setTypeface(tekoFont);
            exerciseTextLabel.setTypeface(tekoFont);

            timeTextBox.setTypeface(tekoFont);

            timeTextLabel.setTypeface(tekoFont);
            dateTextLabel.setTypeface(tekoFont);

            leftText.setTypeface(tekoFont);
            rightText.setTypeface(tekoFont);

            //Print forceType
            switch (demoType) {
                // Only types 0 and 1 have names; any other value leaves the label as the layout
                // set it.
                case 0:
                    exerciseTextLabel.setText("Half Squat");
                    break;
                case 1:
                    exerciseTextLabel.setText("Standing");
                    break;
            }

            //Get the current date
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());

            // Demo mode shows the current date and time in full, unlike the short MM-dd-yy date
            // used for stored records.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = df.format(c.getTime());
            dateTextBox.setText(formattedDate);
        } else {
            // Stored-record branch: the view lookups and layout listener match the demo branch,
            // but values come from the database row.
            dbHelper = new DBHelper(this);
            lf1TextLabel = (TextView) this.findViewById(R.id.textlf1);
            lf2TextLabel = (TextView) this.findViewById(R.id.textlf2);
            lf3TextLabel = (TextView) this.findViewById(R.id.textlf3);
            lf4TextLabel = (TextView) this.findViewById(R.id.textlf4);
            rf1TextLabel = (TextView) this.findViewById(R.id.textrf1);
            rf2TextLabel = (TextView) this.findViewById(R.id.textrf2);
            rf3TextLabel = (TextView) this.findViewById(R.id.textrf3);
            rf4TextLabel = (TextView) this.findViewById(R.id.textrf4);
            leftTotalForceTextLabel = (TextView) this.findViewById(R.id.left_total_force);
            rightTotalForceTextLabel = (TextView) this.findViewById(R.id.right_total_force);

            exerciseTextLabel = (TextView) this.findViewById(R.id.exercise_text_box);
            timeTextLabel = (TextView) this.findViewById(R.id.time_text);
            dateTextLabel = (TextView) this.findViewById(R.id.date_text);
            timeTextBox = (TextView) this.findViewById(R.id.time_text_box);
            dateTextBox = (TextView) this.findViewById(R.id.date_text_box);

            leftText = (TextView) this.findViewById(R.id.left_text);
            rightText = (TextView) this.findViewById(R.id.right_text);

            //layout for insole is being drawn
            rf4TextLabel.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            moveMyStuff();
                        }
                    });

            //get the force exercise
            fe = ForceExercise.getIdData(dbHelper, forceId);
            // Same share computation as the demo branch, using the record's eight sensor values.
            totalForce = (fe.lf1 + fe.lf2 + fe.lf3 + fe.lf4 + fe.rf1 + fe.rf2 + fe.rf3 + fe.rf4);
            totalLeftForce = (fe.lf1 + fe.lf2 + fe.lf3 + fe.lf4);
            totalLeftPercent = (totalLeftForce / totalForce) * 100.0;
            totalRightPercent = 100.0 - totalLeftPercent;

            lf1TextLabel.setText(String.format("%.1f", ((fe.lf1 / totalForce) * 100.0)) + "%");
            lf2TextLabel.setText(String.format("%.1f", ((fe.lf2 / totalForce) * 100.0)) + "%");
            lf3TextLabel.setText(String.format("%.1f", ((fe.lf3 / totalForce) * 100.0)) + "%");
            lf4TextLabel.setText(String.format("%.1f", ((fe.lf4 / totalForce) * 100.0)) + "%");
            rf1TextLabel.setText(String.format("%.1f", ((fe.rf1 / totalForce) * 100.0)) + "%");
            rf2TextLabel.setText(String.format("%.1f", ((fe.rf2 / totalForce) * 100.0)) + "%");
            rf3TextLabel.setText(String.format("%.1f", ((fe.rf3 / totalForce) * 100.0)) + "%");
            rf4TextLabel.setText(String.format("%.1f", ((fe.rf4 / totalForce) * 100.0)) + "%");


            leftTotalForceTextLabel.setText(String.format("%.1f", totalLeftPercent) + "%");
            rightTotalForceTextLabel.setText(String.format("%.1f", totalRightPercent) + "%");

            //time
            theTime = (fe.elapsed_time / 1000);

            // elapsed_time is divided by 1000 with integer division, so any remainder is dropped;
            // 5999 becomes 5 seconds.
            Log.i("Captain's log", "Elapsed time: " + theTime);
            hours = theTime / 3600;
            Log.i("Captain's log", "Hours: " + hours);
            minutes = (theTime - (hours * 3600)) / 60;
            Log.i("Captain's log", "minutes: " + minutes);
            seconds = theTime - (hours * 3600) - (minutes * 60);
            Log.i("Captain's log", "seconds: " + seconds);

            if (hours < 10) {
                timeTextBox.setText("0" + hours + ":");
            } else {
                timeTextBox.setText(hours + ":");
            }
            if (minutes < 10) {
                timeTextBox.setText(timeTextBox.getText() + "0" + minutes + ":");
            } else {
                timeTextBox.setText(timeTextBox.getText() + "" + minutes + ":");
            }
            if (seconds < 10) {
                timeTextBox.setText(timeTextBox.getText() + "0" + seconds);
            } else {
                timeTextBox.setText(timeTextBox.getText() + "" + seconds);
            }

            lf1TextLabel.setTypeface(tekoFont);
            lf2TextLabel.setTypeface(tekoFont);
            lf3TextLabel.setTypeface(tekoFont);
            lf4TextLabel.setTypeface(tekoFont);
            rf1TextLabel.setTypeface(tekoFont);
            rf2TextLabel.setTypeface(tekoFont);
            rf3TextLabel.setTypeface(tekoFont);
            rf4TextLabel.setTypeface(tekoFont);

            timeTextBox.setTypeface(tekoFont);
            leftTotalForceTextLabel.setTypeface(tekoFont);
            rightTotalForceTextLabel.setTypeface(tekoFont);
            dateTextBox.setTypeface(tekoFont);
            exerciseTextLabel.setTypeface(tekoFont);

            timeTextBox.setTypeface(tekoFont);

            timeTextLabel.setTypeface(tekoFont);
            dateTextLabel.setTypeface(tekoFont);

            leftText.setTypeface(tekoFont);
            rightText.setTypeface(tekoFont);

            //Print forceType
            switch (fe.force_type) {
                case 0:
                    exerciseTextLabel.setText("Half Squat");
                    break;
                case 1:
                    exerciseTextLabel.setText("Standing");
                    break;
            }

            try {
                //Reformat the stored timestamp
                SimpleDateFormat sdf = new SimpleDateFormat
                        ("yyyy-MM-dd HH:mm:ss");
                // The stored timestamp must match yyyy-MM-dd HH:mm:ss. On a parse error the trace
                // is printed and myDateString keeps its earlier value, null on a fresh instance.
                myDate = sdf.parse(fe.time_stamp);

                SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd-yy");
                myDateString = sdf2.format(myDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            dateTextBox.setText(myDateString);
        }
    }

    /**
     * Centres a label on a point given as fractions of the layout's width and height. Example: a
     * layout 200 wide, percentX 0.8 and a label 40 wide give x = 160 - 20 = 140.
     */
    public void labelMover(TextView myLabel, LinearLayout insoleForceLayout,
                           float percentX, float percentY) {
        // getWidth() / 2 is integer division before the cast, so an odd width loses half a pixel.
        float moveLabelX = (float) (myLabel.getWidth() / 2);
        float moveLabelY = (float) (myLabel.getHeight() / 2);
        myLabel.setX((insoleForceLayout.getWidth() * percentX) - moveLabelX);
        myLabel.setY((insoleForceLayout.getHeight() * percentY) - moveLabelY);
    }

    /**
     * Places each foot's four labels in a 2x2 grid, with columns at 23% and 80% of the layout
     * width and rows at 33% and 67% of its height; both feet use the same fractions.
     */
    public void moveMyStuff() {
        LinearLayout insoleForceLayoutLF = (LinearLayout)
                this.findViewById(R.id.insole_force_split_left);
        LinearLayout insoleForceLayoutRF = (LinearLayout)
                this.findViewById(R.id.insole_force_split_right);

        labelMover(lf1TextLabel, insoleForceLayoutLF, 0.80f, 0.33f);
        labelMover(lf2TextLabel, insoleForceLayoutLF, 0.23f, .33f);
        labelMover(lf3TextLabel, insoleForceLayoutLF, 0.80f, .67f);
        labelMover(lf4TextLabel, insoleForceLayoutLF, 0.23f, 0.67f);

        labelMover(rf1TextLabel, insoleForceLayoutRF, 0.80f, .33f);
        labelMover(rf2TextLabel, insoleForceLayoutRF, 0.23f, .33f);
        labelMover(rf3TextLabel, insoleForceLayoutRF, 0.80f, .67f);
        labelMover(rf4TextLabel, insoleForceLayoutRF, 0.23f, 0.67f);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //if home button is pressed
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_screenshot:
                // Demo mode has no record, and saveBitmap builds the file name from fe.time_stamp,
                // so an error dialog is shown instead.
                if (forceId == -1) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Error");
                            builder.setMessage("Cannot share demo data")
                                    .setCancelable(true)
                                    .setNegativeButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                } else {
                    //alert the user whether the dashboard has been saved
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Share");
                    // The screenshot is taken and written before this dialog is built, so the
                    // dialog is not in the image; the message reports saveBitmap's true or false
                    // result.
                    builder.setMessage(saveBitmap(takeScreenshot()) ? "Dashboard saved for sharing" : "Dashboard could not be saved")
                            .setCancelable(true)
                            .setNegativeButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // After this break the item is also passed to the superclass handler, whose result
                // is returned.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables the drawing cache on the window's root view and returns its cached bitmap, which
     * covers the whole window, toolbar included.
     */
    public Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    /**
     * Writes the bitmap under external storage in RPM2/dashboards, creating both folders when
     * missing. Returns true only when the file was written.
     */
    public boolean saveBitmap(Bitmap bitmap) {
        File folder = new File(Environment.getExternalStorageDirectory() + "/RPM2/dashboards");
        boolean success = true;
        if (!folder.exists()) {
            // If the folders cannot be created, nothing is written and the method returns false.
            success = folder.mkdirs();
        }
        if (success) {
            // The name is built from the record's timestamp, so saving the same record again
            // writes to the same file. Its colons and space become underscores, since external
            // storage takes no colon in a file name.
            File imagePath = new File(folder + "/force-exercise-"
                    + fe.time_stamp.replaceAll("[: ]", "_") + ".png");
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(imagePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                return true;
            } catch (FileNotFoundException e) {
                // Write failures are logged and reported to the caller as false.
                Log.e("GREC", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("GREC", e.getMessage(), e);
            }
        }
        return false;
    }
}
