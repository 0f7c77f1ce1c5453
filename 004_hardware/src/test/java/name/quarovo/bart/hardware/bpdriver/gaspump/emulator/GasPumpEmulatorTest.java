package name.quarovo.bart.hardware.bpdriver.gaspump.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpGetPriceEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseDownEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseUpEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpPropertiesEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;
import name.quarovo.bart.util.conf.Configuration;

import org.junit.jupiter.api.Test;

/**
 * Job 3: the emulator added by its main (+GPE), built by loadConfiguration as BPDriver does, in its
 * window (needs a display: Xvfb): a fill on pump GPE:3 and the orders a client gives a pump.
 */
public class GasPumpEmulatorTest {

	private static void waitFor(VirtualGasPump pump, GasPumpState state) throws InterruptedException {
		for (int i = 0; i < 50 && pump.getPumpState() != state; i++) {
			Thread.sleep(100);
		}
		assertEquals(state, pump.getPumpState());
	}

	@Test
	void fillAndOrders() throws Exception {
		TestHome.create("");
		GasPumpEmulator.main(new String[] { "+GPE" });
		EventLog events = new EventLog();
		GasPumpEmulator.loadConfiguration(Configuration.getInstance().getElement("BPDriver").getElementsByTagName(GasPumpEmulator.CONFIG_KEY));
		for (int i = 0; i < 50 && BPDriverBusHolder.getInstance().getDevice("GPE:5") == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(BPDriverBusHolder.getInstance().getDevice("GPE:1"));
		VirtualGasPump pump = (VirtualGasPump) BPDriverBusHolder.getInstance().getDevice("GPE:3");

		pump.lift(2);
		GasPumpHoseUpEvent up = events.await(GasPumpHoseUpEvent.class, "@ GPE:3 ");
		assertEquals(2, up.getActiveHoseId());
		pump.setFlagHosePrice(2, 6.25);
		Thread.sleep(300);
		assertEquals(0, pump.getDeliveredVolume(), 0.0);
		pump.authorize(true);
		waitFor(pump, GasPumpState.Fueling);
		Thread.sleep(300);
		pump.authorize(false);
		waitFor(pump, GasPumpState.DuringAuthorization);
		double volume = pump.getDeliveredVolume();
		assertTrue(volume > 0);
		Thread.sleep(300);
		assertEquals(volume, pump.getDeliveredVolume(), 0.0);
		pump.hangUp();
		GasPumpHoseDownEvent down = events.await(GasPumpHoseDownEvent.class, "@ GPE:3 ");
		assertEquals(2, down.getLastHoseId());
		assertEquals(volume, down.getDeliveredVolume(), 0.0);
		assertEquals(6.25, down.getLastHosePrice(), 0.0);
		assertEquals(GasPumpState.Idle, down.getPumpState());

		pump.setFlagGetPrice(1);
		assertEquals(6.25, events.await(GasPumpGetPriceEvent.class, "@ GPE:3 ").getPrice(), 0.0);
		pump.setFlagModifyDensity(1, 0.84);
		pump.setFlagGetParameters(1);
		GasPumpPropertiesEvent properties = events.await(GasPumpPropertiesEvent.class, "@ GPE:3 ");
		assertEquals("0.84", properties.getProperties().getProperty("density1"));
		assertEquals("6.25", properties.getProperties().getProperty("price2"));
		assertEquals("5.49", properties.getProperties().getProperty("price1"));

		// the Stop button: no delivery until a client clears the stop
		pump.setPumpState(GasPumpState.Error, "Stop");
		pump.lift(1);
		pump.authorize(true);
		Thread.sleep(300);
		assertEquals(GasPumpState.Error, pump.getPumpState());
		pump.setFlagReturnFromAwaria(1);
		waitFor(pump, GasPumpState.DuringAuthorization);
	}
}
