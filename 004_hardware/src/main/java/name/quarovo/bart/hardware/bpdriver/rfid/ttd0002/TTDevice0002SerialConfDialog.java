/*
 * Collects a bus name and a serial port from the user, then passes them to TTDevice0002.main in
 * its argument form so that it records the bus.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0002;

import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateSerialConfDialog;

/**
 * Asks in a modal dialog for the name and serial port of a new TTD-0002 reader bus, then writes
 * it to the configuration, as "TTDevice0002 +NAME ComPort" does.
 */
public class TTDevice0002SerialConfDialog {

	/**
	 * Called with null by ConfigureBPDriverDialog.
	 */
	public static void main(String[] args) throws Exception {
		String[] values = AcateSerialConfDialog.ask("TTD-0002-01: MIFARE desktop reader", new String[] { "Nazwa magistrali",
				"Port szeregowy" }, new String[] { "DR", "/dev/ttyS0" });
		// On null from ask, nothing is written.
		if (values != null) {
			// Prefixing + to the name, so DR becomes +DR, gives the argument form
			// TTDevice0002.main takes.
			TTDevice0002.main(new String[] { "+" + values[0], values[1] });
		}
	}
}
