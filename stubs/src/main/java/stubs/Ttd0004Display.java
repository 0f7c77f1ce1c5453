package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for TTD0004 seven-segment displays on one line (driver: AADisplayBus/TTDevice0004, and
 * TTDevice0004r01/r02 over TCP). Frames as the driver makes them: 0xAA, address, command, value,
 * CRC-8 (Dallas/Maxim) over address to value; 0x50 one byte, 0x51 a word (high byte first), 0x52
 * hours and minutes. Nothing is answered. Each frame shown is printed ("1 byte 42", "1 word 1234",
 * "1 time 12:05"); a frame whose CRC does not match is reported and not shown.
 *
 * Start: java -cp stubs/target/classes stubs.Ttd0004Display PORT; over serial through
 * socat pty,raw,echo=0,link=DIR/ttyA tcp:127.0.0.1:PORT. No input lines: a display sees nothing.
 */
public class Ttd0004Display extends DeviceStub {

	private final Map<Integer, String> shown = new HashMap<Integer, String>();

	public Ttd0004Display(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws IOException {
		new Ttd0004Display(Integer.parseInt(args[0])).runFromStandardInput();
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		for (int b; (b = in.read()) >= 0;) {
			if (b != 0xAA) {
				continue;
			}
			byte[] head = readFully(in, 2);
			int cmd = head[1] & 0xFF;
			if (cmd < 0x50 || cmd > 0x52) {
				System.out.println("unknown command " + cmd);
				continue;
			}
			byte[] f = new byte[cmd == 0x50 ? 4 : 5];
			f[0] = head[0];
			f[1] = head[1];
			System.arraycopy(readFully(in, f.length - 2), 0, f, 2, f.length - 2);
			int addr = f[0] & 0xFF, v1 = f[2] & 0xFF, v2 = f[3] & 0xFF;
			if (crc(f, 0, f.length - 1) != f[f.length - 1]) {
				System.out.println("bad CRC in a frame to " + addr);
			} else {
				String text = cmd == 0x50 ? "byte " + v1 : cmd == 0x51 ? "word " + (v1 * 256 + v2) : "time "
						+ String.format("%02d:%02d", v1, v2);
				synchronized (shown) {
					shown.put(addr, text);
				}
				order(addr + " " + text);
			}
		}
	}

	/**
	 * @return what the display at the address shows now ("byte 42"), null before its first frame
	 */
	public String shown(int addr) {
		synchronized (shown) {
			return shown.get(addr);
		}
	}

	public void input(String line) {
		System.out.println("a display takes no input");
	}
}
