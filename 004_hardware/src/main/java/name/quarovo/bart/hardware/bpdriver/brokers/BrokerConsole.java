/*
 * Prints every event the bus hands it to standard output, numbering them with a counter, and
 * registers itself with the bus holder when constructed; its run method does nothing.
 */
package name.quarovo.bart.hardware.bpdriver.brokers;

import java.util.Iterator;
import java.util.List;

import name.quarovo.bart.hardware.bpdriver.BPDriverBroker;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public class BrokerConsole implements BPDriverBroker {
	
	private int eventCount = 0;
	
	public BrokerConsole() {
		BPDriverBusHolder.getInstance().addBroker(this);
	}

	public void dispatchEvents(List<BPDriverEvent> events) {
		
		Iterator i = events.iterator();
		while (i.hasNext()) {
			// The counter is pre-incremented and kept across calls, so numbering starts at 1 and
			// continues: a batch of two events and then a batch of one print Event 1, Event 2,
			// then Event 3.
			System.out.println("Event " + Integer.toString(++eventCount) + ": " + i.next().toString());
		}
	}
	
	public void terminate() {
		System.out.println(getClass().getSimpleName() + ": Finish, going home.");
	}
	
	public void run() {
		
	}
}
