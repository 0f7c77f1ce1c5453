/*
 * Starts the driver with a listener that opens the relay of any relay-capable device reporting an
 * RFID card, so every detected card triggers its relay.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.bustt.TTFrame;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RelayOpenAbility;
import name.quarovo.bart.util.conf.BartLogger;

public class ReaderTest implements BPDriverEventListener {

	public static void main(String[] args) throws Exception {
		BartLogger.configure();
		// With no arguments, TTFrame.dumpTalkTime is switched on.
		if(args.length==0) {
			TTFrame.dumpTalkTime = true;
		}
		ReaderTest readerTest = new ReaderTest();
		// The listener is registered before the driver starts, so events from startup also reach
		// it.
		BrokerEvent.getInstance().addListener(readerTest);
		
		BPDriver.main(args);
		
	}

	@Override
	public void bpdriverEventOccured(BPDriverEvent e) {
		// Both checks are needed: the event must carry card data and its source device must be
		// able to open a relay.
		if( e instanceof RFIDCardDetectedProperty && e.getSourceDevice() instanceof RelayOpenAbility){
			RelayOpenAbility device = (RelayOpenAbility) e.getSourceDevice();
			device.openRelay();
		}	
	}

}
