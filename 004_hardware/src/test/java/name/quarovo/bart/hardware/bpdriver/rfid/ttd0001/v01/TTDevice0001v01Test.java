package name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.bustt.TTSoftBus;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import stubs.TTBusStub;

/**
 * Job 2: the TTD-0001 reader on a TT bus: card and input events, the relay, the key (LoadKeyTool).
 */
public class TTDevice0001v01Test {

	static TTBusStub stub;
	static final List<String> events = new ArrayList<String>();

	@BeforeAll
	static void start() throws Exception {
		stub = (TTBusStub)new TTBusStub(5611, 1, 2).start();
		File home = TestHome.create("<TTSoftBus load=\"true\" name=\"BUS1\" ipAddress=\"127.0.0.1\" ipPort=\"5611\">"
				+ "<TTDevice0005 id=\"1\"/><TTDevice0001v01 id=\"2\"/></TTSoftBus>");
		File conf = new File(home, "Configuration.xml");
		Files.write(conf.toPath(), new String(Files.readAllBytes(conf.toPath()), "UTF-8").replace("<MultiServer/>",
				"<MultiServer/><ClassProperty><" + TTDevice0001v01.class.getName() + "><MifareKey value=\"A0A1A2A3A4A5\"/></"
						+ TTDevice0001v01.class.getName() + "></ClassProperty>").getBytes("UTF-8"));
		BrokerEvent.getInstance().addListener(new LoadKeyTool());
		BrokerEvent.getInstance().addListener(new BPDriverEventListener() {
			public void bpdriverEventOccured(BPDriverEvent e) {
				synchronized (events) {
					events.add(e.toString());
					events.notifyAll();
				}
			}
		});
		TTSoftBus.loadConfiguration(ConfHelper.getBPDriverConfiguration().getElementsByTagName(TTSoftBus.CONFIG_KEY));
	}

	@AfterAll
	static void stop() throws Exception {
		BPDriverBusHolder.getInstance().askForTermination();
		Thread.sleep(500);
		stub.close();
	}

	static String awaitEvent(String start, String end) throws InterruptedException {
		synchronized (events) {
			for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline; events.wait(100)) {
				for (String e : events) {
					if (e.startsWith(start) && e.endsWith(end)) {
						events.remove(e);
						return e;
					}
				}
			}
		}
		return null;
	}

	@Test
	void cardInputsRelayAndKey() throws Exception {
		assertNotNull(awaitEvent("DeviceDetectedEvent @ BUS1:2", ")"));
		stub.input("card M1 0A0B0C0D");
		assertNotNull(awaitEvent("TTDevice0001v01CardDetected @ BUS1:2", "card: M10A0B0C0D"));
		assertEquals("TTD0001@2 key A0A1A2A3A4A5", stub.awaitOrder("TTD0001@2 key", 5000));
		stub.input("card UN 0102030405");
		assertNotNull(awaitEvent("TTDevice0001v01CardRemoved @ BUS1:2", "card: M10A0B0C0D"));
		assertNotNull(awaitEvent("TTDevice0001v01CardDetected @ BUS1:2", "card: UN0102030405"));
		stub.input("card off");
		assertNotNull(awaitEvent("TTDevice0001v01CardRemoved @ BUS1:2", "card: UN0102030405"));

		stub.input("input 2 short");
		assertNotNull(awaitEvent("TTDevice0001v01InputChanged @ BUS1:2", "input 2 short"));
		stub.input("input 2 open");
		assertNotNull(awaitEvent("TTDevice0001v01InputChanged @ BUS1:2", "input 2 open"));

		((TTDevice0001v01)BPDriverBusHolder.getInstance().getDevice("BUS1:2")).openRelay(300);
		assertEquals("TTD0001@2 relay 300", stub.awaitOrder("TTD0001@2 relay", 5000));
		assertNotNull(awaitEvent("TTDevice0001v01RelayOpened @ BUS1:2", ")"));
	}
}
