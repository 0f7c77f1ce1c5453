/*
 * Hands its configuration elements and arguments to SimpleBarCodeReader, which builds and runs the
 * readers stored under this class's tag as its own busses and reports that tag as their type.
 */
package name.quarovo.bart.hardware.bpdriver.id.barcode;

import org.w3c.dom.NodeList;

/**
 * Honeywell barcode reader, on a serial port or the network: one code a line, as the simple
 * reader, which serves its busses.
 */
public class HoneywellBarCodeReader {
	public static final String CONFIG_KEY = HoneywellBarCodeReader.class.getSimpleName();

	public static void loadConfiguration(NodeList elements) {
		SimpleBarCodeReader.loadConfiguration(elements);
	}

	/**
	 * "+NAME ComPort", "+NAME IPAddr Port" or "-NAME".
	 */
	public static void main(String[] args) throws Exception {
		SimpleBarCodeReader.configure(CONFIG_KEY, args);
	}
}
