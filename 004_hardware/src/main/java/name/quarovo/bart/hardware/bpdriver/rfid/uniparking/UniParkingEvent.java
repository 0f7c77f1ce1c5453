/*
 * Common base for all UniParking events; it only passes the source device to BPDriverEvent.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public class UniParkingEvent extends BPDriverEvent{

	public UniParkingEvent(BPDriverDevice sourceDevice) {
		super(sourceDevice);
	}

}
