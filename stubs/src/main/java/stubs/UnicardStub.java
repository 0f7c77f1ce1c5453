package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Stand-in base for the Unicard family (card coder, access controller, parking controller, pay
 * machine): the device side of the card coder's frames. A frame is 0xAA, receiver address (2),
 * length of the whole frame (2), sender address (2), record number, encryption flag, command, data,
 * CRC; after the first byte 0xAA goes as 0x8A 0xEA and 0x8A as 0x8A 0xCA. The CRC starts at 0x46;
 * each byte is XORed in and the result rotated left by one bit. A frame with a bad CRC or for
 * another address is printed and not answered. A reply carries a status byte, then its data.
 * POLL (0x50) takes the oldest thing the device saw (kind byte and data) and answers 0x00 with it,
 * or 0x01 when there is nothing.
 */
public abstract class UnicardStub extends DeviceStub {

	static final Charset TEXT = Charset.forName("ISO-8859-2");

	private final int address;
	private final LinkedList<byte[]> seen = new LinkedList<byte[]>();

	protected UnicardStub(int port, int address) throws IOException {
		super(port);
		this.address = address;
	}

	/**
	 * Answers one command (other than POLL) with {@link #reply}.
	 *
	 * @param data the frame's data bytes
	 */
	protected abstract void answer(int command, byte[] data, OutputStream out) throws IOException;

	protected void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			byte[] frame = readFrame(in);
			int to = (frame[1] & 0xFF) << 8 | frame[2] & 0xFF;
			if (crc(frame, frame.length - 1) != (frame[frame.length - 1] & 0xFF)) {
				System.out.println("CRC error: " + hex(frame));
			} else if (to != address) {
				System.out.println("for address " + to + ", not answered");
			} else {
				byte[] data = Arrays.copyOfRange(frame, 10, frame.length - 1);
				if ((frame[9] & 0xFF) == 0x50) {
					byte[] next;
					synchronized (seen) {
						next = seen.poll();
					}
					reply(out, next == null ? 0x01 : 0x00, next == null ? new byte[0] : next);
				} else {
					answer(frame[9] & 0xFF, data, out);
				}
			}
		}
	}

	/**
	 * Keeps what the device saw for the next POLL.
	 */
	protected void seen(int kind, byte[] data) {
		byte[] s = new byte[data.length + 1];
		s[0] = (byte) kind;
		System.arraycopy(data, 0, s, 1, data.length);
		synchronized (seen) {
			seen.add(s);
		}
	}

	/**
	 * Sends a reply frame from this device: the status, then the data.
	 */
	protected void reply(OutputStream out, int status, byte[] data) throws IOException {
		byte[] frame = new byte[12 + data.length];
		frame[0] = (byte) 0xAA;
		frame[3] = (byte) (frame.length >> 8);
		frame[4] = (byte) frame.length;
		frame[5] = (byte) (address >> 8);
		frame[6] = (byte) address;
		frame[10] = (byte) status;
		System.arraycopy(data, 0, frame, 11, data.length);
		frame[frame.length - 1] = (byte) crc(frame, frame.length - 1);
		out.write(0xAA);
		for (int i = 1; i < frame.length; i++) {
			int b = frame[i] & 0xFF;
			if (b == 0xAA || b == 0x8A) {
				out.write(0x8A);
				out.write(b == 0xAA ? 0xEA : 0xCA);
			} else {
				out.write(b);
			}
		}
		out.flush();
	}

	private static byte[] readFrame(InputStream in) throws IOException {
		while (read(in) != 0xAA) {
			// skips to the start of a frame
		}
		byte[] head = new byte[10];
		head[0] = (byte) 0xAA;
		for (int i = 1; i < 10; i++) {
			head[i] = (byte) unescaped(in);
		}
		byte[] frame = Arrays.copyOf(head, (head[3] & 0xFF) << 8 | head[4] & 0xFF);
		for (int i = 10; i < frame.length; i++) {
			frame[i] = (byte) unescaped(in);
		}
		return frame;
	}

	private static int unescaped(InputStream in) throws IOException {
		int b = read(in);
		if (b != 0x8A) {
			return b;
		}
		b = read(in);
		if (b == 0xEA) {
			return 0xAA;
		}
		if (b == 0xCA) {
			return 0x8A;
		}
		throw new IOException("0x8A followed by " + b);
	}

	private static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new IOException("end of stream");
		}
		return b;
	}

	static int crc(byte[] frame, int n) {
		int c = 0x46;
		for (int i = 0; i < n; i++) {
			c ^= frame[i] & 0xFF;
			c = (c << 1 | c >> 7) & 0xFF;
		}
		return c;
	}

	/**
	 * Decimal digits as BCD, a 0 put in front of an odd count: "1234567" gives 01 23 45 67.
	 */
	static byte[] bcd(String digits) {
		return bytes(digits.length() % 2 == 0 ? digits : "0" + digits);
	}

	/**
	 * A big-endian number from the data bytes from..to-1.
	 */
	static long number(byte[] data, int from, int to) {
		long n = 0;
		for (int i = from; i < to; i++) {
			n = n << 8 | data[i] & 0xFF;
		}
		return n;
	}

	/**
	 * The data bytes from index from on as text.
	 */
	static String text(byte[] data, int from) {
		return new String(data, from, data.length - from, TEXT).replace("\n", "\\n");
	}
}
