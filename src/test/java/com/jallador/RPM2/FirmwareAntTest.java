package com.jallador.RPM2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.message.ChannelType;
import com.jallador.bluetooth.InsoleThread;
import com.jallador.stubs.InsoleService;
import com.jallador.stubs.StandInInsole;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Firmware update, hardware options, the insoles' ANT+ output and the phone's ANT+ broadcast. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareAntTest {
    /**
     * The same preferences file the app reads; tests store calibration values and the demo flag
     * here before opening a screen.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.jallador.RPM2", 0);
    /**
     * Index 0 is the left insole and 1 the right, as the left and right box assertions below rely
     * on.
     */
    private StandInInsole[] insoles;

    @Before
    public void pairBoth() {
        InsoleManager.getInstance(RuntimeEnvironment.getApplication()).VoidInserts();
        insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
    }

    /** Taps the drawer entry at that position, as a person does, and returns the screen it opens. */
    private static <T extends Activity> T drawer(Activity from, int position) throws Exception {
        ListView list = from.findViewById(R.id.navList);
        // getView with a null convertView builds the row afresh, and the position doubles as the
        // item id the click listener receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The caller's type parameter must match the activity the tap started, or the cast fails
        // where the result is assigned.
        return Screens.next(from);
    }

    /** Taps the ANT+ Control entry with that id and returns the enabling screen it opens. */
    private static AntEnableActivity antEnable(AntControllerActivity control, int entry) throws Exception {
        control.findViewById(entry).performClick();
        return Screens.next(control);
    }

    /** A 264 payload: the mode in [0], then little-endian floats from [2]. */
    private static void assertCalibration(byte[] payload, int mode, float... values) {
        assertEquals(mode, payload[0]);
        // payload[1] is skipped; only the mode byte and the floats from offset 2 are checked.
        ByteBuffer floats = ByteBuffer.wrap(payload, 2, payload.length - 2).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            assertEquals(value, floats.getFloat(), 0);
        }
        // No bytes may follow the expected floats, so cycling's five floats mean a 22-byte payload
        // and running's three a 14-byte one.
        assertEquals(0, floats.remaining());
    }

    /** The channel an AntPluss acquired (the ANT stand-in's channel keeps what it is given). */
    private static AntChannel antChannel(Object antPluss) {
        // Read by reflection, so this works whatever the field's visibility.
        return ReflectionHelpers.getField(antPluss, "antChannel");
    }

    /** A recording screen in demo mode; the ANT radio service (a device app that is not here) is a
     *  plain binder at the component the ANT library binds to. */
    private <T extends Activity> T recording(Class<T> type) {
        // Registering a Binder at this component lets the bind the recording screen makes succeed
        // under Robolectric.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.dsi.ant.service.socket", "com.dsi.ant.service.AntRadioService"), new Binder());
        // commit rather than apply, so the flag is stored before the activity reads it during
        // setup.
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        // setup runs create, start and resume, so the screen is live on return.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types the texts into the latest dialog's fields, in order, and taps its positive button. */
    private static void answer(String... texts) {
        // Only the most recent dialog is filled, so call this straight after the tap that opens
        // it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        List<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        // Breadth-first walk: views grows while it is scanned, so EditTexts are collected level by
        // level in layout order.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof EditText) {
                fields.add((EditText) views.get(i));
            } else if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        // Texts go to fields in the walk's order; more texts than fields makes get throw, and with
        // none (as for the sleep prompt) only the button is tapped.
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void firmwareUpdateFetchesTheImageAndSendsItToBothInsoles() throws Exception {
        byte[] image = new byte[150];
        // A varied pattern (3, 10, 17, and so on, wrapping past 127), so a misplaced or repeated
        // chunk shows in the compared image.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7 + 3);
        }
        InsoleService service = InsoleService.start(null); // first its image is missing (404)
        try {
            // Drawer position 2 opens the firmware screen once both insoles are connected.
            FirmwareActivity screen = drawer(ConnectionTest.connectBoth(), 2);
            Button button = screen.findViewById(R.id.firmware_button);
            TextView status = screen.findViewById(R.id.status_box);
            button.performClick();
            // With no image on the service, the first tap ends with the not-found message.
            Screens.waitFor(() -> status.getText().toString().endsWith("New firmware version not found."));
            service.firmware = image;
            button.performClick();
            // Once an image is served, the same button becomes the install action.
            Screens.waitFor(() -> "Install Update".equals(button.getText().toString()));
            assertTrue(service.posts.get(0).contains("version_id=1.0.a"));

            insoles[0].refuseChunk = 1; // the left insole fails the second chunk once: it is sent again
            button.performClick();
            // Each insole ends with exactly one done frame (61) after its chunks.
            Screens.waitFor(() -> insoles[0].count(61) == 1 && insoles[1].count(61) == 1);
            Screens.waitFor(() -> status.getText().toString().endsWith("Left Progress: 100% Right Progress: 100%"));
            // The right insole gets three chunk frames; the left gets four because its refused
            // second chunk is sent again.
            assertEquals(4, insoles[0].count(60));
            assertEquals(3, insoles[1].count(60));
            for (StandInInsole insole : insoles) {
                assertArrayEquals(image, insole.firmwareImage());
            }
        } finally {
            // Stopped in finally so the service shuts down even when an assertion fails.
            service.stop();
        }
    }

    @Test
    public void hardwareOptionsShowEachInsoleAndSendSleepAndNames() throws Exception {
        insoles[0].battery = 200; // low byte 0xC8
        // 0x0155 is 341, so the right box shows both battery bytes are read, while 200 fits in the
        // low byte alone.
        insoles[1].battery = 0x0155;
        Activity options = drawer(ConnectionTest.connectBoth(), 5);
        ((LinearLayout) options.findViewById(R.id.hub_tiles)).getChildAt(2).performClick();
        HardwareOptions hardware = Screens.next(options);
        // Two type-28 messages per insole must arrive before the version, count and battery boxes
        // are read.
        Screens.waitFor(() -> insoles[0].count(28) == 2 && insoles[1].count(28) == 2);
        assertEquals("1.0.a", text(hardware, R.id.left_version_box));
        assertEquals("1.0.a", text(hardware, R.id.right_version_box));
        assertEquals("0", text(hardware, R.id.left_miu_box));
        assertEquals("200", text(hardware, R.id.left_battery_box));
        assertEquals("341", text(hardware, R.id.right_battery_box));

        hardware.findViewById(R.id.sleepButton).performClick();
        // The sleep prompt has no fields, so answer only confirms it.
        answer();
        hardware.findViewById(R.id.nameButton).performClick();
        // Left name first, then right, matching the dialog's field order.
        answer("Lefty", "Right");
        // Each insole must see one 265 and one 44 frame; the 44 count rises to 2 with the second
        // naming below.
        Screens.waitFor(() -> insoles[0].count(265) == 1 && insoles[1].count(265) == 1
                && insoles[0].count(44) == 1 && insoles[1].count(44) == 1);
        assertEquals("Lefty", insoles[0].name());
        assertEquals("Right", insoles[1].name());
        // accented letters take two bytes each
        hardware.findViewById(R.id.nameButton).performClick();
        // Nine accented letters make 18 bytes for the right name, and it still round-trips.
        answer("Zoë", "ÄÖÜÄÖÜÄÖÜ");
        Screens.waitFor(() -> insoles[0].count(44) == 2 && insoles[1].count(44) == 2);
        assertEquals("Zoë", insoles[0].name());
        assertEquals("ÄÖÜÄÖÜÄÖÜ", insoles[1].name());
    }

    @Test
    public void antControlCalibratesAndEnablesCyclingOnTheRightInsole() throws Exception {
        // Right-insole calibration under the _1 and _2 suffixes plus a crank setting; the payload
        // must carry these four floats in this order, then a fifth value.
        prefs.edit().putFloat("com.jallador.RPM2.multiplier_right_1", 1.5f)
                .putFloat("com.jallador.RPM2.offset_right_1", 20f)
                .putFloat("com.jallador.RPM2.multiplier_right_2", 0.75f)
                .putFloat("com.jallador.RPM2.offset_right_2", 4f)
                .putInt("com.jallador.RPM2.cycling_crank", 3).commit();
        // Drawer position 8 opens ANT+ Control, and the cycling entry opens the enabling screen.
        AntEnableActivity screen = antEnable(drawer(ConnectionTest.connectBoth(), 8), R.id.ant_cycling);
        Screens.waitFor(() -> text(screen, R.id.text_label).startsWith("Success, ANT+ enabled"));
        assertEquals("OK", text(screen, R.id.transmitting_status));
        assertEquals("OK", text(screen, R.id.enable_status));
        // Mode 1 for cycling.
        assertCalibration(insoles[1].antCalibration(), 1, 1.5f, 20f, 0.75f, 4f, 0.165f);
        assertArrayEquals(new byte[]{100, 1, 0}, insoles[1].antEnable());
        assertNull(insoles[0].antCalibration());
        assertNull(insoles[0].antEnable());
    }

    @Test
    public void runningSendsItsCalibrationAndDisableGoesToBothInsoles() throws Exception {
        // Running stores its calibration under different keys from cycling.
        prefs.edit().putFloat("com.jallador.RPM2.cali_right_value_running", 2.5f)
                .putFloat("com.jallador.RPM2.cali_right_min_running", 12f).commit();
        AntControllerActivity control = drawer(ConnectionTest.connectBoth(), 8);
        AntEnableActivity running = antEnable(control, R.id.ant_running);
        Screens.waitFor(() -> text(running, R.id.text_label).startsWith("Success, ANT+ enabled"));
        // Mode 2, with the two stored floats and one more value.
        assertCalibration(insoles[1].antCalibration(), 2, 2.5f, 12f, 2.032f);
        assertArrayEquals(new byte[]{100, 2, 0}, insoles[1].antEnable());

        // Disable is reached from the same control screen, still open after the running enable.
        AntEnableActivity disable = antEnable(control, R.id.ant_disable);
        Screens.waitFor(() -> "Success, ANT+ disabled.".equals(text(disable, R.id.text_label)));
        for (StandInInsole insole : insoles) {
            // Disable goes to both insoles, with mode 0 in the middle byte.
            assertArrayEquals(new byte[]{100, 0, 0}, insole.antEnable());
        }
    }

    @Test
    public void aRefusedCalibrationOffersTheInstallThatSendsTheAntImageToTheRightInsole() throws Exception {
        // An ANT status of 1 from the right insole makes the calibration step fail.
        insoles[1].antStatus = 1;
        AntEnableActivity enable = antEnable(drawer(ConnectionTest.connectBoth(), 8), R.id.ant_cycling);
        Screens.waitFor(() -> "FAIL".equals(text(enable, R.id.transmitting_status)));
        // After that failure, no enable is sent.
        assertNull(insoles[1].antEnable());
        assertEquals(View.VISIBLE, enable.findViewById(R.id.install_button).getVisibility());

        enable.findViewById(R.id.install_button).performClick();
        AntInstallActivity install = Screens.next(enable);
        Screens.waitFor(() -> text(install, R.id.text_label).startsWith("Success, ANT+ has been installed"));
        // The same raw resource the install screen sends, read here for comparison.
        byte[] image = IOUtils.toByteArray(install.getResources().openRawResource(R.raw.cc2564_214_ant));
        assertArrayEquals(image, insoles[1].antImage());
        // One 261 frame for each started 64 bytes: for example, a 130-byte image takes (130 + 63)
        // / 64 = 3.
        assertEquals((image.length + 63) / 64, insoles[1].count(261));
        // The left insole is never sent the image.
        assertEquals(0, insoles[0].count(260));
    }

    @Test
    public void doneMessagesCarryTheImageSizeAndItsByteSum() throws Exception {
        // A shadow RFCOMM socket records everything the thread writes, with no real device.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:00:09")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InsoleThread thread = new InsoleThread(socket, false, RuntimeEnvironment.getApplication());
        byte[] image = new byte[300];
        // All bytes are 0xFF, so the byte sum is 300 * 255 = 76500, which holds only when bytes
        // are summed unsigned.
        Arrays.fill(image, (byte) 0xFF);
        thread.sendFirmwareUpdateDone(true, image);
        thread.sendAntUploadDoneMessage(image);
        // The OTA done frame takes 20 bytes and the ANT done frame 22, written back to back.
        byte[] sent = new byte[20 + 22];
        // readFully throws EOFException if fewer than the 42 expected bytes were written.
        new DataInputStream(Shadows.shadowOf(socket).getOutputStreamSink()).readFully(sent);
        ByteBuffer frames = ByteBuffer.wrap(sent).order(ByteOrder.LITTLE_ENDIAN);
        // OTA done (61): size in [12..15], byte sum in [16..19]
        assertEquals(61, frames.getShort(8));
        // Frame fields are little-endian, as the buffer's order above reads them.
        assertEquals(300, frames.getInt(12));
        assertEquals(300 * 255, frames.getInt(16));
        // ANT done (262): download id 1 in [12], size in [13..16], byte sum in [17..20]
        assertEquals(262, frames.getShort(20 + 8));
        assertEquals(1, sent[20 + 12]);
        assertEquals(300, frames.getInt(20 + 13));
        assertEquals(300 * 255, frames.getInt(20 + 17));
    }

    @Test
    public void cyclingRecordingBroadcastsWhatItShowsOverAnt() throws Exception {
        CyclingRecordingActivity screen = recording(CyclingRecordingActivity.class);
        screen.findViewById(R.id.cycling_recording_screen).performClick();
        // 5.5 seconds of main-looper time lets the demo screen open its ANT channel and send
        // broadcasts.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));

        AntChannel channel = antChannel(screen.antPluss);
        // The channel must be open with these exact settings: master type, device number, device
        // type, period and frequency.
        assertTrue(channel.isOpen());
        assertEquals(ChannelType.BIDIRECTIONAL_MASTER, channel.getChannelType());
        assertEquals(1337, channel.getChannelId().getDeviceNumber());
        assertEquals(11, channel.getChannelId().getDeviceType());
        assertEquals(8182, channel.getPeriod());
        assertEquals(57, channel.getRfFrequency());
        byte[] page = channel.getBroadcastData();
        // The page number comes first; the broadcast test below lays out the rest of page 16.
        assertEquals(0x10, page[0]);
        assertEquals(text(screen, R.id.cadenceText), "" + page[3]);
        // Power sits in bytes 6 and 7, little-endian and unsigned, and must match the shown total
        // with its w suffix.
        assertEquals(text(screen, R.id.totalPowerText), ((page[6] & 0xFF) | (page[7] & 0xFF) << 8) + "w");

        screen.findViewById(R.id.cycling_recording_screen).performClick();
        // A second tap stops the recording: exactly one service connection is unbound and the
        // screen finishes.
        assertEquals(1, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void broadcastPagesCountEventsAndAccumulatePower() throws Exception {
        RunningRecordingActivity screen = recording(RunningRecordingActivity.class);
        // Idling lets the ANT service bind complete before getConnection is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.antPluss.getConnection());

        // The arguments land as power, cadence and right balance; the page below holds the second
        // call's 30000, 91 and 45.
        screen.antPluss.broadCast(40000, 90, 55);
        // Event count 2 after two calls; accumulated power 40000 + 30000 = 70000 wraps at 65536 to
        // 4464 (0x1170), stored low byte first, followed by 30000 (0x7530).
        screen.antPluss.broadCast(30000, 91, 45);
        // page 16: event count, 0x80 | right balance, cadence, accumulated power (16 bits), power
        assertArrayEquals(new byte[]{0x10, 2, (byte) (0x80 | 45), 91, (byte) 0x70, 0x11, 0x30, 0x75},
                antChannel(screen.antPluss).getBroadcastData());
    }
}
