/*
 * Builds the BPDriver configuration dialog on the Swing event thread, against a scratch home
 * holding one AdamBus. It walks the dialog's component tree to find the bus-type combo box, the
 * two buttons whose text starts with "Podłączenie" and the text area. It then selects three bus
 * types in turn and records which of the two buttons are enabled for each. Results leave the
 * Runnable through a shared array, because the Swing work runs there and the assertions run only
 * after invokeAndWait returns.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import name.quarovo.bart.hardware.TestHome;

import org.junit.jupiter.api.Test;

/**
 * The configuration dialog (needs a display, e.g. xvfb-run): it shows the BPDriver configuration,
 * and the chosen bus type enables the buttons of the dialogs it has.
 */
class ConfigureBPDriverDialogTest {

	@Test
	void busTypeEnablesItsDialogButtons() throws Exception {
		TestHome.create("<AdamBus load=\"true\" name=\"ADAM1\" ipAddress=\"127.0.0.1\" ipPort=\"4101\"/>");
		// Slot 0 receives the text area's content and slot 1 one "first/second " pair of enabled
		// flags per bus type; slot 2 is not used.
		final String[] states = new String[3];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				ConfigureBPDriverDialog dialog = new ConfigureBPDriverDialog(new JFrame(), false);
				List<Component> all = TestHome.components(dialog.getContentPane());
				JComboBox combo = null;
				List<JButton> buttons = new ArrayList<JButton>();
				for (Component c : all) {
					if (c instanceof JComboBox) {
						combo = (JComboBox) c;
					} else if (c instanceof JButton && ((JButton) c).getText().startsWith("Podłączenie")) {
						buttons.add((JButton) c);
					} else if (c instanceof JTextArea) {
						states[0] = ((JTextArea) c).getText();
					}
				}
				// The order of these types fixes the order of the pairs in the expected string
				// checked at the end.
				BPDriverBusType[] types = { BPDriverBusType.AcateExtendedBus, BPDriverBusType.TTDevice0002,
						BPDriverBusType.VivoDesktopReader };
				states[1] = "";
				for (BPDriverBusType type : types) {
					combo.setSelectedItem(type);
					states[1] += buttons.get(0).isEnabled() + "/" + buttons.get(1).isEnabled() + " ";
				}
				dialog.dispose();
			}
		});
		// The expected text lists the attributes alphabetically, not in the order they were
		// written into the home.
		assertTrue(states[0].contains("<AdamBus ipAddress=\"127.0.0.1\" ipPort=\"4101\" load=\"true\" name=\"ADAM1\"/>"),
				states[0]);
		// Worked out: AcateExtendedBus enables both buttons, TTDevice0002 only the first, and
		// VivoDesktopReader neither.
		assertEquals("true/true true/false false/false ", states[1]);
	}
}
