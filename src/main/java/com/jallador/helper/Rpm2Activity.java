package com.jallador.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jallador.RPM2.InsoleManager;
import com.jallador.RPM2.SelectiveData;
import com.jallador.bluetooth.InsoleCallbacks;

import java.util.ArrayList;

/**
 * Responsible for maintaining the connection with insole during Activity progression.
 * <ul>
 *     <li><b> Starting activity </b> - Sets this as the delegate for data coming in, unless the app runs in demo mode.</li>
 *     <li><b> Disconnection of insole </b> - Displays dialog to user informing them of the disconnection from the insoles.</li>
 *     <li><b> Resuming activity </b> - Sets this as the delegate again when the activity comes back to the foreground.</li>
 * </ul>
 * <p>
 * Inherits from AppCompatActivity as well as InsoleCallbacks. Requires that any activity which connects to the insoles uses this class as a base activity.
 */
public class Rpm2Activity extends AppCompatActivity implements InsoleCallbacks {
    /**
     * Keeps the activity as a Context so the anonymous Runnable and the dialog listener can reach
     * it.
     */
    Context c;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c = this;
        // The preferences file name and the demo key must match the ones used wherever the demo
        // flag is written. Otherwise demo mode always reads as false.
        SharedPreferences sharedPreferences = c.getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);
        Boolean demo = sharedPreferences.getBoolean("com.jallador.RPM2.prefs_demo", false);
        if (!demo) {
            // In demo mode no delegate is registered, so no insole callback reaches this activity.
            InsoleManager.getInstance(c).setDelegate(c, this);
        }
    }

    @Override
    public void disconnectInsole(boolean insoleSide) {
        // Insole callbacks can arrive off the main thread. The dialog is built on the UI thread
        // because Android views may only be touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setTitle("Disconnection");
                // The same message is shown whichever insole disconnected. The dialog cannot be
                // dismissed by back or by tapping outside; only Ok closes it.
                builder.setMessage("One or more of " +
                        "your insoles disconnected from " +
                        "the app.We were not able to re-establish the connection, please restart the app and make sure both devices are connected and try again.")
                        .setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = c.getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);
        Boolean demo = sharedPreferences.getBoolean("com.jallador.RPM2.prefs_demo", false);
        if(!demo) {
            // Registering again on resume takes back the delegate role, which another activity may
            // have taken while this one was in the background.
            InsoleManager.getInstance(c).setDelegate(c, this);
        }
    }

    /**
     * The remaining callbacks do nothing by default. Subclasses override only the ones they
     * handle.
     */
    @Override
    public void errorRequestAck(boolean b) {
        
    }

    @Override
    public void generalAckResponse(boolean b) {

    }

    @Override
    public void changeDeviceNameCallback(boolean b) {

    }

    @Override
    public void startExerciseCallback(boolean b) {

    }

    @Override
    public void stopExerciseCallback(boolean b) {

    }

    @Override
    public void statusRequestCallback(boolean b) {

    }

    @Override
    public void dataFilesCallback(ArrayList<String> arrayList, boolean b) {

    }

    @Override
    public void initializeAckCallback(boolean b) {

    }

    @Override
    public void uploadRequestCallback(boolean b) {

    }

    @Override
    public void timeoutCallback(boolean b) {

    }

    @Override
    public void dataReceivedCallback(boolean b, float v) {

    }

    @Override
    public void forceValuesCallback(boolean b, float[] floats) {

    }

    @Override
    public void streamingDataAck(boolean b, int[] ints, int[][] ints1, int i) {

    }

    @Override
    public void streamingDataAck(boolean b, int[][] ints, int[][] ints1, int i) {

    }

    @Override
    public void selectiveStreamingResponse(boolean b, SelectiveData selectiveData) {

    }

    @Override
    public void firmwareUpdateResponse(boolean b, boolean b1) {

    }

    @Override
    public void deepSleepResposne(boolean b, boolean b1) {

    }

    @Override
    public void antFirmwareUploadRequestResponse(boolean b, boolean b1) {

    }

    @Override
    public void antFirmwareUploadMessageResponse(boolean b, boolean b1) {

    }

    @Override
    public void antFirmwareDoneMessageResposne(boolean b, boolean b1) {

    }

    @Override
    public void antEnableResponse(boolean b, boolean b1) {

    }

    @Override
    public void antCalibrationResposne(boolean b, boolean b1) {

    }

    @Override
    public void clearDataCallback(boolean b) {

    }
}
