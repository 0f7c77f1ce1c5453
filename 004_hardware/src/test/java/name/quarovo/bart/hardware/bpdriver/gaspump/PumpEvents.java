package name.quarovo.bart.hardware.bpdriver.gaspump;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;

/**
 * Test support for the pump tests: a listener on the event broker that keeps what came and waits
 * for an event of a given class.
 */
public class PumpEvents implements BPDriverEventListener {

	private final List<BPDriverEvent> events = new ArrayList<BPDriverEvent>();

	public PumpEvents() {
		BrokerEvent.getInstance().addListener(this);
	}

	public synchronized void bpdriverEventOccured(BPDriverEvent e) {
		events.add(e);
		notifyAll();
	}

	/**
	 * @return the oldest event of that class not taken yet, waiting up to 10 s
	 */
	public synchronized <T extends BPDriverEvent> T await(Class<T> type) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			for (Iterator<BPDriverEvent> i = events.iterator(); i.hasNext();) {
				BPDriverEvent e = i.next();
				if (type.isInstance(e)) {
					i.remove();
					return type.cast(e);
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				fail("no " + type.getSimpleName() + " among " + events);
			}
			wait(left);
		}
	}
}
