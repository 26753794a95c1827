package com.sun.opencard.terminal.sunray;

import opencard.core.terminal.CardTerminalException;

/**
 * The reader to be allocated holds no card.
 */
public class CardNotPresentException extends CardTerminalException {

    /**
     * Only a message is carried; SRCOM.allocateN and SRCOM.allocate declare this exception.
     */
    public CardNotPresentException (String message) {
	super (message);
    }
}
