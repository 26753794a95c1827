package com.sun.opencard.terminal.sunray;

import opencard.core.terminal.CardTerminalException;

/**
 * No reader is known at the terminal's address.
 */
public class TerminalUnavailableException extends CardTerminalException {

    /**
     * The message goes to CardTerminalException as it is.
     */
    public TerminalUnavailableException (String message) {
	super (message);
    }
}
