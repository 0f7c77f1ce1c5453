/*
 * Models a bus device that reports only card arrivals and keeps LED and buzzer flags from orders,
 * using the event and order queues from BusDeviceNone as the Acate lock does. generateEvents adds
 * an AcateCardDetectedEvent only when the code moves from 2 to 1. No removal, switch or error
 * events are produced, and the switch fields are not read in this class.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;

public class BusDeviceLCDKlawUnique extends BusDeviceNone implements BPDriverDevice {

	private String busName;
	private int deviceId;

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

	public BusDeviceLCDKlawUnique(String busName, int deviceId) {
		super();
		this.deviceId = deviceId;
		this.busName = busName;
		// As in the Acate lock, a detection event is the first event queued.
		events.add(DeviceDetectedEvent.generate(this));
	}

	public void generateDropEvent() {
		events.add(DeviceDropEvent.generate(this));
	}

	public void generateEvents() {
		if (prevICode == 2 && iCode == 1)
			events.add(new AcateCardDetectedEvent(this, card));
	}

	/**
	 * Parses orders like the Acate lock, reading the time between the first two spaces and
	 * applying and removing due LED and buzzer orders. It raises no events, and the flags have no
	 * getters in this class.
	 */
	public void processInternalOrders() {
		for (int i = 0; i < orders.size(); i++) {
			String order = orders.get(i);
			long orderTime = Long.decode(order.substring(order.indexOf(" ") + 1,
					order.indexOf(" ", order.indexOf(" ") + 1)));
			if (orderTime <= System.currentTimeMillis()) {
				if (order.indexOf("TurnRedLED") != -1) {
					if (order.indexOf("ON") != -1)
						permanentRedLED = true;
					else
						permanentRedLED = false;
					// Stepping i back keeps the next order from being skipped after removal.
					orders.remove(i--);
				}
				if (order.indexOf("TurnGreenLED") != -1) {
					if (order.indexOf("ON") != -1)
						permanentGreenLED = true;
					else
						permanentGreenLED = false;
					orders.remove(i--);
				}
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

	@Override
	public String getDeviceAddress() {
		return busName + ":" + deviceId;
	}

	@Override
	public int compareTo(BPDriverDevice o) {
		return getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	@Override
	public String getDeviceDescription() {
		return "Wypełnić danymi";
	}

	@Override
	public String getDeviceInfo() {
		return "Wypełnić danymi";
	}
}
