package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * Event is transmitted when device turns buzzer on/off.
 */
public class AcateBuzzerEvent extends AcateEvent {

	private boolean on;

	/**
	 * on is fixed at construction, and isOff is always its negation.
	 */
	public AcateBuzzerEvent(BPDriverDevice source, boolean on) {
		super(source);
		this.on = on;
	}

	/**
	 * Checks if buzzer is on
	 * @return true if buzzer is on
	 */
	public boolean isOn() {
		return on;
	}
	
	public boolean isOff() {
		return !on;
	}

	public String toString() {
		return super.toString() + " buzzer is: " + (isOn() ? "ON" : "OFF");
	}

}
