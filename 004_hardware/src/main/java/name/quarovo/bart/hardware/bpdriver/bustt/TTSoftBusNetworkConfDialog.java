package name.quarovo.bart.hardware.bpdriver.bustt;

import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateSerialConfDialog;

/**
 * Asks in a modal dialog for the name, host and port of a new TT bus reached over TCP, then finds
 * its devices and writes the bus to the configuration, as "TTSoftBus +NAME Host Port" does.
 */
public class TTSoftBusNetworkConfDialog {

	public static void main(String[] args) throws Exception {
		String[] values = AcateSerialConfDialog.ask("Magistrala TT: podłączenie sieciowe", new String[] {
				"Nazwa magistrali", "Adres", "Port" }, new String[] { "BUS1", "127.0.0.1", "4001" });
		// A null result means the dialog was dismissed, so nothing is passed on.
		if (values != null) {
			TTSoftBus.main(new String[] { "+" + values[0], values[1], values[2] });
		}
	}
}
