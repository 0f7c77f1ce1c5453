/*
 * Card kinds reported by a Uniticket controller; parse maps codes 0 to 4 onto the constants in
 * declaration order and throws IllegalStateException for any other byte.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

public enum UniticketCardType
{
	Mifare_Ticket,
	Mifare_FanCard,
	BarCode,
	Mifare_Serial,
	Raw_BarCode;

	public static UniticketCardType parse(byte b)
	{
		switch(b)
		{
		case 0:
			return Mifare_Ticket;
		case 1:
			return Mifare_FanCard;
		case 2:
			return BarCode;
		case 3:
			return Mifare_Serial;
		case 4:
			return Raw_BarCode;
		default:
			throw new IllegalStateException("Ktos dodal nowy typ");
		}
	}
}
