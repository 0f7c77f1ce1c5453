/*
 * Carries the serial bytes of a card placed at an Acate reader. It reports them both as RFID card
 * data of type Unique and as a generic serial number of type RFIDCard.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

/**
 * Event is transmitted when card is placed near AAEB reader.
 */
public class AcateCardDetectedEvent extends AcateEvent implements
		RFIDCardDetectedProperty {

	private byte[] cardNumber;

	public AcateCardDetectedEvent(BPDriverDevice source, byte[] cardNumber) {
		super(source);
		// The array is stored as passed, not copied, so later changes to it show through
		// getCardSerialNumber.
		this.cardNumber = cardNumber;
	}

	public byte[] getCardSerialNumber() {
		return cardNumber;
	}

	public RFIDCardType getRFIDCardType() {
		return RFIDCardType.Unique;
	}

	public boolean isLocalReader() {
		return false;
	}

	public String toString() {
		return super.toString() + " card: " + getRFIDCardType() + "/"
				+ getSerialNumber();
	}

	public String getSerialNumber() {
		// The text form always comes from the Unique card type, matching getRFIDCardType.
		return RFIDCardType.Unique.serialNumberToString(cardNumber);
	}

	public SerialNumberType getSerialNumberType() {
		return SerialNumberType.RFIDCard;
	}
}
