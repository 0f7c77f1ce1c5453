package name.quarovo.bart.hardware.bpdriver.rfid.ttd0002;

import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardRemovedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * The card was taken off the desktop reader.
 */
public class TTDevice0002CardRemoved extends TTDevice0002Event implements RFIDCardRemovedProperty {
	private final RFIDCardType cardType;
	private final byte[] serialNumber;

	public TTDevice0002CardRemoved(TTDevice0002 source, RFIDCardType cardType, byte[] serialNumber) {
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

	public String toString() {
		return super.toString() + " " + cardType.serialNumberToString(serialNumber);
	}
}
