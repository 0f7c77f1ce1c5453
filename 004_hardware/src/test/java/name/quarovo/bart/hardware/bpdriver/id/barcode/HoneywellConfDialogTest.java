/*
 * Opens the Honeywell network dialog the way ConfigureBPDriverDialog does, by calling main with
 * null on a separate thread. It finds the shown dialog among the AWT windows, types a name, an
 * address and a port into its text fields and clicks OK on the event thread. It then reads the bus
 * element that was added to the BPDriver configuration. The test is skipped when there is no
 * display.
 */
package name.quarovo.bart.hardware.bpdriver.id.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.util.conf.Configuration;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The Honeywell network dialog as ConfigureBPDriverDialog calls it (main with null), filled in
 * and confirmed; needs a display (Xvfb).
 */
class HoneywellConfDialogTest {

	@Test
	void networkDialogAddsTheBus() throws Exception {
		// Without a display the test is skipped instead of failing.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		TestHome.create("");
		// main runs on its own thread because the test must work the dialog while main is still
		// running. The join below waits for it to return.
		Thread dialog = new Thread() {
			public void run() {
				try {
					HoneywellNetworkConfDialog.main(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		dialog.start();
		Window window = null;
		// Looks for a showing JDialog for up to about 10 s. If none appears, window stays null.
		for (int i = 0; i < 100 && window == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					window = w;
				}
			}
		}
		// the option pane resets its value when its "shown" event comes: answer only after that
		Thread.sleep(1000);
		final List<Component> parts = TestHome.components(window);
		// The fields are set and OK is clicked on the Swing event thread, and the test waits for
		// that to finish.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Values go to the text fields in the order they are found: name, address, port.
				// The spaces around " HW2 " must be gone from the stored name attribute.
				String[] typed = { " HW2 ", "127.0.0.1", "5017" };
				int field = 0;
				for (Component c : parts) {
					if (c instanceof JTextField) {
						((JTextField) c).setText(typed[field++]);
					}
				}
				for (Component c : parts) {
					if (c instanceof JButton && ((JButton) c).getText().equals("OK")) {
						((JButton) c).doClick();
					}
				}
			}
		});
		// Gives main up to 5 s to return after OK before the configuration is read.
		dialog.join(5000);
		Element bus = (Element) Configuration.getInstance().getElement("BPDriver").getElementsByTagName(HoneywellBarCodeReader.CONFIG_KEY).item(0);
		// load is expected as "true" even though the test never typed it.
		assertEquals("HW2 127.0.0.1 5017 true", bus.getAttribute("name") + " " + bus.getAttribute("ipAddress") + " "
				+ bus.getAttribute("ipPort") + " " + bus.getAttribute("load"));
	}
}
