/*
 * Runs an insole's Bluetooth link on its own thread: run reads chunks from the socket, and
 * processMessages either appends them to a temporary file during an upload or cuts them into
 * frames, which it dispatches by type to handlers that report to the delegate. Frames carry the
 * length in bytes 4-5, a checksum in 6-7, the type in 8-9 and a mostly little-endian payload from
 * byte 12. A type 15 frame starts a download; once the expected bytes arrive, analyzeFile rewrites
 * the block headers and processFile splits the file into csv files. The reader thread and send
 * callers share the timer and upload state.
 */
package com.jallador.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jallador.RPM2.SelectiveData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Thread that handles the communication with an RPM2 insole over a bluetooth socket.  This class also
 * manages all the command/responses that are exchanged with the insole.
 */

public class InsoleThread extends Thread {

    //Boolean informing us if this connection should be close or if we are here with intent
    private boolean closing = false;

    //Android components responsible for communicating between devices.
    private OutputStream outStream;
    /**
     * Both streams come from the socket in the constructor and are replaced by resetInsole; they
     * stay null if the socket throws while handing them out.
     */
    private InputStream inStream;
    /**
     * The request senders that call socket.getOutputStream() on each send use this field, so after
     * resetInsole they write to the new socket too; cancel closes it.
     */
    private BluetoothSocket socket;

    //constants that represent all the command-responses or Identification numbers used by the Insole
    // the names of the variables should be self explanatory
    private static final int INITIALIZE_CMD = 26;
    /**
     * Each value is compared with the 16-bit type that processMessages builds from byte 9 (high)
     * and byte 8 (low) of a frame. The values from 260 upward need byte 9, so the ANT senders put
     * the low byte in byte 8 and 1 in byte 9: 4 and 1 give 260.
     */
    private static final int INITIALIZE_CMD_ACK = 27;
    private static final int START_EXERCISE_CMD = 6;
    private static final int START_EXERCISE_CMD_ACK = 7;
    private static final int STOP_EXERCISE_CMD = 12;
    private static final int STOP_EXERCISE_CMD_ACK = 13;
    private static final int UPLOAD_SENSOR_DATA_REQ = 14;
    private static final int UPLOAD_SENSOR_DATA_REQ_RESP = 15;
    private static final int STREAMING_DATA_RESP = 49;
    private static final int UPLOAD_SENSOR_DATA_CMD = 16;
    private static final int UPLOAD_DATA_MSG = 17;
    private static final int UPLOAD_DATA_MSG_ACK = 43;
    private static final int UPLOAD_COMPLETE_MSG = 42;
    private static final int FORCE_VALUES_REQUEST = 40;
    private static final int FORCE_VALUES_REQUEST_RESP = 41;
    private static final int STATUS_REQUEST = 28;
    private static final int STATUS_REQUEST_RESP = 29;
    private static final int STORAGE_CMD_MSG = 30;
    private static final int ERROR_REQUEST = 50;
    private static final int ERROR_REQUEST_RESP = 51;
    private static final int CHANGE_DEVICE_NAME = 44;
    private static final int CHANGE_DEVICE_NAME_ACK = 45;
    private static final int GENERAL_ACK = 46;
    private static final int NEW_STREAMING_DATA = 53;
    private static final int NEW_STREAMING_DATA_RESP = 54;
    private static final int START_STREAMING_CMD = 100;
    private static final int CMD_ANT_DL_REQ = 260;
    private static final int CMD_ANT_DL_MSG = 261;
    private static final int CMD_ANT_DL_DONE = 262;
    private static final int CMD_ANT_ENABLE = 263;
    private static final int CMD_ANT_PWR_CAL = 264;
    private static final int CMD_ENTER_DEEP_SLEEP = 265;
    private static final int SIM_ERRORS = 52;
    private static final int DOWNLOAD_CONTINUE_REQ = 55;
    private static final int KEEP_ALIVE = 56;
    private static final int OTA_DL_REQ = 57;
    private static final int OTA_DL_ACK = 58;
    private static final int OTA_DL_NACK = 59;
    private static final int OTA_DL_MSG = 60;
    private static final int OTA_DL_DONE = 61;
    private static final int SELECT_STREAMING_DATA = 62;
    private static final int SELECT_STREAMING_RESPONSE = 63;

    //string representation of the device for debugging purposes
    private final String TAG;
    /**
     * Stays zero until requestSelectiveData stores a mask; while it is nonzero,
     * handleNewStreamingResp hands streaming frames to analyzeStreamingData instead of decoding
     * its fixed packed layout.
     */
    private short streamingMask;

    //number of bytes/data the RPM2 is sending right now.  We only have that information if the device is
    //uploading data
    private int keepAliveBytes = 0;
    /**
     * Expected upload size, from bytes 12-15 of the upload response. handleUploadDataMessage
     * compares the running total with it, and processFile counts it down block by block, so it is
     * zero or below after a file has been split.
     */
    private int exerciseDataSize;
    /**
     * Raw upload bytes received so far; reset by handleUploadRequestResp and sent as the payload
     * of sendContinueDownloadMessage.
     */
    private int totalBytesRead;
    /**
     * While true, processMessages treats every chunk as raw file data and does no framing; set by
     * handleUploadRequestResp, cleared when the expected size is reached or by resetInsole.
     */
    private boolean uploading;
    /**
     * The raw download target, in Downloads or the app's files directory depending on storage;
     * analyzeFile rewrites it in place and processFile reads it back.
     */
    private File temporaryFile;
    /**
     * Opened with truncation by handleUploadRequestResp and closed by handleUploadDataMessage once
     * the expected size has arrived.
     */
    private FileOutputStream temporaryOutputStream;
    /**
     * Supplies the private files directory used whenever storage is false.
     */
    private Context serviceContext;
    private boolean storage; //if permissions don't allow us access to public memory we store files in private mem
    /**
     * Chooses the log tag, file names, the order of force values and the foot flag passed to every
     * delegate call.
     */
    private boolean left;
    /**
     * Holds a string and a number placeholder and is set per foot in the constructor.
     */
    private String fileNameFormat;

    //callback to inform the listener of changes to the Insoles
    private InsoleCallbacks delegate;
    /**
     * processMessages cancels and clears this whenever any bytes arrive; the exercise commands
     * always replace it, while sendNewStreamingData and handleUploadDataMessage only create one
     * when it is null.
     */
    private TimeoutTimer timeoutTimer;

    /**
     * These three are set by handleStatusRequestResp before it calls statusRequestCallback, so the
     * callback sees the new values; until the first status reply they keep their defaults.
     */
    public int batteryLevel;
    public int memoryInUse;
    public String firmwareVersion;

