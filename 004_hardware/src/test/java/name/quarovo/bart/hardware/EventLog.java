package name.quarovo.bart.hardware;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;

/**
 * Test support: a listener registered with the event broker that keeps every event it is handed.
 */
public class EventLog implements BPDriverEventListener {

	private final List<BPDriverEvent> events = new ArrayList<BPDriverEvent>();

	public EventLog() {
		BrokerEvent.getInstance().addListener(this);
	}

	public synchronized void bpdriverEventOccured(BPDriverEvent e) {
		events.add(e);
		notifyAll();
	}

	/**
	 * @return the first event of the type whose text has a match of the pattern, waiting up to 10 s;
	 *         null if none came
	 */
	public synchronized <T extends BPDriverEvent> T await(Class<T> type, String pattern) throws InterruptedException {
		Pattern p = Pattern.compile(pattern);
		long end = System.currentTimeMillis() + 10000;
		for (long left = 10000; left > 0; left = end - System.currentTimeMillis()) {
			for (BPDriverEvent e : events) {
				if (type.isInstance(e) && p.matcher(e.toString()).find()) {
					return type.cast(e);
				}
			}
			wait(left);
		}
		return null;
	}
}
