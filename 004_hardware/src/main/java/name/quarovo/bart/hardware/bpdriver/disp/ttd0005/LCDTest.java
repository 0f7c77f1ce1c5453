/*
 * Manual test that clears the LCD panel registered as BUS1:1 and shows five fixed lines on it each
 * time an RFID card is detected. main registers the listener with the event broker and starts the
 * driver. The callback only queues orders on the TTDevice0005, which sends them on later bus
 * turns.
 */
package name.quarovo.bart.hardware.bpdriver.disp.ttd0005;

import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.util.lang.BartException;

public class LCDTest implements BPDriverEventListener{

	@SuppressWarnings("unchecked")
	public static void main(String args[]) throws Exception {
		// The listener is added before the configured driver runs, so card events raised while the
		// driver starts are already delivered here.
		LCDTest lcdTest = new LCDTest();
		BrokerEvent.getInstance().addListener(lcdTest);
		BPDriver.runInBackground(false);

	}

	@SuppressWarnings("unchecked")
	public void bpdriverEventOccured(BPDriverEvent e) {
		if(e instanceof RFIDCardDetectedProperty){
			// The device is looked up by its bus key, and the cast below expects a TTDevice0005
			// under BUS1:1.
			BPDriverDevice device = BPDriverBusHolder.getInstance().getDevices().get("BUS1:1");
			System.err.println(device);
			TTDevice0005 device0005 = (TTDevice0005)device;
			device0005.clearLCD();
			try {
				// Exactly five lines are passed because showLines rejects any other count; 34 goes
				// out as the frame's time byte.
				device0005.showLines(34,new String[]{"linia1","linia2","linia3","linia4","linia5"});
			} catch (BartException e1) {
				e1.printStackTrace();
			}
		}
		
	}

}
