package name.quarovo.bart.hardware.bpdriver.id.barcode;

/**
 * Modal dialog that adds a Honeywell barcode reader on the network to the configuration: asks for
 * the bus name, address and port, then does what HoneywellBarCodeReader.main("+NAME", host, port)
 * does.
 */
public class HoneywellNetworkConfDialog extends HoneywellSerialConfDialog {

	public HoneywellNetworkConfDialog() {
		super("Czytnik kodów kreskowych Honeywell - podłączenie sieciowe",
				new String[] { "Nazwa magistrali:", "Adres IP:", "Port TCP:" });
	}

	public static void main(String[] args) throws Exception {
		new HoneywellNetworkConfDialog().configure();
	}
}
