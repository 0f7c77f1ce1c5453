/*
 * Starts Unicard399AccessControlerStub on port 5185, builds a home whose configuration names a pty
 * bridged to it, and starts the server service of BPDriver. It then checks the card, ticket and
 * bar code events and the answers the stub receives. The controller is the source device of the
 * first card event, and the finally block terminates it and closes the stub even when an assertion
 * fails.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;

import org.junit.jupiter.api.Test;

import stubs.Unicard399AccessControlerStub;

/**
 * The access controller started by BPDriver on a pty joined to the stand-in: a card, a
 * ticket and a bar code come as their events, and the answer reaches the controller.
 */
class Unicard399AccessControlerTest {

	@Test
	void cardsAndTicketsAreReportedAndAnswered() throws Exception {
		Unicard399AccessControlerStub stub = new Unicard399AccessControlerStub(5185);
		stub.start();
		// The pty has to exist before the configuration that names its path is written, so a home
		// is created for it first.
		TestHome.create("");
		String port = TestHome.pty("i8access", 5185);
		TestHome.create("<Unicard399AccessControler load=\"true\" name=\"BRAMKA\" serialPort=\"" + port + "\"/>");
		EventLog events = new EventLog(true);
		new BPDriver().startServerService();

		stub.input("card 04A1B28A");
		Uniticket399AccessControlerCardDetected card = events.await(Uniticket399AccessControlerCardDetected.class, 5000);
		Unicard399AccessControler controler = (Unicard399AccessControler) card.getSourceDevice();
		try {
			// The serial is M1 plus the hex UID, and the raw bytes come separately.
			assertEquals("M104A1B28A", card.getSerialNumber());
			assertArrayEquals(new byte[] { 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0x8A }, card.getCardSerialNumber());
			assertEquals(RFIDCardType.Mifare1K, card.getRFIDCardType());
			controler.przyznajDostep(true, "witamy");
			// przyznajDostep with true reaches the controller as grant followed by its text; false
			// gives refuse.
			assertEquals("grant witamy", stub.awaitOrder("grant", 2000));

			stub.input("ticket 20110202");
			stub.input("barcode 5901234123457");
			// Ticket and bar code both arrive as SerialNumberDetected, in the order they were fed,
			// and differ only in card type and serial number type.
			Uniticket399AccessControlerSerialNumberDetected ticket = events.await(Uniticket399AccessControlerSerialNumberDetected.class, 5000);
			assertEquals("20110202", ticket.getSerialNumber());
			assertEquals(UniticketCardType.Mifare_Ticket, ticket.getCardTypeAsEnum());
			assertEquals(SerialNumberType.RFIDCard, ticket.getSerialNumberType());
			Uniticket399AccessControlerSerialNumberDetected barcode = events.await(Uniticket399AccessControlerSerialNumberDetected.class, 5000);
			assertEquals("5901234123457", barcode.getSerialNumber());
			assertEquals(UniticketCardType.BarCode, barcode.getCardTypeAsEnum());
			assertEquals(SerialNumberType.BarCode, barcode.getSerialNumberType());
			controler.przyznajDostep(false, "bilet nieważny");
			assertEquals("refuse bilet nieważny", stub.awaitOrder("refuse", 2000));
		} finally {
			controler.terminate();
			stub.close();
		}
	}
}
