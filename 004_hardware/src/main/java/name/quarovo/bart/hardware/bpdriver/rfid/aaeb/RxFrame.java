package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.io.IOException;
import java.io.InputStream;

import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.lang.BitsAndBytes;

/**
 * Reply frame: start byte 0xAA, device id, payload, then a CRC-8 in the last byte.
 */
class RxFrame {
	private final AcateExtendedBus owner;
	private final InputStream inputStream;

	protected byte[] frame = new byte[9];

	public RxFrame(AcateExtendedBus owner, InputStream inputStream) {
		this.owner = owner;
		this.inputStream = inputStream;
	}

	public int getDeviceID() {
		return BitsAndBytes.promoteByteToInt(frame[1]);
	}

	// Returns true if Rx frame is valid
	public boolean isFrameValid() {
		byte crc;
		byte i;

		/* Check SOF value */
		if (frame[0] != (byte) 0xAA) {
			flushOnError();
			return false;
		}

		/* Check ID */
		if (getDeviceID() != owner.lastDeviceId) {
			System.err.println("getDeviceID() != owner.lastDeviceId");
			flushOnError();
			return false;
		}

		/* Check crc fields */
		for (crc = 0, i = 1; i <= (frame.length - 2); i++)
			crc = CRC.getCRC8v1(frame[i], crc);

		// The CRC covers every byte except the start byte and the CRC byte, the same range that
		// TxFrame fills in.
		if (crc != frame[frame.length - 1]) {
			flushOnError();
			return false;
		}

		/* Received correct frame */
		return true;
	}

	// Return true if read frame, or false otherwhise
	public boolean readFrame() {
		int timeout = 500;
		int bytesInBuffer = 0;

		// Wait until a whole frame is in the buffer
		while (timeout-- > 0) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			try {
				bytesInBuffer = inputStream.available();
			} catch (IOException e) {
			}
			if (bytesInBuffer >= frame.length)
				break;
		}

		// Anything other than exactly one frame's worth of bytes is discarded whole, extra bytes
		// included.
		if (bytesInBuffer == frame.length) {
			// Read Rx frame
			try {
				inputStream.read(frame);
			} catch (IOException e) {
				return false;
			}
			AcateExtendedBus.logger.finest(toString());

			// Pause before the next exchange on the bus
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}

			return true;
		} else {
			// Clear buffer
			try {
				inputStream.read(new byte[inputStream.available()]);
			} catch (IOException e) {
				return false;
			}

			return false;
		}
	}
	
	public String toString() {
		String retVal = "Rx: ";
		for (byte b : frame)
			retVal += ToString.byteToHexString(b) + " ";
		return retVal;
	}

	private void flushOnError() {
		// Clear buffer
		try {
			// Wait 100[ms] to purge from serial port buffer
			Thread.sleep(100);

			// While not empty - read
			while (inputStream.available() > 0) {
				inputStream.read();
			}
		} catch (Exception e) {
		}
	}
}
