/*
 * Entry point that reuses the dialog helper of the serial variant with three fields and their
 * defaults, then passes the name with a plus sign, the host and the port to AcateExtendedBus.main.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

/**
 * Asks in a modal dialog for the name, host and port of a new Acate bus reached over TCP, then finds
 * its devices and writes the bus to the configuration, as "AcateExtendedBus +NAME Host Port" does.
 */
public class AcateNetworkConfDialog {

	public static void main(String[] args) throws Exception {
		String[] values = AcateSerialConfDialog.ask("Magistrala Acate: podłączenie sieciowe", new String[] {
				"Nazwa magistrali", "Adres", "Port" }, new String[] { "ACATE", "127.0.0.1", "4001" });
		// A cancelled dialog gives null, so nothing is written to the configuration.
		if (values != null) {
			AcateExtendedBus.main(new String[] { "+" + values[0], values[1], values[2] });
		}
	}
}
