/*
 * Package-private base that holds the card type and serial bytes for the desktop reader's card
 * events. toString formats the serial with the type's prefix, so cardType must not be null.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0002;

import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * Base of the desktop reader's card events: the card's type and serial number.
 */
abstract class TTDevice0002CardEvent extends TTDevice0002Event {
	private final RFIDCardType cardType;
	private final byte[] serialNumber;

	TTDevice0002CardEvent(TTDevice0002 source, RFIDCardType cardType, byte[] serialNumber) {
		super(source);
		this.cardType = cardType;
		// The array is stored as given and is not copied.
		this.serialNumber = serialNumber;
	}

	public byte[] getCardSerialNumber() {
		return serialNumber;
	}

	public RFIDCardType getRFIDCardType() {
		return cardType;
	}

	public String toString() {
		return super.toString() + " " + cardType.serialNumberToString(serialNumber);
	}
}
