/*
 * Starts two Ttd0004Display stubs: one on TCP port 14301 and one on port 14302, reached through a
 * pty. It writes a home with two AADisplayBus entries, starts BPDriver and waits until the holder
 * knows two devices. Values are sent through the TTDevice0004 objects looked up by "bus:id", and
 * each stub must report the matching order within 5 s.
 */
package name.quarovo.bart.hardware.bpdriver.disp.ttd0004;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;

import org.junit.jupiter.api.Test;

import stubs.Ttd0004Display;

/**
 * TTD0004 display busses over TCP and serial, started by BPDriver: their displays (after an
 * element of another type) are found through the holder and their frames reach the display.
 */
class AADisplayBusTest {

	@Test
	void displaysFoundThroughTheHolderShowValues() throws Exception {
		Ttd0004Display tcp = (Ttd0004Display) new Ttd0004Display(14301).start();
		Ttd0004Display serial = (Ttd0004Display) new Ttd0004Display(14302).start();
		// The pty is made while the home is still empty; the second create then writes the
		// configuration that names it.
		TestHome.create("");
		String pty = TestHome.pty("i4disp", 14302);
		// The Note element comes before TTD0004 inside DISP, so the display must still be found as
		// "DISP:1".
		TestHome.create("<AADisplayBus load=\"true\" name=\"DISP\" ipAddress=\"127.0.0.1\" ipPort=\"14301\">"
				+ "<Note/><TTD0004 id=\"1\"/></AADisplayBus><AADisplayBus load=\"true\" name=\"SDISP\" serialPort=\"" + pty
				+ "\"><TTD0004 id=\"7\"/></AADisplayBus>");
		new BPDriver().startServerService();
		// Waits up to 5 s (50 polls of 100 ms) for both displays to be registered.
		for (int i = 0; i < 50 && BPDriverBusHolder.getInstance().getDevices().size() < 2; i++) {
			Thread.sleep(100);
		}
		TTDevice0004 display = (TTDevice0004) BPDriverBusHolder.getInstance().getDevice("DISP:1");
		display.displayByte(1, 42);
		display.displayWord(1, 1234);
		// Hour 12 and minute 5 are expected to reach the display as "12:05".
		display.displayTime(1, 12, 5);
		((TTDevice0004) BPDriverBusHolder.getInstance().getDevice("SDISP:7")).displayByte(7, 200);
		assertNotNull(tcp.awaitOrder("1 byte 42", 5000));
		assertNotNull(tcp.awaitOrder("1 word 1234", 5000));
		assertNotNull(tcp.awaitOrder("1 time 12:05", 5000));
		assertNotNull(serial.awaitOrder("7 byte 200", 5000));
		// Ends the busses and allows 500 ms before the stubs are closed.
		BPDriverBusHolder.getInstance().askForTermination();
		Thread.sleep(500);
		tcp.close();
		serial.close();
	}
}
