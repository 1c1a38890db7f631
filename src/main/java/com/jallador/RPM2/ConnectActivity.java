/*
 * Runs the screen where the user links the left and right insoles, or chooses demo mode, before
 * going on to ExerciseActivity. A connect click disables the controls and checks the Bluetooth
 * permissions for the device's API level. If no left-insole MAC is stored yet, it first runs
 * serial-number registration through RegisterTask. ConnectTask then connects the left insole and
 * then the right one off the UI thread. On success it registers this activity as the insole
 * delegate and initializes the inserts; once both sides have reported status, the screen clears
 * the demo flag and moves to ExerciseActivity.
 */
package com.jallador.RPM2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jallador.bluetooth.InsoleCallbacks;
import com.jallador.helper.Rpm2Activity;

/**
 * The activity is itself the InsoleCallbacks receiver: ConnectTask is handed this instance, and
 * the callbacks below drive the ready-state tracking.
 */
public class ConnectActivity extends Rpm2Activity {

    Context context;
    Button demoButton;
    Button helpButton;
    Button connectButton;

    /**
     * The same key is also written as a literal at the demo and ready paths, not through this
     * field, so renaming it means changing every copy.
     */
    String demoModeKey;
    SharedPreferences prefs;

    TextView connectText;

    /**
     * Per-side progress: 0 means not connected (start or failed connect), 1 means connected and
     * initializing, and 2 means status reported; navigation happens only when both sides are at 2.
     */
    private int readyStatusLeft;
    private int readyStatusRight;


    ProgressBar theCircle;

