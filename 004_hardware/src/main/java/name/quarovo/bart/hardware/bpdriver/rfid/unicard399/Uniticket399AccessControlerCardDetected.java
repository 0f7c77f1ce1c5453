/*
 * Event from an access controller that read a Mifare1K card, keeping the raw serial bytes while
 * the parent holds their string form from RFIDCardType.Mifare1K.serialNumberToString.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

public class Uniticket399AccessControlerCardDetected extends Uniticket399AccessControlerSerialNumberDetected
	implements RFIDCardDetectedProperty
{
	private final byte[] serialNumber;

	public Uniticket399AccessControlerCardDetected(BPDriverDevice source, byte[] serialNumber)
	{
		// Card kind code 3 makes the parent report Mifare_Serial and an RFIDCard serial type.
		super(source, RFIDCardType.Mifare1K.serialNumberToString(serialNumber), (byte)3);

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

}
