/*
 * Carries one card read from a networked reader: the reader device, the card type and the raw
 * serial bytes. getSerialNumber derives the text form from the card type on every call, and
 * toString uses it too. As an RFIDCardDetectedProperty with SerialNumberType.RFIDCard, it reaches
 * listeners as an ordinary card detection.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0006;

import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.v02.TTDevice0006v02;

/**
 * A card was read by a Tibbo LAN reader; its serial number as text is the type's prefix and hex.
 */
public class TTDevice0006CardDetected extends TTDevice0006Event implements RFIDCardDetectedProperty {
	private final RFIDCardType cardType;
	/**
	 * Stored as given and returned as is by getCardSerialNumber, so the event and its callers
	 * share one array.
	 */
	private final byte[] serialNumber;

	public TTDevice0006CardDetected(TTDevice0006v02 source, RFIDCardType cardType, byte[] serialNumber) {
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

	public SerialNumberType getSerialNumberType() {
		return SerialNumberType.RFIDCard;
	}

	/**
	 * The reader stands on the network, away from the machine that runs the driver.
	 */
	public boolean isLocalReader() {
		return false;
	}

	public String toString() {
		return super.toString() + " " + getSerialNumber();
	}
}
