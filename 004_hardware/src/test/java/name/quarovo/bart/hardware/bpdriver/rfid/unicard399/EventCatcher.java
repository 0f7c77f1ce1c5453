package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerConsole;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;

/**
 * Test support shared by the Unicard tests: starts the console and event brokers as BPDriver does
 * and keeps the events the event broker passes on, for a test to wait for one of a kind.
 */
public class EventCatcher implements BPDriverEventListener {

	private final LinkedBlockingQueue<BPDriverEvent> events = new LinkedBlockingQueue<BPDriverEvent>();

	public EventCatcher() {
		new BrokerConsole();
		BrokerEvent.getInstance().addListener(this);
	}

	public void bpdriverEventOccured(BPDriverEvent e) {
		events.add(e);
	}

	/**
	 * @return the next event of that class, passing over others; null if none came in time
	 */
	public <T> T await(Class<T> type, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis()) {
			BPDriverEvent e = events.poll(left, TimeUnit.MILLISECONDS);
			if (type.isInstance(e)) {
				return type.cast(e);
			}
		}
		return null;
	}
}
