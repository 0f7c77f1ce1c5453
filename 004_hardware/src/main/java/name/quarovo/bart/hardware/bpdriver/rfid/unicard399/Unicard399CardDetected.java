/*
 * Event raised when a Unicard399 reader sees a card, holding the raw serial bytes and always
 * reporting a local Mifare1K RFID card.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;
import name.quarovo.bart.util.ToString;

public class Unicard399CardDetected extends Unicard399Event
	implements RFIDCardDetectedProperty
{
	private byte[] serialNumber;

	public Unicard399CardDetected(BPDriverDevice source, byte[] serialNumber)
	{
		super(source);

		this.serialNumber = serialNumber;
	}

	public byte[] getCardSerialNumber()
	{
		return serialNumber;
	}

	public RFIDCardType getRFIDCardType()
	{
		return RFIDCardType.Mifare1K;
	}

	public boolean isLocalReader()
	{
		return true;
	}

	/**
	 * Builds the text id as the prefix M1 followed by one hex piece per byte from
	 * ToString.byteToHexString; an empty array yields just M1.
	 */
	public String getSerialNumber()
	{
		String retVal = "M1";
		for (int i = 0; i < serialNumber.length; i++)
			retVal += ToString.byteToHexString(serialNumber[i]);

		return retVal;
	}

	public SerialNumberType getSerialNumberType()
	{
		return SerialNumberType.RFIDCard;
	}

}
