/*
 * Event type whose source is a TTDevice0015 reader, passed on to BPDriverEvent.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0015;

import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public class TTDevice0015Event extends BPDriverEvent {
	public TTDevice0015Event(TTDevice0015 source) {
		super(source);
	}
}
