/*
 * Marks that a device was dropped. Creation goes through generate, and generateAndPost also hands
 * the event to the bus holder's postEvent.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/** Event posted when a device is dropped */
public final class DeviceDropEvent extends BPDriverEvent {

	private DeviceDropEvent(BPDriverDevice source) {
		super(source);
	}
	
	public static DeviceDropEvent generate(BPDriverDevice source){
		return new DeviceDropEvent(source);
	}
	
	public static void generateAndPost(BPDriverDevice source){
		BPDriverBusHolder.getInstance().postEvent(DeviceDropEvent.generate(source));
	}
	
}
