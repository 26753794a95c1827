/*
 * Holds one reader's native SRCOM handle, its terminal IP and ID, its reader name and an allocated
 * flag. SunRayCardTerminalFactory.allocateReader fills in the IP, ID and SRCOM handle before
 * calling allocate, and deallocateReader reverses this. Card operations call static SRCOM methods
 * with the stored SRCOM handle, so they depend on that allocation having happened. The class's own
 * flag values are translated to and from the corresponding SRCOM constants.
 */
package com.sun.opencard.terminal.sunray;

import opencard.core.terminal.CardTerminalException;

public class SunRayReaderHandle 
{

    private static final String SCCS_ID 
	= "@(#)SunRayReaderHandle.java\t1.6 02/04/24 SMI";

    private String          termIP      = null;    // terminal IP address
    private String          termID      = null;    // terminal ID 
    SRCOMreaderHandle       SRCOMrh     = null;    // SRCOM reader handle
    private String          readerName  = null;

    /**
     * The factory checks this flag to skip a repeat allocation or deallocation.
     */
    boolean allocated = false;

    /**
     * Both constants equal 1 but belong to different bit sets: CARD_PRESENT is a getCardState
     * result bit and RESET_CARD is a cardControl action bit.
     */
    public static final int CARD_PRESENT    = 1;
    public static final int RESET_CARD      = 1;

    public SunRayReaderHandle(String readerName) 
    {
	this.readerName = readerName;
    }
    
    public void allocate() 
    {
	allocated = true;
    }

    public void cardControl(int action) 
	throws CardTerminalException 
    {
	// TIMEOUT_IMMEDIATE is passed on to SRCOM by every overload that takes no timeout.
	cardControl(action, SRCOM.TIMEOUT_IMMEDIATE);
    }

    public void cardControl(int action, int millis) 
	throws CardTerminalException 
    {
	int smAction =0;
	// Only the RESET_CARD bit is mapped, so an action of 3 passes just SRCOM.RESET_CARD and 0
	// passes no action.
	if ((action & RESET_CARD) != 0) 
	    smAction |= SRCOM.RESET_CARD;
	SRCOM.cardControl(SRCOMrh,smAction, millis);
    }

    public void deallocate() 
    {
	allocated = false;
    }

    public byte [] exchange_APDU(byte [] command) 
	throws CardTerminalException 
    {
	return exchange_APDU(command, SRCOM.TIMEOUT_IMMEDIATE);
    }

    public byte [] exchange_APDU(byte [] command, int millis) 
	throws CardTerminalException 
    {
	return SRCOM.exchange_APDU(SRCOMrh, command, millis);
    }

    public byte [] getATR() 
	throws CardTerminalException 
    {
	return getATR(SRCOM.TIMEOUT_IMMEDIATE);
    }

    public byte [] getATR(int millis) 
	throws CardTerminalException 
    {
	return SRCOM.getATR(SRCOMrh, millis);
    }

    public int getCardState() 
	throws CardTerminalException 
    {
	return getCardState(SRCOM.TIMEOUT_IMMEDIATE);
    }

    public int getCardState(int millis) 
	throws CardTerminalException 
    {
	int smState = SRCOM.getCardState(SRCOMrh, millis);
	int state = 0;
	
	// Only presence is reported back, and any other SRCOM state bits are dropped.
	if ((smState & SRCOM.CARD_PRESENT) != 0)
	    state |= CARD_PRESENT;
	return state;
    }

    public String getReaderName() 
    { 
	return readerName; 
    }

    public SRCOMreaderHandle getSRCOMreaderHandle() 
    { 
	return SRCOMrh; 
    }

    public String getTermID() 
    { 
	return termID; 
    }

    public String getTermIP() 
    { 
	return termIP; 
    }

    public boolean isAllocated() 
    { 
	return allocated; 
    }
    
    public void resetCard() 
	throws CardTerminalException 
    {
	resetCard(SRCOM.TIMEOUT_IMMEDIATE);
    }
    
    public void resetCard(int millis) 
	throws CardTerminalException 
    {
	cardControl(RESET_CARD, millis);
    }

    public void setReaderName(String readerName) 
    {
	this.readerName = readerName;
    }

    public void setSRCOMreaderHandle(SRCOMreaderHandle h) 
    {
	SRCOMrh = h;
    }

    public void setTermID(String termID) 
    {
	this.termID = termID;
    }

    public void setTermIP(String termIP) 
    {
	this.termIP = termIP;
    }
}
