/*
 * Passes its elements and arguments to SimpleBarCodeReader, so a bus of this tag is built and run
 * as a simple reader whose device description ends with this tag.
 */
package name.quarovo.bart.hardware.bpdriver.id.barcode;

import org.w3c.dom.NodeList;

/**
 * Mikrokontrola reader joined directly to a serial port: one code a line, as the simple reader,
 * which serves its busses.
 */
public class MikrokontrolaDirectReader {
	public static final String CONFIG_KEY = MikrokontrolaDirectReader.class.getSimpleName();

	public static void loadConfiguration(NodeList elements) {
		SimpleBarCodeReader.loadConfiguration(elements);
	}

	/**
	 * "+NAME ComPort" or "-NAME", as the simple reader.
	 */
	public static void main(String[] args) throws Exception {
		SimpleBarCodeReader.configure(CONFIG_KEY, args);
	}
}
