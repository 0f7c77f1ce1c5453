/*
 * Shows a two-field dialog prefilled with BUS1 and /dev/ttyS0, then passes "+NAME" and the port to
 * TTSoftBus.main.
 */
package name.quarovo.bart.hardware.bpdriver.bustt;

import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateSerialConfDialog;

/**
 * Asks in a modal dialog for the name and serial port of a new TT bus, then finds its devices and
 * writes the bus to the configuration, as "TTSoftBus +NAME ComPort" does.
 */
public class TTSoftBusSerialConfDialog {

	public static void main(String[] args) throws Exception {
		String[] values = AcateSerialConfDialog.ask("Magistrala TT: podłączenie bezpośrednie", new String[] {
				"Nazwa magistrali", "Port szeregowy" }, new String[] { "BUS1", "/dev/ttyS0" });
		// A null result means the dialog was dismissed, so the configuration stays untouched.
		if (values != null) {
			TTSoftBus.main(new String[] { "+" + values[0], values[1] });
		}
	}
}
