package com.sun.opencard.terminal.sunray;

import com.sun.opencard.common.OCFDebug;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.TerminalInitException;
import opencard.core.util.HexString;

/* @(#)SRCOM.java	1.10	02/04/24 SMI */

/**
 * Defines constants and utility functions used 
 * in combination with the SRCOM JNI interface. It provides support for:
 * <UL>
 *   <LI> reader and card events. </LI>
 *   <LI> accessing data and status information. </LI>
 *   <LI> allocating, resetting and exchanging APDUs with readers. </LI>
 * </UL>
 */


public class SRCOM {

  // ---- static class declarations----
    private static final String SCCS_ID = "@(#)SRCOM.java\t1.10 02/04/24 SMI";
  /**
   * Event codes double as indexes into SRCOMeventS, so a new code needs a matching string at the
   * same position.
   */
  public static final int EVENT_UNKNOWN      = 0;
  public static final int EVENT_NEW_READER   = 1;
  public static final int EVENT_READER_GONE  = 2;
  public static final int EVENT_CARD_INSERTED= 3;
  public static final int EVENT_CARD_REMOVED = 4;

  // map for event data structures
  public static final String[] SRCOMeventS = {
      "EVENT_UNKNOWN",
      "EVENT_NEW_READER",
      "EVENT_READER_GONE",
      "EVENT_CARD_INSERTED",
      "EVENT_CARD_REMOVED"
  };

  // CardState constant values
  public static final int CARD_PRESENT = 1;

  // CardControlCommand constant values
  public static final int RESET_CARD = 1;

  // timeout constants used internally
  public static final int TIMEOUT_IMMEDIATE = -1;
  /**
   * Zero is reserved for "no timeout" and -1 for "return at once"; positive values are
   * milliseconds.
   */
  public static final int NO_TIMEOUT = 0;


  // unused private constructor
  private SRCOM () { }


  // ****************************************************************************
  // use the correct "allocateN" method and map a reader name to a reader handle
  // ****************************************************************************

  public static SRCOMreaderHandle
		  allocate (
			    String readerName
			    )
	throws	TerminalInitException,
		CardNotPresentException {

    // The native allocateN returns a raw long handle; this wrapper is the only place it becomes a
    // SRCOMreaderHandle.
    return new SRCOMreaderHandle (allocateN (readerName));
  }

  // ****************************************************************************
  // allocate a SunRay reader
  // ****************************************************************************

  public static native long
		  allocateN (
			     String readerName
			     )
	throws	TerminalInitException,
		CardNotPresentException;

  // ****************************************************************************
  // convert a byte array to a hex ASCII string
  // ****************************************************************************

  private static String
		  byteToHexASCII (
				  byte[] out
				  )
	throws	CardTerminalException {

    // A null APDU is reported as a terminal error rather than a NullPointerException so callers
    // see one exception type.
    if (out == null) {
      throw new CardTerminalException ("input byte array is null");
    }
    // 512 is only an initial capacity; a longer APDU grows the buffer. Each byte becomes two
    // characters, so 256 bytes fill it exactly.
    StringBuffer out_hex = new StringBuffer (512);

    // Each byte turns into two lowercase hex digits, high nibble first, with no separators; for
    // example 0x9F gives "9f".
    for (int i=0; i < out.length; i++) {
      // Masking with 0xf after the shift drops the sign bits that a negative byte carries into the
      // int, so 0x9F yields nibble 9, not -7.
      out_hex.append (toHexChar ((out[i] >> 4) & 0xf));
      out_hex.append (toHexChar (out[i] & 0xf));
    }
    return out_hex.toString ();
  }

  // ****************************************************************************
  // send a card control command to the reader using the correct "cardControlN"
  // method
  // ****************************************************************************

  public static void
		  cardControl (
			       SRCOMreaderHandle readerHandle,
			       int controlCode,
			       int  timeoutMillis
			       )
	throws	CardTerminalException {

    // The handle object is read here; a null readerHandle throws NullPointerException before any
    // native call.
    cardControlN (readerHandle.getHandle (), controlCode, timeoutMillis);
  }

  // ****************************************************************************
  // send a card control command to a card in a reader
  // ****************************************************************************

  public static native void
		  cardControlN (
				long   readerHandleID,
				int controlCode,
				int  timeoutMillis
				)
	throws	CardTerminalException;

  // ****************************************************************************
  // deallocate a SunRay reader using the correct "deallocateN" method
  // ****************************************************************************

  public static void
		  deallocate (
			      SRCOMreaderHandle readerHandle
			      )
	throws	CardTerminalException {

    // Only the native handle ID crosses to native code; the Java wrapper's own allocation state is
    // not changed here.
    deallocateN (readerHandle.getHandle ());
  }

  // ****************************************************************************
  // deallocate a SunRay reader
  // ****************************************************************************

  public static native void
		  deallocateN (
			       long readerHandleID
			       )
	throws	CardTerminalException;

  // ****************************************************************************
  // write an ASCII debug message to the OCF log
  // ****************************************************************************

