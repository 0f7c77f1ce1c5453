/*
 * Splits frames by line silence with readFrame and drops any frame with a bad start byte or CRC.
 * Each remaining frame goes, under the stub's lock, to the panel or the reader handler chosen by
 * its address. A reply is framed with the same address and a new CRC, and an address that matches
 * neither handler gets no reply.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stands in for a TT bus (TTSoftBus) with a TTD0005 LCD panel and a TTD-0001 v01 reader on it.
 * Both answer Frame1 frames (0xAA, address, payload, CRC-8 v1 over address and payload; a frame
 * ends when the line goes quiet) as the driver's TTDevice0005 and TTDevice0001v01 describe them.
 *
 * Start: java -cp stubs/target/classes stubs.TTBusStub PORT [LCD_ADDRESS READER_ADDRESS]
 * (defaults 1 and 2); the driver reaches it over TCP (ipAddress/ipPort) or a socat pty.
 * Input lines: "card M1 0A0B0C0D" (a card of type UN, M1, MU or G2 put on the reader),
 * "card off", "input 1 short", "input 2 open".
 */
public class TTBusStub extends DeviceStub {

	private static final String[] CARD_TYPES = { "UN", "M1", "MU", "G2" };

	private final int lcdAddress;
	private final int readerAddress;
	private final String[] lines = { "", "", "", "", "" };
	private boolean backLight = false;
	private int cardType = 0;
	private byte[] card = new byte[0];
	private int inputs = 0;

	public TTBusStub(int port, int lcdAddress, int readerAddress) throws IOException {
		super(port);
		this.lcdAddress = lcdAddress;
		this.readerAddress = readerAddress;
	}

	public static void main(String[] args) throws IOException {
		int lcd = args.length > 2 ? Integer.parseInt(args[1]) : 1;
		int reader = args.length > 2 ? Integer.parseInt(args[2]) : 2;
		new TTBusStub(Integer.parseInt(args[0]), lcd, reader).runFromStandardInput();
	}

	public synchronized void input(String line) {
		String[] w = line.split("\\s+");
		if (w[0].equals("card") && w.length == 2 && w[1].equals("off")) {
			cardType = 0;
			card = new byte[0];
		} else if (w[0].equals("card") && w.length == 3) {
			cardType = Arrays.asList(CARD_TYPES).indexOf(w[1]) + 1;
			card = bytes(w[2]);
		} else if (w[0].equals("input") && w.length == 3) {
			int bit = 1 << (Integer.parseInt(w[1]) - 1);
			inputs = w[2].equals("short") ? inputs | bit : inputs & ~bit;
		} else {
			System.out.println("? card TYPE HEX | card off | input N short|open");
		}
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			byte[] frame = readFrame(in);
			if (frame.length < 3 || frame[0] != (byte)0xAA || crc(frame, 1, frame.length - 1) != frame[frame.length - 1]) {
				order("bad frame " + hex(frame));
				continue;
			}
			int address = frame[1] & 0xFF;
			byte[] payload = Arrays.copyOfRange(frame, 2, frame.length - 1);
			byte[] reply = null;
			synchronized (this) {
				if (address == lcdAddress) reply = lcd(payload);
				if (address == readerAddress) reply = reader(payload);
			}
			if (reply != null) {
				byte[] r = new byte[reply.length + 3];
				r[0] = (byte)0xAA;
				r[1] = (byte)address;
				System.arraycopy(reply, 0, r, 2, reply.length);
				r[r.length - 1] = crc(r, 1, r.length - 1);
				out.write(r);
				out.flush();
			}
		}
	}

	private byte[] lcd(byte[] p) {
		String who = "LCD@" + lcdAddress;
		switch (p[0]) {
		case 0x08:
			return new byte[] { 0x08, 5, 1 };
		case 0x05:
			String text = new String(p, 2, p.length - 2);
			if (p[1] >= 1 && p[1] <= 5) lines[p[1] - 1] = text;
			order(who + " line " + p[1] + " " + text);
			break;
		case 0x06:
			Arrays.fill(lines, "");
			order(who + " clear");
			break;
		case 0x07:
			backLight = p[1] != 0;
			order(who + " backlight " + (backLight ? "on" : "off"));
			break;
		case 0x09:
			StringBuilder all = new StringBuilder();
			for (int i = 0, j = 2; j < p.length; i++) {
				String line = new String(p, j + 1, p[j]);
				j += p[j] + 1;
				if (i < 5) lines[i] = line;
				all.append(i == 0 ? "" : "|").append(line);
			}
			order(who + " lines " + (p[1] & 0xFF) + " " + all);
			break;
		default:
			order(who + " unknown " + hex(p));
			return new byte[] { (byte)0xFF };
		}
		System.out.println(who + " panel [" + String.join("|", lines) + "] backlight " + (backLight ? "on" : "off"));
		return new byte[0];
	}

	private byte[] reader(byte[] p) {
		String who = "TTD0001@" + readerAddress;
		switch (p[0]) {
		case 0x08:
			return new byte[] { 0x08, 1, 1 };
		case 0x01:
			byte[] state = new byte[card.length + 2];
			state[0] = (byte)inputs;
			state[1] = (byte)cardType;
			System.arraycopy(card, 0, state, 2, card.length);
			return state;
		case 0x02:
			order(who + " relay " + (((p[1] & 0xFF) << 8) | (p[2] & 0xFF)));
			return new byte[0];
		case 0x03:
			order(who + " key " + hex(Arrays.copyOfRange(p, 1, p.length)));
			return new byte[0];
		default:
			order(who + " unknown " + hex(p));
			return new byte[] { (byte)0xFF };
		}
	}

	/**
	 * Reads one frame: the bytes up to a 10 ms pause.
	 */
	static byte[] readFrame(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new IOException("end of stream");
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(b);
		for (int quiet = 0; quiet < 10;) {
			if (in.available() > 0) {
				frame.write(in.read());
				quiet = 0;
			} else {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				quiet++;
			}
		}
		return frame.toByteArray();
	}
}
