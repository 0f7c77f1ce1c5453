package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Stands in for the VIVO desktop card reader that VivoDesktopReader drives over a serial port.
 * Start: java -cp stubs/target/classes stubs.VivoReaderStub 5016, then join a pty to it:
 * socat pty,raw,echo=0,link=DIR/ttyi5vivo tcp:127.0.0.1:5016.
 * <p>
 * Input "card HEX" (8 bytes, 16 hex digits) puts a card on the reader. The reader holds each
 * card read until the driver sends 05 05, then answers with the 12-byte frame 00 21, the eight
 * bytes, their check byte (FF xor the bytes) and 0D. Repeated 05 05 with no card are printed
 * once.
 */
public class VivoReaderStub extends DeviceStub {

	private final LinkedList<byte[]> cards = new LinkedList<byte[]>();

	public VivoReaderStub(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws IOException {
		new VivoReaderStub(Integer.parseInt(args[0])).runFromStandardInput();
	}

	public void input(String line) {
		String[] w = line.split("\\s+");
		if (w.length != 2 || !w[0].equals("card") || !w[1].matches("[0-9a-fA-F]{16}")) {
			System.out.println("card HEX(16 digits)");
			return;
		}
		byte[] frame = new byte[12];
		frame[1] = 0x21;
		System.arraycopy(bytes(w[1]), 0, frame, 2, 8);
		frame[10] = (byte) (0xFF ^ xor(frame, 2, 10));
		frame[11] = 0x0D;
		synchronized (cards) {
			cards.add(frame);
		}
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		String last = null;
		while (true) {
			byte[] order = readFully(in, 1);
			if (order[0] != 0x05 || readFully(in, 1)[0] != 0x05) {
				order("unknown" + UhfReaderStub.hex(order, 0, 1));
				continue;
			}
			byte[] frame;
			synchronized (cards) {
				frame = cards.poll();
			}
			String text = "05 05 -> " + (frame == null ? "no card" : "card" + UhfReaderStub.hex(frame, 0, 12));
			if (frame != null || !text.equals(last)) {
				order(text);
			}
			last = text;
			if (frame != null) {
				out.write(frame);
				out.flush();
			}
		}
	}
}
