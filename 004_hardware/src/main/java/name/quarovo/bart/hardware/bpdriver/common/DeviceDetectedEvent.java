/*
 * Marks that a device was detected. The private constructor forces creation through generate, and
 * generateAndPost also passes the new event to the bus holder's postEvent.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/** Event posted when a device is detected */
public final class DeviceDetectedEvent extends BPDriverEvent {

	public static DeviceDetectedEvent generate(BPDriverDevice source){
		return new DeviceDetectedEvent(source);
	}
	public static void generateAndPost(BPDriverDevice source){
		BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(source));
	}

	private DeviceDetectedEvent(BPDriverDevice source) {
		super(source);
	}

}
