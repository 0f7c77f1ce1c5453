/*
 * Each connection is scanned for 0xAA, and the command byte then fixes the frame length: 20 for
 * 0x05, 101 for 0x09, 4 for 0x06 and 0x08, and 5 otherwise. Frames with a bad CRC are dropped with
 * a note. The lock is handled under the map's monitor, which input lines also take. The answer's
 * last byte then gets its CRC. LED and buzzer orders are printed only on change, and a green bit
 * that differs from the last request shows as BLINK.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for an Acate extended bus (driver: AcateExtendedBus): card locks and LCD locks at their
 * bus addresses, each with a card field, two input loops, a relay, a red and a green LED and a
 * buzzer; a TT lock (ADDR:tt) answers the plain probe as a TT device of type 0x02 and then takes
 * TT-marked (0x80) frames. Frames as the driver's TxFrame/RxFrame classes make them: 0xAA, address,
 * command, data, then a CRC-8 (Dallas/Maxim) over address to data. Answered: a state request
 * (command bit 0x01; 9-byte answer, status 1 card / 2 no card, 0x10 input 1 short, 0x20 input 2
 * short, then five card bytes), a relay opening (0x02, answer status 1) and, by an LCD lock only,
 * the detection frame (0x08, 6-byte answer). LED and buzzer bits of the state requests, relay times
 * and LCD frames (0x05 line, 0x06 clear, 0x07 backlight, 0x09 text block) are printed as orders.
 *
 * Start: java -cp stubs/target/classes stubs.AcateBus PORT [ADDR | ADDR:lcd | ADDR:tt ...]
 * (default: a lock at 1 and an LCD lock at 2); over serial through
 * socat pty,raw,echo=0,link=DIR/ttyA tcp:127.0.0.1:PORT.
 * Input lines: card ADDR HEX (five bytes) | remove ADDR | input ADDR 1|2 short|open
 */
public class AcateBus extends DeviceStub {

	private static class Lock {
		boolean lcd, tt;
		byte[] card;
		boolean input1Short, input2Short;
		String red, buzzer, green;
		int lastGreen = -1;
	}

	private final Map<Integer, Lock> locks = new TreeMap<Integer, Lock>();

	public AcateBus(int port, String[] devices) throws IOException {
		super(port);
		for (String d : devices) {
			Lock lock = new Lock();
			lock.lcd = d.endsWith(":lcd");
			lock.tt = d.endsWith(":tt");
			locks.put(Integer.valueOf(d.replaceAll(":.*", "")), lock);
		}
	}

