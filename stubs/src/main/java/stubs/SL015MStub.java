/*
 * The serve loop and the console input share the card bytes under the stub's lock. Those bytes
 * already hold the type byte after the UID, so a select reply is status 00 followed by them.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for an SL015M Mifare module (bustt.SL015M). Frames: host BA len cmd data xor, module
 * BD len cmd status data xor; len counts the bytes after it, xor is the XOR of all bytes before
 * it. Command 01 (select card) answers status 00 with the card's UID and type, or status 01 when
 * no card is there; any other command answers status 0xFF.
 *
 * Start: java -cp stubs/target/classes stubs.SL015MStub PORT, then
 * socat pty,raw,echo=0,link=COM14 tcp:127.0.0.1:PORT in SL015M's working directory.
 * Input lines: "card 0A0B0C0D [TYPE]" (hex UID, type byte default 01: Mifare 1K), "card off".
 */
public class SL015MStub extends DeviceStub {

	private byte[] card = null;

	public SL015MStub(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws IOException {
		new SL015MStub(Integer.parseInt(args[0])).runFromStandardInput();
	}

	public synchronized void input(String line) {
		String[] w = line.split("\\s+");
		if (w[0].equals("card") && w.length == 2 && w[1].equals("off")) {
			card = null;
		} else if (w[0].equals("card") && w.length >= 2) {
			String hex = w[1] + (w.length > 2 ? w[2] : "01");
			card = bytes(hex);
		} else {
			System.out.println("? card HEX [TYPE] | card off");
		}
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			int b = in.read();
			if (b < 0) return;
			if (b != 0xBA) continue;
			int len = in.read();
			if (len < 2) continue;
			byte[] frame = new byte[len + 2];
			frame[0] = (byte)0xBA;
			frame[1] = (byte)len;
			System.arraycopy(readFully(in, len), 0, frame, 2, len);
			if ((byte)xor(frame, 0, frame.length - 1) != frame[frame.length - 1]) {
				order("bad checksum " + hex(frame));
				continue;
			}
			byte[] data;
			synchronized (this) {
				if (frame[2] == 0x01) {
					order("select");
					data = card == null ? new byte[] { 0x01 } : new byte[card.length + 1];
					if (card != null) System.arraycopy(card, 0, data, 1, card.length);
				} else {
					order("unknown " + hex(frame));
					data = new byte[] { (byte)0xFF };
				}
			}
			byte[] reply = new byte[data.length + 4];
			reply[0] = (byte)0xBD;
			reply[1] = (byte)(data.length + 2);
			reply[2] = frame[2];
			System.arraycopy(data, 0, reply, 3, data.length);
			reply[reply.length - 1] = (byte)xor(reply, 0, reply.length - 1);
			out.write(reply);
			out.flush();
		}
	}
}
