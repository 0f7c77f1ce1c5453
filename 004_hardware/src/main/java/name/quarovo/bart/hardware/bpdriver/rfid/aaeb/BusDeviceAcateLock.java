/*
 * Models one Acate reader on a bus through the events and orders lists it inherits from
 * BusDeviceNone. Command methods only append order strings made of the device address, an
 * execution time in milliseconds, AAEB_CAAL and the command. processInternalOrders applies due LED
 * and buzzer orders to the permanent flags and queues a matching event. generateEvents turns
 * differences between the previous and current card code, card and input fields into card, input
 * and error events.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDDevice;
import name.quarovo.bart.hardware.bpdriver.rfid.RelayOpenAbility;

public class BusDeviceAcateLock extends BusDeviceNone implements RFIDDevice,
		RelayOpenAbility {

	private String busName;
	private int deviceId;

	private boolean permanentBuzzer = false;
	private boolean permanentGreenLED = false;
	private boolean permanentRedLED = false;

	long eventTime = 0;
	int prevICode = 0;
	/**
	 * Starting at 2, the code a removal leads to, lets a first change to 1 be reported as a card
	 * arriving.
	 */
	int iCode = 2;
	byte[] prevCard = null;
	byte[] card = null;
	boolean prevInput1Short = false;
	boolean prevInput2Short = false;
	boolean input1Short = false;
	boolean input2Short = false;

	public BusDeviceAcateLock(String busName, int deviceId) {
		super();
		this.deviceId = deviceId;
		this.busName = busName;
		events.add(DeviceDetectedEvent.generate(this));
	}

	void generateDropEvent() {
		events.add(DeviceDropEvent.generate(this));
	}

	void generateEvents() {
		// Only edges raise card events: 2 to 1 reports card, and 1 to 2 reports prevCard. This
		// method never copies current values into the prev fields, so an edge is reported again on
		// each call while they differ.
		if (prevICode == 2 && iCode == 1)
			events.add(new AcateCardDetectedEvent(this, card));
		if (prevICode == 1 && iCode == 2)
			events.add(new AcateCardRemovedEvent(this, prevCard));

		// A false to true change in input1Short means the loop became shorted, so the event is
		// built with open false; the reverse change builds it with open true.
		if (prevInput1Short == false && input1Short == true)
			events.add(new AcateInput1Event(this, false));
		if (prevInput1Short == true && input1Short == false)
			events.add(new AcateInput1Event(this, true));
		if (prevInput2Short == false && input2Short == true)
			events.add(new AcateInput2Event(this, false));
		if (prevInput2Short == true && input2Short == false)
			events.add(new AcateInput2Event(this, true));

		// Unlike the other checks this tests a level, not an edge: an internal error event is
		// added on every call while iCode is 3.
		if (iCode == 3)
			events.add(new AcateInternalErrorEvent(this));
	}

	void processInternalOrders() {
		for (int i = 0; i < orders.size(); i++) {
			String order = orders.get(i);
			// The execution time is the text between the first and second spaces, so busName must
			// hold no space. For "bus:3 1500 AAEB_CAAL TurnRedLED ON" it reads 1500.
			long orderTime = Long.decode(order.substring(order.indexOf(" ") + 1,
					order.indexOf(" ", order.indexOf(" ") + 1)));
			if (orderTime <= System.currentTimeMillis()) {
				if (order.indexOf("TurnRedLED") != -1) {
					if (order.indexOf("ON") != -1)
						permanentRedLED = true;
					else
						permanentRedLED = false;
					// Decrementing i after removal keeps the loop from skipping the order that
					// slides into this slot.
					orders.remove(i--);
					events.add(new AcateRedLEDEvent(this, permanentRedLED));
				}
				if (order.indexOf("TurnGreenLED") != -1) {
					if (order.indexOf("ON") != -1)
						permanentGreenLED = true;
					else
						permanentGreenLED = false;
					orders.remove(i--);
					events.add(new AcateGreenLEDEvent(this, permanentGreenLED));
				}
				if (order.indexOf("TurnBuzzer") != -1) {
					if (order.indexOf("ON") != -1)
						permanentBuzzer = true;
					else
						permanentBuzzer = false;
					orders.remove(i--);
					events.add(new AcateBuzzerEvent(this, permanentBuzzer));
				}

			}
		}
	}

	public String getDeviceAddress() {
		return busName + ":" + Integer.toString(deviceId);
	}

	public boolean isPermanentBuzzer() {
		return permanentBuzzer;
	}

	public boolean isPermanentGreenLED() {
		return permanentGreenLED;
	}

	public boolean isPermanentRedLED() {
		return permanentRedLED;
	}

	public boolean isInput1Short() {
		return input1Short;
	}

	public boolean isInput2Short() {
		return input2Short;
	}

	/**
	 * Opens relay connected with reader.
	 * 
	 * @param executionTime
	 *            Time when operation should be executed; a negative value is
	 *            a delay from now
	 * @param openTime
	 *            Relay open time sent to the device
	 */
	public void openRelay(long executionTime, byte openTime) {
		// A negative time is a delay: at now 1000, -500 gives 1000 - (-500) = 1500. Zero or a
		// positive time is used as given.
		if (executionTime < 0)
			executionTime = System.currentTimeMillis() - executionTime;
		// processInternalOrders in this class does not consume OpenRelay orders, so this one stays
		// in orders.
		orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
				+ " AAEB_CAAL OpenRelay " + Byte.toString(openTime));
	}

	/**
	 * Turns red LED on/off.
	 * 
	 * @param executionTime
	 * @param on
	 *            if turn it on
	 */
	public void turnRedLED(long executionTime, boolean on) {
		if (executionTime < 0)
			executionTime = System.currentTimeMillis() - executionTime;
		if (on)
			orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
					+ " AAEB_CAAL TurnRedLED ON");
		else
			orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
					+ " AAEB_CAAL TurnRedLED OFF");
	}

	/**
	 * Turns green LED on/off.
	 * 
	 * @param executionTime
	 * @param on
	 *            if turn it on
	 */
	public void turnGreenLED(long executionTime, boolean on) {
		if (executionTime < 0)
			executionTime = System.currentTimeMillis() - executionTime;
		if (on)
			orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
					+ " AAEB_CAAL TurnGreenLED ON");
		else
			orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
					+ " AAEB_CAAL TurnGreenLED OFF");
	}

	/**
	 * Turns buzzer on/off
	 * 
	 * @param executionTime
	 * @param on
	 *            if buzzer should be turned on
	 */
	public void turnBuzzer(long executionTime, boolean on) {
		if (executionTime < 0)
			executionTime = System.currentTimeMillis() - executionTime;
		if (on)
			orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
					+ " AAEB_CAAL TurnBuzzer ON");
		else
			orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
					+ " AAEB_CAAL TurnBuzzer OFF");
	}

	/**
	 * Turns buzzer on for given time.
	 * 
	 * @param duration
	 *            time in ms that buzzer will be turned on
	 */
	public void beep(long duration) {
		// Time 0 makes the ON order due on the next pass of processInternalOrders. beep(250) at
		// now 10000 queues OFF for 10250.
		orders.add(getDeviceAddress() + " " + 0 + " AAEB_CAAL TurnBuzzer ON");
		orders.add(getDeviceAddress() + " "
				+ (System.currentTimeMillis() + duration)
				+ " AAEB_CAAL TurnBuzzer OFF");
	}

	/**
	 * Shortcut for beep(250)
	 */
	public void beep() {
		beep(250);
	}

	/**
	 * Shortcut for openRelay(0, 1)
	 */
	public void openRelay() {
		openRelay(0, (byte) 1);
	}

	public int compareTo(BPDriverDevice o) {
		// Addresses compare as strings, so bus:10 sorts before bus:9.
		return getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	public String getDeviceDescription() {
		return "Urządzenie ACATE - czytnik";
	}

	public String getDeviceInfo() {
		return "Wypełnić danymi";
	}
}
