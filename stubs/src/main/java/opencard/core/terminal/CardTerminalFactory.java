package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's CardTerminalFactory: what the
 * host calls on a card terminal driver's factory.
 */
public interface CardTerminalFactory {
    void open() throws CardTerminalException;

    void close() throws CardTerminalException;

    /** Makes the driver's card terminals and adds them to the registry. */
    void createCardTerminals(CardTerminalRegistry registry, String[] params)
	throws CardTerminalException, TerminalInitException;
}
