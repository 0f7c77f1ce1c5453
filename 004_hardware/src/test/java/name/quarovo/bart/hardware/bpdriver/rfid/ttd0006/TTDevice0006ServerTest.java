/*
 * Runs ReaderTest as its own process in a fresh home, connects TibboReaders readers 1 and 999999
 * to TTDevice0006Server.DEFAULT_PORT, and checks the process output and the orders the readers
 * receive. The finally block closes the readers before destroying the process, then waits up to 10
 * s for it to end.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0006;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.common.ReaderTest;
import name.quarovo.bart.util.multiserver.rmi.BPDriverRemoteServiceTest;

import org.junit.jupiter.api.Test;

import stubs.TibboReaders;

/**
 * ReaderTest as its own process: BPDriver.main's Tibbo server on its default port with the event,
 * console and RMI brokers, two readers connecting to it. BPDriverRemoteServiceTest opens
 * Tibbo:999999's relay over RMI; ReaderTest opens the relay of a reader that sees a card and
 * prints the talk times; the console broker prints the cards.
 */
public class TTDevice0006ServerTest {

	@Test
	public void readerTestAndRmiRelay() throws Exception {
		TestHome.create("");
		Process readerTest = TestHome.program(ReaderTest.class.getName());
		TibboReaders readers = new TibboReaders("127.0.0.1", TTDevice0006Server.DEFAULT_PORT, 1, 999999);
		try {
			readers.start();
			// BPDriverRemoteServiceTest.main needs the RMI broker, and reader 999999 has to be
			// detected before its relay can be opened.
			assertTrue(TestHome.awaitOutput("BrokerRMI Server ready", 30000));
			assertTrue(TestHome.awaitOutput("DeviceDetectedEvent @ Tibbo:999999", 10000));
			BPDriverRemoteServiceTest.main();
			assertNotNull(readers.awaitOrder("Tibbo 999999 relay 1 30", 5000));

			readers.input("card 1 M1 0A1B2C3D");
			readers.input("card 999999 UN 0102030405");
			assertNotNull(readers.awaitOrder("Tibbo 1 relay 1 30", 5000));
			assertTrue(TestHome.awaitOutput("CardDetected @ Tibbo:1 ", 5000));
			// The short wait expects the serial to be printed close after its CardDetected line.
			assertTrue(TestHome.awaitOutput("M10A1B2C3D", 1000));
			assertTrue(TestHome.awaitOutput("UN0102030405", 5000));
			assertTrue(TestHome.awaitOutput("TT talk @ 1: ", 1000));
		} finally {
			readers.close();
			readerTest.destroy();
			readerTest.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
