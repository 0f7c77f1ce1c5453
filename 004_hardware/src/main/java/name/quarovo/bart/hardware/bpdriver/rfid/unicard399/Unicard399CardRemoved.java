/*
 * Event raised by a Unicard399 device when a card leaves it, carrying the card's serial bytes
 * exactly as passed in.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

public class Unicard399CardRemoved extends Unicard399Event
{
	private byte[] serialNumber;

	public Unicard399CardRemoved(BPDriverDevice source, byte[] card)
	{
		super(source);

		serialNumber = card;
	}

	public byte[] getSerialNumber()
	{
		return serialNumber;
	}
}
