/*
 * Marks that a device reported an error. Creation goes through generate, and generateAndPost also
 * sends the event to the bus holder's postEvent.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/** Event generation for device error */
public final class DeviceErrorEvent extends BPDriverEvent {

	public static DeviceErrorEvent generate(BPDriverDevice source){
		return new DeviceErrorEvent(source);
	}
	
	public static void generateAndPost(BPDriverDevice source){
		BPDriverBusHolder.getInstance().postEvent(DeviceErrorEvent.generate(source));
	}
	
	private DeviceErrorEvent(BPDriverDevice source) {
		super(source);
	}

}
