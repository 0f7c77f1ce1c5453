/*
 * Reads one RTU request per loop, sizing it by its function code, and answers only when the CRC
 * over the whole frame, including its own CRC, comes to zero. answer() builds the register image
 * from the hose on every request, so a read always shows the current fill.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stands in for NVG or TTSoft pump controllers on one Modbus RTU line (NvgDriver, TTSoftDriver,
 * 19200 8N1), with the register map and states written in TxFrameNvg's top comment.
 *
 * Start: java -cp stubs/target/classes stubs.ModbusPumpStub PORT nvg|ttsoft ADDR..., e.g.
 * "stubs.ModbusPumpStub 5003 nvg 1"; the bus reaches it with ipAddress/ipPort, a serial port
 * through socat. Controllers start in Stop (0). ttsoft has no density register (exception 2).
 *
 * Wire: requests 0x03 (read), 0x06 (write a word), 0x10 (write registers) with CRC-16; a bad CRC
 * or another address gets no answer, a register outside the map exception 2. Registers: 0 status,
 * 1 control, 2 price, 4 density, 6 pressure, 8 quantity of this fill (floats high word first).
 * Control: 1 authorises in Idle (2: waits for the button), 3 confirms an ended fill, 5 or 9 leave
 * Stop, 7 leaves a timeout, 8 leaves Awaria.
 *
 * Input: lift ADDR, hangup ADDR, price ADDR 5.29, button ADDR (start pressed: 3, flowing once
 * lifted), timeout ADDR (6 while waiting for the button, 7 while waiting for flow), stop ADDR,
 * fault ADDR.
 */
public class ModbusPumpStub extends PumpStub {

	private final boolean density;

	public ModbusPumpStub(int port, String type, String... addresses) throws IOException {
		super(port, addresses);
		density = type.equals("nvg");
		for (Hose h : hoses.values()) {
			h.state = 0;
		}
	}

	public static void main(String[] args) throws IOException {
		new ModbusPumpStub(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length)).runFromStandardInput();
	}

	protected void input(String command, Hose h) {
		if (command.equals("button") && h.state == 2) {
			h.state = -1;
			h.release();
		} else if (command.equals("timeout") && (h.state == 2 || h.released && !h.flowing)) {
			h.state = h.state == 2 ? 6 : 7;
			h.released = false;
		} else if (command.equals("stop")) {
			h.state = 0;
		} else if (command.equals("fault")) {
			h.state = 8;
		} else {
			super.input(command, h);
		}
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			byte[] head = readFully(in, 6);
			frame.write(head, 0, 6);
			if (head[1] == 0x10) {
				int count = in.read() & 0xFF;
				frame.write(count);
				frame.write(readFully(in, count), 0, count);
			}
			frame.write(readFully(in, 2), 0, 2);
			byte[] f = frame.toByteArray();
			byte[] reply = crc16(f, f.length) == 0 ? answer(f) : null;
			if (reply != null) {
				out.write(reply);
				out.flush();
			}
		}
	}

	static int crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}

	private synchronized byte[] answer(byte[] f) {
		String addr = "" + (f[0] & 0xFF);
		Hose h = hose(addr);
		if (h == null) {
			return null;
		}
		int function = f[1];
		int register = (f[2] & 0xFF) << 8 | f[3] & 0xFF;
		int value = (f[4] & 0xFF) << 8 | f[5] & 0xFF;
		int status = h.state >= 0 ? h.state : h.ended ? 5 : h.flowing ? 4 : h.released ? 3 : 1;
		int[] image = new int[10];
		image[0] = status;
		floats(image, 2, h.price, density ? h.density : 0, 200.0, h.volume());
		int[] words = null;
		if (function == 0x03 && value > 0 && register + value <= 10 && (density || register + value <= 4 || register >= 6)) {
			words = Arrays.copyOfRange(image, register, register + value);
		} else if (function == 0x06 && register == 1) {
			control(addr, h, value);
		} else if (function == 0x10 && value == 2 && (register == 2 || register == 4 && density)) {
			double v = Float.intBitsToFloat((f[7] & 0xFF) << 24 | (f[8] & 0xFF) << 16 | (f[9] & 0xFF) << 8 | f[10] & 0xFF);
			v = Double.parseDouble(Float.toString((float) v));
			order(addr + (register == 2 ? " price " : " density ") + v);
			if (register == 2) {
				h.price = v;
			} else {
				h.density = v;
			}
		} else {
			// Any other function code also gets exception code 2 here. The Modbus standard answers
			// an unsupported function with code 1.
			words = new int[0];
			function |= 0x80;
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(f[0]);
		reply.write(function);
		if (words == null) {
			reply.write(f, 2, 4);
		} else if ((function & 0x80) != 0) {
			reply.write(2);
		} else {
			reply.write(words.length * 2);
			for (int w : words) {
				reply.write(w >> 8);
				reply.write(w);
			}
		}
		int crc = crc16(reply.toByteArray(), reply.size());
		reply.write(crc);
		reply.write(crc >> 8);
		return reply.toByteArray();
	}

	private static void floats(int[] image, int from, double... values) {
		for (int i = 0; i < values.length; i++) {
			int bits = Float.floatToIntBits((float) values[i]);
			image[from + 2 * i] = bits >>> 16;
			image[from + 2 * i + 1] = bits & 0xFFFF;
		}
	}

	private void control(String addr, Hose h, int order) {
		order(addr + " control " + order);
		if (order == 1 && h.state < 0 && !h.released && !h.ended) {
			h.state = 2;
		} else if (order == 3) {
			h.ended = false;
		} else if ((order == 5 || order == 9) && h.state == 0 || order == 7 && (h.state == 6 || h.state == 7)
				|| order == 8 && h.state == 8) {
			h.state = -1;
		}
	}
}
