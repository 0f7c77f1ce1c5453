/*
 * Runs two TT busses in this JVM through LCDTest.main and drives their TTD0005 panels directly.
 * The busses start once for the whole class and are shared by both tests. The stubs record orders,
 * which the tests read back in the order they were sent. In stop, MultiServer.terminate ends the
 * busses before the stubs are closed.
 */
package name.quarovo.bart.hardware.bpdriver.bustt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.disp.ttd0005.LCDTest;
import name.quarovo.bart.hardware.bpdriver.disp.ttd0005.TTDevice0005;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.multiserver.MultiServer;
import stubs.TTBusStub;

/**
 * The TTD0005 panel on a TT bus over TCP (BUS1) and over a serial pty (BUS2), the busses
 * started by LCDTest as a user runs it, which fills panel BUS1:1 when reader BUS1:2 sees a card.
 */
public class TTSoftBusTest {

	static TTBusStub tcpStub, serialStub;

	@BeforeAll
	static void start() throws Exception {
		tcpStub = (TTBusStub)new TTBusStub(5601, 1, 2).start();
		serialStub = (TTBusStub)new TTBusStub(5602, 3, 4).start();
		// The first create only gives pty a directory for its link; the second create replaces the
		// home with a configuration that names that link.
		TestHome.create("");
		String pty = TestHome.pty("i6ttbus", 5602);
		TestHome.create("<Broker type=\"Console\" active=\"true\"/><TTSoftBus load=\"true\" name=\"BUS1\" ipAddress=\"127.0.0.1\" ipPort=\"5601\">"
				+ "<TTDevice0005 id=\"1\"/><TTDevice0001v01 id=\"2\"/></TTSoftBus>"
				+ "<TTSoftBus load=\"true\" name=\"BUS2\" serialPort=\"" + pty + "\"><TTDevice0005 id=\"3\"/></TTSoftBus>");
		LCDTest.main(new String[0]);
	}

	@AfterAll
	static void stop() throws Exception {
		MultiServer.terminate();
		Thread.sleep(3000);
		tcpStub.close();
		serialStub.close();
	}

	static TTDevice0005 device(String address) throws InterruptedException {
		// The busses come up on their own threads, so a device may appear a while after main
		// returns. Waits up to 5 s and returns null if the device never appears, which
		// assertNotNull then catches.
		for (int i = 0; i < 50 && BPDriverBusHolder.getInstance().getDevice(address) == null; i++) Thread.sleep(100);
		return (TTDevice0005)BPDriverBusHolder.getInstance().getDevice(address);
	}

	@Test
	void panelOrdersReachThePanel() throws Exception {
		// Each pair holds a device address and the prefix its stub uses for that device's orders.
		String[][] cases = { { "BUS1:1", "LCD@1" }, { "BUS2:3", "LCD@3" } };
		for (String[] c : cases) {
			TTBusStub stub = c[0].startsWith("BUS1") ? tcpStub : serialStub;
			TTDevice0005 lcd = device(c[0]);
			assertNotNull(lcd, c[0]);
			lcd.setBackLight(true);
			lcd.showLine(2, "hello");
			lcd.clearLCD();
			lcd.showLines(34, new String[] { "a", "bb", "ccc", "0123456789012345678901234567890123", "" });
			assertEquals(c[1] + " backlight on", stub.awaitOrder(c[1] + " backlight", 5000));
			assertEquals(c[1] + " line 2 hello", stub.awaitOrder(c[1] + " line ", 5000));
			assertNotNull(stub.awaitOrder(c[1] + " clear", 5000));
			// As the expected text shows, the fourth line is cut to 30 characters and the empty
			// fifth line is kept.
			assertEquals(c[1] + " lines 34 a|bb|ccc|012345678901234567890123456789|", stub.awaitOrder(c[1] + " lines 34 a", 5000));
		}
		try {
			// Four lines at row 0 must throw BartException; reaching fail means the call was
			// accepted.
			device("BUS1:1").showLines(0, new String[] { "1", "2", "3", "4" });
			fail("four lines taken");
		} catch (BartException e) {
		}
	}

	@Test
	void cardOnTheReaderFillsThePanel() throws Exception {
		tcpStub.input("card M1 0A0B0C0D");
		// The card on reader BUS1:2 should make LCDTest fill panel 1 with five lines at row 34.
		assertEquals("LCD@1 lines 34 linia1|linia2|linia3|linia4|linia5", tcpStub.awaitOrder("LCD@1 lines 34 linia", 10000));
	}
}
