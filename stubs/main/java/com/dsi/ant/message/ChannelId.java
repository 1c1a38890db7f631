// Stand-in for the ANT radio service client (com.dsi.ant): only the members the app calls, plus
// getters so a test can read the id back.
package com.dsi.ant.message;

public class ChannelId {
    private final int deviceNumber;
    private final int deviceType;
    private final int transmissionType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getTransmissionType() {
        return transmissionType;
    }
}
