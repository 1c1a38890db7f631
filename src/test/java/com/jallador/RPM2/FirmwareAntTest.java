package com.jallador.RPM2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jallador.stubs.InsoleService;
import com.jallador.stubs.StandInInsole;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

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

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types the texts into the latest dialog's fields, in order, and taps its positive button. */
    private static void answer(String... texts) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        List<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof EditText) {
                fields.add((EditText) views.get(i));
            } else if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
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

    @Test
    public void hardwareOptionsShowEachInsoleAndSendSleepAndNames() throws Exception {
        insoles[0].battery = 200; // low byte 0xC8
        insoles[1].battery = 0x0155;
        Activity options = drawer(ConnectionTest.connectBoth(), 5);
        ((LinearLayout) options.findViewById(R.id.hub_tiles)).getChildAt(2).performClick();
        HardwareOptions hardware = Screens.next(options);
        Screens.waitFor(() -> insoles[0].count(28) == 2 && insoles[1].count(28) == 2);
        assertEquals("1.0.a", text(hardware, R.id.left_version_box));
        assertEquals("1.0.a", text(hardware, R.id.right_version_box));
        assertEquals("0", text(hardware, R.id.left_miu_box));
        assertEquals("200", text(hardware, R.id.left_battery_box));
        assertEquals("341", text(hardware, R.id.right_battery_box));

        hardware.findViewById(R.id.sleepButton).performClick();
        answer();
        hardware.findViewById(R.id.nameButton).performClick();
        answer("Lefty", "Right");
        Screens.waitFor(() -> insoles[0].count(265) == 1 && insoles[1].count(265) == 1
                && insoles[0].count(44) == 1 && insoles[1].count(44) == 1);
        assertEquals("Lefty", insoles[0].name());
        assertEquals("Right", insoles[1].name());
    }
}
