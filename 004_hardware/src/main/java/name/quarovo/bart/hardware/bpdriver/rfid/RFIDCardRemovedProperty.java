/*
 * Gives the raw serial bytes and card type of a removed RFID card.
 */
package name.quarovo.bart.hardware.bpdriver.rfid;

public interface RFIDCardRemovedProperty {

	public byte[] getCardSerialNumber();

	public RFIDCardType getRFIDCardType();

}
