package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

/**
 * Base class for all events from Acate RFID readers.
 */
public class AcateEvent extends BPDriverEvent {

	/**
	 * Only passes the source up; subclasses add their own data.
	 */
	public AcateEvent(BPDriverDevice source) {
		super(source);
	}
}
