/*
 * Values come back in field order, so values[0] to values[2] are the name, host and port; passing
 * three arguments makes HoneywellBarCodeReader take its network branch and store ipAddress and
 * ipPort.
 */
package name.quarovo.bart.hardware.bpdriver.id.barcode;

import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateSerialConfDialog;

/**
 * Asks in a modal dialog for the name, address and port of a new Honeywell barcode reader on the
 * network, then writes it to the configuration, as "HoneywellBarCodeReader +NAME Host Port" does.
 */
public class HoneywellNetworkConfDialog {

	public static void main(String[] args) throws Exception {
		String[] values = AcateSerialConfDialog.ask("Czytnik kodów kreskowych Honeywell: podłączenie sieciowe",
				new String[] { "Nazwa magistrali", "Adres", "Port" }, new String[] { "HONEYWELL", "127.0.0.1", "4001" });
		// A null result, as when the dialog is left without confirming, writes nothing to the
		// configuration.
		if (values != null) {
			HoneywellBarCodeReader.main(new String[] { "+" + values[0], values[1], values[2] });
		}
	}
}
