/*
 * Adapts a networked parking controller to Unicard399PolledBus. The base class polls it, and
 * eventRead maps the ticket, card and button kinds to UniParking events, converting a card UID to
 * BCD digits first. allowEntrance and createBarcodeId send their orders at once. The header-line
 * and restart methods only build frames for the caller to send.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

import java.io.IOException;

import name.quarovo.bart.hardware.bpdriver.rfid.unicard399.Unicard399PolledBus;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Unicard parking controller (entry or exit with a barrier and a ticket printer) behind a
 * serial-to-TCP server, polled over the card coder's frames (Unicard399PolledBus) at its address.
 * Kinds in a POLL reply: 0 a ticket (its bar code as BCD digits), 1 a card (its 4 or 7 UID bytes),
 * 2 the entry button. Orders (their data): 0x51 barrier (0x01 open, 0x00 keep closed), 0x52 print a
 * ticket (bar code id, 4 bytes big-endian, then the text), 0x53 printed header line (index, then the
 * text), 0x54 soft restart (none).
 */
public class UniParkingController extends Unicard399PolledBus {

	public final static String CONFIG_KEY = UniParkingController.class.getSimpleName();

	private final static int SZLABAN = 0x51; // otwiera szlaban (lub nie)
	private final static int DRUKUJ_BILET = 0x52; // drukuje bilet z kodem kreskowym
	private final static int SLOWNIK_DRUKOWANE = 0x53; // zapisuje wiersz naglowka biletu
	private final static int RESTART = 0x54; // restart programowy sterownika

	final static int BILET = 0;
	final static int KARTA = 1;
	private final static int PRZYCISK = 2;

	public UniParkingController(String name, String ip, int port, int address) throws BartException {
		super(name, ip, port, address);
	}

	/**
	 * Builds a controller for each element with load="true" from its name, ipAddress, ipPort and
	 * address; one that cannot be reached or read is skipped.
	 */
	public static void loadConfiguration(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element busConf = (Element) elements.item(i);
			if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					// Unparsable ipPort or address values and a failed connection are all caught,
					// so a bad element loads nothing and the loop goes on.
					new UniParkingController(busConf.getAttribute("name"), busConf.getAttribute("ipAddress"),
							Integer.parseInt(busConf.getAttribute("ipPort")),
							Integer.parseInt(busConf.getAttribute("address")));
				} catch (Exception e) {
					// wadliwe magistrale sa ignorowane
				}
			}
		}
	}

	protected void eventRead(int kind, byte[] data) {
		// These are separate ifs, but the kinds exclude each other; any other kind posts nothing.
		if (kind == BILET) {
			postEvent(new UniParkingTickedDetected(this, data));
		}
		if (kind == KARTA) {
			// Only cards are converted; a ticket's bytes are already BCD and pass through as read.
			postEvent(new UniParkingCardDetected(this, cardNumber(data)));
		}
		if (kind == PRZYCISK) {
			postEvent(new UniParkingTicketRequested(this));
		}
	}

	/**
	 * The card number (the UID bytes read as one big-endian number) as BCD digits, as
	 * UniParkingCardDetected reads them. Example: 0A 0B 0C 0D is 168496141, giving 01 68 49 61 41.
	 */
	static byte[] cardNumber(byte[] uid) {
		long numer = 0;
		for (int i = 0; i < uid.length; i++) {
			// Each byte is shifted in unsigned; a 7-byte UID fills 56 bits, so the number stays
			// positive.
			numer = numer << 8 | BitsAndBytes.promoteByteToLong(uid[i]);
		}
		String cyfry = Long.toString(numer);
		// BCD needs whole digit pairs, so an odd count gets a leading zero. A UID of 00 00 01 00
		// is 256, which becomes 0256 and then 02 56.
		if (cyfry.length() % 2 != 0) {
			cyfry = "0" + cyfry;
		}
		byte[] bcd = new byte[cyfry.length() / 2];
		for (int i = 0; i < bcd.length; i++) {
			bcd[i] = BitsAndBytes.encodeAsBCD(cyfry.charAt(2 * i) - '0', cyfry.charAt(2 * i + 1) - '0');
		}
		return bcd;
	}

	/**
	 * Opens the barrier, or keeps it closed.
	 */
	public void allowEntrance(boolean allow) {
		try {
			// The flag is the only data byte, since the empty text adds nothing, so
			// allowEntrance(true) sends data 01. Failures are printed, not passed on.
			send(createFrame(SZLABAN, new byte[] { (byte) (allow ? 1 : 0) }, ""));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints a ticket with the bar code id and the text.
	 */
	public void createBarcodeId(int id, String text) {
		// id fills four bytes big-endian, so 1000 gives 00 00 03 E8, and the ticket text follows.
		byte[] nr = new byte[4];
		BitsAndBytes.fillBigEndian(nr, id);
		try {
			send(createFrame(DRUKUJ_BILET, nr, text));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A frame writing line index of the printed ticket's header.
	 */
	public byte[] createFrameWriteSlownikDrukowane(byte index, String text) {
		// Only builds the frame; send, called by the caller, adds the address and transmits it.
		return createFrame(SLOWNIK_DRUKOWANE, new byte[] { index }, text);
	}

	public byte[] createFrameSoftRestart() {
		return createFrame(RESTART, new byte[0], "");
	}

	public String getDeviceDescription() {
		return "Unicard parking controller";
	}
}
