/*
 * Starts the gas pump emulator through its main and BPDriver with the socket broker, then drives
 * pump GPE:3 from two sides. The window's actions are represented by calls to lift and hangUp, and
 * a client on the socket sends orders. The test checks the pump's state, its delivered volume and
 * the lines the client receives. The steps run in one order on one pump: lift, price, authorize,
 * revoke and hang up, then price and property queries, then a stop that blocks authorization until
 * ClearStop. The test needs a display.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;

import org.junit.jupiter.api.Test;

/**
 * The emulator added by its main (+GPE), started by BPDriver with the socket broker, in its
 * window (needs a display: Xvfb): pump GPE:3 lifted and hung up as its buttons do, the orders from
 * a client on 1977, the lines there.
 */
public class GasPumpEmulatorTest {

	/**
	 * Polls up to 50 times 100 ms, about 5 s, and then asserts. A state that is never reached
	 * fails with the actual state in the message.
	 */
	private static void waitFor(VirtualGasPump pump, GasPumpState state) throws InterruptedException {
		for (int i = 0; i < 50 && pump.getPumpState() != state; i++) {
			Thread.sleep(100);
		}
		assertEquals(state, pump.getPumpState());
	}

	/**
	 * Waits up to 5 s for the next line starting with "GPE:3 ". The pattern is a regular
	 * expression, so "\\d+" accepts any number in the second field. A literal dot in the expected
	 * text also matches any character.
	 */
	private static void assertLine(TestHome.Client client, String pattern) throws Exception {
		String line = client.awaitLine("GPE:3 ", 5000);
		assertNotNull(line, pattern);
		assertTrue(line.matches("GPE:3 \\d+ GP " + pattern), line);
	}

	@Test
	void fillAndOrdersFromASocketClient() throws Exception {
		TestHome.create("<Broker type=\"SocketServer\" active=\"true\"/>");
		GasPumpEmulator.main(new String[] { "+GPE" });
		new BPDriver().startServerService();
		TestHome.Client client = new TestHome.Client();
		// GPE:5 showing up is taken as the sign that the emulator's pumps are registered on the
		// bus holder. GPE:1 and GPE:3 are then read from it.
		for (int i = 0; i < 50 && BPDriverBusHolder.getInstance().getDevice("GPE:5") == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(BPDriverBusHolder.getInstance().getDevice("GPE:1"));
		VirtualGasPump pump = (VirtualGasPump) BPDriverBusHolder.getInstance().getDevice("GPE:3");

		pump.lift(2);
		assertLine(client, "HosePickedUp GPE:3 2");
		client.send("GPE:3 0 GP SetPrice 2 6.25");
		Thread.sleep(300);
		// A price alone starts no delivery: the volume stays exactly 0 until Authorize.
		assertEquals(0, pump.getDeliveredVolume(), 0.0);
		client.send("GPE:3 0 GP Authorize");
		waitFor(pump, GasPumpState.Fueling);
		Thread.sleep(300);
		client.send("GPE:3 0 GP Revoke");
		// After Revoke the pump falls back to DuringAuthorization. The same volume 300 ms later
		// shows that delivery has stopped, not merely slowed.
		waitFor(pump, GasPumpState.DuringAuthorization);
		double volume = pump.getDeliveredVolume();
		assertTrue(volume > 0);
		Thread.sleep(300);
		assertEquals(volume, pump.getDeliveredVolume(), 0.0);
		pump.hangUp();
		// The volume is joined in through Double's string form, so the HosePutDown line must print
		// it in exactly that form.
		assertLine(client, "HosePutDown GPE:3 2 " + volume + " 6.25");
		assertEquals(GasPumpState.Idle, pump.getPumpState());

		client.send("GPE:3 0 GP GetPrice");
		assertLine(client, "HosePrice GPE:3 0 6.25");
		client.send("GPE:3 0 GP SetDensity 1 0.84");
		client.send("GPE:3 0 GP PumpProperties");
		// The pattern allows any key=value pairs before density1, and anything between density1
		// and price2. The density set just before and the price from the earlier SetPrice must
		// both be listed.
		assertLine(client, "PumpProperties GPE:3 (\\S+=\\S+ )*density1=0.84 .*price2=6.25.*");

		// the Stop button: no delivery until a client clears the stop
		pump.setPumpState(GasPumpState.Error, "Stop");
		pump.lift(1);
		client.send("GPE:3 0 GP Authorize");
		Thread.sleep(300);
		// With the pump in Error, an Authorize after a lift leaves the state unchanged. Only
		// ClearStop moves it on.
		assertEquals(GasPumpState.Error, pump.getPumpState());
		client.send("GPE:3 0 GP ClearStop");
		waitFor(pump, GasPumpState.DuringAuthorization);
		client.close();
	}
}
