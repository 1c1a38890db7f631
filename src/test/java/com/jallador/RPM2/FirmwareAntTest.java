package com.jallador.RPM2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jallador.stubs.InsoleService;
import com.jallador.stubs.StandInInsole;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Firmware update, hardware options, the insoles' ANT+ output and the phone's ANT+ broadcast. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareAntTest {
    private StandInInsole[] insoles;

    @Before
    public void pairBoth() {
        InsoleManager.getInstance(RuntimeEnvironment.getApplication()).VoidInserts();
        insoles = StandInInsole.pairBoth(RuntimeEnvironment.getApplication());
    }

    /** Taps the drawer entry at that position, as a person does, and returns the screen it opens. */
    private static <T extends Activity> T drawer(Activity from, int position) throws Exception {
        ListView list = from.findViewById(R.id.navList);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return Screens.next(from);
    }

    @Test
    public void firmwareUpdateFetchesTheImageAndSendsItToBothInsoles() throws Exception {
        byte[] image = new byte[150];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7 + 3);
        }
        InsoleService service = InsoleService.start(image);
        try {
            FirmwareActivity screen = drawer(ConnectionTest.connectBoth(), 2);
            Button button = screen.findViewById(R.id.firmware_button);
            button.performClick();
            Screens.waitFor(() -> "Install Update".equals(button.getText().toString()));
            assertTrue(service.posts.get(0).contains("version_id=1.0.a"));

            button.performClick();
            Screens.waitFor(() -> insoles[0].count(61) == 1 && insoles[1].count(61) == 1);
            TextView status = screen.findViewById(R.id.status_box);
            Screens.waitFor(() -> status.getText().toString().endsWith("Left Progress: 100% Right Progress: 100%"));
            for (StandInInsole insole : insoles) {
                assertEquals(3, insole.count(60));
                assertArrayEquals(image, insole.firmwareImage());
            }
        } finally {
            service.stop();
        }
    }
}
