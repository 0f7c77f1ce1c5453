/*
 * Lists card kinds in a fixed order and turns a serial number into text as the kind's prefix
 * followed by its hex bytes with the spaces taken out.
 */
package name.quarovo.bart.hardware.bpdriver.rfid;

import name.quarovo.bart.util.ToString;

/**
 * Card kinds; a serial number as text is the kind's two-letter prefix and the bytes in upper-case
 * hex.
 */
public enum RFIDCardType {
	/**
	 * Declaration order matters: TTDevice0001v01 maps its type codes 1 to 4 onto values() at index
	 * code minus one.
	 */
	Unique("UN"),
	Mifare1K("M1"),
	MifareUltralight("MU"),
	EPCGen2("G2");

	private final String prefix;

	private RFIDCardType(String prefix) {
		this.prefix = prefix;
	}

	public String serialNumberToString(byte[] serialNumber) {
		return prefix + ToString.byteArrayToString(serialNumber).replace(" ", "");
	}
}
