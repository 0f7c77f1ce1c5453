package name.quarovo.bart.hardware.bpdriver.rfid.ttd0015;

import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * A tag came into the reader's range.
 */
public class TTDevice0015CardDetected extends TTDevice0015Event implements RFIDCardDetectedProperty {
	private final RFIDCardType cardType;
	private final byte[] serialNumber;

	public TTDevice0015CardDetected(TTDevice0015 source, RFIDCardType cardType, byte[] serialNumber) {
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

	/**
	 * A long range gate reader, not one on the operator's desk.
	 */
	@Override
	public boolean isLocalReader() {
		return false;
	}

	@Override
	public String getSerialNumber() {
		return cardType.serialNumberToString(serialNumber);
	}

	@Override
	public SerialNumberType getSerialNumberType() {
		return SerialNumberType.RFIDCard;
	}

	@Override
	public String toString() {
		return super.toString() + " card: " + getSerialNumber();
	}
}
