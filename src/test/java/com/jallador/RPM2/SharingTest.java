/*
 * Drives a stored cycling session from the cycling history to its dashboard and checks both ways
 * of sharing it. The e-mail entry must hand out a FIT file whose decoded records match SESSION.
 * The upload entry must pass through the OAuth sign-in screen before the stub UploadService
 * receives that same file. setUp starts the stub service, clears FileProvider's folder cache and
 * turns on StrictMode's file-URI check, and tearDown stops the service and turns the check off.
 * decode turns any FIT bytes into comparable lines, so the FitCreator test reuses it on a file
 * built directly.
 */
package com.jallador.RPM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.jallador.algorithm.FitCreator;
import com.jallador.database.CyclingExercise;
import com.jallador.database.CyclingRecording;
import com.jallador.database.DBHelper;
import com.jallador.helper.OAuth2Helper;
import com.jallador.helper.Oauth2Params;
import com.jallador.store.SharedPreferencesCredentialStore;
import com.jallador.stubs.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Sharing a session from its dashboard: the FIT file by e-mail, and its upload after signing in. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /** The stored session of cyclingSession() as its FIT file must hold it. */
    private static final List<String> SESSION = List.of("220W 80rpm 45% null 1700000020",
            "230W 81rpm 47% null 1700000040", "240W 82rpm 50% null 1700000060", "CYCLING 230W 81rpm null 60.0s 1700000000");
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Started fresh in setUp and stopped in tearDown; its files map collects the bytes of what the
     * app uploads.
     */
    private UploadService service;

    @Before
    public void setUp() throws Exception {
        // Written with commit rather than apply, so the flag is on disk before any activity built
        // in the test reads it.
        app.getSharedPreferences("com.jallador.RPM2", 0).edit().putBoolean("com.jallador.RPM2.prefs_demo", true).commit();
        service = UploadService.start();
        Screens.forgetSharedFolders();
        // as the platform does for an app whose target SDK is 24 or above
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
    }

    @After
    public void tearDown() {
        service.stop();
        // StrictMode's VM policy is static, so leaving the check on would carry it into later
        // tests in the same run.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
    }

    /** Stores a 3-row cycling distance session and opens its dashboard from the cycling history. */
    private CyclingExerciseDashboard cyclingSession() throws Exception {
        DBHelper db = new DBHelper(app);
        // The expected values bear out two of the arguments: 60000 becomes the session's 60.0s,
        // and 1700000000000 ms becomes its start second 1700000000.
        int id = (int) CyclingExercise.setData(db, 60000, 0, 3, 1700000000000L);
        for (int i = 0; i < 3; i++) {
            // Row i gets cadence 80+i and lands 20*(i+1) seconds after the start; SESSION reads
            // its other two values as power 100+120=220W with balance 100/220 cut to 45%, then
            // 230W/47% and 240W/50%.
            CyclingRecording.setData(db, 80 + i, id, 100 + 10 * i, 120, 20 * (i + 1));
        }
        CyclingHistory history = Robolectric.buildActivity(CyclingHistory.class).setup().get();
        history.findViewById(R.id.cycling_distance_layout).performClick();
        // The tap only records the intent; Screens.next starts the session list from it.
        Activity sessions = Screens.next(history);
        ListView list = sessions.findViewById(R.id.cyclingExercisesList);
        // Clicking the first row, the session just stored, makes the list ask for its dashboard.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return Screens.next(sessions);
    }

    /** Taps Share in the toolbar, then the popup's entry at the given position. */
    private static void share(Activity dashboard, int position) {
        dashboard.findViewById(R.id.action_cycling_share).performClick();
        // The Share action opens a popup whose content is a ListView; the tests use position 0 as
        // the e-mail entry and 1 as the upload entry.
        ListView popup = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        popup.performItemClick(popup.getAdapter().getView(position, null, popup), position, position);
    }

    /** The records and sessions of a FIT file, one a line. */
    private static List<String> decode(byte[] fit) {
        List<String> mesgs = new ArrayList<>();
        // Decode streams each message to the listener, and only record and session messages are
        // kept, so all other message kinds never reach the list.
        new Decode().read(new ByteArrayInputStream(fit), mesg -> {
            if (mesg.getNum() == MesgNum.RECORD) {
                RecordMesg r = new RecordMesg(mesg);
                // FIT timestamps come back as a Date; dividing its milliseconds by 1000 gives the
                // same Unix seconds the stored session used.
                mesgs.add(r.getPower() + "W " + r.getCadence() + "rpm " + r.getLeftRightBalance() + "% "
                        + r.getStanceTime() + " " + r.getTimestamp().getDate().getTime() / 1000);
            } else if (mesg.getNum() == MesgNum.SESSION) {
                SessionMesg s = new SessionMesg(mesg);
                mesgs.add(s.getSport() + " " + s.getAvgPower() + "W " + s.getAvgCadence() + "rpm " + s.getAvgStanceTime()
                        + " " + s.getTotalTimerTime() + "s " + s.getStartTime().getDate().getTime() / 1000);
            }
        });
        return mesgs;
    }

    /** Hands an address to the sign-in screen as its WebView would, and returns its result once it finishes. */
    private static int redirect(OAuthAccessTokenActivity signIn, String url) throws InterruptedException {
        WebView page = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        // The WebViewClient must claim the address by returning true, handling it itself instead
        // of letting the page load it.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        // waitFor idles the main looper until finish is called, and fails once its loop runs out.
        Screens.waitFor(signIn::isFinishing);
        return Shadows.shadowOf(signIn).getResultCode();
    }

    @Test
    public void emailSharesTheSessionAsFit() throws Exception {
        CyclingExerciseDashboard dashboard = cyclingSession();
        // a file where the RPM2 folder goes (any folder there moved aside): no FIT file can be written,
        // so nothing is sent
        File folder = new File(Environment.getExternalStorageDirectory(), "RPM2");
        // The rename result is ignored, since it only matters when a real folder is already there.
        folder.renameTo(new File(folder.getParentFile(), "RPM2.old"));
        // With a plain file in the folder's place, no FIT file can be written.
        assertTrue(folder.createNewFile());
        share(dashboard, 0);
        // So the dashboard must start nothing at all, not even the chooser.
        assertNull(Shadows.shadowOf(dashboard).getNextStartedActivity());
        assertTrue(folder.delete());
        share(dashboard, 0);
        // The dashboard starts a chooser, and the ACTION_SEND it wraps sits in EXTRA_INTENT.
        Intent send = Shadows.shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri fit = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri's last segment is the file name, read back straight from the RPM2 folder.
        assertEquals(SESSION, decode(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "RPM2/" + fit.getLastPathSegment()).toPath())));

        // a session without rows: its FIT file holds the session alone
        int empty = (int) CyclingExercise.setData(new DBHelper(app), 60000, 0, 0, 1700000100000L);
        // The dashboard is built directly, with the exercId extra the list would pass, for the
        // session with zero rows.
        dashboard = Robolectric.buildActivity(CyclingExerciseDashboard.class, new Intent().putExtra("exercId", empty)).setup().get();
        share(dashboard, 0);
        fit = Shadows.shadowOf(dashboard).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableExtra(Intent.EXTRA_STREAM);
        // With no records, the session averages are 0W and 0rpm, while the duration and start
        // still come from the stored values.
        assertEquals(List.of("CYCLING 0W 0rpm null 60.0s 1700000100"), decode(Files.readAllBytes(
                new File(folder, fit.getLastPathSegment()).toPath())));
    }

    @Test
    public void uploadSignsInThenPostsTheSessionToTheApi() throws Exception {
        CyclingExerciseDashboard dashboard = cyclingSession();
        share(dashboard, 1);
        OAuthAccessTokenActivity signIn = Screens.next(dashboard);
        WebView page = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        // the sign-in page answers with its redirect to the app's redirect URI
        HttpURLConnection browser = (HttpURLConnection) new URL(Shadows.shadowOf(page).getLastLoadedUrl()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(Activity.RESULT_OK, redirect(signIn, browser.getHeaderField("Location")));
        // Robolectric does not deliver the sign-in result by itself; receiveResult hands it to the
        // dashboard against the intent it started, and only then does an upload arrive.
        Shadows.shadowOf(dashboard).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        // The upload arrives off the main thread, so the looper is idled until exactly one file is
        // there.
        Screens.waitFor(() -> service.files.size() == 1);
        assertEquals(SESSION, decode(service.files.values().iterator().next()));
    }

    @Test
    public void signInCancelsWhenRefusedOrGivenACodeTheServiceDidNotIssue() throws Exception {
        String callback = Oauth2Params.TRANINGPEAKS_OAUTH2.getRederictUri();
        // A refusal and an unrecognised code must both cancel; passing the answer as the assertion
        // message makes a failure name which one.
        for (String answer : new String[]{"?error=access_denied", "?code=forged"}) {
            // Each answer gets a fresh activity, because the first one finishes.
            assertEquals(answer, Activity.RESULT_CANCELED,
                    redirect(Robolectric.buildActivity(OAuthAccessTokenActivity.class).setup().get(), callback + answer));
        }
    }

    @Test
    public void aStoredCredentialLoadsBackAndSkipsSignInUntilCleared() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        OAuth2Helper helper = new OAuth2Helper(prefs);
        assertNull(helper.loadCredential());
        // Stored under the service's user id, the key loadCredential reads back from the same
        // preferences.
        new SharedPreferencesCredentialStore(prefs).store(Oauth2Params.TRANINGPEAKS_OAUTH2.getUserId(),
                new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken("a")
                        .setExpirationTimeMilliseconds(4102444800000L));
        Credential loaded = helper.loadCredential();
        // Token and expiry must both survive the round trip unchanged.
        assertEquals("a 4102444800000", loaded.getAccessToken() + " " + loaded.getExpirationTimeMilliseconds());
        // With a credential stored, the sign-in screen finishes at once with RESULT_OK instead of
        // showing a page.
        OAuthAccessTokenActivity signIn = Robolectric.buildActivity(OAuthAccessTokenActivity.class).setup().get();
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(signIn).getResultCode());
        helper.clearCredentials();
        assertNull(helper.loadCredential());
    }

    @Test
    public void fitCreatorWritesRunningRecordsAndAnEvenBalanceWithoutPower() {
        FitCreator fit = new FitCreator();
        // Zero power still gets a balance of 50%, as the first expected line shows.
        fit.addCyclingMessage(0, 0, 0, 1700000000L);
        // The expected record reads 150 and 50 as power 150+50=200W and balance 150/200=75%, with
        // cadence 90.
        fit.addRunningMessage(4, 1000, 1700000001L, 90, 150, 50);
        fit.addRunningSession(4, 1000, 1700000000L, 90, 200, 60);
        assertEquals(List.of("0W 0rpm 50% null 1700000000", "200W 90rpm 75% 250.0 1700000001",
                "RUNNING 200W 90rpm 250.0 60.0s 1700000000"), decode(fit.toByteArray()));
    }
}
