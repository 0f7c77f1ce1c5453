/*
 * Event for an Acate device switching its green LED; the state is fixed when the event is built,
 * and toString adds ON or OFF to the base text.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * Event is transmitted when device turns green LED on/off.
 */
public class AcateGreenLEDEvent extends AcateEvent {

	/**
	 * True when the LED was switched on.
	 */
	private boolean on;

	public AcateGreenLEDEvent(BPDriverDevice source, boolean on) {
		super(source);
		this.on = on;
	}

	/**
	 * Checks if green LED is on
	 * @return true if green LED is on
	 */
	public boolean isOn() {
		return on;
	}

	public String toString() {
		return super.toString() + " green LED is: " + (isOn() ? "ON" : "OFF");
	}

}