  private static void
		  debug (
			 String method,
			 String message
			 ) {
    // Logging must never stop the caller, so any exception from the logger is dropped.
    try {
      OCFDebug.debugln ("SRCOM: <" + method + "> " + message);
    }
    catch (Exception e) {
      // trap a couple of random exceptions
    }
  }

  // ****************************************************************************
  // send an APDU to a card in a reader
  // ****************************************************************************

  public static native String
		  exchangeAPDUN (
				 long readerHandleID,
				 String    sendAPDU,
				 int   timeoutMillis
				 )
	throws	CardTerminalException;

  // ****************************************************************************
  // send an APDU to a card in a reader using the correct "exchangeAPDUN" method
  // ****************************************************************************

  public static byte[]
		  exchange_APDU (
				 SRCOMreaderHandle readerHandle,
				 byte[]                sendAPDU,
				 int               timeoutMillis
				 )
	throws	CardTerminalException {

    // The native layer takes and returns hex text, not bytes; the command is hex-encoded here and
    // the reply decoded below.
    String recvAPDU_S = exchangeAPDUN (
				       readerHandle.getHandle (),
				       byteToHexASCII (sendAPDU),
				       timeoutMillis
				       );
    // A null reply from native code means no response; it is turned into an exception so callers
    // never get a null array.
    if (recvAPDU_S == null) {
      throw new CardTerminalException ("no response APDU available");
    }
    else {
      // The command is hex-encoded a second time here just for the log line.
      debug (
	     "exchange_APDU",
	     "sendAPDU: ["
	     + byteToHexASCII (sendAPDU)
	     + "] recvAPDU: ["
	     + recvAPDU_S
	     + "]"
	     );
      // The hex reply is turned back into bytes; an odd-length or non-hex reply is left to
      // HexString to handle.
      return HexString.parseHexString (recvAPDU_S);
    }
  }

  // ****************************************************************************
  // get the answer to reset (ATR) from a card in a reader
  // ****************************************************************************

  public static native String
		  getATRN (
			   long   readerHandleID,
			   int  timeoutMillis
			   )
	throws	CardTerminalException;

  // ****************************************************************************
  // get the answer to reset (ATR) from a card in a reader using the correct
  // "getATRN" method
  // ****************************************************************************

  public static byte[]
		  getATR (
			  SRCOMreaderHandle readerHandle,
			  int             timeoutMillis
			  )
	throws	CardTerminalException {

    // As with APDUs, the ATR arrives from native code as a hex string.
    String atr_S = getATRN (readerHandle.getHandle (), timeoutMillis);
    // A null ATR is an error, so getATR never returns null.
    if (atr_S == null) {
      throw new CardTerminalException ("no ATR available");
    }
    else { // ATR string returned
      return HexString.parseHexString (atr_S);
    }
  }

  // ****************************************************************************
  // get information about the state of a card in a reader
  // ****************************************************************************

  public static native int
		  getCardStateN (
				 long readerHandleID,
				 int timeoutMillis
				 )
	throws	CardTerminalException;

  // ****************************************************************************
  // get information about the state of a card in a reader using the correct
  // "getCardStateN" method
  // ****************************************************************************

  public static int
		  getCardState (
				SRCOMreaderHandle readerHandle,
				int 		timeoutMillis
				)
	throws	CardTerminalException {

    // The result is a bit field; callers test it against CARD_PRESENT rather than for equality.
    return getCardStateN (readerHandle.getHandle (), timeoutMillis);
  }

  // ****************************************************************************
  // initialize the communications interface
  // ****************************************************************************

  public static void
		  init (
			SRCOMeventListener handler, 
			String libraryDir, 
			String libraryName
			)
	throws	TerminalInitException {

    try {
      // System.load needs an absolute file path, so libraryDir is the full path of the JNI
      // library, not just a directory.
      System.load (libraryDir);
    }
    catch (UnsatisfiedLinkError e) {
      // A failed load is rethrown as TerminalInitException so init callers handle a single checked
      // type.
      throw new TerminalInitException (e.getMessage ());
    }
    debug ("init", "loaded library: [" + libraryDir + "]");

    try {
      // initN must run after the library load above, since the native method is not bound until
      // then.
      initN (handler, libraryName);
    }
    catch (TerminalInitException e) {
      // Only the message is kept; the original stack trace is lost when the exception is rethrown.
      throw new TerminalInitException (e.getMessage ());
    }
    debug ("init", "loaded library: [" + libraryName + "]");
  }

  // ****************************************************************************
  // actually initialize the communications interface
  // ****************************************************************************

  public static native void
		  initN (
			 SRCOMeventListener handler,
			 String       libraryName
			 )
	throws	TerminalInitException;

  // ****************************************************************************
  // utility function for conversion of nibble value to hex character
  // ****************************************************************************

  private static char
		  toHexChar (
			     int in
			     ) {
    // Inputs outside 0..15 give '?'. Because byteToHexASCII masks with 0xf, that case cannot arise
    // from it.
    char out = '?';
    if (in < 10 ) {
      out = (char) ('0' + in);
    }
    else if (in < 16) {
      // for example 12 gives 'c'
      out = (char) ('a' + in - 10);
    }
    return out;
  }


  // ****************************************************************************

}
