/*
 * Starts the bus drivers from the BPDriver configuration element, creates a console broker and
 * registers a listener that prints each event. On card removal it casts the event source to
 * BusDeviceAcateLock and calls beep(10000), so a source of another type throws ClassCastException.
 * On the first input event it only prints a message.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerConsole;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.util.conf.Configuration;

import org.w3c.dom.Element;

public class Test implements BPDriverEventListener {
	private static void testEvents() throws Exception {
		Element bpDriverConf = Configuration.getInstance().getElement(
				"BPDriver");

		AcateExtendedBus
				.loadConfiguration(bpDriverConf
						.getElementsByTagName("AcateExtendedBus"));
		new BrokerConsole();

		BrokerEvent.getInstance().addListener(new Test());
	}

	public static void main(String[] args) throws Exception {
		testEvents();
	}

	public void bpdriverEventOccured(BPDriverEvent e) {
		System.out.println("Zdarzenie: " + e);

		if (e instanceof AcateCardRemovedEvent) {
			BusDeviceAcateLock acateLock = (BusDeviceAcateLock) e
					.getSourceDevice();
			acateLock.beep(10000);
		}
		if (e instanceof AcateInput1Event) {
			BusDeviceAcateLock acateLock = (BusDeviceAcateLock) e
					.getSourceDevice();
			System.out.println("Otware");
		}
	}
}
