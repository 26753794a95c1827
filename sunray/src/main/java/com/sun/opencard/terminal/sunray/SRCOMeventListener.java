package com.sun.opencard.terminal.sunray;

/**
 * Told by the reader library of its events: SRCOM.EVENT_NEW_READER,
 * EVENT_READER_GONE, EVENT_CARD_INSERTED and EVENT_CARD_REMOVED, with the
 * terminal's ID and IP address and the reader's name.
 */
public interface SRCOMeventListener {

    /**
     * event is one of the SRCOM EVENT_ codes and can index SRCOMeventS.
     */
    public void SRCOMevent (int event, String termID, String termIP, String readerName);
}
