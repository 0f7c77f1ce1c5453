package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * Event is transmitted as input 1 state changes.
 */
public class AcateInput1Event extends AcateEvent {

	boolean open;

	/**
	 * open=false means a short on loop 1. toString reports isShort, not isOpen.
	 */
	public AcateInput1Event(BPDriverDevice source, boolean open) {
		super(source);
		this.open = open;
	}

	/**
	 * Checks if loop is open.
	 * 
	 * @return true if loop is open
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * Checks if there is short on loop.
	 * 
	 * @return true if there is short on loop
	 */
	public boolean isShort() {
		return !open;
	}

	public String toString() {
		return super.toString() + " isShort(): " + isShort();
	}

}
