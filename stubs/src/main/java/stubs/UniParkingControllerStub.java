package stubs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for the Unicard parking controller behind its serial-to-TCP server (driver
 * UniParkingController): the device side of the card coder's frames (UnicardStub) at its address,
 * POLL reporting a ticket (kind 0, its bar code as BCD), a card (kind 1, its UID bytes) or the entry
 * button (kind 2), and the orders 0x51 barrier, 0x52 print a ticket, 0x53 header line, 0x54 soft
 * restart, printed as "barrier open|closed", "print ID TEXT", "header INDEX TEXT", "restart".
 * Start: {@code java -cp stubs/target/classes stubs.UniParkingControllerStub PORT [ADDRESS]}
 * (address 1 if not given). Input lines: {@code ticket 1234567}, {@code card 0A0B0C0D} (4 or 7 UID
 * bytes), {@code button}.
 */
public class UniParkingControllerStub extends UnicardStub {

	public UniParkingControllerStub(int port, int address) throws IOException {
		super(port, address);
	}

	public static void main(String[] args) throws IOException {
		new UniParkingControllerStub(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1)
				.runFromStandardInput();
	}

	public void input(String line) {
		String[] w = line.split(" ");
		if (w[0].equals("ticket") && w.length == 2) {
			seen(0, bcd(w[1]));
		} else if (w[0].equals("card") && w.length == 2) {
			seen(1, bytes(w[1]));
		} else if (w[0].equals("button")) {
			seen(2, new byte[0]);
		} else {
			System.out.println("? ticket DIGITS | card UID | button");
		}
	}

	protected void answer(int command, byte[] data, OutputStream out) throws IOException {
		if (command == 0x51 && data.length == 1) {
			order(data[0] == 1 ? "barrier open" : "barrier closed");
		} else if (command == 0x52 && data.length >= 4) {
			order("print " + number(data, 0, 4) + " " + text(data, 4));
		} else if (command == 0x53 && data.length >= 1) {
			order("header " + data[0] + " " + text(data, 1));
		} else if (command == 0x54 && data.length == 0) {
			order("restart");
		} else {
			order(String.format("unknown 0x%02X with %d data bytes", command, data.length));
			reply(out, 0x04, new byte[0]);
			return;
		}
		reply(out, 0x00, new byte[0]);
	}
}
