/*
 * Reads fields out of a 9-byte reply frame. Byte 2 is a status byte: its low four bits give a
 * code, and its higher bits flag two switches and a TT device. Bytes from 3 onward hold card, PIN,
 * mileage, error or device-type data, all read from the same offset.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.io.InputStream;

import name.quarovo.bart.util.lang.BitsAndBytes;

class RxFrameAA extends RxFrame {
	public RxFrameAA(AcateExtendedBus owner, InputStream inputStream) {
		super(owner, inputStream);
		frame = new byte[9];
	}

	// Check Rx frame fields
	public byte[] amartLockGetCard() {
		byte retVal[] = new byte[5];
		for (int i = 0; i < 5; i++)
			retVal[i] = getByteFromDataField(i);
		return retVal;
	}

	public String LKUGetPIN() {
		// Joins four signed bytes in decimal, so bytes 1,2,3,4 give "1234" and a byte of -1 adds
		// "-1".
		return "" + getByteFromPINField(0) + "" + getByteFromPINField(1) + ""
				+ getByteFromPINField(2) + "" + getByteFromPINField(3) + "";
	}

	public String LKUGetMilage() {
		byte b;
		long mileage = 0;

		b = getByteFromMilageField(0);
		// Treats three bytes as an unsigned little-endian number: 0x10, 0x02, 0x00 give 16 + 2*256
		// = 528.
		mileage += (b >= 0) ? b : 256 + b;
		b = getByteFromMilageField(1);
		mileage += (b >= 0) ? b * 256 : (256 + b) * 256;
		b = getByteFromMilageField(2);
		mileage += (b >= 0) ? b * 256 * 256 : (256 + b) * 256 * 256;

		return "" + mileage;
	}

	public boolean amartLockIsSwitch1Active() {
		return (BitsAndBytes.promoteByteToInt(frame[2]) & 0x10) != 0;
	}

	public boolean amartLockIsSwitch2Active() {

		return (BitsAndBytes.promoteByteToInt(frame[2]) & 0x20) != 0;
	}

	public int getICode() {
		return BitsAndBytes.promoteByteToInt(frame[2]) & 0x0f;
	}

	public byte getByteFromDataField(int i) {
		return frame[i + 3];
	}

	public byte getByteFromPINField(int i) {
		return frame[i + 3];
	}

	public byte getByteFromMilageField(int i) {
		return frame[i + 3];
	}

	public byte amartLockGetErrorNo() {
		return getByteFromDataField(0);
	}

	public byte ttSoftGetErrorNo() {
		return getByteFromDataField(0);
	}

	public boolean isTTSoftDevice() {
		return (BitsAndBytes.promoteByteToInt(frame[2]) & 0x80) == 0x80;
	}

	public byte getTTDeviceType() {
		return frame[3];
	}
}
