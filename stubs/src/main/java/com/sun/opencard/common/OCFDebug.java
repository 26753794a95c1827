package com.sun.opencard.common;

/**
 * Stand-in for the maker's OCF debug log: each line goes to standard error.
 */
public class OCFDebug {
    private OCFDebug() {}

    public static void debugln(String line) {
	System.err.println(line);
    }
}