    /**
     * BlueTooth Code
     */
    private static int REQUEST_ENABLE_BT = 1337;
    BluetoothAdapter mBluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both the field and a final local are set before super.onCreate; the final copy is what
        // the connect listener captures to build ConnectTask.
        final Context mContext = context = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);

        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/Teko-Regular.ttf" );
        readyStatusLeft = 0;
        readyStatusRight = 0;

        connectText = (TextView) findViewById(R.id.connect_text);
        connectText.setTypeface(font);

        getSupportActionBar().setTitle("Connect Your Insoles");

        // Same preference file that CyclingActivity reads; it holds the demo flag and the stored
        // insole MAC checked on connect.
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";

        theCircle = (ProgressBar) findViewById(R.id.circleOfLife);
        theCircle.setVisibility(View.INVISIBLE);

        demoButton = (Button) findViewById(R.id.demoButton);
        demoButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {

                SharedPreferences prefsLocal = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefsLocal.edit();
                // Turning demo mode on tells later screens such as CyclingActivity not to register
                // with InsoleManager.
                editor.putBoolean("com.jallador.RPM2.prefs_demo", true);
                editor.apply();

                Intent intent = new Intent(context, ExerciseActivity.class);
                // CLEAR_TOP removes any activities sitting above an existing ExerciseActivity in
                // the task rather than stacking a second copy.
                intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK | intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // The result is set before finish so the launching screen receives RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();

            }
        });

        helpButton = (Button) findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Help opens an external video through ACTION_VIEW, so it depends on some
                // installed app handling that URI.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v=LNI5zzVnWts&feature=youtu.be"));

                startActivity(intent);
            }
        });

        connectButton = (Button) findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Every control is locked and the spinner shown while work is pending; showIdle or
                // ConnectTask's failure branch unlocks them again.
                connectButton.setEnabled(false);
                demoButton.setEnabled(false);
                helpButton.setEnabled(false);
                theCircle.setVisibility(View.VISIBLE);
                // The request prompt answers asynchronously, so the check that follows sees only
                // permissions already granted at the moment of this click.
                checkAndGetBlueToothPermisions();
                if(checkBlueToothPermissions()    == false){
                    connectButton.setEnabled(true);
                    demoButton.setEnabled(true);
                    helpButton.setEnabled(true);
                    theCircle.setVisibility(View.INVISIBLE);
                    showDialogue();
                    return;
                }

                // Only a registration stores the insoles' MACs: without them, ask for the serial
                // number first.
                if (prefs.getString("com.jallador.RPM2.mac_left", "").isEmpty()) {
                    askSerialNumber();
                    return;
                }
                // A stored MAC means the insoles were registered earlier, so the code connects
                // directly and skips the serial dialog.
                new ConnectTask(mContext, (InsoleCallbacks)mContext).execute();
            }
        });

        connectButton.setTypeface(font);
        helpButton.setTypeface(font);
        demoButton.setTypeface(font);
        /**
         * BlueTooth Code
         */
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Is Bluetooth even supported?
        if (mBluetoothAdapter == null) {
            // Without an adapter, onCreate stops here, but the buttons set up above stay usable.
            Log.i("Captain's log", "Device does not support Bluetooth, is this the emulator?");
            return;
        }

        // Is the radio powered (ON)?
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The radio is off, so the user is asked to enable it and the permission request is
            // left for the connect click.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        } else {
            // With the radio already on, missing permissions are requested as soon as the screen
            // opens.
            checkAndGetBlueToothPermisions();


        }
    }



    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED so the caller can tell that no insoles were connected.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    @Override
    public void initializeAckCallback(boolean left) {
        // Each side's acknowledgement leads to a status request for that same side, with this
        // activity passed as the receiver.
        InsoleManager.getInstance(this).getInsertStatus(left, this);
    }
    /**
     * Called once per side, each on its insole's reader thread: synchronized, so that only the
     * second call sees both sides ready. Navigation is posted with runOnUiThread because the call
     * arrives off the UI thread.
     */
    @Override
    public synchronized void statusRequestCallback(boolean left) {
        //which status?
        if(left) {
            readyStatusLeft = 2;
        } else {
            readyStatusRight = 2;
        }
        if(readyStatusLeft==2 && readyStatusRight==2) {
            // Both sides are ready, so buffered insert data is dropped and the demo flag is
            // cleared because real insoles are now in use.
            InsoleManager.getInstance(context).clearInsertData();
            getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE).edit().putBoolean("com.jallador.RPM2.prefs_demo", false).apply();
            ConnectActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                Intent intent = new Intent(context, ExerciseActivity.class);
                intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK | intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                setResult(Activity.RESULT_OK);
                finish();
                }
            });

        }
    }
    /**************************************************
     * BlueTooth Permissions Code
     **************************************************/
    private boolean checkBlueToothPermissions(){
        Log.i("ConnectActivity","checking BlueToothPermissions");
        //For api 31 and above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if ((ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_DENIED) ||(ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_DENIED)) {
                Log.i("ConnectActivity", "BlueToothPermissions not granted");

                return false;

            }else{
                Log.i("ConnectActivity", "BlueToothPermissions has already been granted");

                return true;
            }
        }
        //For API's 29 and higher
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            if ((ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.BLUETOOTH)
                    == PackageManager.PERMISSION_DENIED) ||(ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_DENIED)) {
                Log.i("ConnectActivity", "BlueToothPermissions not granted");

                return false;

            }else{
                Log.i("ConnectActivity", "BlueToothPermissions has already been granted");

                return true;
            }
        }
        //For API's 28 and lower
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
            if ((ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.BLUETOOTH)
                    == PackageManager.PERMISSION_DENIED) ||(ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_DENIED)) {
                Log.i("ConnectActivity", "BlueToothPermissions not granted");

                return false;

            }else{
                Log.i("ConnectActivity", "BlueToothPermissions has already been granted");

                return true;
            }
        }
        return false;
    }

    /**
     * The API split mirrors checkBlueToothPermissions, using request code 2; nothing is requested
     * when both permissions are already held.
     */
    private void checkAndGetBlueToothPermisions(){

        if(!checkBlueToothPermissions()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.i("ConnectActivity", "Requesting api 31 and above BlueToothPermissions");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 2);

            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ) {
                Log.i("ConnectActivity", "Requesting api 29 and above BlueToothPermissions");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION}, 2);

            } else if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)) {
                Log.i("ConnectActivity", "Requesting api 28 and below BlueToothPermissions");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);

            }
        }
    }
    /**
     * Shown after a connect click finds permissions still missing; it only informs the user, since
     * the grant must then be made in system settings.
     */
    private void showDialogue(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("BlueTooth Permissions"); builder.setMessage("You have denied bluetooth permissions, You need to manually turn on your bluetooth permissions through your settings")
                .setCancelable(true)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for the insoles' serial number and validates it with the insole service; a valid one
     * stores the MACs and connects, otherwise the user is told why and the screen goes back to idle.
     */
    private void askSerialNumber() {
        // The input field is built in code as the dialog's view, and its trimmed text becomes
        // RegisterTask's single argument.
        final EditText serialInput = new EditText(context);
        new AlertDialog.Builder(context).setTitle("Register Your Insoles").setMessage("Enter the serial number of your insoles")
                .setView(serialInput).setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new RegisterTask().execute(serialInput.getText().toString().trim());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showIdle();
                    }
                }).show();
    }

    /**
     * Serial validation runs off the UI thread, and the result is handled on it: 0 means valid,
     * while 1 to 3 each select a user-facing message.
     */
    private class RegisterTask extends AsyncTask<String, Integer, Integer> {

        protected Integer doInBackground(String... serialNo) {
            // Only index 0 is read, matching the single string passed by the dialog's Ok handler.
            return WebService.validateSerialNumber(context, serialNo[0]);
        }

        protected void onPostExecute(Integer result) {
            // A valid serial goes straight into ConnectTask while the controls stay locked.
            if (result == 0) {
                new ConnectTask(context, ConnectActivity.this).execute();
                return;
            }
            showIdle();
            // Index 0 is never displayed because 0 is handled above; for example, a result of 2
            // shows the expired-subscription message.
            String[] outcomes = {"", "No registration was found for this serial number",
                    "The subscription of these insoles has expired", "These insoles have no subscription"};
            new AlertDialog.Builder(context).setTitle("Registration").setMessage(outcomes[result])
                    .setNegativeButton("Ok", null).show();
        }
    }

    /**
     * Restores the pre-click state: all three buttons enabled and the spinner hidden.
     */
    private void showIdle() {
        connectButton.setEnabled(true);
        demoButton.setEnabled(true);
        helpButton.setEnabled(true);
        theCircle.setVisibility(View.INVISIBLE);
    }

    /**
     * Connects the two insoles one after the other on a background thread and reports a single
     * code, where 0 means both succeeded.
     */
    private class ConnectTask extends AsyncTask<String, Integer, Integer> {

        private Context mContext;
        private InsoleCallbacks icall;

        public ConnectTask(Context context, InsoleCallbacks callbacks) {

            mContext = context; icall = callbacks;
        }

        protected Integer doInBackground(String... args) {
            // Do the slow work here
            int bleproblem = InsoleManager.getInstance(mContext).connectToLeftInsert(mContext);
            if (bleproblem != 0) {
                return bleproblem;
            }
            bleproblem = InsoleManager.getInstance(mContext).connectToRightInsert(mContext);
            return bleproblem;
        }

        protected void onPostExecute(Integer result) {
            // Update the UI with the result
            theCircle.setVisibility(View.INVISIBLE);
            ImageView rightFoot = (ImageView) findViewById(R.id.DC_foot_right);
            ImageView leftFoot = (ImageView) findViewById(R.id.DC_foot_left);
            // The delegate is set before initializeInserts, so this activity is registered before
            // initialization begins.
            if (result == 0) {
                InsoleManager.getInstance(mContext).setDelegate(mContext, icall);
                // Both sides move to 1 and wait for their status callbacks to reach 2.
                readyStatusLeft = 1;
                readyStatusRight = 1;
                rightFoot.setImageResource(R.drawable.foot_icon_right_connected);
                leftFoot.setImageResource(R.drawable.foot_icon_left_connected);
                InsoleManager.getInstance(mContext).initializeInserts(mContext);
            } else {
                // On failure the sides reset to 0 and the buttons unlock; the spinner was already
                // hidden above.
                readyStatusLeft = 0;
                readyStatusRight = 0;
                connectButton.setEnabled(true);
                demoButton.setEnabled(true);
                helpButton.setEnabled(true);
                Toast.makeText(mContext, "Unable to connect to inserts", Toast.LENGTH_LONG).show();
                // onPostExecute already runs on the UI thread, so runOnUiThread shows the error
                // dialog immediately, alongside the toast.
                ConnectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Error"); builder.setMessage("Unable to connect to inserts")
                                .setCancelable(true)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        }
    }
}
