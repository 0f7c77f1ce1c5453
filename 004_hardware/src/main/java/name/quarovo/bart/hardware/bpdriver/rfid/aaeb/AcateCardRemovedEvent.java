/*
 * Carries the serial bytes of a card taken from an Acate reader, typed as Unique. Unlike the
 * detected event, it has no serial-number type or toString of its own.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardRemovedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

public class AcateCardRemovedEvent extends AcateEvent implements
		RFIDCardRemovedProperty {

	private byte[] cardNumber;

	public AcateCardRemovedEvent(BPDriverDevice source, byte[] cardNumber) {
		super(source);
		this.cardNumber = cardNumber;
	}

	public byte[] getCardSerialNumber() {
		return cardNumber;
	}

	public RFIDCardType getRFIDCardType() {
		return RFIDCardType.Unique;
	}

	public String getSerialNumber() {
		return RFIDCardType.Unique.serialNumberToString(cardNumber);
	}
}
