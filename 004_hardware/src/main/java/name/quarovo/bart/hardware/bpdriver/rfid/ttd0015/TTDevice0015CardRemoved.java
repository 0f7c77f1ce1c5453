package name.quarovo.bart.hardware.bpdriver.rfid.ttd0015;

import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardRemovedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * A tag left the reader's range.
 */
public class TTDevice0015CardRemoved extends TTDevice0015Event implements RFIDCardRemovedProperty {
	private final RFIDCardType cardType;
	private final byte[] serialNumber;

	public TTDevice0015CardRemoved(TTDevice0015 source, RFIDCardType cardType, byte[] serialNumber) {
		super(source);
		this.cardType = cardType;
		this.serialNumber = serialNumber;
	}

	@Override
	public byte[] getCardSerialNumber() {
		return serialNumber;
	}

	@Override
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
