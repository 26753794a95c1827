package auth.admin;

import auth.sdk.Log;
import auth.sdk.LogicalToken;
import auth.sdk.RawToken;

/**
 * The administration data: policy, terminal groups and token names.
 * getAdmin() is null while no administration data is configured.
 */
public class Admin {
    private static Admin admin = null;

    private Admin() {}

    public static Admin getAdmin() {
	return admin;
    }

    public void userEvent(String token, String terminal, String module,
			  int tokenSeq, String event, long time) {
	Log.notice("userEvent token=" + token + " terminal=" + terminal
		   + " module=" + module + " tokenSeq=" + tokenSeq
		   + " event=" + event + " time=" + time);
    }

    public void desktopEvent(String model, String serial, String id,
			     String event, String version, long time) {
	Log.notice("desktopEvent model=" + model + " serial=" + serial
		   + " id=" + id + " event=" + event + " version=" + version
		   + " time=" + time);
    }

    public UTDtuGroup[] getDtuGrpByDtuCID(String cid, String type) {
	return null;
    }

    public String getDtuGrpPrimByDtuCID(String cid, String type) {
	return null;
    }

    public UTPolicyAttributes getPolicyAttributes() {
	return new UTPolicyAttributes(false);
    }

    public LogicalToken getLogicalToken(String logicalId) {
	return null;
    }

    public RawToken getRawToken(String rawId) {
	return null;
    }

    public String rawTokenIDtoLogicalTokenID(String rawId) {
	return null;
    }
}
