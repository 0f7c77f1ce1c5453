/*
 * Declares block read and write on a Mifare Classic reader, each authenticated with a KeyA or KeyB
 * key.
 */
package name.quarovo.bart.hardware.bpdriver.rfid;

public interface MifareReader extends RFIDDevice {

	public static enum ClassicKeyType {
		KeyA, KeyB
	};

	public void writeBlock(ClassicKeyType keyType, byte[] key, int block,
			byte[] data) throws MifareException;

	public byte[] readBlock(ClassicKeyType keyType, byte[] key, int block)
			throws MifareException;

}
