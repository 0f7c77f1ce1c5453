/*
 * Drives a ReaderPanel directly through bpdriverEventOccured, with card-detected and card-removed
 * events from two Acate lock devices. It checks the panel's card state, the text and lamp icon it
 * shows, and which events its filters let through. The panel helper gives every test an active
 * panel that accepts readers that are not local, optionally filtered to RFID cards. The lamp and
 * shows helpers search the panel's whole component tree through TestHome.components.
 */
package name.quarovo.bart.hardware.bpdriver.common.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateCardDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateCardRemovedEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDeviceAcateLock;

import org.junit.jupiter.api.Test;

/**
 * What the reader panel shows for card events, and which events its filters let through.
 */
class ReaderPanelTest {

	/**
	 * Five-byte card number; the panel is expected to report it as "UN" followed by two hex digits
	 * per byte, "UN0102030405".
	 */
	static final byte[] CARD = { 1, 2, 3, 4, 5 };
	/**
	 * Two locks that differ only in the second constructor argument; the filter test tells them
	 * apart by the device address "ACATE:1".
	 */
	final BusDeviceAcateLock lock = new BusDeviceAcateLock("ACATE", 1);
	final BusDeviceAcateLock other = new BusDeviceAcateLock("ACATE", 2);

	private static ReaderPanel panel(boolean rfidCards) {
		ReaderPanel panel = new ReaderPanel();
		panel.setActive(true);
		// Turned off so that events from these locks are accepted; the localOnly case turns it
		// back on and expects the same event to be ignored.
		panel.setOnlyLocalReader(false);
		if (rfidCards) {
			panel.addToFilter(SerialNumberType.RFIDCard);
		}
		return panel;
	}

	/**
	 * Returns the description of the first label carrying an icon, cast to ImageIcon, which the
	 * tests match by its file-name ending; returns null if no label has an icon.
	 */
	private static String lamp(Container c) {
		for (Component child : TestHome.components(c)) {
			if (child instanceof JLabel && ((JLabel) child).getIcon() != null) {
				return ((ImageIcon) ((JLabel) child).getIcon()).getDescription();
			}
		}
		return null;
	}

	/**
	 * Matches a label's whole text exactly, so a label that only contains the text does not count.
	 */
	private static boolean shows(Container c, String text) {
		for (Component child : TestHome.components(c)) {
			if (child instanceof JLabel && text.equals(((JLabel) child).getText())) {
				return true;
			}
		}
		return false;
	}

	@Test
	void cardShowsItsSerialAndTurnsTheLampRed() throws Exception {
		ReaderPanel panel = panel(true);
		panel.bpdriverEventOccured(new AcateCardDetectedEvent(lock, CARD));
		// Waits for an empty task, so that anything already queued on the event thread has run
		// before the lamp and the labels are read.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertTrue(panel.isCardInField());
		assertEquals("UN0102030405", panel.getSerialNumber());
		assertTrue(lamp(panel).endsWith("LedCircleRed.png"));
		assertTrue(shows(panel, "RFIDCard: UN0102030405"));
		// The removal is checked only through the state getters, without waiting for the event
		// thread.
		panel.bpdriverEventOccured(new AcateCardRemovedEvent(lock, CARD));
		assertFalse(panel.isCardInField());
		assertNull(panel.getCardSerialNumber());
	}

	@Test
	void lampBlinksAgainWhenThePanelIsShownAgain() throws Exception {
		// The frame is shown, hidden and shown again, with a 300 ms pause after each step, before
		// the lamp is checked.
		final JFrame frame = new JFrame();
		frame.add(panel(true));
		frame.pack();
		for (final boolean visible : new boolean[] { true, false, true }) {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					frame.setVisible(visible);
				}
			});
			Thread.sleep(300);
		}
		ReaderPanel panel = (ReaderPanel) frame.getContentPane().getComponent(0);
		panel.setActive(false);// grey until the blinking turns it green
		panel.setActive(true);
		// Polls at most 20 times, every 100 ms, so the lamp has about 2 s to turn green.
		for (int i = 0; i < 20 && !lamp(panel).endsWith("LedCircleGreen.png"); i++) {
			Thread.sleep(100);
		}
		assertTrue(lamp(panel).endsWith("LedCircleGreen.png"));
		frame.dispose();
	}

	@Test
	void filtersBySerialTypeDeviceAndLocalReader() {
		// No serial-number type is added to this panel's filter, so the RFID card event is dropped
		// and no serial number is kept.
		ReaderPanel noCards = panel(false);
		noCards.bpdriverEventOccured(new AcateCardDetectedEvent(lock, CARD));
		assertFalse(noCards.isCardInField());
		assertNull(noCards.getSerialNumber());

		ReaderPanel oneDevice = panel(true);
		// The device filter names a single lock; the event from lock 2 is dropped and the one from
		// lock 1 is accepted.
		oneDevice.addToFilter("ACATE:1");
		oneDevice.bpdriverEventOccured(new AcateCardDetectedEvent(other, CARD));
		assertFalse(oneDevice.isCardInField());
		oneDevice.bpdriverEventOccured(new AcateCardDetectedEvent(lock, CARD));
		assertTrue(oneDevice.isCardInField());

		ReaderPanel localOnly = panel(true);
		localOnly.setOnlyLocalReader(true);
		localOnly.bpdriverEventOccured(new AcateCardDetectedEvent(lock, CARD));
		assertFalse(localOnly.isCardInField());
	}
}
