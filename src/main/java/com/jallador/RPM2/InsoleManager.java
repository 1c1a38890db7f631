/*
 * Connects the phone to a left and a right insole over Bluetooth RFCOMM and drives their command
 * protocol, keeping one socket, one InsoleThread and one FootState per foot. The connect methods
 * dial the MAC addresses saved in shared preferences, mark the foot ON, start its thread and
 * broadcast both foot states to the UI. Most commands are passed to the per-foot thread. sendMsg
 * and receiveMsg build and check raw frames here, using one checksum over little-endian 16-bit
 * words, and tell the feet apart by comparing a socket with btLeftSocket. getExerciseData chains
 * these calls into a full upload: it streams raw bytes into a per-foot file and then splits that
 * file into CSV files. getInstance hands out a single manager until VoidInserts clears it, and the
 * Context is kept in a static field, so the most recently constructed manager's Context is the one
 * used for broadcasts.
 */
package com.jallador.RPM2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.jallador.bluetooth.InsoleCallbacks;
import com.jallador.bluetooth.InsoleThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Where a boolean named left, leftActive or active picks a side, true selects the left foot and
 * false the right. Calls that go through leftInsoleThread or rightInsoleThread need that foot to
 * have connected first, because only the connect methods create the threads and they stay null
 * until then.
 */
public class InsoleManager {

    /**
     * Log tag used by most messages in this class; it has package visibility rather than being
     * private.
     */
    static final String TAG = "RPM2ShoesService";

    /**
     * Kept as a short to match the timeout parameter of receiveMsg, whose millisecond wait counter
     * is also a short and so cannot pass 32767.
     */
    private static final short DEFAULT_TIMEOUT = 5000;

    //Command Messages
    private static final int INITIALIZE_CMD = 26;
    /**
     * Each command number in this group is also the type word that sendMsg writes into bytes 8 and
     * 9 of its frame, for example 30 goes out as 0x1E and 40 as 0x28.
     */
    private static final int STORAGE_CMD_MSG = 30;
    private static final int START_EXERCISE_CMD = 6;
    private static final int UPLOAD_SENSOR_DATA_CMD = 16;
    private static final int STOP_EXERCISE_CMD = 12;
    private static final int FORCE_VALUES_REQUEST = 40;

    //Command Ack Messages
    private static final int STATUS_REQUEST_RESP = 29;
    /**
     * Reply numbers select a case in receiveMsg, which then checks the frame's type word against
     * the same value in hex, for example 29 against 0x1D and 15 against 0x0F. Request numbers such
     * as 50, 52 and 44 select a sendMsg case instead.
     */
    private static final int ERROR_REQUEST = 50;
    private static final int ERROR_REQUEST_RESP = 51;
    private static final int SIM_ERRORS = 52;
    private static final int START_EXERCISE_CMD_ACK = 7;
    private static final int STOP_EXERCISE_CMD_ACK = 13;
    private static final int INITIALIZE_CMD_ACK = 27;
    private static final int FORCE_VALUES_REQUEST_RESP = 41;
    private static final int UPLOAD_SENSOR_DATA_REQ = 14;
    private static final int UPLOAD_SENSOR_DATA_REQ_RESP = 15;
    private static final int GENERAL_ACK = 46;
    private static final int CHANGE_DEVICE_NAME = 44;
    private static final int CHANGE_DEVICE_NAME_ACK = 45;

    //Data Upload Messages
    private static final int UPLOAD_COMPLETE_MSG = 42;
    private static final int UPLOAD_DATA_MSG = 17;
    private static final int UPLOAD_DATA_MSG_ACK = 43;

    //Status Request Messages
    private static final int STATUS_REQUEST = 28;
    /**
     * 100 is only a switch key in sendMsg: the frame it selects carries type 0x06, the same type
     * word as START_EXERCISE_CMD. The streaming reply key 49 only makes receiveMsg count the bytes
     * it reads.
     */
    private static final int START_STREAMING_CMD = 100;
    private static final int STREAMING_DATA_RESP = 49;
    //Bluetooth Insoles Objects
    BluetoothAdapter btAdapter;
    /**
     * Static, so every constructor call overwrites it. Broadcasts, thread construction and the
     * internal-storage paths in getExerciseData all use whichever Context was passed last.
     */
    private static Context serviceContext;

    /**
     * Only VoidInserts clears this reference; disconnectFromInserts leaves it in place.
     */
    private static InsoleManager mInstance = null;

