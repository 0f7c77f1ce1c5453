package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the TTD-0015 long range UHF reader (EPC Gen2 tags) that TTDevice0015 drives over
 * a serial port. Start: java -cp stubs/target/classes stubs.UhfReaderStub 5015, then join a pty to
 * it: socat pty,raw,echo=0,link=DIR/ttyi5uhf tcp:127.0.0.1:5015.
 * <p>
 * Requests are 0A FF len cmd data chk, replies 0B FF len status payload chk, where len counts
 * the bytes after it and chk makes the frame sum to 0 mod 256; a reply byte AA goes out as AA 00.
 * Commands answered: 22 firmware version, 80 Gen2 identify (payload: tag count), 40 read the
 * identified tags (count, then per tag PC word and 12-byte EPC), 44 clear them; others get
 * status FE. Input lines: "tag EPCHEX" puts a tag in range, "untag EPCHEX" takes it out.
 * Repeated polls that get the same answer are printed once.
 */
public class UhfReaderStub extends DeviceStub {

	private final List<String> tags = new ArrayList<String>();
	private final Map<Integer, String> lastOrder = new HashMap<Integer, String>();

	public UhfReaderStub(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws IOException {
		new UhfReaderStub(Integer.parseInt(args[0])).runFromStandardInput();
	}

	public void input(String line) {
		String[] w = line.split("\\s+");
		synchronized (tags) {
			if (w[0].equals("tag") && w.length == 2 && w[1].length() == 24 && !tags.contains(w[1].toUpperCase())) {
				tags.add(w[1].toUpperCase());
			} else if (w[0].equals("untag") && w.length == 2) {
				tags.remove(w[1].toUpperCase());
			} else {
				System.out.println("tag EPC(24 hex digits) | untag EPC");
			}
		}
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			byte[] head = readFully(in, 3);
			if (head[0] != 0x0A) {
				System.out.println("bad preamble " + hex(head, 0, 1));
				continue;
			}
			byte[] frame = new byte[3 + (head[2] & 0xFF)];
			System.arraycopy(head, 0, frame, 0, 3);
			System.arraycopy(readFully(in, frame.length - 3), 0, frame, 3, frame.length - 3);
			if (sum(frame, frame.length) != 0) {
				order("bad checksum " + hex(frame, 0, frame.length));
				continue;
			}
			int cmd = frame[3] & 0xFF;
			String data = hex(frame, 4, frame.length - 1);
			int status = 0;
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			synchronized (tags) {
				if (cmd == 0x22) {
					payload.write(1);
					payload.write(5);
				} else if (cmd == 0x80) {
					payload.write(tags.size());
				} else if (cmd == 0x40) {
					payload.write(tags.size());
					for (String tag : tags) {
						payload.write(0x30);
						payload.write(0x00);
						payload.write(bytes(tag));
					}
				} else if (cmd != 0x44) {
					status = 0xFE;
				}
			}
			String text = String.format("%02X", cmd) + data + " -> " + (status == 0 ? "ok" : "unknown") + " "
					+ hex(payload.toByteArray(), 0, payload.size());
			if (!text.equals(lastOrder.put(cmd, text))) {
				order(text);
			}
			out.write(reply(status, payload.toByteArray()));
			out.flush();
		}
	}

	private static byte[] reply(int status, byte[] payload) {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = 0x0B;
		frame[1] = (byte) 0xFF;
		frame[2] = (byte) (payload.length + 2);
		frame[3] = (byte) status;
		System.arraycopy(payload, 0, frame, 4, payload.length);
		frame[frame.length - 1] = (byte) -sum(frame, frame.length - 1);
		ByteArrayOutputStream escaped = new ByteArrayOutputStream();
		for (byte b : frame) {
			escaped.write(b);
			if (b == (byte) 0xAA) {
				escaped.write(0);
			}
		}
		return escaped.toByteArray();
	}

	static int sum(byte[] b, int n) {
		int s = 0;
		for (int i = 0; i < n; i++) {
			s += b[i] & 0xFF;
		}
		return s & 0xFF;
	}

	static String hex(byte[] b, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append(String.format(" %02X", b[i]));
		}
		return sb.toString();
	}
}
