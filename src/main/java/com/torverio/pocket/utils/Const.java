/*
 * Holds the log tag used by the reward ad's log lines.
 */
package com.torverio.pocket.utils;

public class Const {

    public static final String TAG = "TMe_Demo";
    
}
