/*
 * Detection event for the gate reader: TTDevice0015CardEvent holds the tag data, and this class
 * adds only the RFIDCardDetectedProperty marker, the remote-reader flag and the RFIDCard serial
 * number type.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0015;

import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * A tag came into the reader's range.
 */
public class TTDevice0015CardDetected extends TTDevice0015CardEvent implements RFIDCardDetectedProperty {

	public TTDevice0015CardDetected(TTDevice0015 source, RFIDCardType cardType, byte[] serialNumber) {
		super(source, cardType, serialNumber);
	}

	/**
	 * A long range gate reader, not one on the operator's desk.
	 */
	@Override
	public boolean isLocalReader() {
		return false;
	}

	@Override
	public SerialNumberType getSerialNumberType() {
		return SerialNumberType.RFIDCard;
	}
}
