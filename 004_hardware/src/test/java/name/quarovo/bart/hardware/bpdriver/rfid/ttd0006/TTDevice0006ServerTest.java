package name.quarovo.bart.hardware.bpdriver.rfid.ttd0006;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.util.multiserver.SendCommand;
import name.quarovo.bart.util.multiserver.rmi.BPDriverRemoteServiceTest;

import org.junit.jupiter.api.Test;

import stubs.TibboReaders;

/**
 * ReaderTest, which runs BPDriver.main (the Tibbo server on its default port with the event,
 * console and RMI brokers), with two readers; BPDriverRemoteServiceTest against it.
 */
public class TTDevice0006ServerTest {

	@Test
	public void readerTestOpensRelaysOnCardsAndRmiOpensTibbo999999() throws Exception {
		TestHome.create("");
		Process readerTest = TestHome.program("name.quarovo.bart.hardware.bpdriver.common.ReaderTest");
		TibboReaders readers = new TibboReaders("127.0.0.1", TTDevice0006Server.DEFAULT_PORT, 1, 999999);
		readers.start();
		try {
			assertTrue(TestHome.awaitOutput("DeviceDetectedEvent @ Tibbo:999999", 30000));
			assertTrue(TestHome.awaitOutput("BrokerRMI Server ready", 10000));

			readers.input("card 1 M1 0A1B2C3D");
			assertTrue(TestHome.awaitOutput("TTDevice0006CardDetected @ Tibbo:1", 5000));
			assertNotNull(readers.awaitOrder("Tibbo 1 relay 1 30", 5000));
			assertTrue(TestHome.awaitOutput("TT talk @ 1: ", 1000));
			assertNull(readers.awaitOrder("Tibbo 999999 relay", 500));

			BPDriverRemoteServiceTest.main();
			assertNotNull(readers.awaitOrder("Tibbo 999999 relay 1 30", 5000));
		} finally {
			SendCommand.main(new String[] { "127.0.0.1", "2006", "terminate" });
			assertTrue(readerTest.waitFor(30, TimeUnit.SECONDS), "ReaderTest still running");
			readers.close();
		}
	}
}
