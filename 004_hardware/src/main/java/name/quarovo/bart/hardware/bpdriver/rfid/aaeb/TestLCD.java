/*
 * Starts the bus drivers from the BPDriver configuration element, creates a console broker and
 * registers a listener that prints each event. When a card is detected it casts the source to
 * BusDeviceAcateLockLCD and passes five text lines to setText with arguments 0 and 1. A source of
 * any other type makes the cast throw ClassCastException.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerConsole;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.util.conf.Configuration;

import org.w3c.dom.Element;

public class TestLCD implements BPDriverEventListener {
	private static void testEvents() throws Exception {
		Element bpDriverConf = Configuration.getInstance().getElement(
				"BPDriver");

		AcateExtendedBus
				.loadConfiguration(bpDriverConf
						.getElementsByTagName("AcateExtendedBus"));
		new BrokerConsole();

		BrokerEvent.getInstance().addListener(new TestLCD());
	}

	public static void main(String[] args) throws Exception {
		testEvents();
	}

	public void bpdriverEventOccured(BPDriverEvent e) {
		System.out.println("Zdarzenie: " + e);

		if (e instanceof AcateCardDetectedEvent) {
			BusDeviceAcateLockLCD acateLock = (BusDeviceAcateLockLCD) e.getSourceDevice();
			acateLock.setText(0, 1, new String[]{"ABC","Jan Nowak","Adam Kowalski","Ala ma kota","www.sample.example"});
		}
	}
}
