package com.sun.opencard.terminal.sunray;

/**
 * The reader library's handle of an allocated reader, as SRCOM.allocate
 * receives it from allocateN.
 */
public class SRCOMreaderHandle {

    /**
     * Set only by the constructor; no setter changes it afterwards.
     */
    private long handle;

    public SRCOMreaderHandle (long handle) {
	this.handle = handle;
    }

    public long getHandle () {
	return handle;
    }
}
