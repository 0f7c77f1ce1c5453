/*
 * Registers every barcode reader type through its main, on serial ptys or over TCP, and all of
 * them connect to one BarCodeScannerStub on port 5017. One scan then reaches each reader that
 * started. Before the scan, the DeviceDetectedEvents show which readers started. After it, the
 * BarCodeScannedEvents give each reader's code, and those codes must match the lines the socket
 * client receives. Finally one reader is removed through "-NET".
 */
package name.quarovo.bart.hardware.bpdriver.id.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.uniparking.UniParkingBarCodeReader;
import name.quarovo.bart.util.conf.Configuration;

import org.junit.jupiter.api.Test;

import stubs.BarCodeScannerStub;

/**
 * Every barcode reader, on a pty or over TCP, configured by its main and started by BPDriver,
 * reading one scan from the same scanner; the event broker and the socket broker on 1977 pass it on.
 */
class BarCodeReadersTest {

	@Test
	void oneScanReachesEveryReader() throws Exception {
		TestHome.create("<Broker type=\"SocketServer\" active=\"true\"/>");
		// Every pty and TCP reader below is tied to port 5017, so a single input to the scanner
		// reaches all of them.
		BarCodeScannerStub scanner = new BarCodeScannerStub(5017);
		scanner.start();
		SimpleBarCodeReader.main(new String[] { "+SER", TestHome.pty("i5bcs", 5017) });
		HoneywellBarCodeReader.main(new String[] { "+NET", "127.0.0.1", "5017" });
		MikrokontrolaDirectReader.main(new String[] { "+MK", TestHome.pty("i5bcm", 5017) });
		// BAD is configured on a serial port that does not exist. The started set below must leave
		// it out.
		UniParkingBarCodeReader.main(new String[] { "+BAD", "/nonexistent/ttyi5" });
		UniParkingBarCodeReader.main(new String[] { "+UPS", TestHome.pty("i5bcu", 5017) });
		UniParkingBarCodeReader.main(new String[] { "+UPT", "127.0.0.1", "5017" });
		EventLog events = new EventLog(true);
		new BPDriver().startServerService();
		TestHome.Client client = new TestHome.Client();
		// a reader whose serial port cannot be opened is not started
		Set<String> started = new TreeSet<String>();
		// Exactly five detections are awaited. The TreeSet sorts the addresses, so the comparison
		// does not depend on the order in which readers start.
		for (int i = 0; i < 5; i++) {
			started.add(events.await(DeviceDetectedEvent.class).getSourceDevice().getDeviceAddress());
		}
		assertEquals("[MK:1, NET:1, SER:1, UPS:1, UPT:1]", started.toString());

		scanner.input("X1234567");
		// Keying by address in a TreeMap makes the comparison independent of arrival order. A
		// second event from the same reader would overwrite its first.
		Map<String, String> codes = new TreeMap<String, String>();
		for (int i = 0; i < 5; i++) {
			BarCodeScannedEvent e = events.await(BarCodeScannedEvent.class);
			codes.put(e.getSourceDevice().getDeviceAddress(), e.getSerialNumber());
		}
		// the UniParking reader rewrites the code to its ticket number, the others pass it on
		assertEquals("{MK:1=X1234567, NET:1=X1234567, SER:1=X1234567, UPS:1=000000000001234567, UPT:1=000000000001234567}",
				codes.toString());
		Map<String, String> lines = new TreeMap<String, String>();
		for (int i = 0; i < 5; i++) {
			// Lines are split on spaces: field 0 is the address and field 4 is the code. For
			// example "SER:1 7 BCRD_SIMPLE BarCodeScanned X1234567" gives "SER:1" and "X1234567".
			// The UniParking readers' lines match the same BCRD_SIMPLE filter.
			String[] line = client.awaitLine(" BCRD_SIMPLE BarCodeScanned ", 5000).split(" ");
			lines.put(line[0], line[4]);
		}
		// Each reader's code on the socket must equal its code in the event, including the
		// rewritten UniParking codes.
		assertEquals(codes, lines);

		HoneywellBarCodeReader.main(new String[] { "-NET" });
		// After "-NET", no Honeywell CONFIG_KEY element is left under BPDriver.
		assertEquals(0, Configuration.getInstance().getElement("BPDriver").getElementsByTagName(HoneywellBarCodeReader.CONFIG_KEY).getLength());
	}
}
