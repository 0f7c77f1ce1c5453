package name.quarovo.bart.hardware.bpdriver.rfid.ttd0006;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerConsole;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerRMI;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.util.multiserver.rmi.BPDriverRemoteServiceTest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import stubs.TibboReaders;

/**
 * The Tibbo server as BPDriver.main starts it (no configuration, event, console and RMI
 * brokers), with two readers on its default port.
 */
public class TTDevice0006ServerTest {

	private static TibboReaders readers;

	@AfterAll
	public static void stop() throws Exception {
		BPDriverBusHolder.getInstance().askForTermination();
		Thread.sleep(1000);
		readers.close();
	}

	@Test
	public void readersCardsAndRmiRelay() throws Exception {
		TestHome.create("");
		final Map<String, String> cards = new ConcurrentHashMap<String, String>();
		BrokerEvent.getInstance().addListener(new BPDriverEventListener() {
			public void bpdriverEventOccured(BPDriverEvent e) {
				if (e instanceof RFIDCardDetectedProperty)
					cards.put(e.getSourceDevice().getDeviceAddress(), ((RFIDCardDetectedProperty) e).getSerialNumber());
			}
		});
		new BrokerConsole();
		new BrokerRMI();
		BPDriverBusHolder.getInstance().addBus(new TTDevice0006Server());
		readers = new TibboReaders("127.0.0.1", TTDevice0006Server.DEFAULT_PORT, 1, 999999);
		readers.start();

		readers.input("card 1 M1 0A1B2C3D");
		readers.input("card 999999 UN 0102030405");
		for (int i = 0; i < 100 && cards.size() < 2; i++)
			Thread.sleep(100);
		assertEquals("M10A1B2C3D", cards.get("Tibbo:1"));
		assertEquals("UN0102030405", cards.get("Tibbo:999999"));

		BPDriverRemoteServiceTest.main();
		assertNotNull(readers.awaitOrder("Tibbo 999999 relay 1 30", 5000));
	}
}
