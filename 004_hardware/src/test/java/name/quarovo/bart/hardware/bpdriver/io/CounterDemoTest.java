/*
 * Runs CounterDemo the way a user would. An ADAM bus in the configuration points at an Adam4052Set
 * with module 1, and the display host and port go to a Ttd0004Display through system properties.
 * Each press raises a line and then lowers it, and the test waits for display address 1 to show
 * the expected count. MultiServer and both sockets are closed afterwards even if an assertion
 * fails.
 */
package name.quarovo.bart.hardware.bpdriver.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.util.multiserver.MultiServer;

import org.junit.jupiter.api.Test;

import stubs.Adam4052Set;
import stubs.Ttd0004Display;

/**
 * CounterDemo as a user runs it, with an ADAM bus in the configuration and its display at a TTD0004
 * stand-in: a press on line 0 or 1 counts up, on line 2 or 3 down, never below 0.
 */
class CounterDemoTest {

	static Adam4052Set modules;
	static Ttd0004Display display;

	@Test
	void pressesAreCountedOnTheDisplay() throws Exception {
		// Ports 14211 and 14212 differ from those in AdamBusTest, so the two tests' sockets do not
		// clash.
		modules = (Adam4052Set) new Adam4052Set(14211, new String[] { "1" }).start();
		display = (Ttd0004Display) new Ttd0004Display(14212).start();
		TestHome.create("<AdamBus load=\"true\" name=\"ADAM1\" ipAddress=\"127.0.0.1\" ipPort=\"14211\"><ADAM4052 id=\"1\"/></AdamBus>");
		// The display properties are set before main, which runs the counter.
		System.setProperty("counterdemo.display.host", "127.0.0.1");
		System.setProperty("counterdemo.display.port", "14212");
		CounterDemo.main(new String[0]);
		try {
			for (int i = 0; i < 50 && BPDriverBusHolder.getInstance().getDevice("ADAM1:1") == null; i++) {
				Thread.sleep(100);
			}
			press(2, "byte 0");
			press(0, "byte 1");
			press(1, "byte 2");
			press(3, "byte 1");
		} finally {
			MultiServer.terminate();
			// Waits after terminate before closing the module set and display, so the demo's
			// connections can end first.
			Thread.sleep(3000);
			modules.close();
			display.close();
		}
	}

	/**
	 * A press is the line going high and then low 300 ms later. The display is polled for up to 5
	 * s.
	 */
	private static void press(int line, String shown) throws Exception {
		modules.input("1 " + line + " high");
		Thread.sleep(300);
		modules.input("1 " + line + " low");
		for (int i = 0; i < 50 && !shown.equals(display.shown(1)); i++) {
			Thread.sleep(100);
		}
		assertEquals(shown, display.shown(1));
	}
}
