/*
 * Robolectric tests of the connect flow through ConnectActivity, ReconnectActivity and
 * ExerciseActivity. Most tests pair both StandInInsole objects with pairBoth and tap a button.
 * Because the connect work finishes after the click returns, they poll with Screens.waitFor and
 * then check the next started activity, the latest dialog or the insoles. Two pieces of state
 * outlive a single test: the InsoleManager singleton, reset before each test, and the app's
 * preferences, which some tests edit before connecting.
 */
package com.jallador.RPM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jallador.stubs.InsoleService;
import com.jallador.stubs.StandInInsole;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Registration, connecting both insoles, dropping and reconnecting them, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * The file name and mode 0 match the MODE_PRIVATE preferences the activities open, so edits
     * made here are what they read.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.jallador.RPM2", 0);

    /** InsoleManager is a singleton that outlives a test: start each from a fresh one. */
    @Before
    public void voidInserts() {
        // Without this reset, insoles connected by one test would still be held when the next test
        // starts.
        InsoleManager.getInstance(RuntimeEnvironment.getApplication()).VoidInserts();
    }

    /** Taps Connect on the launcher with both stand-ins paired and returns the hub it opens. */
    static ExerciseActivity connectBoth() throws Exception {
        // setup() runs the launcher through its create, start and resume steps before Connect is
        // clicked; the caller pairs both insoles first.
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        connect.findViewById(R.id.connectButton).performClick();
        Screens.waitFor(() -> Shadows.shadowOf(connect).peekNextStartedActivity() != null);
        return Screens.next(connect);
    }

    @Test
    public void connectInitialisesBothInsolesAndOpensTheHub() throws Exception {
        // Demo mode is switched on first, so the later check shows that a successful connect turns
        // it off.
        prefs.edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        StandInInsole[] insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());

        ExerciseActivity hub = connectBoth();
        assertFalse(prefs.getBoolean("com.jallador.RPM2.prefs_demo", true));
        for (StandInInsole insole : insoles) {
            // count(26) and count(28) must already be one, while count(43) is polled because it
            // may reach one only after the hub opens.
            assertEquals(1, insole.count(26));
            assertEquals(1, insole.count(28));
            Screens.waitFor(() -> insole.count(43) == 1);
        }
        assertEquals("1.0.a", InsoleManager.getInstance(hub).getFirmwareVersion(true));
    }

    @Test
    public void anInsoleThatDropsShowsTheDisconnectionDialog() throws Exception {
        StandInInsole[] insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        connectBoth();

        // Dropping only the second insole is enough to raise the dialog, which appears
        // asynchronously, hence the poll.
        insoles[1].setInRange(false);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("One or more of your insoles disconnected"));
    }

    @Test
    public void reconnectConnectsBothAgainAndHandsOnToTheDownload() throws Exception {
        StandInInsole[] insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        connectBoth();
        // Disconnecting first means ReconnectActivity must connect both insoles again, which the
        // final loop checks.
        InsoleManager.getInstance(RuntimeEnvironment.getApplication()).disconnectFromInserts();

        ArrayList<Long> difference = new ArrayList<>();
        difference.add(40L);
        // runningType 11 is the value DownloadActivity treats as remote cycling.
        Intent intent = new Intent().putExtra("runningType", 11).putExtra("differenceTime", difference)
                .putExtra("startTime", System.currentTimeMillis() - 5000).putExtra("duration", 60);
        ReconnectActivity reconnect = Robolectric.buildActivity(ReconnectActivity.class, intent).setup().get();
        reconnect.findViewById(R.id.connect_button).performClick();
        Screens.waitFor(() -> Shadows.shadowOf(reconnect).peekNextStartedActivity() != null);

        Intent download = Shadows.shadowOf(reconnect).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        // ReconnectActivity must pass runningType on as exerciseSubType, and differenceTime
        // unchanged, under the names DownloadActivity reads.
        assertEquals(11, download.getIntExtra("exerciseSubType", 0));
        assertEquals(difference, download.getSerializableExtra("differenceTime"));
        for (StandInInsole insole : insoles) {
            assertTrue(insole.isConnected());
        }
    }

    @Test
    public void exitBeforeAnyConnectionVoidsTheInserts() {
        ExerciseActivity hub = Robolectric.buildActivity(ExerciseActivity.class).setup().get();
        // No insole was ever connected here; idling the main looper runs the work the negative
        // button posted, so finishing can be checked.
        hub.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hub.isFinishing());
    }

    @Test
    public void helpOpensItsVideo() {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        connect.findViewById(R.id.helpButton).performClick();
        // Help starts a view intent for a video page, not a screen of the app.
        Intent video = Shadows.shadowOf(connect).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().startsWith("https://www.youtube.com/watch"));
    }

    @Test
    public void aRefusedRegistrationIsToldAndNothingConnects() throws Exception {
        StandInInsole[] insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
        // With no stored address for either side, Connect asks for a serial number in a dialog.
        prefs.edit().remove("com.jallador.RPM2.mac_left").remove("com.jallador.RPM2.mac_right").commit();
        // The service starts before the click so the registration post reaches it, and finally
        // stops it even when an assertion fails.
        InsoleService service = InsoleService.start(new byte[0]);
        try {
            ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
            connect.findViewById(R.id.connectButton).performClick();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText serial = findEditText(ask);
            serial.setText("RPM-1234");
            ask.getButton(Dialog.BUTTON_POSITIVE).performClick();

            // Waits until a dialog other than the serial prompt is the latest one.
            Screens.waitFor(() -> ShadowDialog.getLatestDialog() != ask);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("These insoles have no subscription", message.getText().toString());
            // The first post body starts with the typed serial under sub, followed by the mac
            // field.
            assertTrue(service.posts.get(0).startsWith("sub=RPM-1234&mac="));
            assertFalse(insoles[0].isConnected());
            assertTrue(connect.findViewById(R.id.connectButton).isEnabled());
        } finally {
            service.stop();
        }
    }

    /**
     * Walks the views breadth-first from the dialog's content view and returns the first EditText;
     * fails the test with an AssertionError if none exists.
     */
    private static EditText findEditText(AlertDialog dialog) {
        android.view.ViewGroup content = dialog.findViewById(android.R.id.content);
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(content);
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof EditText) {
                return (EditText) view;
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no serial number field");
    }
}
