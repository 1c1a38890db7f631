// Stand-in for the ANT radio service client (com.dsi.ant): binds plainly through the Context and
// hands out a channel provider; only the members the app calls.
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dsi.ant.channel.AntChannelProvider;

public class AntService {
    private final AntChannelProvider channelProvider = new AntChannelProvider();

    public AntService(IBinder binder) {
    }

    /** Binds to the ANT radio service app; returns false when the device has none. */
    public static boolean bindService(Context context, ServiceConnection connection) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.dsi.ant.service.socket",
                "com.dsi.ant.service.AntRadioService"));
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public AntChannelProvider getChannelProvider() {
        return channelProvider;
    }
}
