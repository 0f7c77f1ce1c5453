/*
 * Holds ticket fields as raw bytes: four for idImprezy, two for idPrzejscia and one each for
 * sektor, rzad, nrMiejsca and typBiletu. Setters narrow ints into these bytes through BitsAndBytes
 * and getters widen them back with buildInt or promoteByteToInt. toString prints all fields but
 * typBiletu.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import name.quarovo.bart.util.lang.BitsAndBytes;

public class Unicard399TicketData
{
	byte[] idImprezy = new byte[4];
	byte[] idPrzejscia= new byte[2];
	byte sektor;
	byte rzad;
	byte nrMiejsca;
	byte typBiletu;

	public int getIdImprezy()
	{
		return BitsAndBytes.buildInt(idImprezy);
	}

	public void setIdImprezy(int id)
	{
		// fillBigEndian writes the int into all four bytes, which buildInt in getIdImprezy reads
		// back.
		BitsAndBytes.fillBigEndian(idImprezy, id);
	}

	@Override
	public String toString()
	{
		String r= "";

		r+= "Id imprezy:   " + getIdImprezy() + "\n";
		r+= "Id przejscia: " + getIdPrzejscia() + "\n";
		r+= "M: "+getNrMiejsca() +
			" R: "+ getRzad() + " S: "+ getSektor() + "\n";

		return r;
	}

	public int getIdPrzejscia()
	{
		return BitsAndBytes.buildInt(idPrzejscia);
	}

	public void setIdPrzejscia(int id)
	{
		// Only two bytes of id are kept: the byte at index 1 goes into the first slot and the byte
		// at index 0 into the second, and getIdPrzejscia rebuilds the value from this pair with
		// buildInt.
		idPrzejscia[0] = BitsAndBytes.extractByte(id, 1);
		idPrzejscia[1] = BitsAndBytes.extractByte(id, 0);
	}

	public int getNrMiejsca()
	{
		return BitsAndBytes.promoteByteToInt(nrMiejsca);
	}

	public void setNrMiejsca(int nrMiejsca)
	{
		this.nrMiejsca = BitsAndBytes.castIntToByte(nrMiejsca);
	}

	public int getRzad()
	{
		return BitsAndBytes.promoteByteToInt(rzad);
	}

	public void setRzad(int rzad)
	{
		this.rzad = BitsAndBytes.castIntToByte(rzad);
	}

	public int getSektor()
	{
		return BitsAndBytes.promoteByteToInt(this.sektor);
	}

	public void setSektor(int sektor)
	{
		this.sektor = BitsAndBytes.castIntToByte(sektor);
	}

	public int getTypBiletu()
	{
		return BitsAndBytes.promoteByteToInt(this.typBiletu);
	}

	public void setTypBiletu(int typBiletu)
	{
		this.typBiletu = BitsAndBytes.castIntToByte(typBiletu);
	}
}
