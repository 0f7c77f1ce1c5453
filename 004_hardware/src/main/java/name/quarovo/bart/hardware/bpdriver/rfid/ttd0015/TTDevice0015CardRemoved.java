/*
 * Removal event for the gate reader: source, tag type and serial go to TTDevice0015CardEvent, and
 * this class adds only the RFIDCardRemovedProperty marker.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0015;

import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardRemovedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * A tag left the reader's range.
 */
public class TTDevice0015CardRemoved extends TTDevice0015CardEvent implements RFIDCardRemovedProperty {

	public TTDevice0015CardRemoved(TTDevice0015 source, RFIDCardType cardType, byte[] serialNumber) {
		super(source, cardType, serialNumber);
	}
}
