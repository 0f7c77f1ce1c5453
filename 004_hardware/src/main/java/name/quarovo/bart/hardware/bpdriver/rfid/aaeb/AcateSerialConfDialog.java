/*
 * Builds a two-column form of labels and text fields, shows it in a modal OK/Cancel dialog and
 * returns the trimmed entries. main uses it for a bus name and a serial port, then passes them to
 * AcateExtendedBus.main as "+NAME port". The network variant calls the same helper.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks in a modal dialog for the name and serial port of a new Acate bus, then finds its devices
 * and writes the bus to the configuration, as "AcateExtendedBus +NAME ComPort" does.
 */
public class AcateSerialConfDialog {

	public static void main(String[] args) throws Exception {
		String[] values = ask("Magistrala Acate: podłączenie bezpośrednie", new String[] { "Nazwa magistrali",
				"Port szeregowy" }, new String[] { "ACATE", "/dev/ttyS0" });
		if (values != null) {
			AcateExtendedBus.main(new String[] { "+" + values[0], values[1] });
		}
	}

	/**
	 * @return the trimmed texts entered, or null when the dialog is cancelled
	 */
	public static String[] ask(String title, String[] labels, String[] defaults) {
		// One row per label; defaults must be at least as long as labels, because defaults[i] is
		// read for every label.
		JPanel panel = new JPanel(new GridLayout(labels.length, 2, 4, 4));
		JTextField[] fields = new JTextField[labels.length];
		for (int i = 0; i < labels.length; i++) {
			panel.add(new JLabel(labels[i] + ":"));
			fields[i] = new JTextField(defaults[i], 20);
			panel.add(fields[i]);
		}
		// Closing the window is also not OK_OPTION, so it returns null just like Cancel.
		if (JOptionPane.showConfirmDialog(null, panel, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return null;
		}
		String[] values = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// Trimming turns an entry of only spaces into an empty string.
			values[i] = fields[i].getText().trim();
		}
		return values;
	}
}
