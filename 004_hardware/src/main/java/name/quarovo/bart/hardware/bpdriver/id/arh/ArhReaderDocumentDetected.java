/*
 * Holds the MRZ fields read from one document and exposes the document number as an OCR-document
 * serial number from a local reader. The reader fills the package-private fields directly and must
 * call decode() afterwards, which splits the raw name into last, first and middle parts.
 */
package name.quarovo.bart.hardware.bpdriver.id.arh;

import java.util.Date;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.util.BartDate;

public final class ArhReaderDocumentDetected extends ArhReaderEvent  implements SerialNumberDetectedProperty {
    String mrz1;
    String mrz2;
    String mrz3;
    String sex;
    String expdate;
    String nationality;
	String documentNumber;
	String name;
	String firstName;
	String middleName;
	String lastName;
	String birthDate;
	
	ArhReaderDocumentDetected( BPDriverDevice source ) {
		super( source );
	}
	
	@Override
	public String getSerialNumber() {
		return documentNumber;
	}

	@Override
	public SerialNumberType getSerialNumberType() {
		return SerialNumberType.OCRDocument;
	}

	@Override
	public boolean isLocalReader() {
		return true;
	}
	
	/**
	 * Name parts that decodeName did not set appear as the text null.
	 */
	@Override
	public String toString()	{
		String retVal = super.toString() + "\n";

		retVal += firstName + "," + middleName + "," + lastName;

		return retVal;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public String getExpdate() {
		return expdate;
	}

	public String getMrz1() {
		return mrz1;
	}

	public String getMrz2() {
		return mrz2;
	}

	public String getMrz3() {
		return mrz3;
	}

	public String getName() {
		return name;
	}

	public String getNationality() {
		return nationality;
	}

	public String getSex() {
		return sex;
	}

	void decode() {
		decodeName();
	}

	/** Splits the MRZ name field on '<' into last, first and middle name. */
	void decodeName() {
		String s = name;
		if (s == null)
			return;
		s = s.trim();
		for (; s.length() != 0; s = s.substring(1))
			if (s.charAt(0) != '<')
				break;

		if (s.length() == 0)
			return;
		lastName = s;
		if (lastName.indexOf('<') == -1)
			return;
		lastName = lastName.substring(0, lastName.indexOf('<'));
		s = s.substring(s.indexOf('<'));
		for (; s.length() != 0; s = s.substring(1))
			if (s.charAt(0) != '<')
				break;

		if (s.length() == 0)
			return;
		firstName = s;
		if (firstName.indexOf('<') == -1)
			return;
		firstName = firstName.substring(0, firstName.indexOf('<'));
		s = s.substring(s.indexOf('<'));
		for (; s.length() != 0; s = s.substring(1))
			if (s.charAt(0) != '<')
				break;

		if (s.length() == 0)
			return;
		middleName = s;
		if (middleName.indexOf('<') == -1)
			return;
		middleName = middleName.substring(0, middleName.indexOf('<'));
	}
	
	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
	
	public String getMiddleName() {
		return middleName;
	}

	public String getBirthDateAsString() {
		return birthDate;
	}
	
	/**
	 * A null birth date is parsed as an empty string, and longer values are cut to their first six
	 * characters, so "8501231" is parsed as yyMMdd from "850123".
	 */
	public Date getBirthDateAsDate() {
		String bd = birthDate == null ? "" : birthDate;
		if(bd.length()>6) bd = bd.substring(0,6);
		return BartDate.parseDateChecked("yyMMdd", bd);
	}
}
