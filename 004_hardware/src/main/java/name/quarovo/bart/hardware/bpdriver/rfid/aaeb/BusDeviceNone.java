/*
 * Base for bus devices: it holds the events and orders lists and empty hooks that subclasses
 * override.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.util.ArrayList;

import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public class BusDeviceNone {
	ArrayList<BPDriverEvent> events = new ArrayList<BPDriverEvent>();
	ArrayList<String> orders = new ArrayList<String>();

	void generateEvents() {
	}

	void generateDropEvent() {
	}

	void processInternalOrders() {
	}
}