    public static final String PREFS_FILE = "app_preferences";
    /**
     * Resolved once, when the class is first loaded, to a file named gait_init.csv in the public
     * Downloads directory.
     */
    public static final File INIT_FILE = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_DOWNLOADS), "gait_init.csv");

    BluetoothDevice btLeftInsert;
    BluetoothDevice btRightInsert;
    /**
     * Created only by the connect methods after the socket connects, so they stay null until then.
     * resetInsole reuses the existing thread and only swaps its socket.
     */
    private InsoleThread leftInsoleThread;
    private InsoleThread rightInsoleThread;

    /**
     * Within this class only OFF, ON and RECORDING are ever assigned. Send_Shoes_Status_To_UI
     * still maps all eight values to the integers broadcast to the UI.
     */
    private enum FootState {
        OFF, //not found by the bluetooth service yet
        FOUND, //found by bluetooth service
        ON, //connected and capable of data collection
        TRANSMITTING, //transmitting data
        ON_LOW_BATTERY, //Connected and capable but shows signs of low battery
        TRANSMITTING_LOW_BATTERY, //Transmitting but in a low battery state
        RECORDING, //Recording data
        RECORDING_LOW_BATTERY //recording but shows signs of low battery
    }

    /**
     * Both start OFF, and a connect method dials a foot only while its state is OFF, so a foot has
     * to be set back to OFF before it can be connected again.
     */
    private FootState leftFootState;
    private FootState rightFootState;

    /**
     * Byte counts the insole reports in its upload-request response. receiveMsg stores them,
     * choosing the field by socket, and getExerciseData stops receiving upload data once the
     * received total equals the stored value. Both start at 0, which getExerciseData treats as
     * nothing to upload.
     */
    private int leftExerciseDataSize;
    private int rightExerciseDataSize;

    /**
     * True when the temporary streams opened in the public Downloads directory, false when they
     * fell back to internal storage. getExerciseData uses it to put its upload file and its CSV
     * files in the same place.
     */
    private boolean storage;
    /**
     * receiveMsg writes every raw upload read into one of these streams, chosen by socket, so
     * getExerciseData points the matching one at the upload file before it starts receiving.
     */
    private FileOutputStream leftExerciseDataFile;
    private FileOutputStream rightExerciseDataFile;

    /**
     * receiveMsg and sendMsg tell the feet apart by reference, comparing a socket with
     * btLeftSocket. Any socket that is not this exact object is treated as the right foot.
     */
    BluetoothSocket btLeftSocket;
    BluetoothSocket btRightSocket;

    /**
     * Creates the manager on first use only; once an instance exists, the Context passed on later
     * calls is ignored.
     */
    public static InsoleManager getInstance(Context c) {
        if (mInstance == null) {
            mInstance = new InsoleManager(c);
        }
        return mInstance;
    }

    /**
     * Voids the insole threads that exist. Delegates are detached before cancelling, so callbacks
     * stop before the threads shut down. The next getInstance builds a fresh manager.
     */
    public void VoidInserts() {
        Log.i(TAG, "Void Inserts called");
        // Only the static reference is cleared; this object's sockets and foot states are left as
        // they are.
        mInstance = null;
        // Either thread may be null if that foot never connected, so each one is checked on its
        // own.
        for (InsoleThread thread : new InsoleThread[]{leftInsoleThread, rightInsoleThread}) {
            if (thread != null) {
                thread.setDelegate(null);
                thread.cancel();
            }
        }
    }

    /**
     * Sets both feet OFF and opens the two temporary upload streams, ltemporary.csv and
     * rtemporary.csv. It tries the public Downloads directory first and, if that throws
     * FileNotFoundException, the app's internal files directory.
     */
    public InsoleManager(Context c) {
        Log.i(TAG, "InsoleManager called");
        serviceContext = c;
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        leftFootState = FootState.OFF;
        rightFootState = FootState.OFF;

        try {
            File leftExerciseData = new File(Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_DOWNLOADS), "ltemporary.csv");
            File rightExerciseData = new File(Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_DOWNLOADS), "rtemporary.csv");

            leftExerciseDataFile = new FileOutputStream(leftExerciseData);
            rightExerciseDataFile = new FileOutputStream(rightExerciseData);

            // On Android's Linux file system, deleting a file that is open only removes its name,
            // so the stream stays writable while no named file is left behind.
            leftExerciseData.delete();
            rightExerciseData.delete();

            storage = true;

        } catch (FileNotFoundException e) {
            Log.i("Alex's Log", "No external directory available, using internal storage instead");
            // Same two names under the internal files directory, with the same open-then-delete
            // order.
            File leftExerciseData = new File(c.getFilesDir(), "ltemporary.csv");
            File rightExerciseData = new File(c.getFilesDir(), "rtemporary.csv");

            try {
                leftExerciseDataFile = new FileOutputStream(leftExerciseData);
                rightExerciseDataFile = new FileOutputStream(rightExerciseData);

                leftExerciseData.delete();
                rightExerciseData.delete();

                storage = false;

            } catch (FileNotFoundException e1) {
                // If this fails too, one or both streams stay null and storage keeps its default
                // of false.
                e1.printStackTrace();
            }
        }
    }

    //Helper Functions
    public short toUnsigned(byte i) { //the 0xFF mask drops the sign extension
        Log.i(TAG, "toUnsigned - short called");
        // Example: the byte 0xFE, which Java reads as -2, becomes 254. Every result lies in
        // 0..255, so it fits in a short without turning negative.
        return (short) (i & 0xFF);
    }

    /**
     * Same idea for 16 bits: (short) -1 becomes 65535. The checksum loops call only the byte
     * version and build their 16-bit words themselves.
     */
    public int toUnsigned(short i) {
        Log.i(TAG, "toUnsigned - int called");
        return (i & 0xFFFF);
    }

    //Connection Functions

    //connect to left insole
    public int connectToLeftInsert(Context c) {
        Log.i(TAG, "connectToLeftInsert called");
        // The left address is the string saved under the mac_left preference key.
        SharedPreferences sharedPref = c.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        // Returns 3 when Bluetooth is off and 1 when the connection attempt throws IOException. It
        // returns 0 both on success and when the foot was not OFF and nothing was attempted.
        if (!btAdapter.isEnabled()) {
            return 3;
        } else {
            // An active device discovery slows down RFCOMM connection setup, so discovery is
            // stopped before connecting.
            btAdapter.cancelDiscovery();

            // Serial Port Profile UUID, the standard service record for RFCOMM serial links.
            UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            if (leftFootState == FootState.OFF) {
                try {
                    BluetoothDevice tempLeft = btAdapter.getRemoteDevice(sharedPref.getString("com.jallador.RPM2.mac_left", ""));
                    // Below API level 11 an insecure socket is created, otherwise an authenticated
                    // one, both for the same service record.
                    if (Build.VERSION.SDK_INT < 11) {
                        Log.i("Alex's Log", "I'm running this code");
                        btLeftSocket = tempLeft.createInsecureRfcommSocketToServiceRecord(mUUID);
                    } else {
                        btLeftSocket = tempLeft.createRfcommSocketToServiceRecord(mUUID);
                    }
                    // connect blocks until the link is up or throws. On failure the state stays
                    // OFF and no thread is created.
                    btLeftSocket.connect();
                    // The state is set and broadcast before the thread starts, and the thread
                    // receives the connected socket with true marking the left side.
                    leftFootState = FootState.ON;
                    Send_Shoes_Status_To_UI();
                    leftInsoleThread = new InsoleThread(btLeftSocket, true, serviceContext);
                    leftInsoleThread.start();

                } catch (IOException e) {
                    e.printStackTrace();
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Replaces one foot's socket: it closes the current one, dials the saved address again and
     * hands the new socket to that foot's existing thread. Returns false when Bluetooth is off,
     * when connecting throws IOException, or when anything else throws, such as a null socket or
     * thread. The foot state is never changed here.
     */
    public boolean resetInsole(Context c, boolean isLeft) {
        Log.i(TAG, "resetInsole called");
        SharedPreferences sharedPref = c.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        try {
            if (isLeft) {
                // The old socket is closed before the adapter check, so a false return because
                // Bluetooth is off still leaves this foot with a closed socket.
                btLeftSocket.close();
                if (!btAdapter.isEnabled()) {
                    return false;
                } else {
                    btAdapter.cancelDiscovery();
                    try {
                        BluetoothDevice tempLeft = btAdapter.getRemoteDevice(sharedPref.getString("com.jallador.RPM2.mac_left", ""));
                        if (Build.VERSION.SDK_INT < 11) {
                            btLeftSocket = tempLeft.createInsecureRfcommSocketToServiceRecord(mUUID);
                        } else {
                            btLeftSocket = tempLeft.createRfcommSocketToServiceRecord(mUUID);
                        }
                        btLeftSocket.connect();
                        // No new thread is made; the running one is given the new socket.
                        leftInsoleThread.resetInsole(btLeftSocket);

                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                }

            } else {
                // Right side, same steps with the mac_right key.
                btRightSocket.close();
                if (!btAdapter.isEnabled()) {
                    return false;
                } else {
                    btAdapter.cancelDiscovery();
                    try {
                        BluetoothDevice tempRight = btAdapter.getRemoteDevice(sharedPref.getString("com.jallador.RPM2.mac_right", ""));
                        if (Build.VERSION.SDK_INT < 11) {
                            btRightSocket = tempRight.createInsecureRfcommSocketToServiceRecord(mUUID);
                        } else {
                            btRightSocket = tempRight.createRfcommSocketToServiceRecord(mUUID);

                        }
                        btRightSocket.connect();
                        rightInsoleThread.resetInsole(btRightSocket);

                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Right-foot twin of connectToLeftInsert. It uses the mac_right key and passes false as the
     * thread's side flag, and its return codes are the same 3, 1 and 0.
     */
    public int connectToRightInsert(Context c) {
        Log.i(TAG, "connectToRightInset called");
        SharedPreferences sharedPref = c.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        if (!btAdapter.isEnabled()) {
            return 3;
        } else {
            btAdapter.cancelDiscovery();

            UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            if (rightFootState == FootState.OFF) {
                try {
                    BluetoothDevice tempRight = btAdapter.getRemoteDevice(sharedPref.getString("com.jallador.RPM2.mac_right", ""));
                    if (Build.VERSION.SDK_INT < 11) {
                        Log.i("Captain's Log", "I'm running this code");
                        btRightSocket = tempRight.createInsecureRfcommSocketToServiceRecord(mUUID);
                    } else {
                        btRightSocket = tempRight.createRfcommSocketToServiceRecord(mUUID);
                    }
                    btRightSocket.connect();
                    rightFootState = FootState.ON;
                    Send_Shoes_Status_To_UI();
                    rightInsoleThread = new InsoleThread(btRightSocket, false, serviceContext);
                    rightInsoleThread.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Connects left, then right. Any nonzero left result, including 3 for Bluetooth off, becomes
     * 1. A right failure becomes 2, after disconnectFromInserts cancels whatever threads exist and
     * sets both feet OFF again.
     */
    public int connectToInserts(Context c) {
        Log.i(TAG, "connectToInsets called");
        if (connectToLeftInsert(c) != 0) {
            return 1;
        } else if (connectToRightInsert(c) != 0) {
            disconnectFromInserts();
            return 2;
        } else {
            // Each connect method has already broadcast once; this final broadcast reports both
            // feet after the right one is up.
            Send_Shoes_Status_To_UI();
            return 0;
        }
    }

    //Basic Insole Communication
    public void getInsertStatus(boolean leftActive, Context c) {
        Log.i(TAG, "getInsertStatus called");
        // Only sends the request: the reply is not read here and the send result is dropped.
        if (leftActive) {
            sendMsg(c, STATUS_REQUEST, 0, btLeftSocket, 0);
        }
        else {
            sendMsg(c, STATUS_REQUEST, 0, btRightSocket, 0);
        }


    }

    /**
     * Sends to both sockets back to back, so both must be non-null. As in the overload above, no
     * reply is read.
     */
    public void getInsertStatus(Context c) {
        Log.i(TAG, "getInsertStatus called");
        sendMsg(c, STATUS_REQUEST, 0, btLeftSocket, 0);
        sendMsg(c, STATUS_REQUEST, 0, btRightSocket, 0);

    }

    /**
     * Both threads must exist; the return value is always 0.
     */
    public int clearInsertData() {
        Log.i(TAG, "clearInsertData called");
        leftInsoleThread.clearInsoleData();
        rightInsoleThread.clearInsoleData();

        return 0;
    }

    /**
     * Runs only when both feet are ON; in any other state it does nothing. Each foot gets a name
     * frame that sendMsg builds from its saved name, and then each socket is waited on for up to
     * 10000 ms.
     */
    public void changeDeviceNames(Context c) {
        Log.i(TAG, "changeDeviceNames called");
        if ((leftFootState == FootState.ON) && (rightFootState == FootState.ON)) {
            sendMsg(c, CHANGE_DEVICE_NAME, 0, btLeftSocket, 0);
            sendMsg(c, CHANGE_DEVICE_NAME,0, btRightSocket, 0);

            // The CHANGE_DEVICE_NAME_ACK case in receiveMsg waits for input to arrive and then
            // returns 0 without reading it, so the reply bytes remain in the stream.
            receiveMsg(c, CHANGE_DEVICE_NAME_ACK, btLeftSocket, (short) 10000);
            receiveMsg(c, CHANGE_DEVICE_NAME_ACK, btRightSocket, (short) 10000);

        }
    }

    /**
     * Requires both feet ON and returns 3 otherwise. On success it stores the current time in
     * seconds under the epoch key, sends that value to both threads and returns 0.
     */
    public int initializeInserts(Context c) {
        Log.i(TAG, "initializeInserts called");
        if ((leftFootState == FootState.ON) && (rightFootState == FootState.ON)) {
            SharedPreferences sharedPref = c.getSharedPreferences("com.jallador.RPM2", Context
                    .MODE_PRIVATE);
            // apply updates the in-memory preferences at once, so the getLong calls right after it
            // read the value just stored. The INITIALIZE_CMD frame in sendMsg reads the same key.
            sharedPref.edit().putLong("com.jallador.RPM2.epoch", System.currentTimeMillis() / 1000L).apply();
            Log.i("Alex's Log", "sending initialize command");
            // The cast to int keeps the low 32 bits of the seconds count, the same four bytes that
            // the INITIALIZE_CMD frame packs.
            leftInsoleThread.sendInitializeMessage((int) sharedPref.getLong("com.jallador.RPM2.epoch",
                    0), 6);
            rightInsoleThread.sendInitializeMessage((int) sharedPref.getLong("com.jallador.RPM2.epoch",
                    0), 6);
            return 0;
        } else {
            return 3;
        }
    }

    /**
     * Cancels any existing thread but neither nulls the thread fields nor touches the socket
     * fields itself. Setting both states OFF is what lets the connect methods dial again. Always
     * returns 0.
     */
    public int disconnectFromInserts() {
        Log.i(TAG, "disconnectFromInserts called");

        if (leftInsoleThread != null)
            leftInsoleThread.cancel();
        if (rightInsoleThread != null)
            rightInsoleThread.cancel();

        leftFootState = rightFootState = FootState.OFF;
        Send_Shoes_Status_To_UI();
        return 0;
    }

    /**
     * Sends the storage command to the left foot, then the right. A left failure returns 1 before
     * the right command is sent.
     */
    public int storageMode(Context c) {
        Log.i(TAG, "storageMode called");
        if (sendMsg(c, STORAGE_CMD_MSG, 0, btLeftSocket, 0) != 0){
            Log.i("Captain's Log", "left insert: error on sending of sleep_cmd_msg");
            return 1;
        }
        if (sendMsg(c, STORAGE_CMD_MSG, 0, btRightSocket, 0) != 0) {
            Log.i("Captain's Log", "right insert: error on sending of sleep_cmd_msg");
            return 1;
        }

        return 0;
    }

    /**
     * Any nonzero result from the thread marks that foot OFF and broadcasts the change. The code
     * is returned unchanged, with 0 meaning success.
     */
    public int sendGetStreamingData(boolean left) {
        Log.i(TAG, "sendGetStramingData called");
        int err;

        if (left) {
            err = leftInsoleThread.sendNewStreamingData();
        } else {
            err = rightInsoleThread.sendNewStreamingData();
        }

        if (err != 0) {
            if (left) leftFootState = FootState.OFF;
            else rightFootState = FootState.OFF;
            Send_Shoes_Status_To_UI();
        }

        return err;
    }

    /**
     * Each foot must be ON or RECORDING; otherwise 1 is returned and nothing is sent. The start
     * time in seconds is saved under epochStartTime, both threads get the exercise type with 250
     * as the second argument, and both feet become RECORDING, which the UI broadcast reports as 3.
     */
    public int startStreaming(Context c, int type) {
        Log.i(TAG, "startStreaming called");
        if ((leftFootState != FootState.ON && leftFootState != FootState.RECORDING) || (rightFootState
                != FootState.ON && rightFootState != FootState.RECORDING)) return 1;
        else {
            SharedPreferences sharedPref = c.getSharedPreferences("com.jallador.RPM2", Context
                    .MODE_PRIVATE);
            sharedPref.edit().putLong("com.jallador.RPM2.epochStartTime", System.currentTimeMillis() / 1000L)
                    .apply();
            leftInsoleThread.sendStartExerciseMessage(type, 250);
            rightInsoleThread.sendStartExerciseMessage(type, 250);
            leftFootState = FootState.RECORDING;
            rightFootState = FootState.RECORDING;

            Send_Shoes_Status_To_UI();

            return 0;
        }

    }

    //Data Application Layer Communication

    public void setDelegate(Context c, InsoleCallbacks cb) {
        Log.i(TAG, "setDelegate called");
        c.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        // The method returns as soon as the left thread is missing, so the right thread gets the
        // delegate only when the left one exists too.
        if (leftInsoleThread == null) return;
        leftInsoleThread.setDelegate(cb);

        if (rightInsoleThread == null) return;
        rightInsoleThread.setDelegate(cb);

    }

    /**
     * Same state checks and start-time key as startStreaming; the concatenation gives
     * com.jallador.RPM2.epochStartTime. Here both threads get 0 as the second argument, and the
     * states are set to RECORDING before the commands are sent.
     */
    public int startRecording(Context c, int type) {
        Log.i(TAG, "startRecording called");
        if ((leftFootState != FootState.ON && leftFootState != FootState.RECORDING) || (rightFootState
                != FootState.ON && rightFootState != FootState.RECORDING)) return 1;
        else {
            SharedPreferences sharedPref = c.getSharedPreferences("com.jallador.RPM2", Context
                    .MODE_PRIVATE);
            sharedPref.edit().putLong("com.jallador.RPM2" + ".epochStartTime", System.currentTimeMillis() /
                    1000L).apply();
            leftFootState = FootState.RECORDING;
            rightFootState = FootState.RECORDING;

            leftInsoleThread.sendStartExerciseMessage(type, 0);
            rightInsoleThread.sendStartExerciseMessage(type, 0);

            Send_Shoes_Status_To_UI();
            return 0;
        }

    }

    /**
     * Sends the force request only when each foot is ON or RECORDING; otherwise nothing happens.
     * Replies are not read here, and the result is always 0.
     */
    public int getForceValues() {
        Log.i(TAG, "getForceValues");
        if ((leftFootState == FootState.ON || leftFootState == FootState.RECORDING) && (rightFootState
                == FootState.ON || rightFootState == FootState.RECORDING)) {

            leftInsoleThread.sendForceValuesRequest();
            rightInsoleThread.sendForceValuesRequest();

        }

        return 0;


    }


    /**
     * Sends stop to both threads without checking state. The foot states stay RECORDING, so a
     * later startRecording or startStreaming still passes its state check.
     */
    public int stopRecording() {
        Log.i(TAG, "stopRecording called");
        leftInsoleThread.sendStopExerciseMessage();
        rightInsoleThread.sendStopExerciseMessage();

        return 0;
    }

    /**
     * Sends the log-upload command to the chosen foot's thread, which must exist.
     */
    public void beginLogDownload(boolean left) {
        Log.i(TAG, "beginLogDownload called");
        if (left) leftInsoleThread.sendUploadSensorLogCommand();
        else rightInsoleThread.sendUploadSensorLogCommand();
    }

    /**
     * Sends the data-upload command rather than the log-upload one, with the same side rule.
     */
    public void beginDataDownload(boolean left) {
        Log.i(TAG, "beginDataDownload called");
        if (left) leftInsoleThread.sendUploadSensorDataCommand();
        else rightInsoleThread.sendUploadSensorDataCommand();
    }

    /**
     * When the demo preference is false, the log-upload request goes to the chosen foot's thread.
     */
    public void requestLogDownload(Context c, boolean left) {
        Log.i(TAG, "requestLodDownload called");
        SharedPreferences sharedPref = c.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        //In demo mode nothing is requested from the insoles
        if (sharedPref.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            return;
        } else {
            if (left) leftInsoleThread.sendUploadSensorLogRequest();
            else rightInsoleThread.sendUploadSensorLogRequest();
        }
    }

    /**
     * Data-upload counterpart of requestLogDownload, with the same demo check.
     */
    public void requestDownload(Context c, boolean left) {
        Log.i(TAG, "requestDownload called");
        SharedPreferences sharedPref = c.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        //In demo mode nothing is requested from the insoles
        if (sharedPref.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            return;
        } else {
            if (left) leftInsoleThread.sendUploadSensorDataRequest();
            else rightInsoleThread.sendUploadSensorDataRequest();
        }
    }

    /**
     * Runs a whole upload synchronously on socket b and returns the CSV files built from it. The
     * left flag chooses the size field, file names and stream, while receiveMsg chooses them by
     * comparing b with btLeftSocket, so the two must agree. Returns null on a malformed record, on
     * a receive error during the data phase or on a failed final ack. Returns an empty list when
     * an earlier step fails or the size is 0, and a partial list after an IOException.
     */
    public ArrayList<File> getExerciseData(Context c, BluetoothSocket b, boolean left) {
            /*
            Message sequence of an upload:
            1. send upload sensor data request (14)
            2. receive upload sensor data request response (15)
            3. send upload sensor data command (16)
            4. receive upload data messages (17) until the reported size has arrived
            5. send upload data message ack (43) and receive upload complete (42)
             */
        Log.i(TAG, "getExerciseData called");
        SharedPreferences sharedPref = c.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        // Reusable buffers: one byte for a block's type, four for its byte count and 49 for one
        // sample record. Each is flipped after a read, so its position is back at 0 for the next
        // read into it.
        ByteBuffer in = ByteBuffer.allocate(1);
        ByteBuffer idc = ByteBuffer.allocate(4);
        ByteBuffer tempLine = ByteBuffer.allocate(49);

        ArrayList<File> fileList = new ArrayList<>();

        // A failed send skips straight to the end and returns the empty list.
        if (sendMsg(c, UPLOAD_SENSOR_DATA_REQ, 0, b, 0) == 0) {
            // A 0 reply means the response frame passed its checks and carried a zero status; that
            // also stored this foot's reported size, which is read next.
            short reqResp = receiveMsg(c, UPLOAD_SENSOR_DATA_REQ_RESP, b, (short) 5000);
            Log.i("Alex's Log", "got the receive");
            if (reqResp == 0) {
                int size = 0;
                if (left) size = leftExerciseDataSize;
                else size = rightExerciseDataSize;

                // A reported size of 0 only logs and returns the empty list.
                if (size > 0) {
                    Log.i("Alex's Log", "Upload started...");
                    String fileName;
                    // Fixed names without an extension, so each upload overwrites the previous one
                    // for the same foot.
                    if (left)
                        fileName = "rpm2_exercise_data_file_left";
                    else
                        fileName = "rpm2_exercise_data_file_right";

                    try {
                        File exerciseDataFile;
                        if (storage) {
                            exerciseDataFile = new File(Environment.getExternalStoragePublicDirectory(Environment
                                    .DIRECTORY_DOWNLOADS),
                                    fileName);
                        } else {
                            exerciseDataFile = new File(serviceContext.getFilesDir(), fileName);
                        }

                        // From here on, every upload read that receiveMsg writes for this socket
                        // lands in exerciseDataFile.
                        if (left) {
                            leftExerciseDataFile = new FileOutputStream(exerciseDataFile, false);
                        } else {
                            rightExerciseDataFile = new FileOutputStream(exerciseDataFile, false);
                        }

                        // Counts every byte the receive calls return, frame headers included,
                        // because receiveMsg returns the size of each raw read. With reads of
                        // 2304, 2304 and 5202 bytes the total reaches 9810.
                        int totalLineCount = 0;
                        if (sendMsg(c, UPLOAD_SENSOR_DATA_CMD, 0, b, 0) == 0) {
                            short received;
                            // A positive value is a byte count; 0 or less is a timeout or error
                            // and ends the loop.
                            while ((received = receiveMsg(c, UPLOAD_DATA_MSG, b, (short) 5000)) > 0) {
                                totalLineCount = totalLineCount + received;
                                // Only an exact match starts parsing. A total that passes size
                                // without matching keeps the loop receiving until a read fails.
                                if (totalLineCount == size) {
                                    // Closing flushes the stream, so the channel opened next sees
                                    // every byte.
                                    if (left) leftExerciseDataFile.close();
                                    else rightExerciseDataFile.close();

                                    Log.i(TAG, "File: " + exerciseDataFile.getAbsolutePath());
                                    FileInputStream fi = null;

                                    fi = new FileInputStream(exerciseDataFile);
                                    // A FileChannel gives absolute positioning, which the
                                    // backwards walk through the blocks relies on.
                                    FileChannel insoleData = fi.getChannel();

                                    long fileSize = insoleData.size();
                                    Log.v(TAG, "Log File: File Size: " + fileSize);

                                    // Counts how much of size has been consumed; each block
                                    // accounts for its data plus its 5-byte trailer.
                                    int bytes_read_so_far = 0;
                                    // Numbers this call's CSV files from 1. Because blocks are
                                    // taken from the end of the file, file 1 holds the last block
                                    // received.
                                    short csv_counter = 0;


                                    Log.v(TAG, "Log File: Exercise Data Size: " + size);

                                    //Records are read from the end of the file: each one ends with a
                                    //4-byte data count followed by the type byte 14
                                    while (bytes_read_so_far < size) {

                                        // A trailer needs 5 bytes. Anything shorter stores error
                                        // code 14 and returns null, which leaves any CSV files
                                        // this call already wrote out of the result.
                                        if (fileSize < 5L) {
                                            sharedPref.edit().putInt("com.jallador.RPM2.errorcode", 14).apply();
                                            fi.close();
                                            return null;
                                        }

                                        // The last byte before the current end must be 14; any
                                        // other value is handled the same way as a file that is
                                        // too short.
                                        insoleData.position(fileSize - 1);
                                        insoleData.read(in);
                                        in.flip();
                                        short msg_type = toUnsigned(in.get(0));

                                        if (msg_type != 14) {
                                            sharedPref.edit().putInt("com.jallador.RPM2.errorcode", 14).apply();
                                            fi.close();
                                            return null;
                                        }

                                        Log.v(TAG, "Log File: Exercise ID: " + msg_type);

                                        // The four bytes before the type byte are the block's data
                                        // count, little-endian: bytes 0x24, 0x13, 0x00, 0x00 give
                                        // 0x1324, which is 4900, or one hundred 49-byte records.
                                        insoleData.position(fileSize - 5);
                                        insoleData.read(idc);
                                        idc.flip();
                                        int exercise_id_data_count = toUnsigned(idc.get(0));
                                        exercise_id_data_count += toUnsigned(idc.get(1)) << 8;
                                        exercise_id_data_count += toUnsigned(idc.get(2)) << 16;
                                        // A high byte of 0x80 or more makes the result negative,
                                        // which the range check next rejects.
                                        exercise_id_data_count += toUnsigned(idc.get(3)) << 24;

                                        Log.v(TAG, "Log File: Exercise ID Data Count: " + exercise_id_data_count);

                                        // The count must fit in the bytes before the trailer. A
                                        // negative or larger count stores error code 14 and
                                        // returns null.
                                        if (exercise_id_data_count < 0 || exercise_id_data_count > fileSize - 5L) {
                                            sharedPref.edit().putInt("com.jallador.RPM2.errorcode", 14).apply();
                                            fi.close();
                                            return null;
                                        }

                                        Log.v(TAG, "Log File: position: " + (fileSize - 5L - exercise_id_data_count));

                                        csv_counter += 1;
                                        File insoleDataCSVFile;
                                        if (storage) {
                                            // Names are rpm2-, then the side letter, then the
                                            // counter, so the left foot's files are rpm2-l1.csv,
                                            // rpm2-l2.csv and so on, in the same directory as the
                                            // upload file.
                                            insoleDataCSVFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "rpm2-" + (left ? "l" : "r") + csv_counter + ".csv");
                                        } else {
                                            insoleDataCSVFile = new File(serviceContext.getFilesDir(), "rpm2-" + (left ? "l" : "r") + csv_counter + ".csv");
                                        }

                                        // Each CSV file is overwritten, not appended to, and
                                        // starts with the remote device's MAC address and a column
                                        // header line.
                                        FileOutputStream out = new FileOutputStream(insoleDataCSVFile, false);
                                        String device_address = b.getRemoteDevice().getAddress();
                                        String add_line = "MAC Address: " + device_address + "\n";
                                        out.write(add_line.getBytes());
                                        add_line = "Time Stamp, F1, F2, F3, F4, GyroX, GyroY, GyroZ, AccelX, AccelY, AccelZ\n";
                                        out.write(add_line.getBytes());
                                        Log.v(TAG, "Log File: Created");

                                        int local_bytes_read = 0;
                                        while (local_bytes_read < exercise_id_data_count){
                                            // Each record is read at an absolute position counted
                                            // from the block's start, fileSize - 5 - count, so the
                                            // channel's previous position does not matter.
                                            insoleData.position(fileSize - 5L - exercise_id_data_count + local_bytes_read);
                                            insoleData.read(tempLine);
                                            tempLine.flip();

                                            // Record layout as read here: byte 0 is skipped, bytes
                                            // 1 to 4 are a little-endian time stamp, bytes 5 to 12
                                            // are four 16-bit forces, bytes 13 to 36 are six
                                            // 32-bit gyro and accelerometer values, and bytes 37
                                            // to 48 are not used. Bytes 0x10, 0x27, 0x00, 0x00
                                            // give the time stamp 10000.
                                            int time_stamp = toUnsigned(tempLine.get(1))
                                                    | toUnsigned(tempLine.get(2)) << 8
                                                    | toUnsigned(tempLine.get(3)) << 16
                                                    | toUnsigned(tempLine.get(4)) << 24;

                                            // Both bytes are masked, so each force lies in
                                            // 0..65535 and is never negative.
                                            int F1 = toUnsigned(tempLine.get(5)) | toUnsigned(tempLine.get(6)) << 8;

                                            int F2 = toUnsigned(tempLine.get(7)) | toUnsigned(tempLine.get(8)) << 8;

                                            int F3 = toUnsigned(tempLine.get(9)) | toUnsigned(tempLine.get(10)) << 8;

                                            int F4 = toUnsigned(tempLine.get(11)) | toUnsigned(tempLine.get(12)) << 8;

                                            // A 32-bit value whose top byte is 0x80 or more comes
                                            // out negative and is written to the CSV that way.
                                            int Gyro_X = toUnsigned(tempLine.get(13)) |
                                                    toUnsigned(tempLine.get(14)) << 8 |
                                                    toUnsigned(tempLine.get(15)) << 16 |
                                                    toUnsigned(tempLine.get(16)) << 24;

                                            int Gyro_Y = toUnsigned(tempLine.get(17)) |
                                                    toUnsigned(tempLine.get(18)) << 8 |
                                                    toUnsigned(tempLine.get(19)) << 16 |
                                                    toUnsigned(tempLine.get(20)) << 24;

                                            int Gyro_Z = toUnsigned(tempLine.get(21)) |
                                                    toUnsigned(tempLine.get(22)) << 8 |
                                                    toUnsigned(tempLine.get(23)) << 16 |
                                                    toUnsigned(tempLine.get(24)) << 24;

                                            int Accel_X = toUnsigned(tempLine.get(25)) |
                                                    toUnsigned(tempLine.get(26)) << 8 |
                                                    toUnsigned(tempLine.get(27)) << 16 |
                                                    toUnsigned(tempLine.get(28)) << 24;

                                            int Accel_Y = toUnsigned(tempLine.get(29)) |
                                                    toUnsigned(tempLine.get(30)) << 8 |
                                                    toUnsigned(tempLine.get(31)) << 16 |
                                                    toUnsigned(tempLine.get(32)) << 24;

                                            int Accel_Z = toUnsigned(tempLine.get(33)) |
                                                    toUnsigned(tempLine.get(34)) << 8 |
                                                    toUnsigned(tempLine.get(35)) << 16 |
                                                    toUnsigned(tempLine.get(36)) << 24;

                                            // With a count of 4900 the loop runs 100 times. A
                                            // count that is not a multiple of 49 leaves
                                            // local_bytes_read past the count after the last pass.
                                            local_bytes_read += 49;

                                            String line = Integer.toString(time_stamp) + ", "
                                                    + Integer.toString(F1) + ", "
                                                    + Integer.toString(F2) + ", "
                                                    + Integer.toString(F3) + ", "
                                                    + Integer.toString(F4) + ", "
                                                    + Integer.toString(Gyro_X) + ", "
                                                    + Integer.toString(Gyro_Y) + ", "
                                                    + Integer.toString(Gyro_Z) + ", "
                                                    + Integer.toString(Accel_X) + ", "
                                                    + Integer.toString(Accel_Y) + ", "
                                                    + Integer.toString(Accel_Z) + "\n";

                                            out.write(line.getBytes());

                                        }

                                        out.close();
                                        fileList.add(insoleDataCSVFile);

                                        // Example: two blocks of 4900 bytes add 4905 each, so a
                                        // reported size of 9810 ends the outer loop after the
                                        // second block.
                                        bytes_read_so_far += 5 + exercise_id_data_count;
                                        //continue from the last read line position, stepped back by the data count
                                        fileSize = fileSize - 5L - exercise_id_data_count + local_bytes_read - exercise_id_data_count;

                                    }

                                    Log.v(TAG, "Log File: File Created! ");
                                    // The channel and stream are closed before the final
                                    // handshake.
                                    insoleData.close();
                                    fi.close();

                                    // cnt 0 sends the ack form of the message. If that send fails,
                                    // null is returned even though the CSV files were written.
                                    if (sendMsg(c, UPLOAD_DATA_MSG_ACK, 0, b, 0) == 0) {
                                        // If the complete message is not received as expected, the
                                        // files are still returned after logging.
                                        if (receiveMsg(c, UPLOAD_COMPLETE_MSG, b, (short) 10000) == 0) {
                                            Log.v(TAG, "Upload Complete for Insert1! ");
                                        } else {
                                            Log.v("Alex's Log", "Upload complete message receive error!");
                                            return fileList;
                                        }
                                    } else {
                                        Log.v("Alex's Log", "Upload data msg ac send error!");
                                        return null;
                                    }

                                    return fileList;

                                }
                            }

                            // Reached when a receive returned 0 or less before the total matched
                            // size; the upload stream is closed and null is returned.
                            Log.i("Alex's Log", "Upload data msg receive error!");
                            if (left) leftExerciseDataFile.close();
                            else rightExerciseDataFile.close();

                            return null;

                        } else Log.v("Alex's Log", "Upload sensor data command send failed!");


                    } catch (IOException e) {
                        // Any IOException from opening, reading or writing files ends up here and
                        // falls through to return the files collected so far.
                        Log.v("Alex's Log", "Error opening/closing file");
                    }
                } else Log.v("Alex's Log", "There is no data to upload!");

            } else Log.v("Alex's Log", "Upload data req resp receive error!");

        } else Log.v("Alex's Log", "Upload data req send failed!");

        // Every earlier failure branch ends here with the list as built so far, which is empty
        // unless an IOException cut parsing short.
        return fileList;
    }

    /**
     * Returns how many bytes one read took from the chosen socket, up to 268; the bytes themselves
     * are discarded. Negative values come from the wait in receiveMsg, and a failed read gives 0.
     */
    public int receiveStreamingData(Context c, boolean left) {
        Log.i(TAG, "receiveStreamingData called");
        int size = 0;

        if (left)
            size = receiveMsg(c, STREAMING_DATA_RESP, btLeftSocket, (short) 5000);
        else
            size = receiveMsg(c, STREAMING_DATA_RESP, btRightSocket, (short) 5000);

        return size;
    }

    //Builds the command message, fills in its checksum and writes it to the socket
    private short sendMsg(Context c, int msg, int cnt, BluetoothSocket socket, int sendType){
        // Returns 0 after a successful write and -1 when the write throws. A msg value with no
        // case writes nothing and still returns 0. cnt is used only as byte 12 of
        // UPLOAD_DATA_MSG_ACK and in the force request's logging, and sendType only as byte 13 of
        // START_EXERCISE_CMD.
        Log.i(TAG, "sendMsg called");
        SharedPreferences sharedPref = c.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        // Every frame shares one layout: bytes 0 to 3 are zero, bytes 4 and 5 hold the total
        // length, bytes 6 and 7 the checksum and bytes 8 and 9 the type word, all little-endian,
        // followed by any payload. The checksum is computed while bytes 6 and 7 are still zero,
        // which is what the receive cases expect.
        switch (msg) {
            case INITIALIZE_CMD:
                // 16 bytes: bytes 10 and 11 hold the word 2, and bytes 12 to 15 hold the low four
                // bytes of the saved epoch seconds, least significant first.
                byte[] init_cmd_msg = new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x10, 0x00, 0x00, 0x00,
                        0x1A, 0x00, 0x02, 0x00,
                        (byte)(sharedPref.getLong("com.jallador.RPM2"
                                + ".epoch", 0) & 0xFF),
                        (byte)((sharedPref.getLong("com.jallador.RPM2"
                                + ".epoch", 0)>> 8) & 0XFF),
                        (byte)((sharedPref.getLong("com.jallador.RPM2"
                                + ".epoch", 0) >> 16) & 0XFF),
                        (byte)((sharedPref.getLong("com.jallador.RPM2"
                                + ".epoch", 0)>> 24) & 0XFF)};

                int index = 0;
                int sum = 0;
                short word = 0;

                // Each pass reads two bytes as a little-endian word. Because word is a short,
                // words of 0x8000 or more turn negative, but that shifts ~word by a multiple of
                // 65536 and leaves the low 16 bits of the result unchanged. Those bits always
                // equal the sum of the unsigned words plus the word count minus 1.
                while (index < 8) {
                    word = toUnsigned(init_cmd_msg[2 * index]);
                    word |= (toUnsigned(init_cmd_msg[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;

                }

                // Only the low 16 bits of the complemented sum go into bytes 6 and 7, low byte
                // first.
                sum = ~sum;

                init_cmd_msg[6] = (byte)(sum & 0XFF);
                init_cmd_msg[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(init_cmd_msg, 0, 16);
                    Log.v(TAG, "Initialize Cmd Sent");
                    // break leads to the shared return of 0 after the switch.
                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

            // 12-byte request with type 0x0E and no payload; six words are summed.
            case UPLOAD_SENSOR_DATA_REQ:
                byte[] upload_data_req = new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x0C, 0x00, 0x00, 0x00,
                        0x0E, 0x00, 0x00, 0x00};

                index = 0;
                sum = 0;
                word = 0;

                while (index < 6) {
                    word = toUnsigned(upload_data_req[2 * index]);
                    word |= (toUnsigned(upload_data_req[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;

                }

                sum = ~sum;

                upload_data_req[6] = (byte)(sum & 0XFF);
                upload_data_req[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(upload_data_req, 0, 12);
                    Log.v(TAG, "Upload Data Request Sent");
                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

            // Type 0x10; otherwise the same shape as the request above.
            case UPLOAD_SENSOR_DATA_CMD:
                byte[] upload_cmd_msg = new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x0C, 0x00, 0x00, 0x00,
                        0x10, 0x00, 0x00, 0x00};

                index = 0;
                sum = 0;
                word = 0;

                while (index < 6) {
                    word = toUnsigned(upload_cmd_msg[2 * index]);
                    word |= (toUnsigned(upload_cmd_msg[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;

                }

                sum = ~sum;

                upload_cmd_msg[6] = (byte)(sum & 0XFF);
                upload_cmd_msg[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(upload_cmd_msg, 0, 12);
                    Log.v(TAG, "Upload Sensor Data Cmd Sent");
                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

            // The length field says 13 and 13 bytes are written. The 14th array byte is a zero pad
            // that completes the seventh checksum word. cnt lands in byte 12 as its low byte: 0
            // for an ack, and -1 as 0xFF for a nack.
            case UPLOAD_DATA_MSG_ACK:
                byte[] upload_data_msg_ack = new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x0D, 0x00, 0x00, 0x00,
                        0x2B, 0x00, 0x00, 0x00,
                        (byte) cnt, 0x00};

                index = 0;
                sum = 0;
                word = 0;

                while (index < 7) {
                    word = toUnsigned(upload_data_msg_ack[2 * index]);
                    word |= toUnsigned(upload_data_msg_ack[(2 * index) + 1]) << 8;

                    sum += ~word;
                    index += 1;
                }

                sum = ~sum;

                upload_data_msg_ack[6] = (byte)(sum & 0XFF);
                upload_data_msg_ack[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(upload_data_msg_ack, 0, 13);
                    if (cnt == 0x0) {
                        Log.v(TAG, "Upload Data Msg Ack Sent");
                    } else if (cnt == -1) {
                        Log.v(TAG, "Upload Data Msg Nack Sent");
                    }

                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

            // Type 0x0C, no payload.
            case STOP_EXERCISE_CMD:
                byte[] stop_cmd_msg = new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x0C, 0x00, 0x00, 0x00,
                        0x0C, 0x00, 0x00, 0x00};

                index = 0;
                sum = 0;
                word = 0;

                while (index < 6) {
                    word = toUnsigned(stop_cmd_msg[2 * index]);
                    word |= (toUnsigned(stop_cmd_msg[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;

                }

                sum = ~sum;

                stop_cmd_msg[6] = (byte)(sum & 0XFF);
                stop_cmd_msg[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(stop_cmd_msg, 0, 12);
                    Log.v(TAG, "Stop Exercise Cmd Sent");
                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

            case STATUS_REQUEST:
                byte[] status_req = new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x0C, 0x00, 0x00, 0x00,
                        0x1C, 0x00, 0x00, 0x00};

                index = 0;
                sum = 0;
                word = 0;


                while (index < 6) {
                    word = toUnsigned(status_req[2 * index]);
                    word |= (toUnsigned(status_req[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;
                }

                // Worked example: the words add to 0x0C + 0x1C = 40 over 6 words, sum ends at -46
                // and ~sum is 45, so bytes 6 and 7 become 0x2D and 0x00.
                sum = ~sum;

                status_req[6] = (byte)(sum & 0XFF);
                status_req[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(status_req, 0, 12);

                    break;

                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }

            // Length 14 with type 0x06; byte 12 is the constant 0x0E and byte 13 is the low byte
            // of sendType.
            case START_EXERCISE_CMD:
                byte[] start_cmd_msg = new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x0E, 0x00, 0x00, 0x00,
                        0x06, 0x00, 0x00, 0x00,
                        0x0E, (byte) sendType};

                index = 0;
                sum = 0;
                word = 0;

                while (index < 7) {
                    word = toUnsigned(start_cmd_msg[2 * index]);
                    word |= (toUnsigned(start_cmd_msg[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;

                }

                sum = ~sum;

                start_cmd_msg[6] = (byte)(sum & 0XFF);
                start_cmd_msg[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(start_cmd_msg, 0, 14);
                    Log.v(TAG, "Start Exercise Cmd Sent");
                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

            // Same 14-byte shape and type as the start command, but with fixed values: 0xFA (250)
            // in byte 10, 0x0E in byte 12 and 0x64 (100) in byte 13.
            case START_STREAMING_CMD:
                byte[] start_stream_msg = new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x0E, 0x00, 0x00, 0x00,
                        0x06, 0x00, (byte)0xFA, 0x00,
                        0x0E, 0x64};

                index = 0;
                sum = 0;
                word = 0;

                while (index < 7) {
                    word = toUnsigned(start_stream_msg[2 * index]);
                    word |= (toUnsigned(start_stream_msg[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;

                }

                sum = ~sum;

                start_stream_msg[6] = (byte)(sum & 0XFF);
                start_stream_msg[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(start_stream_msg, 0, 14);
                    Log.v(TAG, "Start Exercise Cmd Sent");
                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

            // Type 0x32, no payload.
            case ERROR_REQUEST:
                byte[] error_request = new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x0C, 0x00, 0x00, 0x00,
                        0x32, 0x00, 0x00, 0x00};

                index = 0;
                sum = 0;
                word = 0;

                while (index < 6) {
                    word = toUnsigned(error_request[2 * index]);
                    word |= (toUnsigned(error_request[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;

                }

                sum = ~sum;

                error_request[6] = (byte)(sum & 0XFF);
                error_request[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(error_request, 0, 12);
                    Log.v(TAG, "Error Request Cmd Sent");
                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

            case CHANGE_DEVICE_NAME:

                String insole_name;
                // The name is chosen by socket identity: the saved left name for btLeftSocket, the
                // saved right name for any other socket, with fixed defaults when nothing is
                // saved.
                if (socket == btLeftSocket) insole_name = sharedPref.getString("com.jallador.RPM2.leftInsoleName", "LeftInsole");
                else insole_name = sharedPref.getString("com.jallador.RPM2.rightInsoleName", "RightInsole");

                // At most 16 characters are kept and then trimmed. An even character count gets a
                // trailing space, so the count is always odd: LeftInsole has 10 characters and
                // becomes LeftInsole plus a space, 11.
                if (insole_name.length() > 16) {
                    insole_name = insole_name.substring(0,16);
                }

                insole_name = insole_name.trim();

                if (((insole_name.length() % 2) == 0)) {
                    insole_name = insole_name + " ";

                }

                Log.i(TAG, "changing the device name to " + insole_name);

                byte [] name;
                // UTF-8 bytes can outnumber the characters, so len, not the character count,
                // drives the frame layout.
                name = insole_name.getBytes(StandardCharsets.UTF_8);

                int len = name.length;

                // At least 30 bytes: the 12-byte header, the encoded name (up to 17 single-byte
                // characters, 16 plus the added space, or more bytes for other letters), the
                // terminator and a pad byte.
                byte[] name_msg = new byte[Math.max(30, len + 12 + 2)];


                name_msg[0] = (byte) 0x00;
                name_msg[1] = (byte) 0x00;
                name_msg[2] = (byte) 0x00;
                name_msg[3] = (byte) 0x00;

                name_msg[4] = (byte) (len + 12 + 1); //length is the sum of the header size + payload lengths

                name_msg[5] = (byte) 0x00;
                name_msg[6] = (byte) 0x00;
                name_msg[7] = (byte) 0x00;

                name_msg[8] = (byte) 0x2C;

                name_msg[9] = (byte) 0x00;
                name_msg[10] = (byte) 0x00;
                name_msg[11] = (byte) 0x00;

                for (int j = 0; j < len; j++) {
                    name_msg[j + 12] = name[j];
                }
                // The terminator follows the name. When len is even, as can happen with multi-byte
                // characters, a zero pad follows it so the frame ends on a whole word.
                name_msg[len + 12] = (byte) 0x00;

                if (len % 2 == 0) name_msg[len + 13] = (byte) 0x00;

                int total;
                if ((len % 2) == 0) {
                    total = len + 2; //checksum covers the payload padded to whole 16-bit words
                } else total = len + 1;

                // Worked for the 11-byte LeftInsole name: total is 11 + 1 + 12 = 24, the length
                // byte also says 24, and 12 words are summed. With an even len the length byte
                // stays at len + 13 while total becomes len + 14.
                total +=  12;

                Log.i(TAG, "Total number of bytes: " + total);

                index = 0;

                sum = 0;
                word = 0;

                while (index < (total/2)) {
                    word = toUnsigned(name_msg[2 * index]);
                    word |= (toUnsigned(name_msg[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;

                }

                sum = ~sum;

                name_msg[6] = (byte)(sum & 0XFF);
                name_msg[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(name_msg, 0, total);
                    // This case returns directly instead of breaking; the result is the same 0.
                    return 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

            // Type 0x28, no payload.
            case FORCE_VALUES_REQUEST:

                byte[] force_cmd_msg = new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x0C, 0x00, 0x00, 0x00,
                        0x28, 0x00, 0x00, 0x00};

                index = 0;
                sum = 0;
                word = 0;


                while (index < 6) {
                    word = toUnsigned(force_cmd_msg[2 * index]);
                    word |= (toUnsigned(force_cmd_msg[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;
                }

                sum = ~sum;

                force_cmd_msg[6] = (byte)(sum & 0XFF);
                force_cmd_msg[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(force_cmd_msg, 0, 12);

                    if (cnt == 0) {
                        Log.v(TAG, "Force Values request Sent");
                    } else if (cnt == -1) {
                        Log.v(TAG, "Force Values request Sent");
                    }

                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

            // Type 0x1E, no payload.
            case STORAGE_CMD_MSG:
                byte[] storage_cmd_msg = new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x0C, 0x00, 0x00, 0x00,
                        0x1E, 0x00, 0x00, 0x00};

                index = 0;
                sum = 0;
                word = 0;

                while (index < 6) {
                    word = toUnsigned(storage_cmd_msg[2 * index]);
                    word |= (toUnsigned(storage_cmd_msg[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;

                }

                sum = ~sum;

                storage_cmd_msg[6] = (byte)(sum & 0XFF);
                storage_cmd_msg[7] = (byte)((sum >> 8) & 0xFF);

                try {
                    socket.getOutputStream().write(storage_cmd_msg, 0, 12);
                    Log.v(TAG, "Storage Mode Cmd Sent");
                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

            // 16 bytes with type 0x34 and four fixed payload bytes, summed as eight words.
            case SIM_ERRORS:
                byte[] simErrors = {0x00, 0x00, 0x00, 0x00,
                        0x10, 0x00, 0x00, 0x00,
                        0x34, 0x00, 0x00, 0x00,
                        0x03, 0x01, 0x02, 0x03};

                index = 0;
                sum = 0;
                word = 0;

                while (index < 8) {
                    word = toUnsigned(simErrors[2 * index]);
                    word |= (toUnsigned(simErrors[(2 * index) + 1])<<8);

                    sum += ~word;
                    index += 1;

                }

                sum = ~sum;

                simErrors[6] = (byte)(sum & 0XFF);
                simErrors[7] = (byte)((sum >> 8) & 0XFF);

                try {
                    socket.getOutputStream().write(simErrors, 0, 16);
                    Log.v(TAG, "Simulate Error Cmd Sent");
                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

        }

        // Reached after every break and by any msg value that has no case.
        return 0;

    }

    /**
     * Waits for input on b, then reads and checks one reply of the expected kind. The wait returns
     * -6 on timeout, -7 if available throws and -8 if the sleep is interrupted. Checked replies
     * return 0 when valid, -1 if the read throws, -2 at end of stream, -3 for the wrong type or
     * length, -4 for a checksum mismatch and -5 for a nonzero status; the data cases return byte
     * counts instead.
     */
    private short receiveMsg (Context c, int expMsg, BluetoothSocket b, short timeout) {
        Log.i(TAG, "reciecveMsg called");
        SharedPreferences sharedPref = c.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        //Wait until data arrives or the timeout passes
        int delay = 0;
        try {
            // Polls every 10 ms, so a 5000 ms timeout allows 500 polls.
            while ((b.getInputStream().available() == 0) && (delay < timeout)) {
                delay += 10;
                delay = (short) delay;
                Thread.sleep(10);
            }

            // The loop stops once delay reaches timeout. Callers here pass multiples of 10, so
            // delay lands exactly on timeout and this equality holds.
            if (timeout == delay) {
                Log.e("Alex's Log", "Timed out on receive");
                return -6;
            }

            //The input buffer now has data in it to read...
        } catch (IOException e) {
            return -7;
        } catch (InterruptedException e) {
            return -8;
        }

        switch (expMsg) {
            case STATUS_REQUEST_RESP: //Message Type = 29
                // 20-byte reply with length 0x14 and type 0x1D. It is read with a single call, so
                // fewer bytes than asked for may arrive; the buffer is zeroed first, so any
                // missing bytes read as 0.
                byte[] status_request_resp_msg = new byte [20];

                for (int i = 0; i < 20; i++) {
                    status_request_resp_msg[i] = 0x00;
                }
                int bytes_read = 0;
                try {
                    bytes_read = b.getInputStream().read(status_request_resp_msg, 0, 20);

                } catch (IOException e) {
                    return -1;
                }

                if (bytes_read == -1) {
                    return -2;
                }

                // The bytes are combined without masking, which gives the plain little-endian
                // value for the small type and length values expected here, all below 0x80.
                char msg_type = (char) (status_request_resp_msg[8] | (status_request_resp_msg[9] << 8));

                char msg_length = (char) (status_request_resp_msg[4] | (status_request_resp_msg[5] << 8));

                if ((msg_type == 0x1D) && (msg_length == 0x14)) { //is it the right type of message

                    short incoming_cs = (short)(toUnsigned(status_request_resp_msg[6])
                            | (toUnsigned(status_request_resp_msg[7]) << 8));
                    // The sender computed its checksum with these two bytes at zero, so they are
                    // cleared before the checksum is recomputed over all ten words.
                    status_request_resp_msg[6] = 0;
                    status_request_resp_msg[7] = 0;

                    int sum = 0;
                    int index = 0;
                    short word = 0;

                    while (index < 10) {
                        word = toUnsigned(status_request_resp_msg[2 * index]);
                        word |= (toUnsigned(status_request_resp_msg[(2 * index) + 1])<<8);

                        sum += ~word;
                        index += 1;
                    }

                    // Both values are cast to short, so they compare as the same signed 16-bit
                    // number.
                    short cs = (short)~sum;

                    Log.v(TAG, "calculated/incoming cs :"+cs+"/"+incoming_cs);
                    if (incoming_cs != cs) {
                        Log.v(TAG, "Status Request Resp Checksum: Error");
                        return -4; //Differing Checksum
                    }

                    Log.v(TAG, "Status Request Resp Checksum: OK");

                    // Byte 19 is the status and must be 0. Bytes 12 to 15 then give memory in use
                    // as a little-endian 32-bit value, and bytes 16 and 17 give the battery level,
                    // cast to short so values of 0x8000 or more are stored as negative numbers.
                    if ((char)status_request_resp_msg[19] == 0x00) {
                        if (b == btLeftSocket) {
                            sharedPref.edit().putInt("com.jallador.RPM2" + ".leftMemoryInUse", (toUnsigned(status_request_resp_msg[12]) | (toUnsigned(status_request_resp_msg[13]) << 8) | (toUnsigned(status_request_resp_msg[14])<< 16) | (toUnsigned(status_request_resp_msg[15]) << 24))).apply();
                            sharedPref.edit().putInt("com.jallador.RPM2" + ".leftBatteryLevel", (short)(toUnsigned(status_request_resp_msg[16]) | (toUnsigned(status_request_resp_msg[17]) << 8))).apply();

                            Log.v(TAG, "Status Request Resp received from Insert1: OK");
                            Log.i(TAG, "Exercise Memory Used in Insert1:" + sharedPref.getInt("com.jallador.RPM2" + ".leftMemoryInUse", 0));
                            Log.i(TAG, "Remaining Battery Capacity in Insert1 :" + sharedPref.getInt("com.jallador.RPM2" + ".leftBatteryLevel", 0));

                        } else {
                            sharedPref.edit().putInt("com.jallador.RPM2" + ".rightMemoryInUse", (toUnsigned(status_request_resp_msg[12]) | (toUnsigned(status_request_resp_msg[13]) << 8) | (toUnsigned(status_request_resp_msg[14]) << 16) | (toUnsigned(status_request_resp_msg[15]) << 24))).apply();
                            sharedPref.edit().putInt("com.jallador.RPM2" + ".rightBatteryLevel", (short)(toUnsigned(status_request_resp_msg[16]) | (toUnsigned(status_request_resp_msg[17]) << 8))).apply();

                            Log.v(TAG, "Status Request Resp received from Insert2: OK");
                            Log.i(TAG, "Exercise Memory Used in Insert2:" + sharedPref.getInt("com.jallador.RPM2" + ".rightMemoryInUse", 0));
                            Log.i(TAG, "Remaining Battery Capacity in Insert2 :" + sharedPref.getInt("com.jallador.RPM2" + ".rightBatteryLevel", 0));

                        }

                        return 0;

                    } else {
                        Log.v(TAG, "Status Request Resp received: ERROR");
                        return -5; //Received Error
                    }

                } else {
                    Log.v(TAG, String.format("MT:%d ML:%d",(int)msg_type,(int)msg_length));
                    return -3; //Not the expected msg
                }

            // 13-byte reply with length 0x0D and type 0x1B, read into a 14-byte buffer whose last
            // byte stays zero. That zero completes the seventh checksum word and is the high byte
            // of the status word in bytes 12 and 13.
            case INITIALIZE_CMD_ACK: //Message Type = 27, 1 sender / 1 receiver
                byte[] init_cmd_msg_ack = new byte [14];

                for (int i = 0; i < 14; i++) {
                    init_cmd_msg_ack[i] = 0x00;
                }

                try {
                    bytes_read = b.getInputStream().read(init_cmd_msg_ack, 0, 13);

                } catch (IOException e) {
                    return -1;
                }

                if (bytes_read == -1) {
                    return -2;
                }

                msg_type = (char) (init_cmd_msg_ack[8] | (init_cmd_msg_ack[9] << 8));

                msg_length = (char) (init_cmd_msg_ack[4] | (init_cmd_msg_ack[5] << 8));

                if ((msg_type == 0x1B) && (msg_length == 0x0D)) { //is it the right type of message

                    short incoming_checksum = (short)(toUnsigned(init_cmd_msg_ack[6])
                            | (toUnsigned(init_cmd_msg_ack[7]) << 8));
                    init_cmd_msg_ack[6] = 0;
                    init_cmd_msg_ack[7] = 0;

                    int sum = 0;
                    int index = 0;
                    short word = 0;

                    while (index < 7) {
                        word = toUnsigned(init_cmd_msg_ack[2 * index]);
                        word |= (toUnsigned(init_cmd_msg_ack[(2 * index) + 1])<<8);

                        sum += ~word;
                        index += 1;
                    }

                    short cs = (short)~sum;

                    Log.v(TAG, "calculated/incoming cs :"+cs+"/"+incoming_checksum);
                    if (incoming_checksum != cs) {
                        Log.v(TAG, "Initialize Cmd Ack Checksum: Error");
                        return -4; //Differing Checksum
                    }

                    Log.v(TAG, "Initialize Cmd Ack Checksum: OK");

                    int word2 = (toUnsigned(init_cmd_msg_ack[12]) | (toUnsigned(
                            init_cmd_msg_ack[13]) << 8));

                    if ((char)word2 == 0x00) {
                        Log.v(TAG, "Initialize Cmd Ack received: OK");
                        return 0;

                    } else {
                        Log.v(TAG, "Initialize Cmd Ack received: ERROR");
                        return -5; //Received Error

                    }

                } else return -3; //Not the expected msg

            // 17-byte reply with length 0x11 and type 0x0F, read into an 18-byte buffer. Byte 17
            // stays zero, which gives nine whole checksum words.
            case UPLOAD_SENSOR_DATA_REQ_RESP: //Message Type = 15
                byte[] upload_data_resp_msg = new byte [18];

                for (int i = 0; i < 18; i++) {
                    upload_data_resp_msg[i] = 0x00;
                }

                try {
                    bytes_read = b.getInputStream().read(upload_data_resp_msg, 0, 17);

                } catch (IOException e) {
                    return -1;
                }

                if (bytes_read == -1) return -2;
                msg_type = (char) (upload_data_resp_msg[8] | (upload_data_resp_msg[9] << 8));
                msg_length = (char) (upload_data_resp_msg[4] | (upload_data_resp_msg[5] << 8));

                if ((msg_type == 0x0F) && (msg_length == 0x11)) { //is it the right type of message

                    short incoming_cs = (short)(toUnsigned(upload_data_resp_msg[6])
                            | (toUnsigned(upload_data_resp_msg[7]) << 8));
                    upload_data_resp_msg[6] = 0;
                    upload_data_resp_msg[7] = 0;

                    int sum = 0;
                    int index = 0;
                    short word = 0;

                    while (index < 9) {
                        word = toUnsigned(upload_data_resp_msg[2 * index]);
                        word |= (toUnsigned(upload_data_resp_msg[(2 * index) + 1])<<8);

                        sum += ~word;
                        index += 1;
                    }

                    short cs = (short)~sum;

                    Log.v(TAG, "calculated/incoming cs :"+cs+"/"+incoming_cs);
                    if (incoming_cs != cs) {
                        Log.v(TAG, "Upload Data Request Resp Checksum: Error");
                        Log.v(TAG, "Exercise Data Size: " + String.format(
                                "%x,%x,%x,%x ", upload_data_resp_msg[15],
                                upload_data_resp_msg[14], upload_data_resp_msg[13], upload_data_resp_msg[12]));

                        return -4; //Differing Checksum
                    }

                    Log.v(TAG, "Upload Data Request Resp Checksum: OK");

                    // Byte 16 carries the status; only a 0 status stores a size.
                    int word3 = (toUnsigned(upload_data_resp_msg[16]) | (toUnsigned(
                            upload_data_resp_msg[17]) << 8));

                    if ((char)word3 == 0x00) {
                        if (b == btLeftSocket) {

                            // Bytes 12 to 15 hold the exercise data size, little-endian: 0x52,
                            // 0x26, 0x00, 0x00 give 0x2652, which is 9810.
                            leftExerciseDataSize = (toUnsigned(upload_data_resp_msg[12]) |
                                    (toUnsigned(upload_data_resp_msg[13]) << 8) |
                                    (toUnsigned(upload_data_resp_msg[14])<< 16) |
                                    (toUnsigned(upload_data_resp_msg[15]) << 24));

                            Log.i("Alex's Log", "setting left size: " + leftExerciseDataSize);

                        } else {
                            rightExerciseDataSize = (toUnsigned(upload_data_resp_msg[12]) |
                                    (toUnsigned(upload_data_resp_msg[13]) << 8) |
                                    (toUnsigned(upload_data_resp_msg[14]) << 16) |
                                    (toUnsigned(upload_data_resp_msg[15]) << 24));

                            Log.i("Alex's Log", "setting right size: " + rightExerciseDataSize);
                        }

                        Log.v(TAG, "Upload Data Request Resp received: OK");
                        Log.v(TAG, "Upload Data Request Resp Exercise Data Size: " +
                                String.format("x%08x ", (b == btLeftSocket) ? leftExerciseDataSize : rightExerciseDataSize));

                        return 0; //Expected Messages with No Errors Data

                    } else {
                        Log.v(TAG, "Upload Data Request Resp received: ERROR");
                        return -5; //Received Error Data

                    }

                } else return -3; //Not the expected msg

            // Takes whatever one read returns, up to 2304 bytes, which need not be one whole
            // frame, and appends it unparsed to the stream chosen by socket. The wait above means
            // at least one byte is there, so a successful read returns 1 to 2304, which fits in a
            // short.
            case UPLOAD_DATA_MSG:

                byte[] upload_msg = new byte [2304];

                for (int i = 0; i < 2304; i++) {
                    upload_msg[i] = 0x00;
                }

                try {
                    bytes_read = b.getInputStream().read(upload_msg, 0, 2304);

                } catch (IOException e) {
                    return -1;
                }

                if (bytes_read == -1) {
                    return -2;
                } else {
                    try {
                        // The logged payload length assumes a 12-byte header at the start of this
                        // read.
                        Log.v(TAG, "Payload length: " + String.format("%d", bytes_read - 12));

                        if (b == btLeftSocket) {
                            leftExerciseDataFile.write(upload_msg, 0, bytes_read);
                        } else {
                            rightExerciseDataFile.write(upload_msg, 0, bytes_read);
                        }

                    } catch (IOException e) {
                        return -5;
                    }

                    return (short) bytes_read;

                }

            // Same 13-byte shape as the initialize ack, with type 0x2A.
            case UPLOAD_COMPLETE_MSG:
                byte[] upload_complete_msg = new byte [14];

                for (int i = 0; i < 14; i++) {
                    upload_complete_msg[i] = 0x00;
                }

                try {
                    bytes_read = b.getInputStream().read(upload_complete_msg, 0, 13);

                } catch (IOException e) {
                    return -1;
                }

                if (bytes_read == -1) {
                    return -2;
                }

                msg_type = (char) (upload_complete_msg[8] | (upload_complete_msg[9] << 8));

                msg_length = (char) (upload_complete_msg[4] | (upload_complete_msg[5] << 8));

                if ((msg_type == 0x2A) && (msg_length == 0x0D)) { //is it the right type of message

                    short incoming_cs = (short)(toUnsigned(upload_complete_msg[6])
                            | (toUnsigned(upload_complete_msg[7]) << 8));
                    upload_complete_msg[6] = 0;
                    upload_complete_msg[7] = 0;

                    int sum = 0;
                    int index = 0;
                    short word = 0;

                    while (index < 7) {
                        word = toUnsigned(upload_complete_msg[2 * index]);
                        word |= (toUnsigned(upload_complete_msg[(2 * index) + 1])<<8);

                        sum += ~word;
                        index += 1;
                    }

                    short cs = (short)~sum;

                    Log.v(TAG, "calculated/incoming cs :"+cs+"/"+incoming_cs);
                    if (incoming_cs != cs) {
                        Log.v(TAG, "Upload Complete Message Checksum: Error");
                        return -4; //Differing Checksum
                    }

                    Log.v(TAG, "Upload Complete Message Checksum: OK");

                    int word2 = (toUnsigned(upload_complete_msg[12]) | (toUnsigned(
                            upload_complete_msg[13]) << 8));

                    if ((char)word2 == 0x00) {
                        Log.v(TAG, "Upload Complete Message received: OK");
                        return 0;

                    } else {
                        Log.v(TAG, "Upload Complete Message received: ERROR");
                        return -5; //Received Error

                    }

                } else return -3; //Not the expected msg

            // Same 13-byte shape, with type 0x0D.
            case STOP_EXERCISE_CMD_ACK: //message type 13
                byte[] stop_cmd_msg_ack = new byte [14];

                for (int i = 0; i < 14; i++) {
                    stop_cmd_msg_ack[i] = 0x00;
                }

                try {
                    bytes_read = b.getInputStream().read(stop_cmd_msg_ack, 0, 13);

                } catch (IOException e) {
                    return -1;
                }


                if (bytes_read == -1) {
                    return -2;
                }

                msg_type = (char) (stop_cmd_msg_ack[8] | (stop_cmd_msg_ack[9] << 8));
                msg_length = (char) (stop_cmd_msg_ack[4] | (stop_cmd_msg_ack[5] << 8));

                if ((msg_type == 0x0D) && (msg_length == 0x0D)) { //is it the right type of message


                    short incoming_checksum = (short)(toUnsigned(stop_cmd_msg_ack[6])
                            | (toUnsigned(stop_cmd_msg_ack[7]) << 8));
                    stop_cmd_msg_ack[6] = 00;
                    stop_cmd_msg_ack[7] = 00;

                    int sum = 0;
                    int index = 0;
                    short word = 0;

                    while (index < 7) {
                        word = toUnsigned(stop_cmd_msg_ack[2 * index]);
                        word |= (toUnsigned(stop_cmd_msg_ack[(2 * index) + 1])<<8);

                        sum += ~word;
                        index += 1;
                    }

                    short cs = (short)~sum;

                    Log.v(TAG, "calculated/incoming cs :"+cs+"/"+incoming_checksum);
                    if (incoming_checksum != cs) {
                        Log.v(TAG, "Stop Exercise Cmd Ack Checksum: Error");
                        return -4; //Differing Checksum
                    }

                    Log.v(TAG, "Stop Exercise Cmd Ack Checksum: OK");

                    int word2 = (toUnsigned(stop_cmd_msg_ack[12]) | (toUnsigned(
                            stop_cmd_msg_ack[13]) << 8));

                    if ((char)word2 == 0x00) {
                        Log.v(TAG, "Stop Exercise Cmd Ack received: OK");

                        return 0;

                    } else {
                        Log.v(TAG, "Stop Exercise Cmd Ack received: ERROR");
                        return -5; //Received Error

                    }

                } else return -3; //Not the expected msg

            // Same 13-byte shape, with type 0x07.
            case START_EXERCISE_CMD_ACK:
                byte[] start_cmd_msg_ack = new byte [14];

                for (int i = 0; i < 14; i++) {
                    start_cmd_msg_ack[i] = 0x00;
                }

                try {
                    bytes_read = b.getInputStream().read(start_cmd_msg_ack, 0, 13);

                } catch (IOException e) {
                    return -1;
                }


                if (bytes_read == -1) {
                    return -2;
                }

                msg_type = (char) (start_cmd_msg_ack[8] | (start_cmd_msg_ack[9] << 8));
                msg_length = (char) (start_cmd_msg_ack[4] | (start_cmd_msg_ack[5] << 8));

                if ((msg_type == 0x07) && (msg_length == 0x0D)) { //is it the right type of message

                    short incoming_checksum = (short)(toUnsigned(start_cmd_msg_ack[6])
                            | (toUnsigned(start_cmd_msg_ack[7]) << 8));
                    start_cmd_msg_ack[6] = 00;
                    start_cmd_msg_ack[7] = 00;

                    int sum = 0;
                    int index = 0;
                    short word = 0;

                    while (index < 7) {
                        word = toUnsigned(start_cmd_msg_ack[2 * index]);
                        word |= (toUnsigned(start_cmd_msg_ack[(2 * index) + 1])<<8);

                        sum += ~word;
                        index += 1;
                    }

                    short cs = (short)~sum;

                    Log.v(TAG, "calculated/incoming cs :"+cs+"/"+incoming_checksum);
                    if (incoming_checksum != cs) {
                        Log.v(TAG, "Start Exercise Cmd Ack Checksum: Error");
                        return -4; //Differing Checksum
                    }

                    Log.v(TAG, "Start Exercise Cmd Ack Checksum: OK");

                    int word2 = (toUnsigned(start_cmd_msg_ack[12]) | (toUnsigned(
                            start_cmd_msg_ack[13]) << 8));

                    if ((char)word2 == 0x00) {
                        Log.v(TAG, "Start Exercise Cmd Ack received: OK");
                        return 0;

                    } else {
                        Log.v(TAG, "Start Exercise Cmd Ack received: ERROR");
                        return -5; //Received Error

                    }

                } else return -3; //Not the expected msg

            // Returns 0 as soon as input has arrived, without reading it; the bytes stay in the
            // stream for the next read.
            case GENERAL_ACK:

                Log.i(TAG, "General ACK received");

                return 0;

            // As with GENERAL_ACK, nothing is read; the side in the log comes from socket
            // identity.
            case CHANGE_DEVICE_NAME_ACK:
                Log.i(TAG, "changed the device name: " + ((b == btLeftSocket) ? "left" : "right"));

                return 0;

            // Reads up to 268 bytes and returns only the count. An IOException here gives 0, not a
            // negative code.
            case STREAMING_DATA_RESP:
                byte[] buffer = new byte [268];

                for (int i = 0; i < 268; i++) {
                    buffer[i] = 0x00;
                }

                try {
                    bytes_read = b.getInputStream().read(buffer, 0, 268);

                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                }

                return (short)bytes_read;

            // 20-byte reply with length 0x14 and type 0x29, carrying four 16-bit forces in bytes
            // 12 to 19. Unlike the other checked replies, it has no status byte.
            case FORCE_VALUES_REQUEST_RESP:
                byte[] buffer2 = new byte [20];

                for (int i = 0; i < 20; i++) {
                    buffer2[i] = 0x00;
                }

                try {
                    bytes_read = b.getInputStream().read(buffer2, 0, 20);

                } catch (IOException e) {
                    return -1;
                }

                if (bytes_read == -1) {
                    return -2;
                }

                msg_type = (char) (buffer2[8] | (buffer2[9] << 8));
                msg_length = (char) (buffer2[4] | (buffer2[5] << 8));

                if ((msg_type == 0x29) && (msg_length == 0x14)) { //is it the right type of message

                    short incoming_checksum = (short)(toUnsigned(buffer2[6])
                            | (toUnsigned(buffer2[7]) << 8));
                    buffer2[6] = 0;
                    buffer2[7] = 0;

                    int sum = 0;
                    int index = 0;
                    short word = 0;

                    while (index < 10) {
                        word = toUnsigned(buffer2[2 * index]);
                        word |= (toUnsigned(buffer2[(2 * index) + 1])<<8);

                        sum += ~word;
                        index += 1;
                    }

                    short cs = (short)~sum;

                    Log.v(TAG, "calculated/incoming cs :"+cs+"/"+incoming_checksum);
                    if (incoming_checksum != cs) {
                        Log.v(TAG, "Force Values Request Resp Message Checksum: Error");
                        return -4; //Differing Checksum
                    }

                    Log.v(TAG, "Force Values Request Resp Message Checksum: OK");

                    if (b == btLeftSocket) {
                        // Each force is stored as a float after a short cast, so readings of
                        // 0x8000 or more become negative.
                        sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceLeft_TopInside", (short)(toUnsigned(buffer2[12]) | toUnsigned(buffer2[13]) << 8 )).apply();
                        sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceLeft_TopOutside", (short)(toUnsigned(buffer2[14]) | toUnsigned(buffer2[15]) << 8 )).apply();
                        sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceLeft_BottomInside", (short)(toUnsigned(buffer2[16]) | toUnsigned(buffer2[17]) << 8 )).apply();
                        sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceLeft_BottomOutside", (short)(toUnsigned(buffer2[18]) | toUnsigned(buffer2[19]) << 8 )).apply();

                        float sensor_sum = sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_TopInside", 0) +
                                sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_TopOutside", 0) +
                                sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_BottomInside", 0) +
                                sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_BottomOutside", 0);

                        // Each value is then divided by the sum, so the four shares add up to 1:
                        // forces 100, 300, 200 and 400 become 0.1, 0.3, 0.2 and 0.4. A zero sum
                        // leaves the raw values in place.
                        if (sensor_sum != 0) {
                            sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceLeft_TopInside", sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_TopInside", 0)/ sensor_sum).apply();
                            sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceLeft_TopOutside", sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_TopOutside", 0)/ sensor_sum).apply();
                            sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceLeft_BottomInside", sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_BottomInside", 0)/ sensor_sum).apply();
                            sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceLeft_BottomOutside", sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_BottomOutside", 0)/ sensor_sum).apply();
                        }

                        Log.i("Captain's Log", "Sensors: " + sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_TopInside", 0) + " " + sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_TopOutside", 0) + " " + sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_BottomInside", 0) + " " + sharedPref.getFloat("com.jallador.RPM2.SensorForceLeft_BottomOutside", 0));

                    } else {
                        // Same steps under the Right keys, for any socket other than btLeftSocket.
                        sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceRight_TopInside", (short)(toUnsigned(buffer2[12]) | toUnsigned(buffer2[13]) << 8 )).apply();
                        sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceRight_TopOutside", (short)(toUnsigned(buffer2[14]) | toUnsigned(buffer2[15]) << 8 )).apply();
                        sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceRight_BottomInside", (short)(toUnsigned(buffer2[16]) | toUnsigned(buffer2[17]) << 8 )).apply();
                        sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceRight_BottomOutside", (short)(toUnsigned(buffer2[18]) | toUnsigned(buffer2[19]) << 8 )).apply();



                        float sensor_sum = sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_TopInside", 0) +
                                sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_TopOutside", 0) +
                                sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_BottomInside", 0) +
                                sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_BottomOutside", 0);

                        if (sensor_sum != 0) {
                            sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceRight_TopInside", sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_TopInside", 0)/ sensor_sum).apply();
                            sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceRight_TopOutside", sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_TopOutside", 0)/ sensor_sum).apply();
                            sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceRight_BottomInside", sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_BottomInside", 0)/ sensor_sum).apply();
                            sharedPref.edit().putFloat("com.jallador.RPM2.SensorForceRight_BottomOutside", sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_BottomOutside", 0)/ sensor_sum).apply();
                        }

                        Log.i("Captain's Log", "Sensors: " + sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_TopInside", 0) + " " + sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_TopOutside", 0) + " " + sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_BottomInside", 0) + " " + sharedPref.getFloat("com.jallador.RPM2.SensorForceRight_BottomOutside", 0));

                    }

                    return 0; //Expected Messages with No Errors Data

                } else return -3; //Not the expected msg

            case ERROR_REQUEST_RESP:
                try {
                    // Reads every byte available at this moment, which may be more or less than
                    // one frame.
                    int available = b.getInputStream().available();
                    byte[] error_resp_msg = new byte[available];
                    if (b.getInputStream().read(error_resp_msg, 0, available) == -1) {
                        return -1;
                    }

                    //byte 12 holds the number of error codes that follow it
                    if (error_resp_msg.length <= 12) {
                        return 0;
                    }
                    byte number = error_resp_msg[12];
                    // The loop is bounded by both the count and the array length. A count byte of
                    // 0x80 or more is negative as a Java byte, so then nothing is logged.
                    for (int i = 13; i < number + 13 && i < error_resp_msg.length; i++) {
                        Log.i(TAG, "error: " + error_resp_msg[i]);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Returns 0 whatever happened, including after an IOException.
                return 0;
        }
        // Expected values without a case return 0 once input has arrived, without reading it.
        return 0;

    }

    /**
     * Maps each foot's state to an integer: 0 for OFF, 1 for FOUND, 2 for ON, 3 for TRANSMITTING
     * and for either RECORDING state, 4 for ON_LOW_BATTERY and 5 for TRANSMITTING_LOW_BATTERY. It
     * broadcasts both integers with a permission string, so only receivers holding that permission
     * get them. It runs after each state change outside the constructor.
     */
    private void Send_Shoes_Status_To_UI() {
        Log.i(TAG, "Send_Shoes_Status_To_UI called ");
        int left, right;
        switch (leftFootState) {
            case OFF:
                left = 0;
                break;
            case FOUND:
                left = 1;
                break;
            case ON:
                left = 2;
                break;
            case TRANSMITTING:
                left = 3;
                break;
            case ON_LOW_BATTERY:
                left = 4;
                break;
            case TRANSMITTING_LOW_BATTERY:
                left = 5;
                break;
            case RECORDING:
                left = 3;
                break;
            case RECORDING_LOW_BATTERY:
                left = 3;
                break;

            // The default keeps left definitely assigned for the compiler; every enum value
            // already has its own case.
            default:
                left = 0;

        }

        switch (rightFootState) {
            case OFF:
                right = 0;
                break;
            case FOUND:
                right = 1;
                break;
            case ON:
                right = 2;
                break;
            case TRANSMITTING:
                right = 3;
                break;
            case ON_LOW_BATTERY:
                right = 4;
                break;
            case TRANSMITTING_LOW_BATTERY:
                right = 5;
                break;
            case RECORDING:
                right = 3;
                break;
            case RECORDING_LOW_BATTERY:
                right = 3;
                break;

            default:
                right = 0;

        }

        // Receivers read the two integers from the foot_state_left and foot_state_right extras.
        Intent share_shoes_status = new Intent("com.jallador.RPM2.action.REPORT_SHOE_STATUS").putExtra
                ("foot_state_left",left).putExtra("foot_state_right",right);
        serviceContext.sendBroadcast(share_shoes_status, "com.jallador.permission.CALL_UI");

    }

    /**
     * Passes the same value to both threads, so both must exist.
     */
    public void requestSelectiveStreaming(short value) {
        Log.i(TAG, "RequestSelctiveStreaming called");
        leftInsoleThread.requestSelectiveData(value);
        rightInsoleThread.requestSelectiveData(value);
    }

    public void insertDisconnected(String address) {

    }

    /**
     * leftActive goes to the left thread as it is and inverted to the right one, so exactly one of
     * the two gets true.
     */
    public void startAutoExercise(int exerciseId, boolean leftActive, int sampleDelay,
            int stalePeriod) {
        Log.i(TAG, "startAutoExercise called");
        leftInsoleThread.startAutoRecording(exerciseId, leftActive, sampleDelay, stalePeriod);
        rightInsoleThread.startAutoRecording(exerciseId, !leftActive, sampleDelay, stalePeriod);

    }

    /**
     * Here and in the ANT, sleep and firmware helpers below, true selects the left thread and
     * false the right, and only the chosen thread must exist.
     */
    public void sendAntUploadRequest(boolean active, int fileSize) {
        Log.i(TAG, "sendAntUploadRequest called");
        if (active) {
            leftInsoleThread.sendAntRequestUploadMessage(fileSize);
        }
        else {
            rightInsoleThread.sendAntRequestUploadMessage(fileSize);
        }
    }

    /**
     * Hands the buffer to the chosen thread's upload call.
     */
    public void sendAntUploadMessage(boolean active, byte[] buffer) {
        Log.i(TAG, "sendAntUploadMessage called");
        if (active) {
            leftInsoleThread.sendAntUploadMessage(buffer);
        }
        else {
            rightInsoleThread.sendAntUploadMessage(buffer);
        }
    }

    /**
     * Hands the buffer to the chosen thread's upload-done call.
     */
    public void sendAntUploadDoneMessage(boolean active, byte[] buffer) {
        Log.i(TAG, "sendAntUploadDoneMessage called");
        if (active) {
            leftInsoleThread.sendAntUploadDoneMessage(buffer);
        } else {
            rightInsoleThread.sendAntUploadDoneMessage(buffer);
        }
    }

    /**
     * channel and period go unchanged to the chosen thread.
     */
    public void sendAntEnableMessage(boolean active, int channel, int period) {
        Log.i(TAG, "sendAnyEnableMessage called");
        if (active) {
            leftInsoleThread.sendAntEnable(channel, period);
        }
        else {
            rightInsoleThread.sendAntEnable(channel, period);
        }
    }

    /**
     * Both multiplier and offset pairs and the crank length go unchanged to the chosen thread.
     */
    public void sendAntCyclingCalibration(boolean active, float multiplier1, float offset1,
            float multiplier2, float offset2, float crankLength) {
        Log.i(TAG, "sendAntCyclingCalibration called");
        if (active) {
            leftInsoleThread.antUploadCyclingCalibration(multiplier1, offset1, multiplier2, offset2, crankLength);
        }
        else {
            rightInsoleThread.antUploadCyclingCalibration(multiplier1, offset1, multiplier2, offset2, crankLength);
        }
    }

    /**
     * slope, offset and stepDistance go unchanged to the chosen thread.
     */
    public void sendAntRunningCalibration(boolean active, float slope, float offset, float stepDistance) {
        Log.i(TAG, "sendAntRunningCalibration called");
        if (active) {
            leftInsoleThread.antUploadRunningCalibration(slope, offset, stepDistance);
        }
        else {
            rightInsoleThread.antUploadRunningCalibration(slope, offset, stepDistance);
        }
    }

    /**
     * Only the chosen foot's thread is told to sleep; the other foot is not affected.
     */
    public void sendDeepSleepMessage(boolean active) {
        Log.i(TAG, "sendDeepSleepMessage called");
        if (active) {
            leftInsoleThread.sendDeepSleepMessage();
        } else {
            rightInsoleThread.sendDeepSleepMessage();
        }
    }

    /**
     * blockNumber and buffer go unchanged to the chosen thread.
     */
    public void sendFirmwareUpdateMessage(boolean active, int blockNumber, byte[] buffer) {
        Log.i(TAG, "sendFirmwareUpdateMessage called");
        if (active) {
            leftInsoleThread.sendFirmwareUpdateMessage(blockNumber, buffer);
        }
        else {
            rightInsoleThread.sendFirmwareUpdateMessage(blockNumber, buffer);
        }

    }

    /**
     * Reads the thread's firmwareVersion field directly; nothing is requested from the insole
     * here.
     */
    public String getFirmwareVersion(boolean active) {
        Log.i(TAG, "getFirmwareVersion called");
        if (active) return leftInsoleThread.firmwareVersion;
        else return rightInsoleThread.firmwareVersion;

    }

    /**
     * Reads the thread's memoryInUse field, which is separate from the leftMemoryInUse and
     * rightMemoryInUse preferences written by the status reply case in receiveMsg.
     */
    public int getMemeoryInUse(boolean active) {
        Log.i(TAG, "getMemeoryInUse called");
        if (active) return leftInsoleThread.memoryInUse;
        else return rightInsoleThread.memoryInUse;

    }

    /**
     * Sent to both threads, so both must exist.
     */
    public void firmwareDownloadRequest() {
        Log.i(TAG, "dirmwareDownloadReqeust called");
        leftInsoleThread.firmwareDownloadRequest();
        rightInsoleThread.firmwareDownloadRequest();
    }

    /**
     * The active flag is also passed to the thread, so the left thread always receives true and
     * the right thread false.
     */
    public void sendFirmwareUpdateDone(boolean active, byte[] buffer) {
        Log.i(TAG, "sendFirmwareUpdateDone called");
        if (active) {
            leftInsoleThread.sendFirmwareUpdateDone(active, buffer);
        }
        else {
            rightInsoleThread.sendFirmwareUpdateDone(active,  buffer);
        }
    }

    /**
     * Sends the given name through the chosen thread, whereas changeDeviceNames builds its frames
     * here from the saved names.
     */
    public void changeInsoleName(boolean active, String name) {
        Log.i(TAG, "changeInsoleName called");
        if (active) {
            leftInsoleThread.sendChangeDeviceNameCommand(name);
        }
        else {
            rightInsoleThread.sendChangeDeviceNameCommand(name);
        }
    }

    /**
     * Reads the thread's batteryLevel field, which is separate from the battery preferences
     * written by receiveMsg.
     */
    public int getBatteryLevel(boolean active) {
        Log.i(TAG, "getBatteryLevel called");
        if (active) return leftInsoleThread.batteryLevel;
        else return rightInsoleThread.batteryLevel;

    }
}
