/*
 * Base event for TTDevice0001v01, handing the device to BPDriverEvent as the event source.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01;

import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public class TTDevice0001v01Event extends BPDriverEvent {
	
	public TTDevice0001v01Event(TTDevice0001v01 source) {
		super(source);
	}
	
}
