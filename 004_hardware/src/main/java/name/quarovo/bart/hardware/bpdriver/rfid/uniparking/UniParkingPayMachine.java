/*
 * Drives a parking pay machine through the polled frame bus it inherits. loadConfiguration builds
 * one instance for each enabled configuration element. The base class polls the machine and hands
 * the kind and payload of each reply to eventRead, which turns it into an event posted to
 * listeners. wykonajRozliczenie sends the settlement order back over the same bus. The outcome of
 * a settlement is not returned by the call; it arrives later as a KONIEC_TRANSAKCJI reply.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

import java.io.IOException;
import java.util.Arrays;

import name.quarovo.bart.hardware.bpdriver.rfid.unicard399.Unicard399PolledBus;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Kasa parkingowa Unicard on a serial port, polled over the card coder's frames
 * (Unicard399PolledBus). Kinds in a POLL reply: 0 a ticket put in (its bar code as BCD digits), 1 a
 * card (its 4 or 7 UID bytes), 2 a settlement ended (transaction number, 4 bytes big-endian, then its
 * status). Order 0x55 (ROZLICZ) settles what was put in: amount due in grosze (4 bytes big-endian),
 * then the minutes left to drive out (2 bytes); with nothing put in the machine answers 0x01.
 */
public class UniParkingPayMachine extends Unicard399PolledBus {

	public final static String CONFIG_KEY = UniParkingPayMachine.class.getSimpleName();

	private final static int ROZLICZ = 0x55; // rozlicza wlozony bilet lub karte
	/**
	 * Reply kind that ends a settlement. eventRead reads bytes 0 to 4 of its payload, so the
	 * payload must hold at least five bytes.
	 */
	private final static int KONIEC_TRANSAKCJI = 2;

	public UniParkingPayMachine(String name, String comPort) throws BartException {
		super(name, comPort);
	}

	/**
	 * Builds a pay machine for each element with load="true" from its name and serialPort; one
	 * whose port cannot be opened is skipped.
	 */
	public static void loadConfiguration(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element busConf = (Element) elements.item(i);
			// Only the exact text "true" loads the element; "TRUE" or a missing attribute leaves
			// it out.
			if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					// The new object is not stored here. A BartException from opening the port
					// drops only this element, and the loop goes on with the next one.
					new UniParkingPayMachine(busConf.getAttribute("name"), busConf.getAttribute("serialPort"));
				} catch (BartException e) {
					// wadliwe magistrale sa ignorowane
				}
			}
		}
	}

	protected void eventRead(int kind, byte[] data) {
		// The three checks are independent, so a reply of any other kind posts no event.
		if (kind == UniParkingController.BILET) {
			postEvent(new UniParkingTickedDetected(this, data));
		}
		if (kind == UniParkingController.KARTA) {
			postEvent(new UniParkingCardDetected(this, UniParkingController.cardNumber(data)));
		}
		if (kind == KONIEC_TRANSAKCJI) {
			// The first four bytes are the transaction number and byte 4 is the status. A payload
			// shorter than five bytes makes data[4] throw ArrayIndexOutOfBoundsException.
			postEvent(new UniParkingPayMachineTransaction(this, Arrays.copyOfRange(data, 0, 4), data[4]));
		}
	}

	/**
	 * Settles the ticket or card just put in; a UniParkingPayMachineTransaction follows when the
	 * machine has finished.
	 *
	 * @param kwota amount due, in grosze
	 * @param czasNaWyjazd minutes left to drive out after paying
	 */
	public void wykonajRozliczenie(int kwota, int czasNaWyjazd) {
		// Worked example: kwota 1250 (0x000004E2) and czasNaWyjazd 15 give the bytes 00 00 04 E2
		// 00 0F. Only the low 16 bits of czasNaWyjazd are sent.
		byte[] dane = { BitsAndBytes.extractByte(kwota, 3), BitsAndBytes.extractByte(kwota, 2),
				BitsAndBytes.extractByte(kwota, 1), BitsAndBytes.extractByte(kwota, 0),
				BitsAndBytes.extractByte(czasNaWyjazd, 1), BitsAndBytes.extractByte(czasNaWyjazd, 0) };
		try {
			send(createFrame(ROZLICZ, dane, ""));
		} catch (IOException e) {
			// A failed send is only printed, and the caller is not told.
			e.printStackTrace();
		}
	}

	public String getDeviceDescription() {
		return "Unicard parking pay machine";
	}
}
