/*
 * Starts the pay machine KASA through the server service of BPDriver, on a pty bridged to port
 * 5187 of UniParkingPayMachineStub, and takes it from the first ticket event. It then settles
 * twice: once for the ticket put in, and once with nothing put in.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;

import org.junit.jupiter.api.Test;

import stubs.UniParkingPayMachineStub;

/**
 * The pay machine started by BPDriver on a pty joined to the stand-in: a ticket put in is
 * settled and the transaction reported; a settlement with nothing put in is refused.
 */
class UniParkingPayMachineSettlementTest {

	@Test
	void ticketIsSettled() throws Exception {
		UniParkingPayMachineStub stub = new UniParkingPayMachineStub(5187);
		stub.start();
		TestHome.create("");
		String port = TestHome.pty("i8pay", 5187);
		TestHome.create("<UniParkingPayMachine load=\"true\" name=\"KASA\" serialPort=\"" + port + "\"/>");
		EventLog events = new EventLog(true);
		new BPDriver().startServerService();

		stub.input("ticket 1234567");
		UniParkingTickedDetected ticket = events.await(UniParkingTickedDetected.class, 5000);
		assertNotNull(ticket);
		UniParkingPayMachine payMachine = (UniParkingPayMachine) ticket.getSourceDevice();
		try {
			assertEquals("01234567", ticket.getSerialNumber());
			payMachine.wykonajRozliczenie(70000, 10);
			// The settle order carries both arguments and the ticket number without its padding
			// zero.
			assertEquals("settle 70000 10 1234567", stub.awaitOrder("settle", 2000));
			UniParkingPayMachineTransaction transaction = events.await(UniParkingPayMachineTransaction.class, 5000);
			assertEquals(1, transaction.getTransactionNumber());
			assertEquals(0, transaction.getTransactionStatus());

			payMachine.wykonajRozliczenie(120, 10);
			// With no ticket put in, no transaction event comes within a second.
			assertNull(events.await(UniParkingPayMachineTransaction.class, 1000));
		} finally {
			payMachine.terminate();
			stub.close();
		}
		// The refused settlement is read from the stub only after closing, with a zero wait.
		assertEquals("settle 120 10 with nothing put in", stub.awaitOrder("settle 120", 0));
	}
}