	public static void main(String[] args) throws IOException {
		String[] devices = args.length > 1 ? new String[args.length - 1] : new String[] { "1", "2:lcd" };
		System.arraycopy(args, 1, devices, 0, args.length - 1);
		new AcateBus(Integer.parseInt(args[0]), devices).runFromStandardInput();
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			int b = in.read();
			if (b < 0) {
				return;
			}
			if (b != 0xAA) {
				continue;
			}
			byte[] head = readFully(in, 2);
			int cmd = head[1] & 0xFF;
			int length = cmd == 0x05 ? 20 : cmd == 0x09 ? 101 : cmd == 0x06 || cmd == 0x08 ? 4 : 5;
			byte[] f = new byte[length];
			f[0] = (byte) 0xAA;
			f[1] = head[0];
			f[2] = head[1];
			System.arraycopy(readFully(in, length - 3), 0, f, 3, length - 3);
			if (crc(f, 1, length - 1) != f[length - 1]) {
				System.out.println("bad CRC in a frame to " + (f[1] & 0xFF));
				continue;
			}
			byte[] answer;
			synchronized (locks) {
				Lock lock = locks.get(f[1] & 0xFF);
				answer = lock == null ? null : handle(f[1] & 0xFF, lock, cmd, f);
			}
			if (answer != null) {
				answer[answer.length - 1] = crc(answer, 1, answer.length - 1);
				out.write(answer);
				out.flush();
			}
		}
	}

	private byte[] handle(int addr, Lock lock, int cmd, byte[] f) {
		if (cmd == 0x08) {
			return lock.lcd ? new byte[] { (byte) 0xAA, f[1], 0x08, 0x01, 0x01, 0 } : null;
		}
		if (cmd == 0x05 || cmd == 0x06 || cmd == 0x07 || cmd == 0x09) {
			if (lock.lcd) {
				lcd(addr, cmd, f);
			}
			return null;
		}
		if ((cmd & 0x80) != 0 && !lock.tt) {
			return null;
		}
		byte[] answer = new byte[9];
		answer[0] = (byte) 0xAA;
		answer[1] = f[1];
		if (lock.tt && (cmd & 0x80) == 0) {
			// a TT device tells its type (0x02: lock) when asked as a plain Acate lock
			answer[2] = (byte) 0x82;
			answer[3] = 0x02;
			return answer;
		}
		if ((cmd & 0x02) != 0) {
			order(addr + " relay " + f[3]);
			answer[2] = 0x01;
			return answer;
		}
		if ((cmd & 0x01) == 0) {
			return null;
		}
		lock.red = show(addr, "red", lock.red, (cmd & 0x20) != 0 ? "ON" : "OFF");
		lock.buzzer = show(addr, "buzzer", lock.buzzer, (cmd & 0x40) != 0 ? "ON" : "OFF");
		int green = (cmd & 0x10) != 0 ? 1 : 0;
		lock.green = show(addr, "green", lock.green, lock.lastGreen != green ? "BLINK" : green == 1 ? "ON" : "OFF");
		lock.lastGreen = green;
		answer[2] = (byte) ((lock.card != null ? 1 : 2) | (lock.input1Short ? 0x10 : 0) | (lock.input2Short ? 0x20 : 0)
				| (lock.tt ? 0x80 : 0));
		if (lock.card != null) {
			System.arraycopy(lock.card, 0, answer, 3, 5);
		}
		return answer;
	}

	private String show(int addr, String what, String was, String now) {
		if (!now.equals(was)) {
			order(addr + " " + what + " " + now);
		}
		return now;
	}

	private void lcd(int addr, int cmd, byte[] f) {
		if (cmd == 0x06) {
			order(addr + " lcd clear");
		} else if (cmd == 0x07) {
			order(addr + " lcd backlight " + (f[3] != 0 ? "ON" : "OFF"));
		} else if (cmd == 0x05) {
			order(addr + " lcd line " + f[3] + ": " + new String(f, 4, 15).trim());
		} else {
			String text = "";
			for (int j = 4; j + 16 <= f.length - 1 && f[j] != 0; j += 16) {
				text += (text.length() > 0 ? "|" : "") + new String(f, j + 1, f[j]).trim();
			}
			order(addr + " lcd " + f[3] + "s: " + text);
		}
	}

	public void input(String line) {
		String[] w = line.split("\\s+");
		synchronized (locks) {
			Lock lock = w.length > 1 ? locks.get(Integer.valueOf(w[1])) : null;
			if (lock == null) {
				System.out.println("no such device; input: card ADDR HEX | remove ADDR | input ADDR 1|2 short|open");
			} else if (w[0].equals("card") && w.length == 3) {
				byte[] card = new byte[5];
				for (int i = 0; i < 5 && 2 * i + 2 <= w[2].length(); i++) {
					card[i] = (byte) Integer.parseInt(w[2].substring(2 * i, 2 * i + 2), 16);
				}
				lock.card = card;
			} else if (w[0].equals("remove")) {
				lock.card = null;
			} else if (w[0].equals("input") && w.length == 4) {
				if (w[2].equals("1")) {
					lock.input1Short = w[3].equals("short");
				} else {
					lock.input2Short = w[3].equals("short");
				}
			} else {
				System.out.println("input: card ADDR HEX | remove ADDR | input ADDR 1|2 short|open");
			}
		}
	}
}
