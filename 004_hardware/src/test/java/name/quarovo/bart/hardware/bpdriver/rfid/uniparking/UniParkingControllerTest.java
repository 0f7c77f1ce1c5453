/*
 * Runs two tests, each against its own UniParkingControllerStub. The first configures controller
 * WJAZD at address 3 on port 4002 and lets EntryTest.main react to tickets, cards and the button.
 * The second runs UniParkingControllerHeader.main against port 4001 and checks the header lines
 * and the restart it sends.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;
import name.quarovo.bart.util.multiserver.MultiServer;

import org.junit.jupiter.api.Test;

import stubs.UniParkingControllerStub;

/**
 * The parking controller over TCP against the stand-in: EntryTest and UniParkingControllerHeader as
 * a user runs them.
 */
class UniParkingControllerTest {

	@Test
	void entryLetsInTicketsAndCardsAndPrintsTickets() throws Exception {
		UniParkingControllerStub stub = new UniParkingControllerStub(4002, 3);
		stub.start();
		TestHome.create("<UniParkingController load=\"true\" name=\"WJAZD\" ipAddress=\"127.0.0.1\" ipPort=\"4002\" address=\"3\"/>");
		EventLog events = new EventLog(true);
		EntryTest.main(new String[0]);

		stub.input("ticket 1234567");
		UniParkingTickedDetected ticket = events.await(UniParkingTickedDetected.class, 5000);
		assertNotNull(ticket);
		UniParkingController controller = (UniParkingController) ticket.getSourceDevice();
		try {
			// The device address is the configured name and address, so WJAZD and 3 give WJAZD:3.
			assertEquals("WJAZD:3", controller.getDeviceAddress());
			// Ticket numbers are padded to eight digits, so 1234567 gives 01234567.
			assertEquals("01234567", ticket.getSerialNumber());
			assertEquals(SerialNumberType.BarCode, ticket.getSerialNumberType());
			assertEquals("barrier open", stub.awaitOrder("barrier", 2000));

			// the card number is the UID read as one number, handed on in BCD digits
			stub.input("card DEADBEEF");
			stub.input("card 04112233445566");
			UniParkingCardDetected card = events.await(UniParkingCardDetected.class, 5000);
			assertEquals("M1DEADBEEF", card.getSerialNumber());
			assertEquals(SerialNumberType.RFIDCard, card.getSerialNumberType());
			card = events.await(UniParkingCardDetected.class, 5000);
			// A seven-byte UID is taken as Ultralight and prefixed MU, while four bytes give M1.
			assertEquals(RFIDCardType.MifareUltralight, card.getRFIDCardType());
			assertEquals("MU04112233445566", card.getSerialNumber());

			stub.input("button");
			assertNotNull(events.await(UniParkingTicketRequested.class, 5000));
			String print = stub.awaitOrder("print", 2000);
			// The print order is a seven-digit number that does not start with 0, followed by text
			// whose lines are split by a literal backslash and n.
			assertTrue(print.matches("print [1-9]\\d{6} \\\\n02/02/2011 15:45\\\\n"), print);
		} finally {
			MultiServer.terminate();
			// The pause gives MultiServer time to shut down before the stub closes.
			Thread.sleep(3000);
			stub.close();
		}
	}

	@Test
	void headerIsWrittenAndControllerRestarted() throws Exception {
		UniParkingControllerStub stub = new UniParkingControllerStub(4001, 1);
		stub.start();
		// This is set before main runs, so the header tool finds the host to reach.
		System.setProperty("uniparking.controller.host", "127.0.0.1");
		try {
			UniParkingControllerHeader.main(new String[0]);
			// A zero wait expects each order to be recorded already by the time main returns.
			assertEquals("header 0 PRZYKLADOWY PARKING", stub.awaitOrder("header 0", 0));
			assertEquals("header 1      W WARSZAWIE", stub.awaitOrder("header 1", 0));
			assertEquals("header 4     DATA    CZAS", stub.awaitOrder("header 4", 0));
			// An empty header line still goes out, as header 6 followed by a space.
			assertEquals("header 6 ", stub.awaitOrder("header 6", 0));
			assertNotNull(stub.awaitOrder("restart", 0));
		} finally {
			stub.close();
		}
	}
}
