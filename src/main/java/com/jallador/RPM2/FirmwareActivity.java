/*
 * Downloads a firmware image and streams it to the left and right insoles in chunks of at most 64
 * bytes. In demo mode the button only prints canned status lines. Otherwise onCreate registers the
 * activity as InsoleManager's delegate, and the first tap runs FirmwareTask, whose onPostExecute
 * stores the bytes, sets firmwareDownloaded and relabels the button. A later tap resets both
 * sides' counters and calls firmwareDownloadRequest. Each response then reaches
 * firmwareUpdateResponse, which shows progress, steps a side back after a failure, and sends
 * either that side's next chunk through sendUpdateMessage or sendFirmwareUpdateDone.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.jallador.helper.Rpm2Activity;

/*
Activity which includes a button for updating firmware.
 */
public class FirmwareActivity extends Rpm2Activity {

    /**
     * Holds this activity as a Context for the anonymous listeners, the task and the dialog
     * callbacks.
     */
    final Context context = this;
    SharedPreferences prefs;
    String demoModeKey;
    Button firmwareButton;
    TextView statusBox;
    TextView descriptionText;
    TextView statusLabel;
    /**
     * Status text captured right after a successful download; each progress update restores it and
     * then appends one progress line, so progress lines replace one another instead of piling up.
     */
    CharSequence oldTextString;
    /**
     * The whole image from WebService; sendUpdateMessage copies slices of it, and
     * sendFirmwareUpdateDone is passed the entire array.
     */
    byte[] firmware;
    /**
     * Decides whether a button tap downloads or installs; it is set to true only in onPostExecute
     * after a non-null result.
     */
    boolean firmwareDownloaded;
    /**
     * Length of firmware, cached at download time; it is the divisor for both progress percentages
     * and the end test for each side.
     */
    int firmwareLength;
    /**
     * Per-side index of the next chunk to send; sendUpdateMessage advances it after each send, and
     * a failed response steps it back by one.
     */
    int leftMessageNum;
    int rightMessageNum;
    /**
     * Per-side offset into firmware where the next chunk starts; it equals 64 times the message
     * number, except after the final chunk, which can be shorter.
     */
    int leftBytesSent;
    int rightBytesSent;

    private String[] mDrawerTitles;
    private ArrayAdapter<String> mAdapter;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    int backButtonCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        backButtonCheck = 0;

        // Only the description, the status label and the button get this font; statusBox keeps its
        // default typeface.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        descriptionText = (TextView) findViewById(R.id.description_text);
        statusLabel = (TextView) findViewById(R.id.status_label);
        statusBox = (TextView) findViewById(R.id.status_box);
        descriptionText.setTypeface(myTypeface);
        statusLabel.setTypeface(myTypeface);

        firmwareDownloaded = false;

