/*
 * Narrows BPDriverEvent so that only a TTDevice0002 can be the source of the desktop reader's
 * events.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0002;

import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

/**
 * Common base for events whose source is a TTDevice0002.
 */
public class TTDevice0002Event extends BPDriverEvent {
	public TTDevice0002Event(TTDevice0002 source) {
		super(source);
	}
}
