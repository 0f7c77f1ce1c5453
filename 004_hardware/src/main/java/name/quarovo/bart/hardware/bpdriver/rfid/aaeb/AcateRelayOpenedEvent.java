package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * Event is transmitted as relay is opened/closed.
 */
public class AcateRelayOpenedEvent extends AcateEvent {

	private boolean success;

	/**
	 * success is the result of the operation; the event does not tell whether the relay ends up
	 * open.
	 */
	public AcateRelayOpenedEvent(BPDriverDevice source, boolean success) {
		super(source);
		this.success = success;
	}

	/**
	 * Checks if relay is opened/closed.
	 * 
	 * @return true if relay was successfully opened/closed
	 */
	public boolean isSuccess() {
		return success;
	}

	public String toString() {
		return super.toString() + " success: " + success;
	}

}
