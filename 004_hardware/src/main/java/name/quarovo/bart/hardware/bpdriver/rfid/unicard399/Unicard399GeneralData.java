/*
 * Holds a card's general data block in fixed byte arrays: a 14-digit number packed into 7 bytes
 * and two dates of 7 bytes each. Setters turn ints and Dates into these bytes, and the Date
 * getters rebuild values from the same layout. toString prints the number and both dates through
 * the getters.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import java.util.Calendar;
import java.util.Date;

import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.lang.BitsAndBytes;

public class Unicard399GeneralData
{
	byte[] nrKartyKibica = new byte[7];
	byte rodzajKibica = 0;
	byte[] dataWaznosci = new byte[7];
	byte[] dataWydania = new byte[7];


	public void setNrKartyKibica(int[] numer)
	{
		if (numer.length != 14)
			throw new IllegalArgumentException("The length MUST be exactly 14 digits");
		
		// Each pair of adjacent digits goes into one byte through encodeAsBCD, so digits 0 and 1
		// fill byte 0 and digits 12 and 13 fill byte 6.
		for (int i = 0; i < 7; i++)
			nrKartyKibica[i] = BitsAndBytes.encodeAsBCD(numer[i * 2], numer[i * 2 + 1]);
	}

	public void setDataWaznosci(Date data)
	{
		Calendar instance = Calendar.getInstance();
		instance.setTime(data);

		// The year is split into a quotient and remainder of 255, which getDataWaznosci joins as
		// high*255+low; for 2021 that is 7 and 236, since 7*255+236 = 2021.
		dataWaznosci[0] = BitsAndBytes.castIntToByte(instance.get(Calendar.YEAR) / 255);
		dataWaznosci[1] = BitsAndBytes.castIntToByte(instance.get(Calendar.YEAR) % 255);
		// Calendar months are zero-based, so one is added here and subtracted again in the getter.
		dataWaznosci[2] = BitsAndBytes.castIntToByte(instance.get(Calendar.MONTH) + 1);
		dataWaznosci[3] = BitsAndBytes.castIntToByte(instance.get(Calendar.DAY_OF_MONTH));
		dataWaznosci[4] = BitsAndBytes.castIntToByte(instance.get(Calendar.HOUR_OF_DAY));
		dataWaznosci[5] = BitsAndBytes.castIntToByte(instance.get(Calendar.MINUTE));
		// The seventh byte is read back as seconds and is always zero here, so stored times keep
		// only hours and minutes.
		dataWaznosci[6] = 0;
	}

	public void setDataWydania(Date data)
	{
		Calendar instance = Calendar.getInstance();
		instance.setTime(data);

		// Same layout as dataWaznosci: year split by 255, month stored one-based, then day, hour,
		// minute and a zero seconds byte.
		dataWydania[0] = BitsAndBytes.castIntToByte(instance.get(Calendar.YEAR) / 255);
		dataWydania[1] = BitsAndBytes.castIntToByte(instance.get(Calendar.YEAR) % 255);
		dataWydania[2] = BitsAndBytes.castIntToByte(instance.get(Calendar.MONTH) + 1);
		dataWydania[3] = BitsAndBytes.castIntToByte(instance.get(Calendar.DAY_OF_MONTH));
		dataWydania[4] = BitsAndBytes.castIntToByte(instance.get(Calendar.HOUR_OF_DAY));
		dataWydania[5] = BitsAndBytes.castIntToByte(instance.get(Calendar.MINUTE));
		dataWydania[6] = 0;
	}

	@Override
	public String toString()
	{
		String r = "";

		r += "Nr karty kibica: " + ToString.byteArrayToString(nrKartyKibica) + "\n";
		r += "Data waznosci: " + getDataWaznosci() + "\n";
		r += "Data wydania:  " +getDataWydania() + "\n";

		return r;
	}

	public Date getDataWaznosci()
	{
		Calendar c = Calendar.getInstance();

		// clear resets every field, including milliseconds, so only the stored bytes decide the
		// returned Date.
		c.clear();

		c.set(Calendar.YEAR, BitsAndBytes.promoteByteToInt(dataWaznosci[0])*255 +
				BitsAndBytes.promoteByteToInt(dataWaznosci[1]));
		c.set(Calendar.MONTH, dataWaznosci[2] - 1);
		c.set(Calendar.DATE, dataWaznosci[3]);

		c.set(Calendar.HOUR_OF_DAY, dataWaznosci[4]);
		c.set(Calendar.MINUTE, dataWaznosci[5]);
		c.set(Calendar.SECOND, dataWaznosci[6]);

		return c.getTime();
	}

	public Date getDataWydania()
	{
		Calendar c = Calendar.getInstance();

		c.clear();

		c.set(Calendar.YEAR, BitsAndBytes.promoteByteToInt(dataWydania[0])*255 +
				BitsAndBytes.promoteByteToInt(dataWydania[1]));
		c.set(Calendar.MONTH, dataWydania[2] - 1);
		c.set(Calendar.DATE, dataWydania[3]);

		c.set(Calendar.HOUR_OF_DAY, dataWydania[4]);
		c.set(Calendar.MINUTE, dataWydania[5]);
		c.set(Calendar.SECOND, dataWydania[6]);

		return c.getTime();
	}
}
