/*
 * Checked exception that carries only a text message saying why a Mifare card operation failed.
 */
package name.quarovo.bart.hardware.bpdriver.rfid;

/**
 * A Mifare card operation failed (authentication, read or write).
 */
public class MifareException extends Exception {

	public MifareException(String message) {
		super(message);
	}
}
