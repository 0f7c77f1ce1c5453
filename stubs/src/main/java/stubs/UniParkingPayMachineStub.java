package stubs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for the Unicard parking pay machine (driver UniParkingPayMachine, serial 9600 8N1): the
 * device side of the card coder's frames (UnicardStub), POLL reporting a ticket put in (kind 0, its
 * bar code as BCD), a card (kind 1, its UID bytes) or a finished settlement (kind 2, transaction
 * number in 4 bytes and status 0x00 paid), and order 0x55 (amount in grosze, 4 bytes; minutes to
 * drive out, 2 bytes), printed as "settle AMOUNT MINUTES TICKET": the machine takes the money,
 * gives the ticket back and reports the settlement with the next transaction number. With nothing
 * put in it answers 0x01. Start:
 * {@code java -cp stubs/target/classes stubs.UniParkingPayMachineStub PORT}, joined to the driver's
 * port by {@code socat pty,raw,echo=0,link=DIR/COM1 tcp:127.0.0.1:PORT}. Input lines:
 * {@code ticket 1234567}, {@code card 0A0B0C0D}.
 */
public class UniParkingPayMachineStub extends UnicardStub {

	private String inside;
	private int transaction = 0;

	public UniParkingPayMachineStub(int port) throws IOException {
		super(port, 1);
	}

	public static void main(String[] args) throws IOException {
		new UniParkingPayMachineStub(Integer.parseInt(args[0])).runFromStandardInput();
	}

	public synchronized void input(String line) {
		String[] w = line.split(" ");
		if ((w[0].equals("ticket") || w[0].equals("card")) && w.length == 2) {
			inside = w[1];
			seen(w[0].equals("ticket") ? 0 : 1, w[0].equals("ticket") ? bcd(w[1]) : bytes(w[1]));
		} else {
			System.out.println("? ticket DIGITS | card UID");
		}
	}

	protected synchronized void answer(int command, byte[] data, OutputStream out) throws IOException {
		if (command != 0x55 || data.length != 6) {
			order(String.format("unknown 0x%02X with %d data bytes", command, data.length));
			reply(out, 0x04, new byte[0]);
		} else if (inside == null) {
			order("settle " + number(data, 0, 4) + " " + number(data, 4, 6) + " with nothing put in");
			reply(out, 0x01, new byte[0]);
		} else {
			order("settle " + number(data, 0, 4) + " " + number(data, 4, 6) + " " + inside);
			inside = null;
			transaction++;
			seen(2, new byte[] { (byte) (transaction >> 24), (byte) (transaction >> 16), (byte) (transaction >> 8),
					(byte) transaction, 0x00 });
			reply(out, 0x00, new byte[0]);
		}
	}
}
