/*
 * Detection event from the desktop reader. It gives the serial as the card type's prefix plus hex,
 * types it as an RFID card number, and returns true for isLocalReader, unlike the TTD-0001 event.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0002;

import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * A card was put on the desktop reader; its serial number as text is the type's prefix and hex.
 */
public class TTDevice0002CardDetected extends TTDevice0002CardEvent implements RFIDCardDetectedProperty {

	public TTDevice0002CardDetected(TTDevice0002 source, RFIDCardType cardType, byte[] serialNumber) {
		super(source, cardType, serialNumber);
	}

	public String getSerialNumber() {
		return getRFIDCardType().serialNumberToString(getCardSerialNumber());
	}

	public SerialNumberType getSerialNumberType() {
		return SerialNumberType.RFIDCard;
	}

	public boolean isLocalReader() {
		// Always true for this reader.
		return true;
	}
}
