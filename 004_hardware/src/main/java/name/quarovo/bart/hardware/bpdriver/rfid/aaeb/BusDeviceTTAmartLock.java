/*
 * Represents one device on a named bus that reports card presence, two switch inputs and an error
 * code, and holds red LED, green LED and buzzer flags. It queues a detection event when built and
 * a drop event on request. generateEvents turns changes between the prev* fields and the current
 * fields into events. processInternalOrders applies timed orders from the inherited orders list to
 * the three flags once each order is due.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;

public class BusDeviceTTAmartLock
	extends BusDeviceNone
	implements BPDriverDevice {
	private int deviceId;
	private String busName;
	
	public BusDeviceTTAmartLock(final String busName, final int deviceId) {
		this.deviceId = deviceId;
		this.busName = busName;
		events.add(DeviceDetectedEvent.generate(this));
	}
	
	public void generateDropEvent() {
		events.add(DeviceDropEvent.generate(this));
	}

	/* Controlling BUZZER and LEDs */ 
	boolean permanentBuzzer = false;
	boolean permanentGreenLED = false;
	boolean permanentRedLED = false;

	long eventTime = 0;
	int prevICode = 0;
	int iCode = 2;
	byte[] prevCard = null;
	byte[] card = null;

	boolean prevSwitch1Down = false;
	boolean prevSwitch2Down = false;
	boolean switch1Down = false;
	boolean switch2Down = false;

	/**
	 * Only reads the fields, so a transition is reported again on every call until the prev fields
	 * are made to match. A code of 3 yields an error event on each call while it persists. A
	 * switch going down gives an input event with false, and going up gives one with true.
	 */
	public void generateEvents() {
		// Acate card reader
		if (prevICode == 2 && iCode == 1)
			events.add(new AcateCardDetectedEvent(this, card));

		// Acate caed reader
		if (prevICode == 1 && iCode == 2)
			events.add(new AcateCardRemovedEvent(this, prevCard));

		// Acate inputs
		if (prevSwitch1Down == false && switch1Down == true)
			events.add(new AcateInput1Event(this, false));

		if (prevSwitch1Down == true && switch1Down == false)
			events.add(new AcateInput1Event(this, true));

		if (prevSwitch2Down == false && switch2Down == true)
			events.add(new AcateInput2Event(this, false));

		if (prevSwitch2Down == true && switch2Down == false)
			events.add(new AcateInput2Event(this, true));

		// Errors
		if (iCode == 3)
			events.add(new AcateInternalErrorEvent(this));
	}

	public void processInternalOrders() {
		long orderTime;
		String order;

		for (int i = 0; i < orders.size(); i++) {
			order = orders.get(i);
			// The time is the second space-separated token, e.g. "bus:5 1500 TurnRedLED ON" gives
			// 1500. Orders not yet due stay for a later call, and a flag becomes true if ON
			// appears anywhere in the text.
			orderTime =
				Long.decode(order.substring(
						order.indexOf(" ") + 1,
						order.indexOf(" ", order.indexOf(" ") + 1)));
			if (orderTime <= System.currentTimeMillis()) {
				// Red LED
				if (order.indexOf("TurnRedLED") != -1) {
					if (order.indexOf("ON") != -1)
						permanentRedLED = true;
					else
						permanentRedLED = false;
					// Stepping i back after the removal keeps the element that shifted into slot i
					// from being skipped.
					orders.remove(i--);
				}
				// Green LED
				if (order.indexOf("TurnGreenLED") != -1) {
					if (order.indexOf("ON") != -1)
						permanentGreenLED = true;
					else
						permanentGreenLED = false;
					orders.remove(i--);
				}
				// Buzzer
				if (order.indexOf("TurnBuzzer") != -1) {
					if (order.indexOf("ON") != -1)
						permanentBuzzer = true;
					else
						permanentBuzzer = false;
					orders.remove(i--);
				}
			}
		}
	}

	public String getDeviceAddress() {
		return busName+":"+Integer.toString(deviceId);
	}

	/**
	 * Compares address strings lexically, so "b:10" sorts before "b:9".
	 */
	public int compareTo(BPDriverDevice o) {
		return getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	public String getDeviceDescription() {
		return "Rozszerzenie Acate o pomysły TT";
	}

	public String getDeviceInfo() {
		return "Wypełnić danymi";
	}
}
