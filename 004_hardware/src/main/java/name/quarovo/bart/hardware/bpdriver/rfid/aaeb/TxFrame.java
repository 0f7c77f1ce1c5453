/*
 * Sends a request frame whose byte array a subclass supplies, since the constructor leaves it
 * unset. sendFrame fills the last byte with a CRC-8 over bytes 1 to length-2 and writes the frame.
 * It then records the frame's device id in the owner so the reply can be matched, and pauses.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.io.IOException;
import java.io.OutputStream;

import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.lang.BitsAndBytes;

class TxFrame {
	protected final AcateExtendedBus owner;
	protected final OutputStream outputStream;
	protected byte[] frame;

	TxFrame(AcateExtendedBus owner, OutputStream outputStream) {
		this.owner = owner;
		this.outputStream = outputStream;
	}

	public void setDeviceId(int deviceId) {
		frame[1] = (byte) deviceId;
	}

	public int getDeviceID() {
		return BitsAndBytes.promoteByteToInt(frame[1]);
	}

	private void calculateCRC() {
		frame[frame.length - 1] = (byte) 0;
		for (int i = 1; i <= (frame.length - 2); i++)
			frame[frame.length - 1] = CRC.getCRC8v1(frame[i], frame[frame.length - 1]);
	}
	
	protected int extraWaitTime = 0;

	public final void sendFrame() {
		calculateCRC();

		try {
			outputStream.write(frame);
			// Skipped when the write throws, leaving the previous id in place.
			owner.lastDeviceId = getDeviceID();
		} catch (IOException e) {
		}

		try {
			// The pause in milliseconds is the frame length plus extraWaitTime, e.g. 9 + 0 = 9 ms.
			Thread.sleep(frame.length + this.extraWaitTime);
		} catch (InterruptedException e) {
		}
		AcateExtendedBus.logger.finest(toString());

	}

	public String toString() {
		String retVal = "Tx: ";
		for (byte b : frame)
			retVal += ToString.byteToHexString(b) + " ";
		return retVal;
	}
}
