// Stand-in for the ANT radio service client (com.dsi.ant): only the members the app calls.
package com.dsi.ant.channel;

public class AntCommandFailedException extends Exception {
}
