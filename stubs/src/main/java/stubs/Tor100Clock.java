package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for a CAME Twister TOR100 clock display on a serial line (driver: TwisterTOR100).
 * Frames as the driver makes them: STX, the frame length as four hex characters, destination,
 * 0x90, 0x80, the payload (0xFF, hour and minute as two hex characters each, ten fixed
 * characters), a checksum as four hex characters (the 16-bit two's complement of the byte sum of
 * everything before it), ETX. A frame of the wrong length or checksum is reported; the time shown
 * is printed when it changes ("display 12:05").
 *
 * Start: java -cp stubs/target/classes stubs.Tor100Clock PORT; the driver reaches it through
 * socat pty,raw,echo=0,link=DIR/ttyA tcp:127.0.0.1:PORT. No input lines: a display sees nothing.
 */
public class Tor100Clock extends DeviceStub {

	private String shown = "";

	public Tor100Clock(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws IOException {
		new Tor100Clock(Integer.parseInt(args[0])).runFromStandardInput();
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		for (int b; (b = in.read()) >= 0;) {
			if (b != 0x02) {
				continue;
			}
			byte[] head = readFully(in, 4);
			int length = Integer.parseInt(new String(head, "US-ASCII"), 16);
			if (length != 28) {
				System.out.println("bad length " + length);
				continue;
			}
			byte[] f = new byte[length];
			f[0] = 0x02;
			System.arraycopy(head, 0, f, 1, 4);
			System.arraycopy(readFully(in, length - 5), 0, f, 5, length - 5);
			int sum = 0;
			for (int i = 0; i < length - 5; i++) {
				sum += f[i] & 0xFF;
			}
			int checksum = Integer.parseInt(new String(f, length - 5, 4, "US-ASCII"), 16);
			if (f[length - 1] != 0x03 || ((sum + checksum) & 0xFFFF) != 0) {
				System.out.println("bad checksum or end of frame");
				continue;
			}
			String time = String.format("%02d:%02d", Integer.parseInt(new String(f, 9, 2, "US-ASCII"), 16),
					Integer.parseInt(new String(f, 11, 2, "US-ASCII"), 16));
			if (!time.equals(shown)) {
				shown = time;
				order("display " + time);
			}
		}
	}

	public void input(String line) {
		System.out.println("a display takes no input");
	}
}
