/*
 * Passing two values makes HoneywellBarCodeReader's configuration step take the serial branch,
 * which stores values[1] as the serialPort attribute of a bus named values[0].
 */
package name.quarovo.bart.hardware.bpdriver.id.barcode;

import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateSerialConfDialog;

/**
 * Asks in a modal dialog for the name and serial port of a new Honeywell barcode reader, then
 * writes it to the configuration, as "HoneywellBarCodeReader +NAME ComPort" does.
 */
public class HoneywellSerialConfDialog {

	public static void main(String[] args) throws Exception {
		String[] values = AcateSerialConfDialog.ask("Czytnik kodów kreskowych Honeywell: podłączenie bezpośrednie",
				new String[] { "Nazwa magistrali", "Port szeregowy" }, new String[] { "HONEYWELL", "/dev/ttyS0" });
		// A null result from the dialog leaves the configuration unchanged.
		if (values != null) {
			HoneywellBarCodeReader.main(new String[] { "+" + values[0], values[1] });
		}
	}
}
