/*
 * Parses request frames on the driver connection, runs each command against the card under the
 * stub's lock so that console input cannot change the card halfway through a command, and turns a
 * StatusError into a reply that carries that status and no payload.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TTD-0002-01 MIFARE desktop reader (driver rfid.ttd0002.TTDevice0002): answers
 * the driver's request frames (0x0A FF len cmdHi cmdLo data sum) with reply frames (0x0B FF len
 * status payload sum) from the card lying on it. The driver reaches it through a socat pty:
 * <pre>
 * java -cp stubs/target/classes stubs.MifareDeskReader 5002 [deviceNumber, default 4370]
 * socat pty,raw,echo=0,link=DIR/ttyi7dr tcp:127.0.0.1:5002
 * </pre>
 * Input lines: {@code card UIDHEX [1k|ul]} puts a card on (blocks zero, every key FFFFFFFFFFFF),
 * {@code key SECTOR A|B KEYHEX}, {@code block N HEX32}, {@code remove}. Beep, LED, antenna, reader
 * type, authentication, read and write orders are printed.
 */
public class MifareDeskReader extends DeviceStub {

	private final int deviceNumber;
	/** The card on the reader, null when none. */
	private Card card;
	private boolean selected;
	/** The sector authenticated on the selected card, -1 when none. */
	private int authSector = -1;

	private static class Card {
		final byte[] uid;
		final boolean ultralight;
		final Map<String, byte[]> keys = new HashMap<String, byte[]>();
		final Map<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();

		Card(byte[] uid, boolean ultralight) {
			this.uid = uid;
			this.ultralight = ultralight;
		}

		byte[] key(int sector, String type) {
			byte[] key = keys.get(sector + type);
			return key == null ? bytes("FFFFFFFFFFFF") : key;
		}
	}

	public MifareDeskReader(int port, int deviceNumber) throws IOException {
		super(port);
		this.deviceNumber = deviceNumber;
	}

	public static void main(String[] args) throws IOException {
		new MifareDeskReader(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 4370)
				.runFromStandardInput();
	}

	public synchronized void input(String line) {
		String[] w = line.split("\\s+");
		if (w[0].equals("card")) {
			card = new Card(bytes(w[1]), w.length > 2 && w[2].equals("ul"));
			selected = false;
		} else if (w[0].equals("remove")) {
			card = null;
		} else if (w[0].equals("key") && card != null) {
			card.keys.put(Integer.parseInt(w[1]) + w[2].toUpperCase(), bytes(w[3]));
		} else if (w[0].equals("block") && card != null) {
			card.blocks.put(Integer.parseInt(w[1]), bytes(w[2]));
		} else {
			System.out.println("? card UID [1k|ul] | key SECTOR A|B KEY | block N DATA | remove");
		}
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			byte[] header = readFully(in, 3);
			if (header[0] != 0x0A) {
				continue;// not a frame start: resynchronise
			}
			byte[] rest = readFully(in, header[2] & 0xFF);
			byte[] frame = new byte[3 + rest.length];
			System.arraycopy(header, 0, frame, 0, 3);
			System.arraycopy(rest, 0, frame, 3, rest.length);
			if (UhfReaderStub.sum(frame, frame.length) != 0 || rest.length < 3) {
				System.out.println("bad frame " + hex(frame));
				continue;
			}
			int command = ((rest[0] & 0xFF) << 8) | (rest[1] & 0xFF);
			byte[] data = Arrays.copyOfRange(rest, 2, rest.length - 1);
			byte[] answer;
			int status = 0;
			synchronized (this) {
				try {
					answer = execute(command, data);
				} catch (StatusError e) {
					status = e.status;
					answer = new byte[0];
				}
			}
			byte[] reply = new byte[answer.length + 5];
			reply[0] = 0x0B;
			reply[1] = (byte) 0xFF;
			reply[2] = (byte) (answer.length + 2);
			reply[3] = (byte) status;
			System.arraycopy(answer, 0, reply, 4, answer.length);
			reply[reply.length - 1] = (byte) -UhfReaderStub.sum(reply, reply.length - 1);
			out.write(reply);
			out.flush();
		}
	}

	@SuppressWarnings("serial")
	private static class StatusError extends Exception {
		final int status;

		StatusError(int status) {
			this.status = status;
		}
	}

	private static final int NO_TAG = 0x04, GENERAL = 0x01, READ_FAILED = 0x05, WRITE_FAILED = 0x06;

	private byte[] execute(int command, byte[] data) throws StatusError {
		switch (command) {
		case 0x0301:
			return new byte[] { (byte) (deviceNumber >> 8), (byte) deviceNumber };
		case 0x0601:
			order("beep " + (data[0] & 0xFF));
			return new byte[0];
		case 0x0701:
			order("led " + (data[0] == 0 ? "off" : "on"));
			return new byte[0];
		case 0x0801:
			order("type " + (char) data[0]);
			return new byte[0];
		case 0x0C01:
			order("antenna " + (data[0] == 0 ? "off" : "on"));
			return new byte[0];
		case 0x0102:// request: any card, selected or not, answers
			selected = false;
			authSector = -1;
			present();
			return card.ultralight ? new byte[] { 0x44, 0x00 } : new byte[] { 0x04, 0x00 };
		case 0x0202:
			present();
			return card.uid;
		case 0x1202:
			present();
			selected = card.ultralight;
			if (!selected) {
				throw new StatusError(NO_TAG);
			}
			return card.uid;
		case 0x0302:
			present();
			selected = Arrays.equals(data, card.uid);
			if (!selected) {
				throw new StatusError(NO_TAG);
			}
			return new byte[] { 0x08 };
		case 0x0702: {
			present();
			int sector = (data[1] & 0xFF) / 4;
			byte[] key = Arrays.copyOfRange(data, 2, 8);
			boolean ok = selected && Arrays.equals(key, card.key(sector, data[0] == 0x60 ? "A" : "B"));
			authSector = ok ? sector : -1;
			order("auth " + (data[0] == 0x60 ? "A" : "B") + " block " + (data[1] & 0xFF) + (ok ? " ok" : " failed"));
			if (!ok) {
				throw new StatusError(GENERAL);
			}
			return new byte[0];
		}
		case 0x0802: {
			int block = data[0] & 0xFF;
			order("read " + block);
			if (card == null || authSector != block / 4) {
				throw new StatusError(READ_FAILED);
			}
			byte[] content = card.blocks.get(block);
			return content == null ? new byte[16] : content;
		}
		case 0x0902: {
			int block = data[0] & 0xFF;
			byte[] content = Arrays.copyOfRange(data, 1, 17);
			order("write " + block + " " + hex(content));
			if (card == null || authSector != block / 4) {
				throw new StatusError(WRITE_FAILED);
			}
			// Writes go only to the block map. A written sector trailer therefore leaves the keys
			// that key() returns unchanged, and block 0 can be written. On a MIFARE Classic card
			// the trailer holds the sector's keys and block 0 is read-only.
			card.blocks.put(block, content);
			return new byte[0];
		}
		default:
			order("unknown " + Integer.toHexString(command));
			throw new StatusError(0xFE);
		}
	}

	private void present() throws StatusError {
		if (card == null) {
			throw new StatusError(NO_TAG);
		}
	}
}