        prefs = context.getSharedPreferences("com.jallador.RPM2", context.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        actionBar.setTitle("Firmware Update");

        // Both sides start at message 0 and byte offset 0 each time this screen is created, and
        // again at each tap on Install Update.
        leftMessageNum = 0;
        rightMessageNum = 0;
        leftBytesSent = 0;
        rightBytesSent = 0;

        prefs = context.getSharedPreferences(
                "com.jallador.RPM2", context.MODE_PRIVATE);

        //if we are in demo mode, only show simulated status text, otherwise communicate with the insoles
        if(prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            // The demo branch never touches InsoleManager or WebService, so downloading and
            // installing are only simulated with status text.
            firmwareButton = (Button) findViewById(R.id.firmware_button);
            firmwareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    statusBox.setText(" Getting most recent version from server...");
                    statusBox.append("\n Update found, downloading to your phone...");
                    statusBox.append("\n Downloading...done!");
                }
            });
            firmwareButton.setTypeface(myTypeface);
        }
        else {
            //Talk to the insolemanager to let it know about this activity
            InsoleManager.getInstance(context).setDelegate(context,FirmwareActivity.this);

            firmwareButton = (Button) findViewById(R.id.firmware_button);
            firmwareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //if the firmware has already been downloaded, start the install from the first chunk
                    if (firmwareDownloaded){
                        leftMessageNum = rightMessageNum = leftBytesSent = rightBytesSent = 0;
                        // No chunk is sent here; sendUpdateMessage is called only from
                        // firmwareUpdateResponse once responses start arriving.
                        InsoleManager.getInstance(context).firmwareDownloadRequest();
                    }

                    else {

                        // setText clears any earlier status, and FirmwareTask then appends its
                        // result lines below this one.
                        statusBox.setText(" Getting most recent version from server...");
                        //get firmware, if it is supported
                        new FirmwareTask(context).execute();
                    }
                }
            });
            firmwareButton.setTypeface(myTypeface);
        }

        mDrawerTitles = getResources().getStringArray(R.array.drawer_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.navList);

        mDrawerList.setAdapter(
                new ArrayAdapter(this,
                        android.R.layout.simple_list_item_1, mDrawerTitles));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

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

        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                Log.i("Captain's Log", "Item clicked: " + position);
                AppCompatTextView item = (AppCompatTextView) view;
                Log.i("Captain's Log", "Item: " + item.getText().toString());

                switch(position) {

                    case 1:
                        Intent exerciseIntent = new Intent(FirmwareActivity.this.context, ExerciseActivity.class);
                        exerciseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        FirmwareActivity.this.startActivity(exerciseIntent);
                        FirmwareActivity.this.finish();
                        break;
                    case 2:
                        Intent firmwareIntent = new Intent(FirmwareActivity.this.context, FirmwareActivity.class);
                        firmwareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        FirmwareActivity.this.startActivity(firmwareIntent);
                        FirmwareActivity.this.finish();

                        break;
                    case 3:
                        Intent calibrationIntent = new Intent(FirmwareActivity.this.context, CalibrationActivity.class);
                        calibrationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        FirmwareActivity.this.startActivity(calibrationIntent);
                        FirmwareActivity.this.finish();

                        break;
                    case 4:
                        Intent historyIntent = new Intent(FirmwareActivity.this.context, HistoryActivity.class);
                        historyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        FirmwareActivity.this.startActivity(historyIntent);
                        FirmwareActivity.this.finish();

                        break;
                    case 5:
                        Intent optionsIntent = new Intent(FirmwareActivity.this.context, OptionsActivity.class);
                        optionsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        FirmwareActivity.this.startActivity(optionsIntent);
                        FirmwareActivity.this.finish();

                        break;
                    case 6:
                        Intent autoExerciseIntent = new Intent(FirmwareActivity.this.context, AutoExerciseActivity.class);
                        autoExerciseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        FirmwareActivity.this.startActivity(autoExerciseIntent);
                        FirmwareActivity.this.finish();
                        break;
                    case 7:
                        Intent symmetryIntent = new Intent(FirmwareActivity.this.context, SymmetryScore.class);
                        symmetryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        FirmwareActivity.this.startActivity(symmetryIntent);
                        FirmwareActivity.this.finish();
                        break;
                    case 8:
                        Intent antIntent = new Intent(FirmwareActivity.this.context, AntControllerActivity.class);
                        antIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        FirmwareActivity.this.startActivity(antIntent);
                        FirmwareActivity.this.finish();
                        break;
                }
            }
        });
    }

    /*
    Execute an AsyncTask which starts the downloading of the firmware in the background.
     */
    private class FirmwareTask extends AsyncTask<String, byte[], byte[]> {
        private Context mContext;
        /**
         * Keeps the Context passed in for the background download call.
         */
        public FirmwareTask(Context context) {
            super();
            mContext = context;
        }

        /**
         * doInBackground runs on a worker thread, so the network download stays off the main
         * thread; its return value is handed to onPostExecute.
         */
        @Override
        protected byte[] doInBackground(String... params) {
            // Grabbing the firmware
            return WebService.firmwareDownload(mContext);
        }

        /**
         * onPostExecute runs on the main thread, so it can update statusBox and the button
         * directly; a null array means no firmware was returned.
         */
        @Override
        protected void onPostExecute(byte[] firmware) {

            if (firmware == null){
                statusBox.append("\n New firmware version not found.");
            }
            else{
                statusBox.append("\n Update found, downloading to your phone...");
                statusBox.append("\n Downloading...done!");
                // The parameter has the same name as the field, hence the explicit
                // FirmwareActivity.this qualifier on the assignment.
                FirmwareActivity.this.firmware = firmware;
                firmwareLength = FirmwareActivity.this.firmware.length;
                //We downloaded a firmware
                FirmwareActivity.this.firmwareDownloaded = true;
                //change button text
                firmwareButton.setText("Install Update");

                statusBox.append("\n Tap 'Install Update' to update.");
                // Snapshot taken after the final instruction line, so it becomes the base text
                // that every later progress update restores.
                oldTextString = statusBox.getText();
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Re-syncs the drawer icon after any restored state has been applied.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes so the toggle can refresh its drawable.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // The toggle claims the home tap and opens or closes the drawer; other items go to the
            // superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    Sends an update message to the insoles for either side.
    If left is true, right is false
    */
    public void sendUpdateMessage(boolean left){

        // The chunk length is the smaller of 64 and the bytes left for this side. For a 150-byte
        // image, the chunks are 64 bytes from offset 0, 64 from offset 64, then 22 from offset
        // 128.
        int sendLength;
        int sendStart;

        if (left){
            sendStart = leftBytesSent;
            if (firmwareLength - leftBytesSent > 64)
                sendLength = 64;
            else
                sendLength = firmwareLength - leftBytesSent;
        }
        else{
            sendStart = rightBytesSent;
            if (firmwareLength - rightBytesSent > 64)
                sendLength = 64;
            else
                sendLength = firmwareLength - rightBytesSent;
        }

        //new bytestring to hold the string to be sent
        byte[] byteString = new byte[sendLength];
        // Copies firmware from sendStart up to sendStart plus sendLength into a zero-based buffer,
        // so byteString[0] is firmware[sendStart].
        for(int i = sendStart; i < sendStart+sendLength; i++){
            byteString[i-sendStart] = firmware[i];
        }

        // The counters advance only after the send, so each chunk goes out with its zero-based
        // index. The third chunk of a 150-byte image is sent as message 2 and leaves the offset at
        // 150.
        if (left){
            //send over protocol
            InsoleManager.getInstance(context).sendFirmwareUpdateMessage(true, leftMessageNum, byteString);
            //increment message num
            leftMessageNum++;
            //increment the offset from past bytes sent
            leftBytesSent = leftBytesSent + sendLength;
        }
        else{
            //send over protocol
            InsoleManager.getInstance(context).sendFirmwareUpdateMessage(false, rightMessageNum, byteString);
            //increment message num
            rightMessageNum++;
            //increment the offset from past bytes sent
            rightBytesSent = rightBytesSent + sendLength;
        }
    }

    /*
    A called method that occurs after every update response from the insoles
     */
    @Override
    public void firmwareUpdateResponse(boolean left, boolean success){
        // Integer math multiplies before dividing, so a percentage truncates rather than reading
        // 0; 64 of 150 bytes gives 6400 / 150 = 42.
        Log.i("Captain's Log", "Left install: "+100*leftBytesSent/firmwareLength);
        Log.i("Captain's Log", "Right install: "+100*rightBytesSent/firmwareLength);
        Log.i("Captain's Log", "Left messageNum: "+leftMessageNum);
        Log.i("Captain's Log", "Right messageNum: "+rightMessageNum);
        Log.i("Captain's Log", "good: "+success);

        //change the graphics on the ui thread to show the progress of the update
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Restoring the snapshot first makes each update show exactly one progress line
                // under the download messages.
                statusBox.setText(oldTextString);
                statusBox.append("\n Left Progress: "+100*leftBytesSent/firmwareLength+"%"+" Right Progress: "+100*rightBytesSent/firmwareLength+"%");
            }
        });


        // Each response drives the next step for its own side only. While bytes remain, the next
        // chunk goes out. Once all are sent, the done message carries the full image. A failed
        // chunk is sent again: its side steps back one message, to the offset that chunk started
        // at (every chunk before the last is 64 bytes).
        if (!success && left && leftMessageNum > 0) {
            // In the 150-byte example, a failure after the second chunk finds leftMessageNum at 2;
            // it drops to 1, the offset resets to 64, and the send below repeats that chunk. With
            // the count at 0 nothing is stepped back.
            leftMessageNum--;
            leftBytesSent = leftMessageNum * 64;
        } else if (!success && !left && rightMessageNum > 0) {
            rightMessageNum--;
            rightBytesSent = rightMessageNum * 64;
        }
        // Once this side's offset reaches the image length, the done message goes out instead of a
        // chunk; with 150 bytes that happens on the response that follows the 22-byte chunk.
        if (left && leftBytesSent >= firmwareLength){
            InsoleManager.getInstance(context).sendFirmwareUpdateDone(left, firmware);
        }
        else if (left){
            // Only the responding side's counters move, so the two insoles advance independently
            // and can be at different chunks at any time.
            sendUpdateMessage(left);
        }
        else if (!left && rightBytesSent >= firmwareLength){
            InsoleManager.getInstance(context).sendFirmwareUpdateDone(left, firmware);
        }
        else{
            sendUpdateMessage(left);
        }
    }


    @Override
    public void onBackPressed() {
        // Back only opens the confirm dialog, because super is not called; the screen closes only
        // through Exit.
        FirmwareActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Exit app?");
                // The positive button is labelled Cancel and just dismisses; setCancelable(true)
                // lets Back or an outside tap dismiss it too.
                alertDialogBuilder.setMessage("Do you wish to exit the app?").setCancelable(true).setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                alertDialogBuilder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // VoidInserts is called only outside demo mode, matching onCreate, which
                        // registered the delegate only in that case.
                        if (!prefs.getBoolean(demoModeKey, false)) {
                            InsoleManager.getInstance(context).VoidInserts();
                        }
                        FirmwareActivity.this.finish();
                    }
                }).create().show();
            }
        });
    }
}
