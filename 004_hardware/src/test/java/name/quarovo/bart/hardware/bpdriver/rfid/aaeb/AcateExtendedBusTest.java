/*
 * Starts two AcateBus sets: TCP with a plain lock, an LCD lock and a TT lock, and serial with lock
 * 5. The configuration names them ACATE and SERIAL, and the console check Test is run through its
 * main to load them. The socket broker with two clients, an EventLog and the RMI broker are
 * created before the busses, so every test can check that card events, inputs and orders pass
 * through each broker. Tests share these fields, and stop requires every bus and broker thread to
 * end. TestLCD is run as a separate process against an extra bus.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.rmi.registry.LocateRegistry;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerRMI;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerSocketServer;
import name.quarovo.bart.util.multiserver.rmi.BPDriverRemoteService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AcateBus;

/**
 * Acate busses over TCP (a lock, an LCD lock, a TT lock) and over serial, loaded by the console check
 * Test as a user runs it (it beeps a lock whose card is taken off), with the console, socket (two
 * clients; a second one finds the port taken), event and RMI brokers; and TestLCD, run as its own
 * process, writing to an LCD lock.
 */
class AcateExtendedBusTest {

	/**
	 * Shared by all tests, so any test may see lines and events left by another. assertLine skips
	 * lines that do not belong to it.
	 */
	static AcateBus tcpBus, serialBus;
	static EventLog events;
	static TestHome.Client client, other;

