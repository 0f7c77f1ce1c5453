package stubs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for the Unicard 399 access controller (driver Unicard399AccessControler, serial 9600
 * 8N1): the device side of the card coder's frames (UnicardStub), POLL reporting what was read
 * (kind = UniticketCardType code; a card's 4 UID bytes, else the number as ASCII) and order 0x51
 * (0x01 grant / 0x00 refuse, then the display text), printed as "grant TEXT" or "refuse TEXT".
 * Start: {@code java -cp stubs/target/classes stubs.Unicard399AccessControlerStub PORT}, joined to the
 * driver's port by {@code socat pty,raw,echo=0,link=DIR/COM1 tcp:127.0.0.1:PORT}. Input lines:
 * {@code card 0A0B0C0D}, {@code ticket NUMBER}, {@code fan NUMBER}, {@code barcode NUMBER},
 * {@code raw TEXT}.
 */
public class Unicard399AccessControlerStub extends UnicardStub {

	private static final String[] KINDS = { "ticket", "fan", "barcode", "card", "raw" };

	public Unicard399AccessControlerStub(int port) throws IOException {
		super(port, 1);
	}

	public static void main(String[] args) throws IOException {
		new Unicard399AccessControlerStub(Integer.parseInt(args[0])).runFromStandardInput();
	}

	public void input(String line) {
		String[] w = line.split(" ", 2);
		for (int kind = 0; kind < KINDS.length; kind++) {
			if (w[0].equals(KINDS[kind]) && w.length == 2) {
				seen(kind, kind == 3 ? bytes(w[1]) : w[1].getBytes(TEXT));
				return;
			}
		}
		System.out.println("? card UID | ticket N | fan N | barcode N | raw TEXT");
	}

	protected void answer(int command, byte[] data, OutputStream out) throws IOException {
		if (command == 0x51 && data.length > 0) {
			order((data[0] == 1 ? "grant " : "refuse ") + text(data, 1));
			reply(out, 0x00, new byte[0]);
		} else {
			order(String.format("unknown 0x%02X", command));
			reply(out, 0x04, new byte[0]);
		}
	}
}
