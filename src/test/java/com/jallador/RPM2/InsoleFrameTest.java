/*
 * Runs a real InsoleThread against a Robolectric Bluetooth socket whose incoming bytes the test
 * writes, and records every delegate callback the thread makes. Replies are built by frame, which
 * puts a little-endian length at bytes 4–5 and a type at bytes 8–9. The tests check four cases:
 * several replies in one read, one reply split over two reads, a reply cut short, and how streamed
 * samples unpack. The reader thread appends to calls and args while the test polls them, so both
 * lists are touched only under the calls lock.
 */
package com.jallador.RPM2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.jallador.bluetooth.InsoleCallbacks;
import com.jallador.bluetooth.InsoleThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** How InsoleThread reads the insole's replies off the socket. */
@RunWith(RobolectricTestRunner.class)
public class InsoleFrameTest {
    /**
     * Holds the names of the delegate methods called, in order; the argument array of each call
     * sits at the same index in args.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();

    /** An InsoleThread on a socket whose incoming side the test writes; its callbacks are recorded. */
    private OutputStream startThread() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:00:09")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The delegate is set before start, so every reply the thread reads reaches the recording
        // proxy.
        InsoleThread thread = new InsoleThread(socket, true, RuntimeEnvironment.getApplication());
        // A dynamic proxy implements every InsoleCallbacks method. It logs each call's name and
        // arguments and returns null.
        thread.setDelegate((InsoleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InsoleCallbacks.class}, (proxy, method, arguments) -> {
                    synchronized (calls) {
                        calls.add(method.getName());
                        args.add(arguments);
                    }
                    return null;
                }));
        thread.start();
        // Bytes written to this feeder become what the thread reads from the socket.
        return Shadows.shadowOf(socket).getInputStreamFeeder();
    }

    /**
     * Builds a zeroed reply of that total length, with the length at bytes 4–5 and the type at
     * bytes 8–9, low byte first. For example, frame(29, 20) puts 20 at byte 4 and 29 at byte 8.
     */
    static byte[] frame(int type, int length) {
        byte[] frame = new byte[length];
        frame[4] = (byte) length;
        frame[5] = (byte) (length >> 8);
        frame[8] = (byte) type;
        frame[9] = (byte) (type >> 8);
        return frame;
    }

    @Test
    public void severalRepliesInOneReadAreEachHandled() throws Exception {
        OutputStream insole = startThread();
        byte[] status = frame(29, 20);
        status[0] = 2;
        status[1] = 3;
        status[2] = 'b';
        status[16] = 77;
        // A 12-byte type 27, a 20-byte type 29 and a 12-byte type 42 go back to back as 44 bytes
        // in one write. The thread is expected to split them by each header's length.
        byte[] all = new byte[12 + 20 + 12];
        System.arraycopy(frame(27, 12), 0, all, 0, 12);
        System.arraycopy(status, 0, all, 12, 20);
        System.arraycopy(frame(42, 12), 0, all, 32, 12);
        insole.write(all);
        insole.flush();

        Screens.waitFor(() -> {
            synchronized (calls) {
                return calls.size() == 3;
            }
        });
        // Types 27, 29 and 42 are expected to reach initializeAckCallback, statusRequestCallback
        // and clearDataCallback, in arrival order.
        assertEquals(Arrays.asList("initializeAckCallback", "statusRequestCallback", "clearDataCallback"), calls);
    }

    @Test
    public void streamedSamplesUnpackTheirTwelveBitForcesAndCount() throws Exception {
        OutputStream insole = startThread();
        // A type 54 reply of 14 header bytes plus two 10-byte samples; byte 12 carries the sample
        // count, 2.
        byte[] poll = frame(54, 14 + 2 * 10);
        poll[12] = 2;
        // forces 0xABC, 0x123, 0xFFF, 0x004 and count 0x01020304; then 1, 2, 3, 4 and count 5
        byte[] samples = {(byte) 0xBC, 0x23, 0x1A, (byte) 0xFF, 0x04, 0x0F, 4, 3, 2, 1,
                1, 2, 0, 3, 4, 0, 5, 0, 0, 0};
        // Each 10-byte sample packs four 12-bit forces into six bytes and ends in a four-byte
        // little-endian count. In each group of three bytes, two low bytes come first, then a byte
        // whose low and high nibbles top the first and second force. So 0xBC with nibble 0xA gives
        // 0xABC, and 0x23 with nibble 0x1 gives 0x123.
        System.arraycopy(samples, 0, poll, 14, samples.length);
        insole.write(poll);
        insole.flush();

        awaitCall("streamingDataAck");
        Object[] ack = args.get(calls.indexOf("streamingDataAck"));
        // The callback's second argument holds each sample's count, the third each sample's forces
        // and the fourth the number of samples.
        assertArrayEquals(new int[]{0x01020304, 5}, (int[]) ack[1]);
        assertArrayEquals(new int[][]{{0xABC, 0x123, 0xFFF, 0x004}, {1, 2, 3, 4}}, (int[][]) ack[2]);
        assertEquals(2, ack[3]);
    }

    @Test
    public void aReplyCutAcrossTwoReadsIsReadWhole() throws Exception {
        OutputStream insole = startThread();
        byte[] status = frame(29, 20);
        // The first write carries the whole 12-byte reply plus the first 8 bytes of the 20-byte
        // one. The first callback is awaited while the rest is still unsent.
        byte[] first = Arrays.copyOf(frame(27, 12), 12 + 8);
        System.arraycopy(status, 0, first, 12, 8);
        insole.write(first);
        insole.flush();
        awaitCall("initializeAckCallback");
        // The remaining 12 bytes complete the held part, and only then should the status reply
        // come through.
        insole.write(status, 8, 12);
        insole.flush();
        awaitCall("statusRequestCallback");
    }

    @Test
    public void aLinkLostInTheMiddleOfAReplyDisconnectsTheInsole() throws Exception {
        OutputStream insole = startThread();
        // the insole's side sends the first 12 bytes of a 20-byte reply and is gone
        Thread link = new Thread(() -> {
            try {
                insole.write(frame(29, 20), 0, 12);
                insole.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The write runs on its own thread, which ends after the 12 bytes. The reader is expected
        // to report disconnectInsole rather than wait for the 8 bytes still owed.
        link.start();
        link.join();
        awaitCall("disconnectInsole");
    }

    /** Waits until the reader thread has called the delegate's method of that name. */
    private void awaitCall(String name) throws InterruptedException {
        // Polls the shared list under its lock until the name appears.
        Screens.waitFor(() -> {
            synchronized (calls) {
                return calls.contains(name);
            }
        });
    }
}
