/*
 * Event for an Acate device switching its red LED; the state is fixed when the event is built, and
 * toString adds ON or OFF to the base text.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * Event is transmitted when device turns red LED on/off.
 */
public class AcateRedLEDEvent extends AcateEvent {

	/**
	 * True when the LED was switched on.
	 */
	private boolean on;

	public AcateRedLEDEvent(BPDriverDevice source, boolean on) {
		super(source);
		this.on = on;
	}

	/**
	 * Checks if red LED is on
	 * @return true if red LED is on
	 */
	public boolean isOn() {
		return on;
	}

	public String toString() {
		return super.toString() + " red LED is: " + (isOn() ? "ON" : "OFF");
	}

}
