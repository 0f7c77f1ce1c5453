/*
 * Opens BPDriverBusEmulator as device EMU1 and clicks buttons in its Acate panel by their text. It
 * checks that the card and input events reach the EventLog. It then opens the device's relay
 * through RelayOpenAbility and checks that the window shows the opened state. find and click
 * search the window's component tree, and clicks run on the event thread. At the end the window is
 * terminated and polled until it reports so. The test needs a display.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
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

	/**
	 * Returns the first component in TestHome.components order that is a button with exactly this
	 * text or a label whose text contains it, and null when there is none.
	 */
	private static Component find(Container c, String text) {
		for (Component child : TestHome.components(c)) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
					|| child instanceof JLabel && ((JLabel) child).getText().contains(text)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Runs the click on the event thread and waits for it to finish, so the events it triggers are
	 * already under way when click returns.
	 */
	private static void click(final Container window, final String button) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				((AbstractButton) find(window, button)).doClick();
			}
		});
	}

	@Test
	void panelActionsReachTheBrokers() throws Exception {
		EventLog events = new EventLog(true);
		final BPDriverBusEmulator window = (BPDriverBusEmulator) BPDriverBusEmulator.configure("EMU1");

		// The button texts are the window's own labels and must match exactly.
		click(window, "Przyłóż kartę");
		assertEquals("UN0102030405", events.await(AcateCardDetectedEvent.class, "EMU1:1").getSerialNumber());
		click(window, "Wejście 1 zwarte");
		assertTrue(events.await(AcateInput1Event.class, "EMU1:1").isShort());
		((RelayOpenAbility) BPDriverBusHolder.getInstance().getDevice("EMU1:1")).openRelay();
		assertNotNull(events.await(AcateRelayOpenedEvent.class, "EMU1:1 .* success: true"));
		// An empty task on the event queue waits until the tasks queued before it have run,
		// including the label update for the opened relay, before find looks for it.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertNotNull(find(window, "otwarty"));
		assertTrue(events.printed(": AcateCardDetectedEvent @ EMU1:1"));

		window.terminate();
		// Polls isTerminated for up to about 5 s after terminate.
		for (int i = 0; i < 50 && !window.isTerminated(); i++) {
			Thread.sleep(100);
		}
		assertTrue(window.isTerminated());
	}
}
