/*
 * Builds one request frame and runs one request-reply exchange over a pair of streams. talk drains
 * stale input, writes the frame for the address, collects the reply with read, and checks the
 * start byte, address and CRC before returning only the payload. read decides where a reply ends
 * by silence on the line, not by a length field.
 */
package name.quarovo.bart.hardware.bpdriver.bustt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.lang.BitsAndBytes;
import name.quarovo.bart.util.security.CRC8;

/**
 * One order to a TT device. On the wire (Frame1): start byte 0xAA, device address, payload, CRC-8
 * v1 over address and payload. The device answers with the same layout and its own address; the
 * reply's payload is its answer (empty: order done). A frame carries no length: it ends when the
 * line stays quiet for QUIET_TIME ms.
 */
public class TTFrame {

	/**
	 * When set, each talk prints how long it took.
	 */
	public static boolean dumpTalkTime = false;

	/**
	 * Gap in ms after the last received byte that ends a frame in read.
	 */
	static final int QUIET_TIME = 20;

	private final TTFrameType type;
	private final byte[] payload;

	public TTFrame(TTFrameType type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}

	byte[] toBytes(int address) {
		// Two header bytes and one CRC byte surround the payload: a one-byte payload gives four
		// bytes, namely start, address, payload and CRC.
		byte[] frame = new byte[payload.length + 3];
		frame[0] = type.startByte;
		frame[1] = BitsAndBytes.castIntToByte(address);
		System.arraycopy(payload, 0, frame, 2, payload.length);
		// The CRC covers the address and payload, so it is computed over a copy that leaves out
		// the start byte and the CRC slot.
		frame[frame.length - 1] = CRC8.calculateCRC8v1(Arrays.copyOfRange(frame, 1, frame.length - 1));
		return frame;
	}

	/**
	 * Sends the frame to the device at the address and waits up to timeout ms for its reply.
	 *
	 * @return the reply's payload
	 * @throws IOException no reply, or no valid frame of this type from that address
	 */
	public byte[] talk(int address, InputStream in, OutputStream out, int timeout) throws IOException {
		long start = System.currentTimeMillis();
		// Whatever is left of an earlier exchange is dropped.
		in.read(new byte[in.available()]);
		// Writing only after the drain means a late reply to an earlier order is not taken as the
		// reply to this one.
		out.write(toBytes(address));
		out.flush();
		byte[] reply = read(in, timeout);
		if (dumpTalkTime) {
			System.out.println("TT talk @ " + address + ": " + (System.currentTimeMillis() - start) + " ms");
		}
		if (reply.length == 0) {
			throw new IOException("No reply from TT device @ " + address);
		}
		if (reply.length < 3 || reply[0] != type.startByte || BitsAndBytes.promoteByteToInt(reply[1]) != address
				|| CRC8.calculateCRC8v1(Arrays.copyOfRange(reply, 1, reply.length - 1)) != reply[reply.length - 1]) {
			throw new IOException("Invalid reply from TT device @ " + address + ": " + ToString.byteArrayToString(reply));
		}
		// A three-byte reply gives an empty payload.
		return Arrays.copyOfRange(reply, 2, reply.length - 1);
	}

	/**
	 * @return the bytes that came before the line went quiet; none if nothing came within timeout
	 *         ms
	 */
	static byte[] read(InputStream in, int timeout) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + timeout;
		long lastByte = 0;
		while (true) {
			int available = in.available();
			long now = System.currentTimeMillis();
			if (available > 0) {
				byte[] b = new byte[available];
				frame.write(b, 0, in.read(b));
				lastByte = now;
			} else if (frame.size() > 0 ? now - lastByte >= QUIET_TIME : now >= deadline) {
				return frame.toByteArray();
			} else {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
