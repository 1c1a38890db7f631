// Stand-in for the ANT radio service client (com.dsi.ant): hands out plain channels; only the
// members the app calls.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

public class AntChannelProvider {

    public AntChannel acquireChannel(Context context, PredefinedNetwork network)
            throws ChannelNotAvailableException, RemoteException {
        return new AntChannel();
    }
}
