package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * Event is transmitted as input 2 state changes.
 */
public class AcateInput2Event extends AcateEvent {

	boolean open;

	/**
	 * open=false means a short on loop 2. toString reports isShort, not isOpen.
	 */
	public AcateInput2Event(BPDriverDevice source, boolean open) {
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
