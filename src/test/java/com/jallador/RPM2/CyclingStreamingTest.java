package com.jallador.RPM2;

import static org.junit.Assert.assertEquals;

import com.jallador.algorithm.CyclingStreaming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cadence and power that a cycling recording shows and stores, from known samples. */
@RunWith(RobolectricTestRunner.class)
public class CyclingStreamingTest {
    private final CyclingStreaming streaming = new CyclingStreaming(RuntimeEnvironment.getApplication());
    private int sample;

    /** Adds `count` samples: AccelX swings by `swing` in a stroke of `period` samples; F1 is `force` lb. */
    private void pedal(int count, int period, int swing, float force) {
        int[] accel = new int[count];
        float[][] forces = new float[count][4];
        for (int i = 0; i < count; i++, sample++) {
            accel[i] = sample % period < period / 2 ? swing : 0;
            forces[i][0] = force;
        }
        streaming.addNewData(count, accel, forces);
    }

    @Test
    public void cadenceCountsStrokesOnceTheWindowHolds300Samples() {
        pedal(299, 100, 100000, 0);
        assertEquals(0, streaming.calculateCadence());
        pedal(1, 100, 100000, 0);
        assertEquals(60, streaming.calculateCadence());
        pedal(300, 50, 100000, 0);
        assertEquals(120, streaming.calculateCadence());
        // swings of 10000 or less are not strokes
        pedal(300, 50, 9000, 0);
        assertEquals(0, streaming.calculateCadence());
    }

    @Test
    public void cadenceReadWhileTheInsoleThreadAddsSamplesSeesAWholeWindow() throws Exception {
        pedal(300, 100, 100000, 0);
        Thread insole = new Thread(() -> {
            for (int i = 0; i < 3000; i++) {
                pedal(1, 100, 100000, 0);
            }
        });
        insole.start();
        while (insole.isAlive()) {
            assertEquals(60, streaming.calculateCadence());
        }
    }

    @Test
    public void powerBlendsThePeakAndMeanOfTheLastSecondAtTheStoredCrankLength() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jallador.RPM2", 0).edit()
                .putInt("com.jallador.RPM2.cycling_crank", 1).commit();
        pedal(299, 100, 100000, 100);
        pedal(1, 100, 100000, 500);
        // 0.25 * 500 + 0.75 * 104 = 203 lb = 903 N, on a 160 mm crank at 90 rpm
        assertEquals(1361, streaming.calculatePowerF1(90));
        assertEquals(0, streaming.calculatePowerF2(90));
    }

    @Test
    public void aBatchThatFillsTheWindowKeepsAllItsSamples() {
        pedal(250, 100, 100000, 0);
        pedal(100, 100, 100000, 100);
        // the last second is the whole batch: 100 lb on the 172.5 mm default crank at 60 rpm
        assertEquals(482, streaming.calculatePowerF1(60));
    }
}
