/*
 * Shared state of the gate reader's detected and removed events: the tag's type and raw serial
 * bytes, with getSerialNumber formatting them through the card type on each call. Package-private,
 * so only the two subclasses in this package extend it.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0015;

import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * Base of the gate reader's tag events: the tag's type and serial number.
 */
abstract class TTDevice0015CardEvent extends TTDevice0015Event {
	private final RFIDCardType cardType;
	private final byte[] serialNumber;

	TTDevice0015CardEvent(TTDevice0015 source, RFIDCardType cardType, byte[] serialNumber) {
		super(source);
		this.cardType = cardType;
		this.serialNumber = serialNumber;
	}

	public byte[] getCardSerialNumber() {
		return serialNumber;
	}

	public RFIDCardType getRFIDCardType() {
		return cardType;
	}

	public String getSerialNumber() {
		return cardType.serialNumberToString(serialNumber);
	}

	@Override
	public String toString() {
		return super.toString() + " card: " + getSerialNumber();
	}
}
