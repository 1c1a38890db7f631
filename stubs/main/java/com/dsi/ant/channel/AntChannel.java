// Stand-in for the ANT radio service client (com.dsi.ant): a channel that keeps what it is given
// so a test can read it back; only the members the app calls, plus getters for those values.
package com.dsi.ant.channel;

import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;

public class AntChannel {
    private ChannelType channelType;
    private ChannelId channelId;
    private int period;
    private int rfFrequency;
    private boolean open;
    private byte[] broadcastData;

    AntChannel() {
    }

    public void assign(ChannelType channelType) throws RemoteException, AntCommandFailedException {
        this.channelType = channelType;
    }

    public void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException {
        this.channelId = channelId;
    }

    public void setPeriod(int period) throws RemoteException, AntCommandFailedException {
        this.period = period;
    }

    public void setRfFrequency(int rfFrequency) throws RemoteException, AntCommandFailedException {
        this.rfFrequency = rfFrequency;
    }

    public void open() throws RemoteException, AntCommandFailedException {
        open = true;
    }

    public void setBroadcastData(byte[] data) throws RemoteException {
        broadcastData = data.clone();
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public ChannelId getChannelId() {
        return channelId;
    }

    public int getPeriod() {
        return period;
    }

    public int getRfFrequency() {
        return rfFrequency;
    }

    public boolean isOpen() {
        return open;
    }

    public byte[] getBroadcastData() {
        return broadcastData;
    }
}
