package com.jallador.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Robolectric shadow of BluetoothDevice for the insole stand-ins (StandInInsole): the stock shadow
 * hands one shared socket to every device, this one gives each stand-in's address a socket of its
 * own, new at every connect. Tests list it: {@code @Config(shadows = ShadowInsoleDevice.class)}.
 */
@Implements(BluetoothDevice.class)
public class ShadowInsoleDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        StandInInsole insole = StandInInsole.at(device.getAddress());
        if (insole == null || !StandInInsole.SPP.equals(uuid)) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        return insole.socketFor(device);
    }
}
