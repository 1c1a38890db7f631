// Stand-in for the ANT radio service client (com.dsi.ant): only the members the app calls.
package com.dsi.ant.channel;

public enum PredefinedNetwork {
    ANT_PLUS
}
