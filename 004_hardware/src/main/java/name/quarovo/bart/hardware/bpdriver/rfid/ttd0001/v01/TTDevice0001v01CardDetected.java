/*
 * Detection event from a TTD-0001 reader. It gives the serial as text in the card type's prefix
 * format, types it as an RFID card number, and reports that the reader is not local.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01;

import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * A card came to the reader's field.
 */
public class TTDevice0001v01CardDetected extends TTDevice0001v01CardEvent implements RFIDCardDetectedProperty {

	public TTDevice0001v01CardDetected(TTDevice0001v01 source, RFIDCardType cardType, byte[] serialNumber) {
		super(source, cardType, serialNumber);
	}

	public String getSerialNumber() {
		return getRFIDCardType().serialNumberToString(getCardSerialNumber());
	}

	public SerialNumberType getSerialNumberType() {
		return SerialNumberType.RFIDCard;
	}

	public boolean isLocalReader() {
		// Always false here, while the desktop reader's detection event returns true.
		return false;
	}
}
