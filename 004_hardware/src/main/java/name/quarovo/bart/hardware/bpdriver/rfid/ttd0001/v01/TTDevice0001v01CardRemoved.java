/*
 * Removal event for a TTD-0001 reader; it adds nothing to the base and marks the event as an RFID
 * card removal through the interface it implements.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01;

import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardRemovedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * The card left the reader's field.
 */
public class TTDevice0001v01CardRemoved extends TTDevice0001v01CardEvent implements RFIDCardRemovedProperty {

	public TTDevice0001v01CardRemoved(TTDevice0001v01 source, RFIDCardType cardType, byte[] serialNumber) {
		super(source, cardType, serialNumber);
	}
}
