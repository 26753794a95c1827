package auth.admin;

/**
 * A group of terminals that show one session: its member terminal
 * ids in slot order, which slot is the primary, and its private data.
 */
public class UTDtuGroup {
    private String groupId;
    private String[] cids;
    private int primaryIdx;
    private String privateData;

    public UTDtuGroup(String groupId, String[] cids, int primaryIdx,
		      String privateData) {
	this.groupId = groupId;
	// The array is kept as given, not copied, and getDtuCIDs returns that same array.
	this.cids = cids;
	this.primaryIdx = primaryIdx;
	this.privateData = privateData;
    }

    public String getDtuGroupID() {
	return groupId;
    }

    public String[] getDtuCIDs() {
	return cids;
    }

    public int getNDtus() {
	return cids.length;
    }

    public int getPrimaryIdx() {
	return primaryIdx;
    }

    public String getPrivateData() {
	return privateData;
    }

    /**
     * @return the terminal's slot, or -1 when it is not in the group
     */
    public int getTerminalIndex(String cid) {
	for (int i = 0; i < cids.length; i++) {
	    if (cids[i].equals(cid))
		return i;
	}
	return -1;
    }

    /**
     * The primary is marked with '*'. For example, group g with members a and b, b primary and
     * data x, gives "g a *b x". doSync compares these strings to detect group changes.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer(groupId);
	for (int i = 0; i < cids.length; i++) {
	    sb.append(i == primaryIdx ? " *" : " ").append(cids[i]);
	}
	return sb.append(" ").append(privateData).toString();
    }
}
