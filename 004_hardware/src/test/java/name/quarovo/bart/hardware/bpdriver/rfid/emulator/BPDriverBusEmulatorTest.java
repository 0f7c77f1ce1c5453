package name.quarovo.bart.hardware.bpdriver.rfid.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerConsole;
import name.quarovo.bart.hardware.bpdriver.rfid.RelayOpenAbility;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateCardDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateInput1Event;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateRelayOpenedEvent;

import org.junit.jupiter.api.Test;

/**
 * The emulator window (needs a display, e.g. xvfb-run): what is done in its Acate panel reaches the
 * brokers, and an opened relay is shown.
 */
class BPDriverBusEmulatorTest {

	private static Component find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
					|| child instanceof JLabel && ((JLabel) child).getText().contains(text)) {
				return child;
			}
			Component found = child instanceof Container ? find((Container) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void click(final Container window, final String button) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				((AbstractButton) find(window, button)).doClick();
			}
		});
	}

	@Test
	void panelActionsReachTheBrokers() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(console, true, "UTF-8"));
		new BrokerConsole();
		EventLog events = new EventLog();
		final BPDriverBusEmulator window = (BPDriverBusEmulator) BPDriverBusEmulator.configure("EMU1");

		click(window, "Przyłóż kartę");
		assertEquals("UN0102030405", events.await(AcateCardDetectedEvent.class, "EMU1:1").getSerialNumber());
		click(window, "Wejście 1 zwarte");
		assertTrue(events.await(AcateInput1Event.class, "EMU1:1").isShort());
		((RelayOpenAbility) BPDriverBusHolder.getInstance().getDevice("EMU1:1")).openRelay();
		assertNotNull(events.await(AcateRelayOpenedEvent.class, "EMU1:1 .* success: true"));
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertNotNull(find(window, "otwarty"));
		System.setOut(out);
		assertTrue(console.toString("UTF-8").contains(": AcateCardDetectedEvent @ EMU1:1"));

		window.terminate();
		for (int i = 0; i < 50 && !window.isTerminated(); i++) {
			Thread.sleep(100);
		}
		assertTrue(window.isTerminated());
	}
}
