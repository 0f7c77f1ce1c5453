/*
 * Command-line tool that configures logging, listens on the BrokerEvent broker and runs
 * MultiServer in the background. On each RFID card detection whose source device has
 * RelayOpenAbility, it calls setKey on that device.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RelayOpenAbility;
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.multiserver.MultiServer;

public class LoadKeyTool implements BPDriverEventListener {
	public static void main(String[] args) throws Exception {
		BartLogger.configure();
		LoadKeyTool readerTest = new LoadKeyTool();
		BrokerEvent.getInstance().addListener(readerTest);
		MultiServer.runInBackground(false);
	}
	
	public void bpdriverEventOccured(BPDriverEvent e) {
		if (e instanceof RFIDCardDetectedProperty) {
			if ((e.getSourceDevice()) instanceof RelayOpenAbility) {
				// The cast assumes every RelayOpenAbility source is a TTDevice0001v01; any other
				// kind throws ClassCastException.
				TTDevice0001v01 device = (TTDevice0001v01)e.getSourceDevice();
				device.setKey();
			}
		}
	}
}
