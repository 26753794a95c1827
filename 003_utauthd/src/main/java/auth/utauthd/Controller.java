package auth.utauthd;

import java.util.Hashtable;

/**
 * A control request sent to a terminal, waiting for its answer.
 */
public class Controller {
    public void response(Hashtable rsp) {
    }

    public void destroy() {
    }
}
