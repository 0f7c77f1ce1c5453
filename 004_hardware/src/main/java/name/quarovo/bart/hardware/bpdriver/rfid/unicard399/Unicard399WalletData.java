/*
 * Keeps the punkty count as four bytes, written with fillBigEndian and read back with buildInt;
 * toString prints the value.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import name.quarovo.bart.util.lang.BitsAndBytes;

public class Unicard399WalletData
{
	byte[] punkty = new byte[4];

	public int getPunkty()
	{
		return BitsAndBytes.buildInt(punkty);
	}

	public void setPunkty(int punkty)
	{
		BitsAndBytes.fillBigEndian(this.punkty, punkty);
	}

	@Override
	public String toString()
	{
		return "Ilosc punktow: " + getPunkty() + "\n";
	}
}
