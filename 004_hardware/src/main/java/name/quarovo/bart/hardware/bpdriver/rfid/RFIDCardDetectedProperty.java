/*
 * Adds the raw card serial bytes and the RFID card type to a detected serial number.
 */
package name.quarovo.bart.hardware.bpdriver.rfid;

import name.quarovo.bart.hardware.bpdriver.id.SerialNumberDetectedProperty;

public interface RFIDCardDetectedProperty extends SerialNumberDetectedProperty {

	public byte[] getCardSerialNumber();

	public RFIDCardType getRFIDCardType();

}
