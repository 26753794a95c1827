package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's TerminalInitException: a card
 * terminal or its driver could not be set up.
 */
public class TerminalInitException extends CardTerminalException {
    public TerminalInitException(String message) {
	super(message);
    }
}
