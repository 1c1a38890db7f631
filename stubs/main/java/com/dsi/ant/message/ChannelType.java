// Stand-in for the ANT radio service client (com.dsi.ant): only the members the app calls.
package com.dsi.ant.message;

public enum ChannelType {
    BIDIRECTIONAL_MASTER
}
