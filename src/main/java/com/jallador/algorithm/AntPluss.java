/*
 * Broadcasts bike power over ANT+ on a master channel. The constructor binds to the ANT radio
 * service, and when the binding callback delivers a binder it builds an AntService and opens the
 * channel; tryConnect retries the open later if it has not succeeded. After the channel is open,
 * each broadCast call packs one 8-byte power page from the given power, cadence and balance and
 * hands it to the channel. A running event count and accumulated power are kept between calls.
 * removeService ends the binding.
 */
package com.jallador.algorithm;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;

/**
 * Class that broadcasts power data over the ANT+ protocol.
 */

//Bike power profile: device type 0x0B (11), data page 0x10 (16)

public class AntPluss {
    private ServiceConnection mConnection;
    private AntChannel antChannel;
    private AntService antService;
    private IBinder serviceBinder;
    private Context context;
    /**
     * Set to true only after open() returns without an exception; tryConnect and getConnection
     * read it.
     */
    private boolean channelConnected;
    /**
     * eventCount and accPower persist across broadCast calls; the page carries them modulo 256 and
     * modulo 65536.
     */
    private int eventCount;
    private int accPower;

    public AntPluss(Context context){
        this.context = context;
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName,
                                           IBinder iBinder) {
                Log.i("Captain's Log","onServiceConnected-----------------------------------");
                serviceBinder = iBinder;

                if (serviceBinder != null) {
                    Log.i("Captain's Log","service was not null");
                    antService = new AntService(serviceBinder);
                    connectToChannel();

                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        channelConnected = false;
        eventCount = 0;
        accPower = 0;
        // antService is set only inside onServiceConnected, so until that callback runs
        // connectToChannel cannot acquire a channel and antChannel stays null.
        AntService.bindService(context, mConnection);
    }

    public void tryConnect(){
        Log.i("Captain's Log", "We are connected: " + channelConnected );
        if(!channelConnected){
            connectToChannel();        }
    }

    public void removeService(){
        context.unbindService(mConnection);
    }

    /**
     * Any failure in these steps, including a null antService before the binding completes, is
     * caught and swallowed. channelConnected then stays false, so a later tryConnect can retry.
     */
    public void connectToChannel(){
        Log.i("Captain's Log","We are trying to connect-----------------------------------");
        try {
            antChannel = antService.getChannelProvider().acquireChannel(context, PredefinedNetwork.ANT_PLUS);
            antChannel.assign(ChannelType.BIDIRECTIONAL_MASTER);
            // ChannelId takes device number, device type and transmission type; type 11 is the
            // bike power profile noted above.
            antChannel.setChannelId(new ChannelId(1337, 11, 1));
            antChannel.setPeriod(8182);
            antChannel.setRfFrequency(57);
            antChannel.open();
            channelConnected = true;
            Log.i("Captain's Log", "ac has been created");
        } catch (RemoteException | ChannelNotAvailableException | AntCommandFailedException
                | NullPointerException e) {
        }
    }

    public boolean getConnection(){
        return channelConnected;
    }


    /**
     * Byte 2 always has bit 7 set, and cadence above 255 wraps in its byte. For example, accPower
     * 70000 is 0x11170, so bytes 4 and 5 are 0x70 and 0x11, and eventCount 257 puts 0x01 in byte
     * 1.
     */
    public void broadCast(int power, int cadence, int balance) throws RemoteException{
        eventCount++;
        accPower += power;
        byte[] message = new byte[8];
        message[0] = (byte) 0x10;
        message[1] = (byte) (eventCount & 0x00FF);
        message[2] = (byte) (0x80 | balance);
        message[3] = (byte) cadence;
        message[4] = (byte) (accPower & 0x00FF);
        message[5] = (byte) ((accPower >> 8) & 0x00FF);
        message[6] = (byte) (power & 0x00FF);
        message[7] = (byte) ((power >> 8) & 0x00FF);
        try {
            antChannel.setBroadcastData(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
