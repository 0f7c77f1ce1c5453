/*
 * Passes events from the bus to registered listeners on a separate thread. dispatchEvents only
 * appends to a queue. run drains that queue every 10 ms and gives each event to every listener.
 * The queue has its own lock and the listener set uses the instance lock, so queuing events never
 * waits on listener changes. terminate sets a flag and waits until run has left its loop.
 */
package name.quarovo.bart.hardware.bpdriver.brokers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import name.quarovo.bart.hardware.bpdriver.BPDriverBroker;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;

public class BrokerEvent implements BPDriverBroker {

	private volatile boolean pleaseTerminate = false;
	private volatile boolean terminated = false;
	private final HashSet<BPDriverEventListener> listeners = new HashSet();

	private final ArrayList<BPDriverEvent> eventMsgs = new ArrayList();

	/**
	 * The constructor is private, so getInstance is the only way to get an instance, and that
	 * instance registers itself with the bus once.
	 */
	private BrokerEvent() {
		BPDriverBusHolder.getInstance().addBroker(this);
	}
	
	private static BrokerEvent brokerEvent = null;
	public static BrokerEvent getInstance() {
		if (brokerEvent == null)
			brokerEvent = new BrokerEvent();
		return brokerEvent;
	}
	
	public void dispatchEvents(List<BPDriverEvent> events) {
		synchronized (eventMsgs) {
			eventMsgs.addAll(events);
		}
	}

	public synchronized void addListener(BPDriverEventListener l) {
		listeners.add(l);
	}

	public synchronized void removeListener(BPDriverEventListener l) {
		listeners.remove(l);
	}

	private void fireEvent(List<BPDriverEvent> events) {
		if (listeners.isEmpty()) {
			return;
		}

		HashSet<BPDriverEventListener> targets;

		synchronized (this) {
			// Listeners are called on a copy of the set, so a listener may add or remove listeners
			// during delivery without affecting this loop.
			targets = (HashSet<BPDriverEventListener>) this.listeners.clone();
		}

		// Each event reaches every listener before the next event is delivered.
		for (BPDriverEvent event : events) {
			for (BPDriverEventListener l : targets) {
				try {
					l.bpdriverEventOccured(event);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void run() {
		while (!pleaseTerminate) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
			}
			processEvents();
		}
		terminated = true;
	}

	@SuppressWarnings("unchecked")
	private void processEvents() {
		List<BPDriverEvent> events;
		synchronized (eventMsgs) {
			if (eventMsgs.size() <= 0) {
				return;
			}

			// The batch is copied and cleared under the lock, so listeners run without holding the
			// queue lock.
			events = (List<BPDriverEvent>) eventMsgs.clone();
			eventMsgs.clear();
		}

		fireEvent(events);
	}

	public void terminate() {
		pleaseTerminate = true;
		// This blocks until run sees the flag, so run must be running on some thread or this call
		// does not return.
		while (!terminated) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException ex) {
			}
		}
	}
}
