package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * Event is fired when RFID reader reports an internal error.
 */
public class AcateInternalErrorEvent extends AcateEvent {
	/**
	 * Carries nothing but the source device.
	 */
	public AcateInternalErrorEvent(BPDriverDevice source) {
		super(source);
	}
}
