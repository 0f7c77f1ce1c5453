/*
 * Restricts BPDriverEvent to a TTDevice0006v02 source, so every networked-reader event, card read
 * or tanning time, is tied to the reader that polled it.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0006;

import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.v02.TTDevice0006v02;

/**
 * Common base for events whose source is a Tibbo LAN reader.
 */
public class TTDevice0006Event extends BPDriverEvent {
	public TTDevice0006Event(TTDevice0006v02 source) {
		super(source);
	}
}
