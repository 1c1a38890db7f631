/*
 * Uploads the ANT+ firmware bundled as a raw resource to the insoles, in chunks of up to 64 bytes,
 * sending one chunk per acknowledgement and showing request and install progress. onCreate reads
 * the whole image into allBytes and asks for permission to upload. A right-insole approval opens a
 * second stream on the same resource and sends the first chunk. Each successful chunk reply checks
 * how many bytes remain, updates the percentage and sends the next chunk, a shorter final chunk,
 * or, when none remain, the done message carrying allBytes. A refused request, a failed chunk or
 * any done reply ends the flow and allows leaving.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Extends Rpm2Activity to override the upload-request, chunk and done response callbacks.
 */
public class AntInstallActivity extends Rpm2Activity {

    ProgressBar request_progress, installing_progress;
    LinearLayout antTextLayout, antRequestLayout, antInstallingLayout;
    TextView antText, requestText, requestStatus, installingText,
            installingStatus, textLabel;

    SharedPreferences prefs;
    /**
     * This stream is read chunk by chunk. It is opened when the right insole approves and closed
     * after the done message is sent or after a failed chunk.
     */
    InputStream firmware;
    /**
     * leftResponse and rightResponse record approvals, and only rightResponse starts the upload.
     */
    boolean leftResponse, rightResponse, allowedToLeave;
    /**
     * bytesStart is the stream's available count taken before the first chunk. bytesLeft is
     * refreshed after each acknowledged chunk and drives both the percentage and the size of the
     * next chunk.
     */
    int bytesStart, bytesLeft;
    String runPowerKey;
    /**
     * data holds the chunk being sent, and allBytes holds the whole firmware image sent with the
     * done message.
     */
    byte[] data, allBytes;
    Intent intent;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent = getIntent();
        context = AntInstallActivity.this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ant_install);

        // Set up Toolbar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        // Set all fonts to Teko font
        Typeface teko_font = Typeface.createFromAsset(
                getAssets(),
                "fonts/Teko-Regular.ttf");

        // Reset some values
        leftResponse = false;
        rightResponse = false;
        allowedToLeave = false;
        bytesLeft = 0;

        // Get all the progress bars
        request_progress = findViewById(R.id.circle_request);
        installing_progress = findViewById(R.id.circle_installing);

        // Get all text views and set fonts
        antText = findViewById(R.id.ant_text);
        requestText = findViewById(R.id.request_text);
        requestStatus = findViewById(R.id.request_status);
        installingText = findViewById(R.id.installing_text);
        installingStatus = findViewById(R.id.installing_status);
        textLabel = findViewById(R.id.text_label);

        antText.setTypeface(teko_font);
        requestText.setTypeface(teko_font);
        installingText.setTypeface(teko_font);
        installingStatus.setTypeface(teko_font);
        textLabel.setTypeface(teko_font);

        // Hide progress check marks
        requestStatus.setVisibility(View.INVISIBLE);
        installingStatus.setVisibility(View.INVISIBLE);

        // Get layouts and set visibility status
        antRequestLayout = findViewById(R.id.request_layout);
        antInstallingLayout = findViewById(R.id.installing_layout);
        antTextLayout = findViewById(R.id.text_layout);
        antInstallingLayout.setVisibility(View.INVISIBLE);
        antTextLayout.setVisibility(View.INVISIBLE);

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Installing ANT+");

        // Read firmware into byte array
        InputStream currentFW = getResources().openRawResource(R.raw.cc2564_214_ant);
        // The full image is read once here for the done message. A read failure is only logged,
        // which leaves allBytes null.
        try {
            this.allBytes = IOUtils.toByteArray(currentFW);
        } catch (Exception e) {
            Log.i("Captain's log", "Exception IOUtils: " + e);
        }
        // closeQuietly closes without throwing, so this stream is released whether or not the read
        // succeeded.
        IOUtils.closeQuietly(currentFW);

        // Run power mode
        prefs = context.getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);
        runPowerKey = "com.jallador.RPM2.run_power_mode";

        // Outside demo mode, the activity registers as delegate and sends the upload request with
        // false and 0. The answer arrives in antFirmwareUploadRequestResponse. In demo mode no
        // request is sent and only the notice is shown.
        if (!prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            // Not in DEMO mode
            // Inform InsoleManager about this activity
            InsoleManager.getInstance(context).setDelegate(context, AntInstallActivity.this);

            // Send message
            InsoleManager.getInstance(context).sendAntUploadRequest(false, 0);
        } else {
            // In DEMO mode
            textLabel.setText("Cannot use ANT+ in DEMO-mode");
            textLabel.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // allowedToLeave is set on a refused request, a failed chunk, and any done reply.
                // Until then the Up press is consumed without navigating.
                if(allowedToLeave){
                    onBackPressed();
                }
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void antFirmwareUploadRequestResponse(boolean left, boolean canUpload) {
        // Either side refusing shows the request failure, and only a right-side approval starts
        // the upload.
        if (left) {
            if (canUpload) {
                leftResponse = true;
            } else {

                antFirmwareRequestFailed();
            }
        } else {
            if (canUpload) {
                rightResponse = true;
            } else {
                antFirmwareRequestFailed();
            }
        }

        if (rightResponse) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    request_progress.setVisibility(View.INVISIBLE);
                    requestStatus.setText("OK");
                    requestStatus.setVisibility(View.VISIBLE);
                    installing_progress.setVisibility(View.VISIBLE);
                    installingStatus.setVisibility(View.INVISIBLE);
                    antInstallingLayout.setVisibility(View.VISIBLE);
                }
            });
            // A fresh stream on the same resource is opened for chunked reading, separate from the
            // one read fully in onCreate, so sending starts from the image's first byte.
            this.firmware = getResources().openRawResource(R.raw.cc2564_214_ant);

            // Get nr of bytes to send
            try {
                // bytesStart becomes the denominator of the progress percentage.
                bytesStart = firmware.available();
            } catch (Exception e) {
                Log.i("Captain's log", "Exception getting bytes start: " + e);
            }
            // Get data bytes and send them
            data = new byte[64];
            // The first chunk is a 64-byte array. Each later chunk is sent only after
            // antFirmwareUploadMessageResponse reports the previous one as accepted.
            try {
                firmware.read(data, 0, 64);
            } catch (Exception e) {
                Log.i("Captain's log", "Exception: " + e);
            }
            InsoleManager.getInstance(context).sendAntUploadMessage(false, data);
        }
    }

    /**
     * Shows the request failure and sets allowedToLeave inside the posted Runnable, so leaving
     * becomes possible once the UI thread runs it. Unlike AntEnableActivity, no install button is
     * offered here.
     */
    public void antFirmwareRequestFailed() {
        // Show error through UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request_progress.setVisibility(View.INVISIBLE);
                requestStatus.setText("FAIL");
                requestStatus.setVisibility(View.VISIBLE);
                textLabel.setText("Failure, ANT+ is not available for the hardware revision of your insoles.");
                antTextLayout.setVisibility(View.VISIBLE);
                textLabel.setVisibility(View.VISIBLE);
                allowedToLeave = true;
            }
        });
    }

    @Override
    public void antFirmwareUploadMessageResponse(boolean left, boolean success) {
        if(success) {
            try {
                // bytesLeft is read after each accepted chunk, so it counts what is still unread
                // in the stream.
                bytesLeft = firmware.available();
            } catch (Exception e) {
                Log.i("Captain's log", "Exception getting bytes left: " + e);
            }
            // Update progress information
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is integer arithmetic on the values captured before posting. For a
                    // 130-byte image, bytesLeft after the first chunk is 66, giving (130 - 66) *
                    // 100 / 130 = 49. After the second chunk it is 2, giving 98, and after the
                    // last it is 0, giving 100.
                    int percentage = (bytesStart - bytesLeft)*100 / bytesStart;
                    textLabel.setText("Installing: " + percentage + "%");
                    antTextLayout.setVisibility(View.VISIBLE);
                    textLabel.setVisibility(View.VISIBLE);
                }
            });

            // Check if done
            if(bytesLeft >= 64) {
                // Continue sending packets
                // Get data bytes and send them
                data = new byte[64];
                try {
                    firmware.read(data, 0, 64);
                } catch (Exception e) {
                    Log.i("Captain's log", "Exception: " + e);
                }
                // Full 64-byte chunks continue while at least 64 bytes remain. In the 130-byte
                // example, the second reply sends 64 bytes, the third sends a 2-byte array sized
                // to bytesLeft, and the fourth, with 0 left, sends the done message.
                InsoleManager.getInstance(context).sendAntUploadMessage(false, data);
            } else if (bytesLeft > 0) {
                // Get data bytes and send them
                data = new byte[bytesLeft];
                try {
                    firmware.read(data, 0, bytesLeft);
                } catch (Exception e) {
                    Log.i("Captain's log", "Exception: " + e);
                }
                InsoleManager.getInstance(context).sendAntUploadMessage(false, data);
            } else {
                // The done message carries the complete image read in onCreate. The chunk stream
                // is closed here because nothing more is read from it.
                InsoleManager.getInstance(context).sendAntUploadDoneMessage(false, allBytes);
                IOUtils.closeQuietly(firmware);
            }
        } else {
            // Show error through UI
            allowedToLeave = true;
            // A rejected chunk ends the upload: nothing further is sent, the stream is closed and
            // leaving is allowed.
            IOUtils.closeQuietly(firmware);
            // The failure is shown on the install row, with a prompt to reboot the insoles and
            // retry.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    installing_progress.setVisibility(View.INVISIBLE);
                    installingStatus.setText("FAIL");
                    installingStatus.setVisibility(View.VISIBLE);
                    textLabel.setText("Failure, RPM2 was unable to install the ANT+ firmware." +
                            "  Please reboot your insoles and try again.");
                    antTextLayout.setVisibility(View.VISIBLE);
                    textLabel.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Both outcomes end the flow. allowedToLeave is set before the UI update is posted, and the
     * install row shows OK or FAIL with its own message.
     */
    @Override
    public void antFirmwareDoneMessageResposne(boolean left, boolean success) {
        if(success) {
            // Success
            allowedToLeave = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    installing_progress.setVisibility(View.INVISIBLE);
                    installingStatus.setText("OK");
                    installingStatus.setVisibility(View.VISIBLE);
                    textLabel.setText("Success, ANT+ has been installed. Please restart the app and " +
                            "connect your insoles from Bluetooth settings before using them again.");
                    antTextLayout.setVisibility(View.VISIBLE);
                    textLabel.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Fail
            allowedToLeave = true;
            // Show error through UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    installing_progress.setVisibility(View.INVISIBLE);
                    installingStatus.setText("FAIL");
                    installingStatus.setVisibility(View.VISIBLE);
                    textLabel.setText("Failure, RPM2 was unable to install the ANT+ firmware." +
                            "  Please reboot your insoles and try again.");
                    antTextLayout.setVisibility(View.VISIBLE);
                    textLabel.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
