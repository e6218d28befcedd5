/*
 * Global mutable switches for debug-server connection and data packet printing, both off by
 * default.
 */
package com.melmelia.norverex.debug;

public class Debug {

    public static boolean connectToDebugServer = false;
    public static boolean printDataPackets = false;

}