    /**
     * Takes the streams from the connected socket, fixes the per-foot names, then tests whether
     * public Downloads is writable by creating and deleting a small file there. If that throws,
     * the same test runs in the app's files directory and storage becomes false; if both throw,
     * storage keeps its default false and the error is only printed.
     */
    public InsoleThread(BluetoothSocket socket, boolean left, Context baseContext) {
        this.socket = socket;
        this.serviceContext = baseContext;

        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Obtain input stream and output stream for connection
        try {
            tmpIn = this.socket.getInputStream();
            tmpOut = this.socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        inStream = tmpIn;
        outStream = tmpOut;
        uploading = false;
        this.left = left;

        //check whether a test file can be written to public storage, otherwise fall back to private storage
        String uniqueFileName;
        // The foot decides the log tag, the csv name format and the name of the test file, so the
        // two insoles never probe with the same file.
        if (this.left) {
            TAG = "Left Insole Thread";
            fileNameFormat = "rpm2-%s-l%d.csv";
            uniqueFileName = "lTemporary.csv";
        } else {
            TAG = "Right Insole Thread";
            fileNameFormat = "rpm2-%s-r%d.csv";
            uniqueFileName = "rTemporary.csv";
        }

        // FileOutputStream throws FileNotFoundException, an IOException, when the directory can't
        // be written, which moves control to the private-storage branch.
        try {
            File downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            FileOutputStream out = new FileOutputStream(new File(downloadsPath, uniqueFileName));
            out.close();
            // The test file is only created to prove it can be; it is deleted straight away so no
            // probe file is left behind.
            File file = new File(downloadsPath, uniqueFileName);
            file.delete();
            storage = true;
        } catch (IOException e) {
            File file = new File(baseContext.getFilesDir(), uniqueFileName);
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.close();
                file.delete();
                storage = false;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Swaps in a new socket and its streams, then asks the insole to continue from totalBytesRead,
     * which still holds the count from the interrupted upload. Because uploading is cleared first,
     * the next bytes received go through frame parsing in processMessages, not straight into the
     * temporary file.
     */
    public void resetInsole(BluetoothSocket insole) {
        socket = insole;

        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Obtain input stream and output stream for connection
        try {
            tmpIn = insole.getInputStream();
            tmpOut = insole.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.inStream = tmpIn;
        this.outStream = tmpOut;

        Log.i(TAG, "Insole Reset: now to retrieve the rest of the data");
        uploading = false;
        sendContinueDownloadMessage();
    }

    /**
     * Handlers call the delegate with no null check, and run uses a null delegate to decide to
     * retry a failed read instead of stopping, so this is normally set before data arrives.
     */
    public void setDelegate(InsoleCallbacks delegate) {
        this.delegate = delegate;
    }

    /**
     * Called for every chunk read in run. Any data first cancels the pending timeout. Outside an
     * upload the chunk is parsed as frames whose total length sits in bytes 4-5: a short frame is
     * completed by further reads into the same array, each complete frame is copied out and
     * dispatched by type, and bytes after it move to a fresh array for the next pass. An
     * IOException from a follow-up read is rethrown to run.
     */
    private void processMessages(byte[] buffer, int bytesRead) throws IOException {
        // Any received chunk cancels the timer, even one unrelated to the command that armed it.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        // During an upload the chunk is raw file data with no header, so framing is skipped;
        // uploading is only checked here, once per chunk.
        if (uploading) {
            handleUploadDataMessage(buffer, bytesRead);
            return;
        }

        int bytesNum = bytesRead;
        int length;
        byte[] bigBuffer = buffer;
        // Six bytes are needed before the length in bytes 4 and 5 can be read; five or fewer
        // leftover bytes are dropped when the method returns.
        while (bytesNum > 5) {
            // The length is little-endian: byte 4 = 0x2C and byte 5 = 0x00 give 44.
            int lengthHigh = (toUnsigned(bigBuffer[5]) & 0xFF) << 8;
            int lengthLow = (toUnsigned(bigBuffer[4]) & 0xFF);

            length = lengthHigh | lengthLow;
            // Number of bytes still missing, computed once per frame: a 44-byte frame with 20
            // bytes in hand gives 24, and that many are requested from the stream into the array
            // after the bytes already held.
            int adjustedLength = length - bytesNum;

            Log.i(TAG, "length: " + length + " bytesNum: " + bytesNum + ", bufferLength: " + bigBuffer.length);
            Log.i(TAG, "adjustedLength: " + adjustedLength);

            // read the rest of the message if it hasn't fully arrived yet
            while (length > bytesNum) {
                try {
                    // The missing bytes are only read when they fit after the bytes already held;
                    // otherwise length becomes 0, which ends this loop and then the whole method
                    // without dispatching.
                    if (adjustedLength < bigBuffer.length - bytesNum) {
                        bytesRead = inStream.read(bigBuffer, bytesNum, adjustedLength);
                        Log.i("Captain's Log", "read: " + bytesRead);
                        bytesNum += bytesRead;
                    } else {
                        length = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }

            int messageLength = length;
            Log.i("insoleThread", "Message length: " + messageLength);
            // A frame shorter than 10 bytes can't hold the type in bytes 8 and 9, so it and
            // everything after it are discarded.
            if (messageLength > 0 && messageLength >= 10) {
                byte[] dst = new byte[messageLength];
                System.arraycopy(bigBuffer, 0, dst, 0, messageLength);

                // The frame's bytes leave the count and the rest are copied to the front of a new
                // array of the same size: with 60 bytes read and a 44-byte frame, the remaining 16
                // start the next pass.
                bytesNum -= messageLength;
                byte[] buff2 = new byte[bigBuffer.length];
                System.arraycopy(bigBuffer, messageLength, buff2, 0, bytesNum);

                // The type combines byte 9 as the high part with byte 8 as the low part, the
                // layout the send methods use.
                int msgNumHigh = dst[9] << 8;
                int msgNum = msgNumHigh | dst[8];
                Log.i(TAG, "Message Number: " + msgNum);
                // Types not listed below are ignored, but their frame is still consumed.
                switch (msgNum) {
                    case INITIALIZE_CMD_ACK:

                        Log.i(TAG, "initialize cmd ack received");
                        handleInitializeAck(dst);
                        break;
                    case START_EXERCISE_CMD_ACK:

                        Log.i(TAG, "start exercise cmd ack received");
                        handleStartExerciseAck(dst);
                        break;
                    case STOP_EXERCISE_CMD_ACK:

                        Log.i(TAG, "stop exercise cmd ack received");
                        handleStopExerciseAck(dst);
                        break;
                    case STATUS_REQUEST_RESP:

                        handleStatusRequestResp(dst);
                        break;
                    case UPLOAD_SENSOR_DATA_REQ_RESP:
                        handleUploadRequestResp(dst);
                        break;
                    case UPLOAD_COMPLETE_MSG:
                        handleUploadComplete(dst);
                        break;
                    case FORCE_VALUES_REQUEST_RESP:

                        handleForceValuesAck(dst);
                        break;
                    case CHANGE_DEVICE_NAME_ACK:
                        handleChangeDeviceNameAck(dst);
                        break;
                    case ERROR_REQUEST_RESP:
                        handleErrorRequestResp(dst);
                        break;
                    case GENERAL_ACK:
                        delegate.generalAckResponse(left);
                        break;
                    // For these replies only byte 0 of the frame is checked: zero is reported as
                    // success and any other value as failure.
                    case CMD_ANT_DL_REQ:
                        delegate.antFirmwareUploadRequestResponse(left, dst[0] == 0 ? true : false);
                        break;
                    case CMD_ANT_DL_MSG:
                        delegate.antFirmwareUploadMessageResponse(left, dst[0] == 0 ? true : false);
                        break;
                    case CMD_ANT_DL_DONE:
                        delegate.antFirmwareDoneMessageResposne(left, dst[0] == 0 ? true : false);
                        break;
                    case CMD_ANT_ENABLE:
                        delegate.antEnableResponse(left, dst[0] == 0 ? true : false);
                        break;
                    // An OTA reply's outcome is carried by its type alone: OTA_DL_ACK reports true
                    // and OTA_DL_NACK false.
                    case OTA_DL_ACK:
                        delegate.firmwareUpdateResponse(left, true);
                        break;
                    case OTA_DL_NACK:
                        delegate.firmwareUpdateResponse(left, false);
                        break;
                    // A selective streaming reply goes to the same general acknowledgement
                    // callback as GENERAL_ACK.
                    case SELECT_STREAMING_RESPONSE:
                        delegate.generalAckResponse(left);
                        break;
                    case NEW_STREAMING_DATA_RESP:
                        handleNewStreamingResp(dst, messageLength);
                        break;
                    case CMD_ANT_PWR_CAL:
                        delegate.antCalibrationResposne(left, dst[0] == 0 ? true : false);
                        break;
                    case CMD_ENTER_DEEP_SLEEP:
                        delegate.deepSleepResposne(left, dst[0] == 0 ? true : false);
                        break;
                }
                // From the second pass on, frames are parsed from the leftover array, and any
                // follow-up reads fill that array instead of run's buffer.
                bigBuffer = buff2;
            } else {
                return;
            }
        }
    }

    /**
     * Point count is in bytes 12-13 and points start at byte 14. With a selective mask set,
     * decoding is left to analyzeStreamingData; otherwise each point takes 10 bytes, four 12-bit
     * forces packed into 6 bytes followed by a 4-byte little-endian count, and all points go to
     * streamingDataAck in one call.
     */
    public void handleNewStreamingResp(byte[] buffer, int length) {
        Log.i(TAG, "handling New Streaming Response");
        int f1Point;
        int f2Point;
        int f3Point;
        int f4Point;
        int[][] forceCollection;
        int[] dataCount;
        int totalDataPoints = toUnsigned(buffer[12]) | toUnsigned(buffer[13]) << 8;
        Log.i(TAG, "streamingMask: " + streamingMask);
        if (streamingMask != 0) {
            analyzeStreamingData(buffer, left);
            return;
        }
        forceCollection = new int[totalDataPoints][];
        dataCount = new int[totalDataPoints];
        int buffIndex = 14;

        Log.i(TAG, "Number of data points: " + totalDataPoints);

        for (int i = 0; i < totalDataPoints; i++) {
            // For the first point the four leading bytes are logged and the index moved back by 4,
            // so the same bytes are decoded again below.
            if (i == 0) {
                Log.i(TAG, String.format("%d %d %d %d", toUnsigned(buffer[buffIndex++]),
                        toUnsigned(buffer[buffIndex++]),
                        toUnsigned(buffer[buffIndex++]),
                        toUnsigned(buffer[buffIndex++])));
                buffIndex -= 4;
            }
            Log.i("bytesSize:", "" + buffer.length);

            // four 12 bit force values packed in 6 bytes: two low bytes followed by a byte holding both high nibbles
            int f1Low = toUnsigned(buffer[buffIndex++]);
            int f2Low = toUnsigned(buffer[buffIndex++]);
            int f12High = toUnsigned(buffer[buffIndex++]);
            int f3Low = toUnsigned(buffer[buffIndex++]);
            int f4Low = toUnsigned(buffer[buffIndex++]);
            int f34High = toUnsigned(buffer[buffIndex++]);

            // Each low byte gives bits 0-7 and a nibble of the shared byte gives bits 8-11: f1Low
            // 0x34, f2Low 0x78 and f12High 0x56 give f1 = 0x634 and f2 = 0x578, each within 0 to
            // 4095.
            f1Point = f1Low | (f12High & 0x0F) << 8;
            f2Point = f2Low | (f12High & 0xF0) << 4;
            f3Point = f3Low | (f34High & 0x0F) << 8;
            f4Point = f4Low | (f34High & 0xF0) << 4;

            int[] forcePoint = new int[]{f1Point, f2Point, f3Point, f4Point};
            Log.i("buffindex", "" + buffIndex);
            // The count follows the six force bytes, so the next point starts 10 bytes after this
            // one.
            int count = toUnsigned(buffer[buffIndex++]) | toUnsigned(buffer[buffIndex++]) << 8 | toUnsigned(buffer[buffIndex++]) << 16 | toUnsigned(buffer[buffIndex++]) << 24;
            forceCollection[i] = forcePoint;
            dataCount[i] = count;

        }
        delegate.streamingDataAck(left, dataCount, forceCollection, totalDataPoints);
    }

    /**
     * Appends a raw chunk to the temporary file and reports the fraction received, 4000 of 16000
     * bytes giving 0.25. At the expected size the file is closed, rewritten by analyzeFile and
     * split by processFile; clearInsoleData is sent only if splitting returned a list, and the
     * list, possibly null, goes to dataFilesCallback. Until then a 3000 ms timer is armed whenever
     * none is pending.
     */
    public void handleUploadDataMessage(byte[] buffer, int bytesRead) {
        totalBytesRead += bytesRead;

        // Update progress
        delegate.dataReceivedCallback(left, (float) totalBytesRead / exerciseDataSize);

        try {
            // A write error is only printed; the bytes still count toward totalBytesRead, so
            // progress and completion follow what was received, not what was stored.
            temporaryOutputStream.write(buffer, 0, bytesRead);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Greater-or-equal means a chunk that overshoots the expected size still completes the
        // upload, with all of its bytes kept in the file.
        if (totalBytesRead >= exerciseDataSize) {
            uploading = false;

            try {
                temporaryOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            analyzeFile();

            // processFile returns null for a file that fails its block check or can't be read or
            // written; then no clear command is sent to the insole.
            ArrayList<String> dataFilesLocation = processFile();
            if (dataFilesLocation != null)
                clearInsoleData();
            delegate.dataFilesCallback(dataFilesLocation, left);

        } else if (timeoutTimer == null) {
            try {
                timeoutTimer = new TimeoutTimer(3000, delegate, left);
                timeoutTimer.start();
            } catch (OutOfMemoryError error) {
                Log.i("Captian's log", "We need more memory please!!" + error);
            }
        }
    }

    /**
     * The reply's payload isn't read; only the foot is reported.
     */
    public void handleChangeDeviceNameAck(byte[] buffer) {
        delegate.changeDeviceNameCallback(left);
    }

    public void handleErrorRequestResp(byte[] buffer) {
        delegate.errorRequestAck(left);
    }


    /**
     * A frame of type 42 is reported through clearDataCallback with no payload read.
     */
    public void handleUploadComplete(byte[] buffer) {
        delegate.clearDataCallback(left);
    }

    /**
     * Reads four signed 16-bit little-endian forces from bytes 12-19 and scales each to its share
     * of the sum: 100, 300, 400 and 200 give 0.1, 0.3, 0.4 and 0.2. For the right foot the first
     * pair and the second pair are each swapped, so the same bytes give 0.3, 0.1, 0.2 and 0.4. If
     * the four sum to zero, float division yields NaN or infinities rather than throwing.
     */
    public void handleForceValuesAck(byte[] buffer) {
        float forceValues[] = new float[4];
        if (left) {
            // The short cast makes raw values from 0x8000 up negative, so bytes 0xFF and 0xFF read
            // as -1.
            forceValues[0] = (short) (toUnsigned(buffer[12]) | toUnsigned(buffer[13]) << 8);

            forceValues[1] = (short) (toUnsigned(buffer[14]) | toUnsigned(buffer[15]) << 8);

            forceValues[2] = (short) (toUnsigned(buffer[16]) | toUnsigned(buffer[17]) << 8);

            forceValues[3] = (short) (toUnsigned(buffer[18]) | toUnsigned(buffer[19]) << 8);

            float totalForce = forceValues[0] + forceValues[1] + forceValues[2] + forceValues[3];
            forceValues[0] = forceValues[0] / totalForce;
            forceValues[1] = forceValues[1] / totalForce;
            forceValues[2] = forceValues[2] / totalForce;
            forceValues[3] = forceValues[3] / totalForce;
        } else {
            forceValues[1] = (short) (toUnsigned(buffer[12]) | toUnsigned(buffer[13]) << 8);

            forceValues[0] = (short) (toUnsigned(buffer[14]) | toUnsigned(buffer[15]) << 8);

            forceValues[3] = (short) (toUnsigned(buffer[16]) | toUnsigned(buffer[17]) << 8);

            forceValues[2] = (short) (toUnsigned(buffer[18]) | toUnsigned(buffer[19]) << 8);

            float totalForce = forceValues[0] + forceValues[1] + forceValues[2] + forceValues[3];
            forceValues[0] = forceValues[0] / totalForce;
            forceValues[1] = forceValues[1] / totalForce;
            forceValues[2] = forceValues[2] / totalForce;
            forceValues[3] = forceValues[3] / totalForce;
        }

        // Pass the values into the callback.
        delegate.forceValuesCallback(left, forceValues);
    }

    /**
     * The initialize, start and stop acknowledgements carry nothing this class reads; each handler
     * only reports the foot.
     */
    public void handleInitializeAck(byte[] buffer) {
        delegate.initializeAckCallback(left);
    }

    public void handleStartExerciseAck(byte[] buffer) {
        delegate.startExerciseCallback(left);
    }

    public void handleStopExerciseAck(byte[] buffer) {
        delegate.stopExerciseCallback(left);
    }

    /**
     * Bytes 0 and 1 print as signed decimals and byte 2 as a character, so 2, 5 and 0x61 give
     * "2.5.a". Memory in use comes from bytes 12-15 and battery level from 16-17, both
     * little-endian.
     */
    public void handleStatusRequestResp(byte[] buffer) {
        firmwareVersion = String.format("%d.%d.%c", buffer[0], buffer[1], buffer[2]);
        Log.i("Captain's Log", "Firmware Version: " + firmwareVersion);

        batteryLevel = toUnsigned(buffer[16]) | toUnsigned(buffer[17]) << 8;
        memoryInUse = toUnsigned(buffer[12]) | toUnsigned(buffer[13]) << 8 | toUnsigned(buffer[14]) << 16 | toUnsigned(buffer[15]) << 24;
        Log.i(TAG, "batteryLevel: " + batteryLevel + " memoryInUse:" + memoryInUse);
        delegate.statusRequestCallback(left);

    }

    /**
     * Prepares a raw download: the expected size comes from bytes 12-15, the counter is reset, and
     * the per-foot temporary file is opened with truncation in the location the constructor chose.
     * Bytes already read after this frame in the same chunk are still parsed as frames, since
     * uploading is only checked when processMessages starts; later chunks go to the file. If the
     * file can't be opened the error is only printed and uploading is still set.
     */
    public void handleUploadRequestResp(byte[] buffer) {
        // The voltage in bytes 10-11 is only logged.
        int batteryVoltage = toUnsigned(buffer[10]) | (toUnsigned(buffer[11]) << 8);
        Log.i(TAG, "batteryVoltage: " + batteryVoltage);

        exerciseDataSize = toUnsigned(buffer[12]) | (toUnsigned(buffer[13]) << 8) | (toUnsigned(buffer[14]) << 16) | (toUnsigned(buffer[15]) << 24);
        totalBytesRead = 0;
        String filename;
        if (left) {
            filename = "rpm2-temporary-left.dat";
        } else {
            filename = "rpm2-temporary-right.dat";
        }

        if (storage)
            temporaryFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
        else
            temporaryFile = new File(serviceContext.getFilesDir(), filename);

        try {
            // For Download File Transfer
            temporaryOutputStream = new FileOutputStream(temporaryFile, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        uploading = true;
        keepAliveBytes = 5000;

        delegate.uploadRequestCallback(left);

    }

    /**
     * Each blocking read of up to 4096 bytes goes to processMessages. An IOException, such as one
     * from a closed socket, ends the loop after disconnectInsole when a delegate is set; without
     * one the loop sleeps a second and reads again. Only IOException is caught, so any other
     * exception thrown while handling a message ends the thread.
     */
    @Override
    public void run() {
        int bytesRead;
        byte[] buffer = new byte[4096];
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;

        while (true) {
            if (closing) break;

            try {
                // Read from the InputStream
                bytesRead = inStream.read(buffer);
                processMessages(buffer, bytesRead);
            } catch (IOException e) {
                Log.i(TAG, "Connection failed, waiting for connection reset");
                if (delegate == null)
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException f) {
                        f.printStackTrace();
                    }
                else {
                    // Any exception from the callback is swallowed so the thread still leaves
                    // through the break.
                    try {
                        delegate.disconnectInsole(left);
                    } catch (Exception f) {
                    }
                    break;
                }
            }
        }
    }

    /* Call this to send data to the remote device */
    public int write(byte[] buffer) {
        // Returns 0 after a successful write and 1 if the stream throws; the buffer is sent
        // exactly as built, with nothing added.
        try {
            Log.i(TAG, "writing? " + buffer.length);
            outStream.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    /**
     * Sends a 14-byte frame of type 260. Only the low byte of fileSize goes into byte 12, so a
     * size of 300 is sent as 44.
     */
    public void sendAntRequestUploadMessage(int fileSize) {

        byte[] sendBuff = new byte[14];
        for (int i = 0; i < 14; i++)
            sendBuff[i] = 0;

        sendBuff[4] = 13;
        // Byte 8 = 4 together with 1 in byte 9 forms type 260, the value of CMD_ANT_DL_REQ as
        // processMessages reads it.
        sendBuff[8] = 4;

        sendBuff[9] = 1; //firmware id

        sendBuff[12] = (byte) (fileSize & 0xFF);

        int checksum = 0;

        // The 16-bit little-endian words are inverted and summed while bytes 6-7 are still zero,
        // then the low 16 bits are inverted again. The result is the sum of the words plus the
        // word count minus one, modulo 65536: a 12-byte frame with length 12 and type 14 gives 12
        // + 14 + 5 = 31. Every sender below uses this sum.
        for (int i = 0; i < 7; i++)
            checksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));

        checksum = 0xFFFF & ~checksum;

        // The checksum goes little-endian into bytes 6 and 7, the slots that were zero while it
        // was summed.
        sendBuff[6] = (byte) (checksum & 0xFF);
        sendBuff[7] = (byte) ((checksum >> 8) & 0xFF);

        write(sendBuff);



    }

    /**
     * Sends one ANT page as type 261. The frame is 12 bytes plus the page, rounded up to even so
     * the checksum covers whole words, while byte 4 holds the unrounded size: a 63-byte page gives
     * a 76-byte frame, 75 in byte 4 and one zero pad byte. At most 64 page bytes are copied, and
     * byte 5 is left zero.
     */
    public void sendAntUploadMessage(byte[] firmwarePage) {

        int packetSize = 12 + firmwarePage.length;
        if (packetSize % 2 == 1)
            packetSize += 1;

        byte[] sendBuff = new byte[packetSize];
        for (int i = 0; i < packetSize; i++)
            sendBuff[i] = 0;

        sendBuff[4] = (byte) (12 + firmwarePage.length);
        sendBuff[8] = 5;

        sendBuff[9] = 1; //firmware id

        for (int i = 0; i < firmwarePage.length && i < 64; i++) {
            sendBuff[12 + i] = firmwarePage[i];
        }

        int checksum = 0;

        for (int i = 0; i < packetSize / 2; i++)
            checksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));

        checksum = 0xFFFF & ~checksum;

        sendBuff[6] = (byte) (checksum & 0xFF);
        sendBuff[7] = (byte) ((checksum >> 8) & 0xFF);

        write(sendBuff);
    }

    /**
     * Sends a 22-byte frame of type 262: byte 12 is 1, bytes 13-16 the page length and bytes 17-20
     * the plain sum of its unsigned bytes, both little-endian. A page of 1, 2 and 255 gives length
     * 3 and sum 258, stored as 2, 1, 0, 0. Byte 4 holds 21 and the checksum covers all 11 words.
     */
    public void sendAntUploadDoneMessage(byte[] firmwarePage) {

        byte[] sendBuff = new byte[22];
        for (int i = 0; i < 22; i++)
            sendBuff[i] = 0;

        sendBuff[4] = 9 + 12;
        sendBuff[8] = 6;

        sendBuff[9] = 1; //firmware id
        sendBuff[12] = 1; //download id

        sendBuff[13] = (byte) (firmwarePage.length & 0xFF);
        sendBuff[14] = (byte) ((firmwarePage.length >> 8) & 0xFF);
        sendBuff[15] = (byte) ((firmwarePage.length >> 16) & 0xFF);
        sendBuff[16] = (byte) ((firmwarePage.length >> 24) & 0xFF);

        int dataCheckSUM = 0;
        for (int i = 0; i < firmwarePage.length; i++) {
            dataCheckSUM += toUnsigned(firmwarePage[i]);
        }

        sendBuff[17] = (byte) (dataCheckSUM & 0xFF);
        sendBuff[18] = (byte) ((dataCheckSUM >> 8) & 0xFF);
        sendBuff[19] = (byte) ((dataCheckSUM >> 16) & 0xFF);
        sendBuff[20] = (byte) ((dataCheckSUM >> 24) & 0xFF);

        int checksum = 0;

        for (int i = 0; i < 11; i++)
            checksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));

        checksum = 0xFFFF & ~checksum;

        sendBuff[6] = (byte) (checksum & 0xFF);
        sendBuff[7] = (byte) ((checksum >> 8) & 0xFF);

        write(sendBuff);

    }

    /**
     * Sends a 16-byte frame of type 263: byte 12 is the low byte of boolGoodToGo and bytes 13-14
     * the region code, low byte first, so only its low 16 bits are sent.
     */
    public void sendAntEnable(int boolGoodToGo, int regionCode) {

        byte[] sendBuff = new byte[16];
        for (int i = 0; i < 16; i++)
            sendBuff[i] = 0;

        sendBuff[4] = 12 + 3;
        sendBuff[8] = 7;

        sendBuff[9] = 1; //firmware id

        sendBuff[12] = (byte) (boolGoodToGo & 0xFF); //bool good2go
        sendBuff[13] = (byte) (regionCode & 0xFF); //region code
        sendBuff[14] = (byte) ((regionCode >> 8) & 0xFF);



        int checksum = 0;

        for (int i = 0; i < 8; i++)
            checksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));

        checksum = 0xFFFF & ~checksum;

        sendBuff[6] = (byte) (checksum & 0xFF);
        sendBuff[7] = (byte) ((checksum >> 8) & 0xFF);

        write(sendBuff);

    }

    /**
     * ByteBuffer defaults to big-endian, so the most significant byte comes first: 1.0f gives
     * 0x3F, 0x80, 0, 0. The calibration senders copy these bytes in reverse to store each float
     * little-endian.
     */
    public static byte[] float2ByteArray(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    /**
     * Sends a 34-byte frame of type 264 with byte 12 = 1, byte 13 zero and the five floats from
     * byte 14 in parameter order, four bytes each; 1.0f is sent as 0, 0, 0x80, 0x3F.
     */
    public void antUploadCyclingCalibration(float multiplier1, float offset1, float multiplier2, float offset2, float crankLength) {
        byte[] sendBuff = new byte[34];
        for (int i = 0; i < 34; i++)
            sendBuff[i] = 0;

        sendBuff[4] = 34;
        sendBuff[8] = 8;

        sendBuff[9] = 1; //firmware id

        sendBuff[12] = 1; //msg id for cycling

        byte[] multiplier1B = float2ByteArray(multiplier1);
        sendBuff[14] = multiplier1B[3];
        sendBuff[15] = multiplier1B[2];
        sendBuff[16] = multiplier1B[1];
        sendBuff[17] = multiplier1B[0];

        byte[] offset1B = float2ByteArray(offset1);
        sendBuff[18] = offset1B[3];
        sendBuff[19] = offset1B[2];
        sendBuff[20] = offset1B[1];
        sendBuff[21] = offset1B[0];

        byte[] multiplier2B = float2ByteArray(multiplier2);
        sendBuff[22] = multiplier2B[3];
        sendBuff[23] = multiplier2B[2];
        sendBuff[24] = multiplier2B[1];
        sendBuff[25] = multiplier2B[0];

        byte[] offset2B = float2ByteArray(offset2);
        sendBuff[26] = offset2B[3];
        sendBuff[27] = offset2B[2];
        sendBuff[28] = offset2B[1];
        sendBuff[29] = offset2B[0];

        byte[] crankLengthB = float2ByteArray(crankLength);
        sendBuff[30] = crankLengthB[3];
        sendBuff[31] = crankLengthB[2];
        sendBuff[32] = crankLengthB[1];
        sendBuff[33] = crankLengthB[0];



        int checksum = 0;

        for (int i = 0; i < 34 / 2; i++)
            checksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));

        checksum = 0xFFFF & ~checksum;

        sendBuff[6] = (byte) (checksum & 0xFF);
        sendBuff[7] = (byte) ((checksum >> 8) & 0xFF);

        write(sendBuff);

    }

    /**
     * Same type 264 as the cycling calibration but 26 bytes, with byte 12 = 2 and three floats at
     * bytes 14-25.
     */
    public void antUploadRunningCalibration(float slope, float offset, float stepDistance) {
        byte[] sendBuff = new byte[26];
        for (int i = 0; i < 26; i++)
            sendBuff[i] = 0;

        sendBuff[4] = 26;
        sendBuff[8] = 8;

        sendBuff[9] = 1; //firmware id

        sendBuff[12] = 2; //msg id for running

        byte[] slopeB = float2ByteArray(slope);
        sendBuff[14] = slopeB[3];
        sendBuff[15] = slopeB[2];
        sendBuff[16] = slopeB[1];
        sendBuff[17] = slopeB[0];

        byte[] offsetB = float2ByteArray(offset);
        sendBuff[18] = offsetB[3];
        sendBuff[19] = offsetB[2];
        sendBuff[20] = offsetB[1];
        sendBuff[21] = offsetB[0];

        byte[] stepDistanceB = float2ByteArray(stepDistance);
        sendBuff[22] = stepDistanceB[3];
        sendBuff[23] = stepDistanceB[2];
        sendBuff[24] = stepDistanceB[1];
        sendBuff[25] = stepDistanceB[0];


        int checksum = 0;

        for (int i = 0; i < 26 / 2; i++)
            checksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));

        checksum = 0xFFFF & ~checksum;

        sendBuff[6] = (byte) (checksum & 0xFF);
        sendBuff[7] = (byte) ((checksum >> 8) & 0xFF);

        write(sendBuff);
    }

