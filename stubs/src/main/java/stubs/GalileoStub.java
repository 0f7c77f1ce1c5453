/*
 * Each dispenser becomes two hoses keyed "ADDR:0" and "ADDR:1". Bytes outside a frame are echoed
 * one by one, and a frame is read through its length byte and echoed whole. answer is called only
 * if the XOR over the whole frame is zero and the part after the length has more than one byte.
 * answer picks the hose by bit 0x40, then either reads a register as little-endian bytes or
 * applies a write and replies 0x60 or 0x15.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stands in for Galileo dispensers with two hoses (0 and 1) each on one line (GalileoDriver, 4800
 * 8N1).
 *
 * Start: java -cp stubs/target/classes stubs.GalileoStub PORT ADDR..., e.g. "stubs.GalileoStub 5002
 * 1"; the bus reaches it with ipAddress/ipPort, a serial port through socat.
 *
 * Wire: every byte received is echoed as the line does; a frame 0xAA addr length cmd [data] xor
 * (length counts cmd, data and xor; xor of all bytes before it) is answered by the addressed
 * dispenser with 0xAA addr length data xor. cmd: low 6 bits the register, 0x40 hose 1, 0x80 read.
 * Reads: 2 status (2 idle, 3 fuelling, 4 collect, 8 customer: hose up, waiting), 4 unit price
 * (*1000, 2 bytes low first), 5 volume (*100, 4 bytes), 7 totals (volume, amount, *100, 4 bytes
 * each), 0x0B density (*1000, 2 bytes), 0x0C decimal point, 0x0D version. Writes, answered 0x60 or
 * 0x15 when refused: 1 authorisation (1 releases a waiting hose, 2 stops it or clears collect), 4
 * price (hose idle), 0x0B density.
 *
 * Input: lift ADDR:HOSE, hangup ADDR:HOSE, price ADDR:HOSE 5.29.
 */
public class GalileoStub extends PumpStub {

	public GalileoStub(int port, String... addresses) throws IOException {
		super(port, keys(addresses));
	}

	private static String[] keys(String[] addresses) {
		String[] keys = new String[addresses.length * 2];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = addresses[i / 2] + ":" + i % 2;
		}
		return keys;
	}

	public static void main(String[] args) throws IOException {
		new GalileoStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).runFromStandardInput();
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		for (int b; (b = in.read()) >= 0;) {
			if (b != 0xAA) {
				out.write(b);
				continue;
			}
			byte[] head = readFully(in, 2);
			byte[] rest = readFully(in, head[1] & 0xFF);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(b);
			frame.write(head, 0, 2);
			frame.write(rest, 0, rest.length);
			out.write(frame.toByteArray());
			byte[] reply = xor(frame.toByteArray(), 0, frame.size()) == 0 && rest.length > 1 ? answer(head[0] & 0xFF, rest) : null;
			if (reply != null) {
				out.write(reply);
			}
			out.flush();
		}
	}

	private synchronized byte[] answer(int addr, byte[] rest) {
		String key = addr + ":" + ((rest[0] & 0x40) != 0 ? 1 : 0);
		Hose h = hose(key);
		if (h == null) {
			return null;
		}
		int register = rest[0] & 0x3F;
		int value = rest.length > 2 ? (rest[1] & 0xFF) + (rest.length > 3 ? (rest[2] & 0xFF) << 8 : 0) : 0;
		double volume = h.volume();
		long[] data;
		if ((rest[0] & 0x80) != 0) {
			int status = h.flowing ? 3 : h.ended ? 4 : h.lifted ? 8 : 2;
			switch (register) {
			case 2: data = new long[] { status }; break;
			case 4: data = bytes(Math.round(h.price * 1000), 2); break;
			case 5: data = bytes(Math.round(volume * 100), 4); break;
			case 7: data = concat(bytes(Math.round(h.totalVolume * 100), 4), bytes(Math.round(h.totalAmount * 100), 4)); break;
			case 0x0B: data = bytes(Math.round(h.density * 1000), 2); break;
			case 0x0C: data = new long[] { 3 }; break;
			case 0x0D: data = new long[] { 1 }; break;
			default: data = new long[] { 0x15 };
			}
		} else {
			boolean done = true;
			if (register == 1 && value == 1 && h.lifted && !h.flowing && !h.ended) {
				h.release();
			} else if (register == 1 && value == 2) {
				if (h.flowing) {
					h.stop();
				} else {
					h.ended = false;
					h.released = false;
				}
			} else if (register == 4 && !h.lifted && !h.ended) {
				h.price = value / 1000.0;
			} else if (register == 0x0B) {
				h.density = value / 1000.0;
			} else {
				done = false;
			}
			order(key + " write " + register + " " + value + (done ? "" : " refused"));
			data = new long[] { done ? 0x60 : 0x15 };
		}
		byte[] reply = new byte[data.length + 4];
		reply[0] = (byte) 0xAA;
		reply[1] = (byte) addr;
		reply[2] = (byte) (data.length + 1);
		for (int i = 0; i < data.length; i++) {
			reply[3 + i] = (byte) data[i];
		}
		reply[reply.length - 1] = (byte) xor(reply, 0, reply.length - 1);
		return reply;
	}

	private static long[] bytes(long value, int n) {
		long[] b = new long[n];
		for (int i = 0; i < n; i++) {
			b[i] = value >> (8 * i);
		}
		return b;
	}

	private static long[] concat(long[] a, long[] b) {
		long[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
