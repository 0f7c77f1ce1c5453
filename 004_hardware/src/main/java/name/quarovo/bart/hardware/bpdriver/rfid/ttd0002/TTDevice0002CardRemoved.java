/*
 * Removal event for the desktop reader: it hands source, card type and serial number to
 * TTDevice0002CardEvent and adds only the RFIDCardRemovedProperty marker.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0002;

import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardRemovedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * The card was taken off the desktop reader.
 */
public class TTDevice0002CardRemoved extends TTDevice0002CardEvent implements RFIDCardRemovedProperty {

	public TTDevice0002CardRemoved(TTDevice0002 source, RFIDCardType cardType, byte[] serialNumber) {
		super(source, cardType, serialNumber);
	}
}
