package opencard.core.terminal;

/**
 * Part of the OpenCard Framework stand-in: told by the registry of card
 * terminals added and removed and of cards inserted and removed.
 */
public interface CardTerminalListener {
    void terminalAdded(CardTerminal terminal);

    void terminalRemoved(CardTerminal terminal);

    void cardInserted(CardTerminal terminal, int slot);

    void cardRemoved(CardTerminal terminal, int slot);
}
