/*
 * Event from a remote access controller carrying a serial number string and a one-byte card kind
 * code. The code is read in two ways: as a UniticketCardType through parse and as a
 * SerialNumberType in getSerialNumberType. Both accept only codes 0 to 4 and throw
 * IllegalStateException otherwise, but only when these methods are called, not at construction.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;

public class Uniticket399AccessControlerSerialNumberDetected extends Unicard399Event
	implements SerialNumberDetectedProperty
{
	private String serialNumber;
	private byte rodzajKarty;

	public Uniticket399AccessControlerSerialNumberDetected(BPDriverDevice source, String serialnumber, byte rodzaj_karty)
	{
		super(source);

		serialNumber = serialnumber;
		rodzajKarty = rodzaj_karty;
	}

	public UniticketCardType getCardTypeAsEnum()
	{
		return UniticketCardType.parse(rodzajKarty);
	}

	public boolean isLocalReader()
	{
		return false;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public SerialNumberType getSerialNumberType()
	{
		// Codes 0, 1 and 3 are RFID cards and 2 and 4 are barcodes, matching the order of the
		// UniticketCardType constants.
		switch(rodzajKarty)
		{
		case 0:
			return SerialNumberType.RFIDCard;
		case 1:
			return SerialNumberType.RFIDCard;
		case 2:
			return SerialNumberType.BarCode;
		case 3:
			return SerialNumberType.RFIDCard;
		case 4:
			return SerialNumberType.BarCode;
		default:
			throw new IllegalStateException("Ktos dodal nowy typ");
		}
	}
}
