/*
 * Adapts a serial-port access controller to Unicard399PolledBus. The base class polls it, and
 * eventRead maps each reported kind to a card event or a serial-number event. przyznajDostep is
 * its only order; it goes through the base's send and so shares the lock with the polling.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Kontroler dostepu Unicard 399 (bramka lub szlaban) na porcie szeregowym, polled over the card
 * coder's frames (Unicard399PolledBus). The kind in a POLL reply is the UniticketCardType code:
 * 3 (Mifare_Serial) carries the card's 4 UID bytes, 0..2 and 4 carry the ticket, fan card or bar
 * code number as ASCII text. Order 0x51 (PRZYZNAJ_DOSTEP): data 0x01 grant or 0x00 refuse, then the
 * text for the controller's display.
 */
public class Unicard399AccessControler extends Unicard399PolledBus {

	private final static int PRZYZNAJ_DOSTEP = 0x51; // otwiera przejscie (lub nie) i wyswietla tekst
	private final static int MIFARE_SERIAL = 3; // UniticketCardType.Mifare_Serial

	/**
	 * Package-private, so outside code gets instances only through loadConfiguration. The base
	 * constructor opens the port and adds the bus to the holder.
	 */
	Unicard399AccessControler(String busName, String serialPort) throws BartException {
		super(busName, serialPort);
	}

	/**
	 * Builds a controller for each element with load="true" from its name and serialPort; one whose
	 * port cannot be opened is skipped.
	 */
	public static void loadConfiguration(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element busConf = (Element) elements.item(i);
			if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					// The instance is not kept here because the base constructor has already
					// registered it. A BartException drops only this element.
					new Unicard399AccessControler(busConf.getAttribute("name"), busConf.getAttribute("serialPort"));
				} catch (BartException e) {
					// wadliwe magistrale sa ignorowane
				}
			}
		}
	}

	protected void eventRead(int kind, byte[] data) {
		if (kind == MIFARE_SERIAL) {
			// The UID bytes go into the event unchanged. Every other kind, unknown codes included,
			// is read as ASCII text and keeps its kind as a byte.
			postEvent(new Uniticket399AccessControlerCardDetected(this, data));
		} else {
			postEvent(new Uniticket399AccessControlerSerialNumberDetected(this,
					new String(data, StandardCharsets.US_ASCII), (byte) kind));
		}
	}

	/**
	 * Grants or refuses the passage, showing the message on the controller's display.
	 */
	public void przyznajDostep(boolean grant, String message) {
		try {
			// The grant flag is the one head byte and the message follows, so granting with "OK"
			// gives data 01 4F 4B. An IOException, a rejected order included, is printed and not
			// passed on.
			send(createFrame(PRZYZNAJ_DOSTEP, new byte[] { (byte) (grant ? 1 : 0) }, message));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getDeviceDescription() {
		return "Unicard 399 Access Controller";
	}
}
