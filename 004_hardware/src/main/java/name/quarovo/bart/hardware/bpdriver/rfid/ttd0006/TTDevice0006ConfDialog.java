/*
 * Asks for a bus name and a TCP port, then adds a TTDevice0006Server element under BPDriver in the
 * shared Configuration and saves it. TTDevice0006Server.loadConfiguration builds the server from
 * that element, and reads the port attribute back from the stored text.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0006;

import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateSerialConfDialog;
import name.quarovo.bart.util.conf.Configuration;

import org.w3c.dom.Element;

/**
 * Asks in a modal dialog for the name of a server for the Tibbo LAN readers and the TCP port they
 * connect to, then writes it to the configuration as a TTDevice0006Server element.
 */
public class TTDevice0006ConfDialog {

	/**
	 * Called with null by ConfigureBPDriverDialog. A port that is not a number writes nothing.
	 */
	public static void main(String[] args) throws Exception {
		String[] values = AcateSerialConfDialog.ask("TTD-0006-02: Tibbo LAN Reader", new String[] { "Nazwa magistrali",
				"Port TCP serwera" }, new String[] { "Tibbo", Integer.toString(TTDevice0006Server.DEFAULT_PORT) });
		if (values != null) {
			// Parsing comes before anything is added, so a NumberFormatException here leaves the
			// configuration untouched and propagates to the caller.
			int port = Integer.parseInt(values[1]);
			Element bpDriver = Configuration.getInstance().getElement("BPDriver");
			Element busElement = ConfHelper.confAddBus(bpDriver, TTDevice0006Server.CONFIG_KEY, values[0]);
			busElement.setAttribute("port", Integer.toString(port));
			Configuration.getInstance().saveConfiguration();
		}
	}
}