	@BeforeAll
	static void start() throws Exception {
		// Each entry is a device id, optionally with a kind: 2 is an LCD lock and 3 a TT lock.
		// These match the i attributes in the configuration below.
		tcpBus = (AcateBus) new AcateBus(14101, new String[] { "1", "2:lcd", "3:tt" }).start();
		serialBus = (AcateBus) new AcateBus(14102, new String[] { "5" }).start();
		TestHome.create("");
		String pty = TestHome.pty("i4acate", 14102);
		TestHome.create("<AcateExtendedBus load=\"true\" name=\"ACATE\" ipAddress=\"127.0.0.1\" ipPort=\"14101\">"
				+ "<BusDeviceAcateLock i=\"1\"/><BusDeviceAcateLockLCD i=\"2\"/><BusDeviceTTAmartLock i=\"3\"/>"
				+ "</AcateExtendedBus><AcateExtendedBus load=\"true\" name=\"SERIAL\" serialPort=\"" + pty + "\">"
				+ "<BusDeviceAcateLock i=\"5\"/></AcateExtendedBus>");
		// The socket broker is made before both clients connect, and the second client also
		// receives every line.
		new BrokerSocketServer();
		client = new TestHome.Client();
		other = new TestHome.Client();
		events = new EventLog();
		new BrokerRMI();
		// The fully qualified name is needed because the class Test clashes with JUnit's Test
		// annotation imported here.
		name.quarovo.bart.hardware.bpdriver.rfid.aaeb.Test.main(new String[0]);
		// Waits up to 5 s until all four devices, three on TCP and one on serial, are on the bus
		// holder.
		for (int i = 0; i < 100 && BPDriverBusHolder.getInstance().getDevices().size() < 4; i++) {
			Thread.sleep(50);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		BPDriverBusHolder.getInstance().askForTermination();
		// Waits up to 5 s for the bus thread group to empty. Then the thread named "Bus Holder"
		// must end within 10 s, which only happens once every broker has stopped.
		for (int i = 0; i < 100 && BPDriverBusHolder.getInstance().getBusThreadGroup().activeCount() > 0; i++) {
			Thread.sleep(50);
		}
		// every broker stops, so the holder's thread ends
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Bus Holder")) {
				t.join(10000);
				assertFalse(t.isAlive());
			}
		}
		client.close();
		other.close();
		tcpBus.close();
		serialBus.close();
	}

	/**
	 * Waits for the client's next line of the event from ACATE:1 and checks its form.
	 */
	private static void assertLine(TestHome.Client c, String event) throws Exception {
		// Waits for lines containing the event until one comes from ACATE:1, or until a wait times
		// out and returns null, which the assertion below reports.
		String line;
		do {
			line = c.awaitLine(event, 5000);
		} while (line != null && !line.startsWith("ACATE:1 "));
		assertNotNull(line, event);
		assertTrue(line.matches("ACATE:1 \\d+ AAEB_CAAL " + event), line);
	}

	@Test
	void cardAndInputsReachEveryBroker() throws Exception {
		tcpBus.input("card 1 0102030405");
		assertLine(client, "CardDetected 0102030405");
		assertLine(other, "CardDetected 0102030405");
		// The event's serial number is the card number prefixed with "UN".
		assertEquals("UN0102030405", events.await(AcateCardDetectedEvent.class, "ACATE:1").getSerialNumber());
		assertTrue(events.printed("Event \\d+: AcateCardDetectedEvent @ ACATE:1 "));
		tcpBus.input("remove 1");
		assertLine(client, "CardRemoved 0102030405");
		// Removing the card makes Test beep lock 1, which arrives at the bus as a buzzer ON order.
		assertNotNull(tcpBus.awaitOrder("1 buzzer ON", 5000));
		tcpBus.input("input 1 2 short");
		assertLine(client, "Input2 Short");
		tcpBus.input("input 1 2 open");
		assertLine(client, "Input2 Open");
	}

	@Test
	void ordersFromClientsReachTheLock() throws Exception {
		client.send("ACATE:1 0 AAEB_CAAL OpenRelay 5");
		// The parameter 5 of OpenRelay reaches the bus as "1 relay 5", and the client then sees
		// RelayOpened.
		assertNotNull(tcpBus.awaitOrder("1 relay 5", 5000));
		assertLine(client, "RelayOpened");
		other.send("ACATE:1 0 AAEB_CAAL TurnRedLED ON");
		assertNotNull(tcpBus.awaitOrder("1 red ON", 5000));
		// lock 5: Test beeps lock 1 when its card is taken off
		client.send("SERIAL:5 0 AAEB_CAAL TurnBuzzer ON");
		assertNotNull(serialBus.awaitOrder("5 buzzer ON", 5000));
		// an order line without a parameter
		client.send("SERIAL:5 0 AAEB_CAAL TurnBuzzer");
		// TurnBuzzer without a parameter is expected to yield a buzzer event with OFF.
		assertNotNull(events.await(AcateBuzzerEvent.class, "SERIAL:5 .* OFF"));
		client.send("ACATE:1 0 AAEB_CAAL TurnRedLED OFF");
		assertNotNull(events.await(AcateRedLEDEvent.class, "ACATE:1 .* OFF"));
		client.send("ACATE:1 0 AAEB_CAAL TurnGreenLED ON");
		assertNotNull(tcpBus.awaitOrder("1 green ON", 5000));
	}

	@Test
	void aSocketBrokerThatFindsThePortTakenIsLeftOut() throws Exception {
		new BrokerSocketServer();// 1977 is the first one's; stop() sees the holder end
	}

	@Test
	void lcdLockShowsText() throws Exception {
		BusDeviceAcateLockLCD lcd = (BusDeviceAcateLockLCD) BPDriverBusHolder.getInstance().getDevice("ACATE:2");
		lcd.setText(0, 2, "Hello");
		lcd.setText(0, 7, new String[] { "a", "b", "c", "d", "e" });
		lcd.setBacklight(0, true);
		lcd.clearLCD(0);
		assertNotNull(tcpBus.awaitOrder("2 lcd line 2: Hello", 5000));
		assertNotNull(tcpBus.awaitOrder("2 lcd 7s: a|b|c|d|e", 5000));
		assertNotNull(tcpBus.awaitOrder("2 lcd backlight ON", 5000));
		assertNotNull(tcpBus.awaitOrder("2 lcd clear", 5000));
	}

	@Test
	void ttLockAndSerialBusArePolled() throws Exception {
		tcpBus.input("card 3 0A0B0C0D0E");
		assertEquals("UN0A0B0C0D0E", events.await(AcateCardDetectedEvent.class, "ACATE:3").getSerialNumber());
		serialBus.input("card 5 1122334455");
		assertEquals("UN1122334455", events.await(AcateCardDetectedEvent.class, "SERIAL:5").getSerialNumber());
	}

	@Test
	void rmiOpensTheRelay() throws Exception {
		((BPDriverRemoteService) LocateRegistry.getRegistry().lookup(BPDriverRemoteService.RMI_NAME))
				.openRelay("SERIAL:5");
		// openRelay over RMI reaches the serial lock as "5 relay 1".
		assertNotNull(serialBus.awaitOrder("5 relay 1", 5000));
	}

	@Test
	void testLcdWritesToTheLcdLockThatSeesACard() throws Exception {
		// A separate bus on 14103 with only an LCD lock. The home is recreated to name it before
		// TestLCD starts as its own process.
		AcateBus lcdBus = (AcateBus) new AcateBus(14103, new String[] { "2:lcd" }).start();
		TestHome.create("<AcateExtendedBus load=\"true\" name=\"LCD\" ipAddress=\"127.0.0.1\" ipPort=\"14103\">"
				+ "<BusDeviceAcateLockLCD i=\"2\"/></AcateExtendedBus>");
		Process testLcd = TestHome.program(TestLCD.class.getName());
		try {
			lcdBus.input("card 2 0A0B0C0D0E");
			// a line holds 15 characters
			assertEquals("2 lcd 1s: ABC|Jan Nowak|Adam Kowalski|Ala ma kota|www.sample.exam", lcdBus.awaitOrder("2 lcd 1s: ", 20000));
		} finally {
			// The process and its bus are stopped in finally, so a failed wait does not leave them
			// running.
			testLcd.destroy();
			lcdBus.close();
		}
	}
}
