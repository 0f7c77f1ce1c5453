package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Unicard 399 card coder (driver Unicard399CardCoder, serial 9600 8N1): the
 * device side of its frames (UnicardStub) and commands 0x30 UID, 0x40/0x41 read/set profile,
 * 0x82/0x83 general data, 0x84/0x85 ticket n, 0x86/0x87 wallet n, answered from the card in its
 * field. Start: {@code java -cp stubs/target/classes stubs.Unicard399CardCoderStub PORT}, then join
 * it to the driver's serial port with
 * {@code socat pty,raw,echo=0,link=DIR/COM4 tcp:127.0.0.1:PORT}. Input lines:
 * <ul>
 * <li>{@code card 0A0B0C0D [full|ticket]}: a card (4 UID bytes in hex), with that profile or none</li>
 * <li>{@code general HEX} (22 bytes), {@code ticket N HEX} (10 bytes), {@code wallet N HEX} (4
 * bytes): data already on the card</li>
 * <li>{@code remove}: the card is taken off</li>
 * <li>{@code wait S}: the next write is first answered "wait S seconds" (status 0x20)</li>
 * <li>{@code show}: prints the card</li>
 * </ul>
 */
public class Unicard399CardCoderStub extends UnicardStub {

	private static final int[] LENGTHS = { 0x30, 0, 0x40, 6, 0x41, 6, 0x82, 4, 0x83, 36, 0x84, 5, 0x85, 17,
			0x86, 5, 0x87, 15 };

	private byte[] uid;
	private int profile;
	private byte[] general;
	private final Map<Integer, byte[]> tickets = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> wallets = new HashMap<Integer, byte[]>();
	private int waitSeconds;

	public Unicard399CardCoderStub(int port) throws IOException {
		super(port, 0);
	}

	public static void main(String[] args) throws IOException {
		new Unicard399CardCoderStub(Integer.parseInt(args[0])).runFromStandardInput();
	}

	public synchronized void input(String line) {
		String[] w = line.split(" ");
		if (w[0].equals("card")) {
			uid = bytes(w[1]);
			profile = w.length < 3 ? 0 : w[2].equals("full") ? 1 : 2;
			general = null;
			tickets.clear();
			wallets.clear();
		} else if (w[0].equals("general")) {
			general = bytes(w[1]);
		} else if (w[0].equals("ticket")) {
			tickets.put(Integer.valueOf(w[1]), bytes(w[2]));
		} else if (w[0].equals("wallet")) {
			wallets.put(Integer.valueOf(w[1]), bytes(w[2]));
		} else if (w[0].equals("remove")) {
			uid = null;
		} else if (w[0].equals("wait")) {
			waitSeconds = Integer.parseInt(w[1]);
		} else if (w[0].equals("show")) {
			System.out.println(show());
		} else {
			System.out.println("? card UID [full|ticket] | general HEX | ticket N HEX | wallet N HEX | remove | wait S | show");
		}
	}

	/**
	 * The card in the field: UID, profile, general data, tickets and wallets.
	 */
	public synchronized String show() {
		if (uid == null) {
			return "no card";
		}
		String s = "card " + hex(uid) + " profile " + profile + " general " + (general == null ? "-" : hex(general));
		for (Map.Entry<Integer, byte[]> t : tickets.entrySet()) {
			s += " ticket " + t.getKey() + " " + hex(t.getValue());
		}
		for (Map.Entry<Integer, byte[]> t : wallets.entrySet()) {
			s += " wallet " + t.getKey() + " " + hex(t.getValue());
		}
		return s;
	}

	protected synchronized void answer(int command, byte[] data, OutputStream out) throws IOException {
		int length = -1;
		for (int i = 0; i < LENGTHS.length; i += 2) {
			if (LENGTHS[i] == command) {
				length = LENGTHS[i + 1];
			}
		}
		if (length < 0) {
			order(String.format("unknown 0x%02X", command));
			reply(out, 0x04, new byte[0]);
		} else if (data.length != length) {
			order(String.format("0x%02X with %d data bytes", command, data.length));
			reply(out, 0x05, new byte[0]);
		} else if (command == 0x30) {
			reply(out, uid == null ? 0x01 : 0x00, uid == null ? new byte[0] : uid);
		} else if (uid == null || !Arrays.equals(uid, Arrays.copyOf(data, 4))) {
			order(String.format("0x%02X for card %s: not in the field", command, hex(Arrays.copyOf(data, 4))));
			reply(out, 0x01, new byte[0]);
		} else {
			if (waitSeconds > 0 && (command & 1) == 1) {
				reply(out, 0x20, new byte[] { 0, (byte) waitSeconds });
				waitSeconds = 0;
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
			byte[] r = onCard(command, data);
			reply(out, r == null ? 0x10 : 0x00, r == null ? new byte[0] : r);
		}
	}

	/**
	 * Runs a command on the card in the field.
	 *
	 * @return the reply data, or null when the card lacks what is read
	 */
	private byte[] onCard(int command, byte[] data) {
		String card = hex(uid);
		int n = data.length > 4 ? data[4] & 0xFF : 0;
		switch (command) {
		case 0x40:
			order("profile? " + card + " " + data[5]);
			return profile == data[5] ? new byte[0] : null;
		case 0x41:
			profile = data[5];
			order("profile " + card + " " + profile);
			return new byte[0];
		case 0x82:
			order("general? " + card);
			return general;
		case 0x83:
			general = Arrays.copyOfRange(data, 4, 26);
			order("general " + card + " " + hex(general));
			return new byte[0];
		case 0x84:
			order("ticket? " + card + " " + n);
			return tickets.get(Integer.valueOf(n));
		case 0x85:
			tickets.put(Integer.valueOf(n), Arrays.copyOfRange(data, 5, 15));
			order("ticket " + card + " " + n + " " + hex(tickets.get(Integer.valueOf(n))));
			return new byte[0];
		case 0x86:
			order("wallet? " + card + " " + n);
			return wallets.get(Integer.valueOf(n));
		default:
			wallets.put(Integer.valueOf(n), Arrays.copyOfRange(data, 5, 9));
			order("wallet " + card + " " + n + " " + hex(wallets.get(Integer.valueOf(n))));
			return new byte[0];
		}
	}
}