    /**
     * Header-only frame of type 265; an incoming frame of that type is reported through
     * deepSleepResposne using byte 0.
     */
    public void sendDeepSleepMessage() {

        byte[] sendBuff = new byte[12];

        sendBuff[4] = 12; //size
        sendBuff[8] = 9; //type

        sendBuff[9] = 1; //firmware id


        int checksum = 0;

        for (int i = 0; i < 6; i++)
            checksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));

        checksum = 0xFFFF & ~checksum;

        sendBuff[6] = (byte) (checksum & 0xFF);
        sendBuff[7] = (byte) ((checksum >> 8) & 0xFF);

        write(sendBuff);

    }


    /**
     * Sends type 55 with totalBytesRead in bytes 12-15, low byte first, telling the insole how
     * many upload bytes this side holds: 70000 goes out as 0x70, 0x11, 0x01, 0.
     */
    public void sendContinueDownloadMessage() {
        byte[] sendBuff = new byte[16];

        sendBuff[4] = 16; //size
        sendBuff[8] = DOWNLOAD_CONTINUE_REQ; //type

        sendBuff[12] = (byte) (totalBytesRead & 0xFF);
        sendBuff[13] = (byte) ((totalBytesRead >> 8) & 0xFF);
        sendBuff[14] = (byte) ((totalBytesRead >> 16) & 0xFF);
        sendBuff[15] = (byte) ((totalBytesRead >> 24) & 0xFF);

        int checksum = 0;

        for (int i = 0; i < 8; i++)
            checksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));

        checksum = 0xFFFF & ~checksum;

        sendBuff[6] = (byte) (checksum & 0xFF);
        sendBuff[7] = (byte) ((checksum >> 8) & 0xFF);

        write(sendBuff);
    }

    /**
     * Type 26 frame: only the low byte of isdID fits in byte 10, and insoleID fills bytes 12-15
     * little-endian.
     */
    public void sendInitializeMessage(int insoleID, int isdID) {
        byte[] sendBuff = new byte[16];

        sendBuff[4] = 16; //size
        sendBuff[8] = INITIALIZE_CMD; //type

        //get identifiers
        sendBuff[10] = (byte) isdID;

        sendBuff[12] = (byte) (insoleID & 0xFF);
        sendBuff[13] = (byte) ((insoleID >> 8) & 0xFF);
        sendBuff[14] = (byte) ((insoleID >> 16) & 0xFF);
        sendBuff[15] = (byte) ((insoleID >> 24) & 0xFF);

        int checksum = 0;

        for (int i = 0; i < 8; i++)
            checksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));

        checksum = 0xFFFF & ~checksum;

        sendBuff[6] = (byte) (checksum & 0xFF);
        sendBuff[7] = (byte) ((checksum >> 8) & 0xFF);

        write(sendBuff);

    }

    /**
     * Sends a 14-byte frame of type 6 with 14 in byte 12 and the low byte of exerciseType in byte
     * 13, then arms a 4000 ms timer. The new timer replaces whatever the field held, and the next
     * data from the insole cancels it.
     */
    public void sendStartExerciseMessage(int exerciseType) {

        byte[] sendBuff = new byte[14];

        sendBuff[4] = 14; // Packet Size
        sendBuff[8] = START_EXERCISE_CMD;

        sendBuff[12] = 14;
        sendBuff[13] = (byte) exerciseType;

        int messageChecksum = 0;
        for (int i = 0; i < 7; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;
        Log.i(TAG, "messageChecksum: " + (short) messageChecksum);

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        write(sendBuff);

        timeoutTimer = new TimeoutTimer(4000, delegate, left);
        timeoutTimer.start();
    }

    /*
     * Same as above but also sends an exercise id
     */
    public void sendStartExerciseMessage(int exerciseType, int exerciseID) {

        byte[] sendBuff = new byte[14];

        sendBuff[4] = 14; // Packet Size
        sendBuff[8] = START_EXERCISE_CMD;

        // The exercise id takes bytes 10-11, low byte first, so only its low 16 bits are sent.
        sendBuff[10] = (byte) (exerciseID & 0xFF);
        sendBuff[11] = (byte) ((exerciseID >> 8) & 0xFF);

        sendBuff[12] = 14;
        sendBuff[13] = (byte) exerciseType;

        int messageChecksum = 0;
        for (int i = 0; i < 7; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;
        Log.i(TAG, "messageChecksum: " + (short) messageChecksum);

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        write(sendBuff);

        Log.i(TAG, "Starting a timer");
        timeoutTimer = new TimeoutTimer(4000, delegate, left);
        timeoutTimer.start();
    }

    /**
     * Header-only frame of type 12, followed by a 4000 ms timer like the start commands.
     */
    public void sendStopExerciseMessage() {

        byte[] sendBuff = new byte[12];

        sendBuff[4] = 12; // Packet Size
        sendBuff[8] = STOP_EXERCISE_CMD;

        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        write(sendBuff);
        timeoutTimer = new TimeoutTimer(4000, delegate, left);
        timeoutTimer.start();
    }

    /**
     * Header-only frame of type 56; unlike the exercise commands it arms no timer.
     */
    public void sendKeepAliveMessage() {
        byte[] sendBuff = new byte[12];

        sendBuff[4] = 12; // Packet Size
        sendBuff[8] = KEEP_ALIVE;

        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        write(sendBuff);
    }

    /**
     * Sends type 43 with zero payload bytes 12-13; handleUploadDataMessage calls it only after
     * processFile returns a list. Byte 4 holds 13 while all 14 bytes are checksummed and written.
     */
    public void clearInsoleData() {
        byte[] sendBuff = new byte[14];

        sendBuff[4] = 13; // Packet Size
        sendBuff[8] = UPLOAD_DATA_MSG_ACK;
        sendBuff[12] = 0;
        sendBuff[13] = 0;

        int messageChecksum = 0;
        for (int i = 0; i < 7; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        write(sendBuff);
    }

    /**
     * Header-only frame of type 14. This and the request senders after it write through
     * socket.getOutputStream() instead of write(), so a failure is only printed and the caller
     * gets no result.
     */
    public void sendUploadSensorDataRequest() {

        byte[] sendBuff = new byte[12];

        sendBuff[4] = 12; // Packet Size
        sendBuff[8] = UPLOAD_SENSOR_DATA_REQ;

        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        try {
            OutputStream out = socket.getOutputStream();
            out.write(sendBuff, 0, 12);
            Log.v(TAG, "Upload Data Request Sent");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as sendUploadSensorDataRequest except that byte 11 is 219, which also changes the
     * checksum.
     */
    public void sendUploadSensorLogRequest() {

        byte[] sendBuff = new byte[12];

        sendBuff[4] = 12; // Packet Size
        sendBuff[8] = UPLOAD_SENSOR_DATA_REQ;

        sendBuff[11] = (byte) 219;

        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        try {
            OutputStream out = socket.getOutputStream();
            out.write(sendBuff, 0, 12);
            Log.v(TAG, "Upload Data Request Sent");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Header-only frame of type 16.
     */
    public void sendUploadSensorDataCommand() {

        byte[] sendBuff = new byte[12];

        sendBuff[4] = 12; // Packet Size
        sendBuff[8] = UPLOAD_SENSOR_DATA_CMD;

        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        try {
            OutputStream out = socket.getOutputStream();
            out.write(sendBuff, 0, 12);
            Log.v(TAG, "Upload Sensor Data Cmd Sent");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 16 with byte 11 set to 219, the same difference as between the two request senders.
     */
    public void sendUploadSensorLogCommand() {
        byte[] sendBuff = new byte[12];

        sendBuff[4] = 12; // Packet Size
        sendBuff[8] = UPLOAD_SENSOR_DATA_CMD;

        sendBuff[11] = (byte) 219;

        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        try {
            OutputStream out = socket.getOutputStream();
            out.write(sendBuff, 0, 12);
            Log.v(TAG, "Upload Sensor Data Cmd Sent");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Header-only frame of type 40; incoming frames of type 41 are decoded by
     * handleForceValuesAck.
     */
    public void sendForceValuesRequest() {
        byte[] sendBuff = new byte[12];

        sendBuff[4] = 12; // Packet Size
        sendBuff[8] = FORCE_VALUES_REQUEST;

        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        try {
            OutputStream out = socket.getOutputStream();
            out.write(sendBuff, 0, 12);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Header-only frame of type 28; the catch takes any Exception, not only IOException.
     */
    public void sendStatusRequest() {
        byte[] sendBuff = new byte[12];

        sendBuff[4] = 12; // Packet Size
        sendBuff[8] = STATUS_REQUEST;

        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        try {
            OutputStream out = socket.getOutputStream();
            out.write(sendBuff, 0, 12);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the name, cut to 16 characters and trimmed, as UTF-8 from byte 12 followed by a zero
     * byte. An even character count gets a trailing space, and if the UTF-8 byte count is still
     * even a zero pad is added, so the frame size is always even. "Runner" becomes 7 bytes: byte 4
     * = 20 and 20 bytes sent; "Café" becomes 6 bytes: byte 4 = 19 and 20 bytes sent. A null name
     * throws at the length check.
     */
    public void sendChangeDeviceNameCommand(String name) {
        String maxString = name;

        if (name.length() > 16) //max characters allowed
            maxString = name.substring(0, 16);

        maxString = maxString.trim();

        if (maxString.length() % 2 == 0) //account for missing byte in checksum
            maxString = maxString + " ";
        Log.i(TAG, "changing the device name to " + maxString);

        byte[] nameBytes = maxString.getBytes(StandardCharsets.UTF_8);

        // Sized from the encoded name plus terminator and pad, never below 30; only packetSize
        // bytes are written.
        byte[] sendBuff = new byte[Math.max(30, 12 + nameBytes.length + 2)];

        sendBuff[4] = (byte) (12 + nameBytes.length + 1); // Packet Size
        sendBuff[8] = CHANGE_DEVICE_NAME;

        for (int i = 0; i < nameBytes.length; i++) {
            sendBuff[12 + i] = nameBytes[i];
        }

        sendBuff[(12 + nameBytes.length)] = 0; //end with 0;

        if (nameBytes.length % 2 == 0)
            sendBuff[(12 + nameBytes.length) + 1] = 0;

        int packetSize;
        if (nameBytes.length % 2 == 0)
            packetSize = 12 + nameBytes.length + 1 + 1;
        else
            packetSize = 12 + nameBytes.length + 1;

        Log.i(TAG, "Total number of bytes: " + packetSize);

        int messageChecksum = 0;
        for (int i = 0; i < packetSize / 2; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        try {
            OutputStream out = socket.getOutputStream();
            out.write(sendBuff, 0, packetSize);
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Header-only frame of type 50.
     */
    public void sendErrorRequest() {
        byte[] sendBuff = new byte[12];

        sendBuff[4] = 12; // Packet Size
        sendBuff[8] = ERROR_REQUEST;

        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        try {
            OutputStream out = socket.getOutputStream();
            out.write(sendBuff, 0, 12);
            Log.v(TAG, "Error Request Cmd Sent");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 52 frame with the fixed payload 3, 1, 2, 3 in bytes 12-15.
     */
    public void sendSimulateErrorMessage() {
        byte[] sendBuff = new byte[16];

        sendBuff[4] = 16; // Packet Size
        sendBuff[8] = SIM_ERRORS;
        sendBuff[12] = 3;
        sendBuff[13] = 1;
        sendBuff[14] = 2;
        sendBuff[15] = 3;

        int messageChecksum = 0;
        for (int i = 0; i < 8; i++) {
            messageChecksum += (0xFFFF & ~((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        try {
            OutputStream out = socket.getOutputStream();
            out.write(sendBuff, 0, 16);
            Log.v(TAG, "Simulate Error Cmd Sent");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Header-only frame of type 53; returns 0 on success and 1 if the write throws. The 4000 ms
     * timer starts only when none is pending, so repeated requests don't replace a running one.
     */
    public int sendNewStreamingData() {
        byte[] sendBuff = new byte[12];

        sendBuff[4] = 12; // Packet Size
        sendBuff[8] = NEW_STREAMING_DATA;

        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        try {
            OutputStream out = socket.getOutputStream();
            out.write(sendBuff, 0, 12);
            Log.v(TAG, "Streaming Data Request Cmd Sent");

            if (timeoutTimer == null) {
                timeoutTimer = new TimeoutTimer(4000, delegate, left);
                timeoutTimer.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    // Stops the read loop and closes the socket
    public void cancel() {
        // The flag is set before the socket is closed. With no delegate, the failed read leads to
        // the sleep and the flag then ends the loop; with a delegate, run reports disconnectInsole
        // and exits before looking at the flag.
        closing = true;
        try {
            socket.close();

        } catch (IOException e) {
            Log.i(TAG, "Socket is already closed");
        }
    }


    /**
     * Rewrites the temporary file: every length header is replaced by the number of data bytes read since
     * the previous header, followed by the exercise id byte, so that processFile can walk the blocks
     * backwards from the end of the file.
     *
     * @return false if the file could not be opened, otherwise true
     */
    public boolean analyzeFile() {
        // Reads are 49 bytes, the size of one record as processFile reads it; a header takes 5
        // bytes, four length bytes and one id byte.
        ByteBuffer buffer = ByteBuffer.allocate(49);
        // The value processFile requires as the last byte of every block; any other value there
        // makes it reject the file.
        byte liveInsoleByte = 14;
        ArrayList<Byte> bufferArray = new ArrayList<>();
        int extractedLength;
        int adjustedLength;
        int bytesRead;
        int bytesSum = 0; //bytes of the file handled so far
        int lastHeaderSum = 0; //value of bytesSum right after the last header
        FileChannel fcin = null;
        FileChannel fcout;
        FileInputStream tempInStream;
        try {
            tempInStream = new FileInputStream(temporaryFile);
            fcin = tempInStream.getChannel();
        } catch (IOException e) {
            Log.i(TAG, "analyzeFile: error opening file");
        }
        if (fcin == null) {
            return false;
        }
        try {
            while (true) {//always do this because you don't know how many data points you are going to recieve
                bytesRead = fcin.read(buffer); //read from the file and store the read number of bytes
                if (bytesRead <= 0)
                    break; //end of the file

                // A chunk counts as a record when its first byte is zero; one starting with a
                // nonzero byte, or exactly 5 bytes long whatever its first byte, is taken as a
                // header.
                if (toUnsigned(buffer.get(0)) == 0 && bytesRead != 5) {//data point
                    for (int i = 0; i < bytesRead; i++) {
                        bufferArray.add(buffer.get(i));
                    }
                } else {//insole's length
                    //converts the first 4 bytes to the Length of the recieve set of data or 5 bytes it is an insole power off command
                    extractedLength = toUnsigned(buffer.get(0));
                    extractedLength |= toUnsigned(buffer.get(1)) << 8;
                    extractedLength |= toUnsigned(buffer.get(2)) << 16;
                    extractedLength |= toUnsigned(buffer.get(3)) << 24;

                    //the new length is determined
                    adjustedLength = bytesSum - lastHeaderSum;
                    Log.i(TAG, "Old Length: " + extractedLength + " new Length: " + adjustedLength);

                    //now that the Length is confirmed we write it in place of the header
                    bufferArray.add((byte) (adjustedLength & 0xFF));
                    bufferArray.add((byte) ((adjustedLength >> 8) & 0xFF));
                    bufferArray.add((byte) ((adjustedLength >> 16) & 0xFF));
                    bufferArray.add((byte) ((adjustedLength >> 24) & 0xFF));
                    bufferArray.add(liveInsoleByte);
                    // A full read starting with a header also took the 44 bytes after it; stepping
                    // back makes the next read start right after the header, and bytesSum restarts
                    // at the header's end so the next length counts only records.
                    if (bytesRead == 49) {
                        fcin.position(fcin.position() - 44); // seek back so the next read starts right after the 5 header bytes
                        lastHeaderSum = bytesSum + 5;
                        buffer.clear();
                        bytesSum = lastHeaderSum;
                        continue;
                    } else if (bytesRead == 5) {
                        break; // return if we just have length and no data points
                    }
                }
                // bytesSum always advances by a full record, even when the read was short.
                bytesSum += 49;
                buffer.clear();
            }

            //close the input file channel
            fcin.close();
            // The input channel is closed first; opening without append truncates the file before
            // the new bytes go in.
            FileOutputStream tempOutStream = new FileOutputStream(temporaryFile, false); //doesn't append
            fcout = tempOutStream.getChannel();
            ByteBuffer outputBuffer = ByteBuffer.allocate(bufferArray.size());
            for (int i = 0; i < bufferArray.size(); i++) { //convert the ArrayList to a byte Buffer
                // Absolute put leaves the position at 0 and the limit at capacity, so the write
                // below sends the whole buffer.
                outputBuffer.put(i, bufferArray.get(i));
            }
            fcout.write(outputBuffer);//write the new data to the temp file
            fcout.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
        // true is returned whenever the file could be opened, even if a later read or write threw
        // and was only printed.
        return true;
    }

    /**
     * Splits the temporary file into one csv file per exercise, reading the exercise blocks backwards from
     * the end of the file.
     *
     * @return the paths of the created csv files, or null if the file is corrupted or can't be read
     */
    public ArrayList<String> processFile() {
        ArrayList<String> dataFiles = new ArrayList<String>();
        // One buffer each for the trailing id byte, the 4-byte block length and one 49-byte
        // record.
        ByteBuffer exerciseIdData = ByteBuffer.allocate(1);
        ByteBuffer exerciseIdDataCount = ByteBuffer.allocate(4);
        ByteBuffer dataPoint = ByteBuffer.allocate(49);

        int exID;
        long position;
        int uniqueCounter = 0;

        File dataFile;

        try {
            Log.i(TAG, "File: " + temporaryFile.getAbsolutePath());
            FileInputStream fin = new FileInputStream(temporaryFile);
            FileChannel fc = fin.getChannel();

            long fileSize = fc.size();

            Log.v(TAG, "Log File: File Size: " + fileSize);
            Log.v(TAG, "Log File: Exercise Data Size: " + exerciseDataSize);

            // Blocks are taken from the end: each ends with the 4-byte length and id byte that
            // analyzeFile wrote. The loop runs while exerciseDataSize, the size reported before
            // the upload, is positive, subtracting each block's data plus its 5 header bytes.
            while (exerciseDataSize > 0) {
                fileSize -= 1;
                fc.position(fileSize);
                fc.read(exerciseIdData);
                exerciseIdData.flip();
                exID = toUnsigned(exerciseIdData.get(0));

                // Any id byte other than 14 means no trailer where analyzeFile puts one; the file
                // is closed and null returned, and csv files already written remain on disk.
                if (exID != 14) {
                    Log.i(TAG, "exerciseID: " + exID);
                    fin.close();
                    Log.i(TAG, "Corrupted File: " + (left ? "left" : "right"));
                    return null;
                }

                fileSize -= 4;
                fc.position(fileSize);

                fc.read(exerciseIdDataCount);
                exerciseIdDataCount.flip();

                int exerciseIdCount = toUnsigned(exerciseIdDataCount.get(0));
                exerciseIdCount |= toUnsigned(exerciseIdDataCount.get(1)) << 8;
                exerciseIdCount |= toUnsigned(exerciseIdDataCount.get(2)) << 16;
                exerciseIdCount |= toUnsigned(exerciseIdDataCount.get(3)) << 24;

                Log.v(TAG, "Log File: Exercise ID Data Count: " + exerciseIdCount);

                // The block's first record: with length 98 read from offset 103, records start at
                // 5.
                position = fileSize - exerciseIdCount;
                Log.v(TAG, "Log File: position: " + position);
                // Numbering starts at 1 with the last block in the file, so csv numbers run
                // against the block order, and each call overwrites files of the same numbers from
                // an earlier call.
                uniqueCounter++;

                if (storage)
                    dataFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "rpm2-" + ((left) ? "l" : "r") + uniqueCounter + ".csv");
                else
                    dataFile = new File(serviceContext.getFilesDir(), "rpm2-" + ((left) ? "l" : "r") + uniqueCounter + ".csv");

                FileOutputStream out = new FileOutputStream(dataFile, false);

                // The first line holds the remote device's Bluetooth address and the second the
                // column names.
                out.write(("MAC Address: " + this.socket.getRemoteDevice().getAddress() + "\n").getBytes());
                out.write("Time Stamp, F1, F2, F3, F4, GyroX, GyroY, GyroZ, AccelX, AccelY, AccelZ\n".getBytes());
                Log.v(TAG, "Log File: Created");

                int remaining = exerciseIdCount;
                // Each record is 49 bytes; byte 0, the zero byte analyzeFile tested to tell
                // records from headers, is skipped, and bytes 37-48 are not read.
                while (remaining > 0) {

                    fc.position(position);
                    fc.read(dataPoint);
                    dataPoint.flip();

                    // The timestamp and the six motion values are 32-bit little-endian signed
                    // ints; the four forces are 16-bit and range 0 to 65535.
                    int timeStamp = (toUnsigned(dataPoint.get(1)) | (toUnsigned(dataPoint.get(2)) << 8) | (toUnsigned(dataPoint.get(3)) << 16) | (toUnsigned(dataPoint.get(4)) << 24));
                    int f1 = (toUnsigned(dataPoint.get(5)) | (toUnsigned(dataPoint.get(6)) << 8));
                    int f2 = (toUnsigned(dataPoint.get(7)) | (toUnsigned(dataPoint.get(8)) << 8));
                    int f3 = (toUnsigned(dataPoint.get(9)) | (toUnsigned(dataPoint.get(10)) << 8));
                    int f4 = (toUnsigned(dataPoint.get(11)) | (toUnsigned(dataPoint.get(12)) << 8));
                    int gyroX = (toUnsigned(dataPoint.get(13)) | (toUnsigned(dataPoint.get(14)) << 8) | (toUnsigned(dataPoint.get(15)) << 16) | (toUnsigned(dataPoint.get(16)) << 24));
                    int gyroY = (toUnsigned(dataPoint.get(17)) | (toUnsigned(dataPoint.get(18)) << 8) | (toUnsigned(dataPoint.get(19)) << 16) | (toUnsigned(dataPoint.get(20)) << 24));
                    int gyroZ = (toUnsigned(dataPoint.get(21)) | (toUnsigned(dataPoint.get(22)) << 8) | (toUnsigned(dataPoint.get(23)) << 16) | (toUnsigned(dataPoint.get(24)) << 24));
                    int accelX = (toUnsigned(dataPoint.get(25)) | (toUnsigned(dataPoint.get(26)) << 8) | (toUnsigned(dataPoint.get(27)) << 16) | (toUnsigned(dataPoint.get(28)) << 24));
                    int accelY = (toUnsigned(dataPoint.get(29)) | (toUnsigned(dataPoint.get(30)) << 8) | (toUnsigned(dataPoint.get(31)) << 16) | (toUnsigned(dataPoint.get(32)) << 24));
                    int accelZ = (toUnsigned(dataPoint.get(33)) | (toUnsigned(dataPoint.get(34)) << 8) | (toUnsigned(dataPoint.get(35)) << 16) | (toUnsigned(dataPoint.get(36)) << 24));

                    remaining -= 49;
                    position += 49;
                    out.write((timeStamp + ", " + f1 + ", " + f2 + ", " + f3 + ", " + f4 + ", " + gyroX + ", " + gyroY + ", " + gyroZ + ", " + accelX + ", " + accelY + ", " + accelZ + "\n").getBytes());

                }

                out.close();
                dataFiles.add(dataFile.getAbsolutePath());
                exerciseDataSize -= exerciseIdCount + 5; // data + 4 length bytes + 1 id byte

                // The reads left position at the trailer's start, so subtracting the length gives
                // the block's first byte: 103 - 98 = 5 in the trace, and the next pass reads the
                // id byte just before it.
                fileSize = position - exerciseIdCount;
            }

            Log.v(TAG, "Log File: File Created! ");
            fc.close();
            fin.close();


        } catch (IOException e) {
            // Any IOException, including one from creating a csv file, returns null, which also
            // keeps clearInsoleData from being sent.
            e.printStackTrace();
            return null;
        }

        return dataFiles;
    }

    /**
     * Stores the mask, which switches handleNewStreamingResp to analyzeStreamingData while
     * nonzero, and sends it in bytes 0-1 high byte first, unlike the little-endian payload fields
     * elsewhere, in a header-only frame of type 62. A mask of 0 returns streaming decoding to the
     * fixed packed layout.
     */
    public void requestSelectiveData(short streamingMask) {
        this.streamingMask = streamingMask;
        byte[] sendBuff = new byte[12];
        sendBuff[0] = (byte) ((streamingMask >> 8) & 0xFF);
        sendBuff[1] = (byte) (streamingMask & 0xFF);
        sendBuff[2] = 0;
        sendBuff[3] = 0;

        sendBuff[4] = 12; // Packet Size
        sendBuff[8] = SELECT_STREAMING_DATA;

        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~((sendBuff[2 * i] | (sendBuff[2 * i + 1] << 8))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);
        write(sendBuff);
    }

    /**
     * Bytes 12-13 give the point count; each point from byte 14 holds only the fields whose mask
     * bits are set, in bit order. Bits 0-3 add 2-byte forces and bits 7-9 add 4-byte x, y and z
     * values; other bits take no bytes. Mask 0x0381 gives 14 bytes per point: f1, then x, y and z.
     * Only lists for set bits are assigned to the result passed to selectiveStreamingResponse.
     */
    public void analyzeStreamingData(byte[] dataMessage, boolean left) {
        int totalDataPoints = toUnsigned(dataMessage[12]) | toUnsigned(dataMessage[13]) << 8;
        Log.i("Captain's Log", "number of Data Points: " + totalDataPoints);

        ArrayList<Integer> f1Points = new ArrayList<>();
        ArrayList<Integer> f2Points = new ArrayList<>();
        ArrayList<Integer> f3Points = new ArrayList<>();
        ArrayList<Integer> f4Points = new ArrayList<>();
        ArrayList<Integer> axPoints = new ArrayList<>();
        ArrayList<Integer> ayPoints = new ArrayList<>();
        ArrayList<Integer> azPoints = new ArrayList<>();

        int buffIndex = 14;
        for (int i = 0; i < totalDataPoints; i++) {
            if ((streamingMask & 0x01) == 1) { //f1
                f1Points.add(toUnsigned(dataMessage[buffIndex++]) | toUnsigned(dataMessage[buffIndex++]) << 8);
            }
            if (((streamingMask >> 1) & 0x01) == 1) { //f2
                f2Points.add(toUnsigned(dataMessage[buffIndex++]) | toUnsigned(dataMessage[buffIndex++]) << 8);
            }
            if (((streamingMask >> 2) & 0x01) == 1) { //f3
                f3Points.add(toUnsigned(dataMessage[buffIndex++]) | toUnsigned(dataMessage[buffIndex++]) << 8);
            }
            if (((streamingMask >> 3) & 0x01) == 1) { //f4
                f4Points.add(toUnsigned(dataMessage[buffIndex++]) | toUnsigned(dataMessage[buffIndex++]) << 8);
            }
            if (((streamingMask >> 7) & 0x01) == 1) { //x
                axPoints.add(toUnsigned(dataMessage[buffIndex++]) | toUnsigned(dataMessage[buffIndex++]) << 8 | toUnsigned(dataMessage[buffIndex++]) << 16 | toUnsigned(dataMessage[buffIndex++]) << 24);
            }
            if (((streamingMask >> 8) & 0x01) == 1) { //y
                ayPoints.add(toUnsigned(dataMessage[buffIndex++]) | toUnsigned(dataMessage[buffIndex++]) << 8 | toUnsigned(dataMessage[buffIndex++]) << 16 | toUnsigned(dataMessage[buffIndex++]) << 24);
            }
            if (((streamingMask >> 9) & 0x01) == 1) { //z
                azPoints.add(toUnsigned(dataMessage[buffIndex++]) | toUnsigned(dataMessage[buffIndex++]) << 8 | toUnsigned(dataMessage[buffIndex++]) << 16 | toUnsigned(dataMessage[buffIndex++]) << 24);
            }
        }
        SelectiveData sd = new SelectiveData();
        sd.count = totalDataPoints;
        if ((streamingMask & 0x01) == 1) //f1
            sd.f1Points = f1Points;
        if (((streamingMask >> 1) & 0x01) == 1) //f2
            sd.f2Points = f2Points;
        if (((streamingMask >> 2) & 0x01) == 1) //f3
            sd.f3Points = f3Points;
        if (((streamingMask >> 3) & 0x01) == 1) //f4
            sd.f4Points = f4Points;
        if (((streamingMask >> 7) & 0x01) == 1) //x
            sd.axPoints = axPoints;
        if (((streamingMask >> 8) & 0x01) == 1) //y
            sd.ayPoints = ayPoints;
        if (((streamingMask >> 9) & 0x01) == 1) //z
            sd.azPoints = azPoints;
        Log.i("Captain's log", "X, Y, Z: " + axPoints + " " + ayPoints + " " + azPoints);
        delegate.selectiveStreamingResponse(left, sd);
    }

    /**
     * Sends a 20-byte frame of type 6: byte 13 is the low byte of maxIterations, bytes 16-17 hold
     * duration times 4, low byte first, and byte 18 the low byte of threshold; bytes 12, 14 and 15
     * are fixed at 16, 16 and 39. A duration of 30 gives 120, sent as 120 and 0. Unlike
     * sendStartExerciseMessage, no timer is armed.
     */
    public void startAutoRecording(int maxIterations, boolean recurring, int threshold, int duration) {

        byte[] sendBuff = new byte[20];

        sendBuff[0] = 0;
        sendBuff[1] = 0;
        sendBuff[2] = 0;
        sendBuff[3] = 0;

        sendBuff[4] = 20; // Packet Size
        sendBuff[8] = START_EXERCISE_CMD;

        sendBuff[12] = 16;
        sendBuff[13] = (byte) maxIterations;

        sendBuff[14] = 16;
        sendBuff[15] = 39;
        sendBuff[16] = (byte) (duration * 4 & 0xFF);
        sendBuff[17] = (byte) ((duration * 4 >> 8) & 0xFF);

        sendBuff[18] = (byte) threshold;

        sendBuff[19] = 0;

        int messageChecksum = 0;
        for (int i = 0; i < 10; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(sendBuff[2 * i]) | (toUnsigned(sendBuff[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        sendBuff[6] = (byte) (messageChecksum & 0xFF);
        sendBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        write(sendBuff);

    }


    /**
     * Header-only frame of type 57; incoming types 58 and 59 reach firmwareUpdateResponse as true
     * and false.
     */
    public void firmwareDownloadRequest() {
        byte[] data = new byte[12];

        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }

        data[4] = 12;
        data[8] = OTA_DL_REQ;


        int messageChecksum = 0;
        for (int i = 0; i < 6; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(data[2 * i]) | (toUnsigned(data[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        data[6] = (byte) (messageChecksum & 0xFF);
        data[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        write(data);

    }

    /**
     * Sends one firmware block as type 60: block number in bytes 2-3, size 20 plus the block
     * length in bytes 4-5, bytes 10-19 zero and the block from byte 20. The buffer is rounded up
     * to even and the checksum covers (size + 1) / 2 words: a 129-byte block gives size 149, a
     * 150-byte buffer and 75 words including the pad.
     */
    public void sendFirmwareUpdateMessage(int blockNumber, byte[] blockBuff) {
        byte[] data = new byte[(20 + blockBuff.length + 1) & ~1];

        int dataLength = 20 + blockBuff.length;

        data[0] = 0;
        data[1] = 0;
        data[2] = (byte) (blockNumber & 0xFF);
        data[3] = (byte) ((blockNumber >> 8) & 0xFF);

        data[4] = (byte) (dataLength & 0xFF); // Packet Size
        data[5] = (byte) ((dataLength >> 8) & 0xFF);

        data[8] = OTA_DL_MSG;

        for (int i = 10; i < 20; i++) {
            data[i] = 0;
        }

        for (int i = 20; i < blockBuff.length + 20; i++) {
            data[i] = blockBuff[i - 20];
        }

        int messageChecksum = 0;
        for (int i = 0; i < (dataLength + 1) >> 1; i++) {
            messageChecksum += (0xFFFF & ~(((toUnsigned(data[2 * i]) | (toUnsigned(data[2 * i + 1]) << 8)))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        data[6] = (byte) (messageChecksum & 0xFF);
        data[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        write(data);
    }

    /**
     * Sends a 20-byte frame of type 61 with the image length in bytes 12-15 and the sum of its
     * unsigned bytes in 16-19, both little-endian; the sum is kept in a long and only its low 32
     * bits are sent.
     */
    public void sendFirmwareUpdateDone(boolean success, byte[] data) {
        byte[] firmwareDoneBuff = new byte[20];

        firmwareDoneBuff[0] = 0; //data id
        firmwareDoneBuff[1] = 0;
        firmwareDoneBuff[2] = 0;
        firmwareDoneBuff[3] = 0;

        firmwareDoneBuff[4] = 20; // Packet Size
        firmwareDoneBuff[5] = 0;

        firmwareDoneBuff[8] = OTA_DL_DONE;

        firmwareDoneBuff[12] = (byte) (data.length & 0xFF);
        firmwareDoneBuff[13] = (byte) ((data.length >> 8) & 0xFF);
        firmwareDoneBuff[14] = (byte) ((data.length >> 16) & 0xFF);
        firmwareDoneBuff[15] = (byte) ((data.length >> 24) & 0xFF);

        long sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += data[i] & 0xFF;
        }

        firmwareDoneBuff[16] = (byte) (sum & 0xFF);
        firmwareDoneBuff[17] = (byte) ((sum >> 8) & 0xFF);
        firmwareDoneBuff[18] = (byte) ((sum >> 16) & 0xFF);
        firmwareDoneBuff[19] = (byte) ((sum >> 24) & 0xFF);

        int messageChecksum = 0;
        for (int i = 0; i < 10; i++) {
            messageChecksum += (0xFFFF & ~((toUnsigned(firmwareDoneBuff[2 * i]) | (toUnsigned(firmwareDoneBuff[2 * i + 1]) << 8))));
        }

        messageChecksum = 0xFFFF & ~messageChecksum;

        firmwareDoneBuff[6] = (byte) (messageChecksum & 0xFF);
        firmwareDoneBuff[7] = (byte) ((messageChecksum >> 8) & 0xFF);

        write(firmwareDoneBuff);
    }


    /*
    Debugging helpers that log the contents of a buffer
     */
    private void printBuffer(byte[] buffer, boolean leftFoot) {
        // One line per byte: index, value, and the value shifted left by 4, 8, 16 and 24, showing
        // what the byte contributes at each position when fields are assembled.
        String outputString = footString(leftFoot) + "number,nothing,4,8,16,24\n";
        for (int i = 0; i < buffer.length; i++) {
            outputString += (i + "," + (toUnsigned(buffer[i])) + "," + (toUnsigned(buffer[i]) << 4) + "," + (toUnsigned(buffer[i]) << 8) + "," + (toUnsigned(buffer[i]) << 16) + "," + (toUnsigned(buffer[i]) << 24) + "\n");
        }
        Log.i("bufferLog", outputString);
    }

    private void printBuffer(byte[] buffer, int index, int shift, boolean leftFoot) {

        // Logs one byte shifted by 24, 16, 8 or 4 when shift matches; any other shift logs the
        // plain value, and an index past the end logs nothing.
        if (index > (buffer.length - 1))
            return;
        if (shift == 24)
            Log.i("bufferLogSolo", footString(leftFoot) + ":" + index + "(" + 24 + "):" + (toUnsigned(buffer[index]) << 24));
        else if (shift == 16)
            Log.i("bufferLogSolo", footString(leftFoot) + ":" + index + "(" + 16 + "):" + (toUnsigned(buffer[index]) << 16));
        else if (shift == 8)
            Log.i("bufferLogSolo", footString(leftFoot) + ":" + index + "(" + 8 + "):" + (toUnsigned(buffer[index]) << 8));
        else if (shift == 4)
            Log.i("bufferLogSolo", footString(leftFoot) + ":" + index + "(" + 4 + "):" + (toUnsigned(buffer[index]) << 4));
        else
            Log.i("bufferLogSolo", footString(leftFoot) + ":" + index + ":" + (toUnsigned(buffer[index])));
    }

    private void printBuffer(byte[] buffer, int[] indexs, boolean leftFoot) {
        // Nothing is logged at all if any index is past the end of the buffer.
        boolean bad = false;
        for (int i = 0; i < indexs.length; i++) {
            if (indexs[i] >= (buffer.length)) {
                bad = true;
            }
        }
        if (bad) return;


        for (int i = 0; i < indexs.length; i++) {
            String outputString = indexs[i] + ": " + (toUnsigned(buffer[indexs[i]])) + "," + (toUnsigned(buffer[indexs[i]]) << 4) + "," + (toUnsigned(buffer[indexs[i]]) << 8) + "," + (toUnsigned(buffer[indexs[i]]) << 16) + "," + (toUnsigned(buffer[indexs[i]]) << 24);
            Log.i("bufferLogSolo", footString(leftFoot) + "-" + outputString);
        }
    }

    /**
     * Logs one csv line from a streaming frame: the current time in whole seconds, four 2-byte
     * forces from byte 14, three literal zeros, then three 4-byte values. The loop runs once, so
     * only the first point is printed whatever the count in bytes 12-13.
     */
    public void stepriteDataPrint(byte[] buffer, boolean leftFoot) {
        String outputString = "";
        int totalDataPoints = toUnsigned(buffer[12]) | toUnsigned(buffer[13]) << 8;
        Log.i("Captain's Log", "number of Data Points: " + totalDataPoints);

        ArrayList<Integer> f1Points = new ArrayList<>();
        ArrayList<Integer> f2Points = new ArrayList<>();
        ArrayList<Integer> f3Points = new ArrayList<>();
        ArrayList<Integer> f4Points = new ArrayList<>();
        ArrayList<Integer> axPoints = new ArrayList<>();
        ArrayList<Integer> ayPoints = new ArrayList<>();
        ArrayList<Integer> azPoints = new ArrayList<>();

        int buffIndex = 14;
        for (int i = 0; i < 1; i++) {
            outputString += (int) (System.currentTimeMillis() / 1000) + ",";
            f1Points.add(toUnsigned(buffer[buffIndex++]) | toUnsigned(buffer[buffIndex++]) << 8);
            outputString += f1Points.get(i) + ",";

            f2Points.add(toUnsigned(buffer[buffIndex++]) | toUnsigned(buffer[buffIndex++]) << 8);
            outputString += f2Points.get(i) + ",";

            f3Points.add(toUnsigned(buffer[buffIndex++]) | toUnsigned(buffer[buffIndex++]) << 8);
            outputString += f3Points.get(i) + ",";

            f4Points.add(toUnsigned(buffer[buffIndex++]) | toUnsigned(buffer[buffIndex++]) << 8);
            outputString += f4Points.get(i) + ",";

            outputString += "0,0,0,";

            axPoints.add(toUnsigned(buffer[buffIndex++]) | toUnsigned(buffer[buffIndex++]) << 8 | toUnsigned(buffer[buffIndex++]) << 16 | toUnsigned(buffer[buffIndex++]) << 24);
            outputString += axPoints.get(i) + ",";

            ayPoints.add(toUnsigned(buffer[buffIndex++]) | toUnsigned(buffer[buffIndex++]) << 8 | toUnsigned(buffer[buffIndex++]) << 16 | toUnsigned(buffer[buffIndex++]) << 24);
            outputString += ayPoints.get(i) + ",";

            azPoints.add(toUnsigned(buffer[buffIndex++]) | toUnsigned(buffer[buffIndex++]) << 8 | toUnsigned(buffer[buffIndex++]) << 16 | toUnsigned(buffer[buffIndex++]) << 24);
            outputString += azPoints.get(i) + "\n";
        }
        Log.i(TAG, "outputString: " + outputString);
    }

    private String footString(boolean left) {
        return left ? "Left" : "Right";
    }

    /**
     * Masks to 0-65535, so -1 becomes 65535.
     */
    public int toUnsigned(short signedVal) {
        return signedVal & 0xFFFF;
    }


    /**
     * Widens a byte to 0-255, so (byte) 0xF0 becomes 240 instead of -16; calls with a byte
     * argument pick this overload.
     */
    public short toUnsigned(byte signedVal) {
        return (short) (signedVal & 0xFF);
    }
}
