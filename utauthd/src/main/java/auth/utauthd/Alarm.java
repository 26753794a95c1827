package auth.utauthd;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The alarm queue: at the given time it calls the terminal's alarm
 * callback with the queued parameters.
 */
public class Alarm extends TimerTask {
    /**
     * One daemon timer thread serves all alarms, so alarms run one after another and never keep
     * the JVM alive.
     */
    private static Timer timer = new Timer("Alarm", true);
    private Terminal terminal;
    private Object[] param;

    private Alarm(Terminal terminal, Object[] param) {
	this.terminal = terminal;
	this.param = param;
    }

    /**
     * @param absTime when, in ms since the epoch
     * @param flags unused
     */
    public static void queue(Terminal terminal, long absTime, Vector param,
			     byte flags) {
	// The Vector is copied when the alarm is queued, so later changes to it do not reach the
	// alarm.
	Object[] p = new Object[param.size()];
	param.copyInto(p);
	timer.schedule(new Alarm(terminal, p), new Date(absTime));
    }

    public void run() {
	terminal.taskEvent(param);
    }
}
