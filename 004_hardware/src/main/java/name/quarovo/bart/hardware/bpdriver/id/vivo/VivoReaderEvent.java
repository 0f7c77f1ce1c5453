/*
 * Common base for this reader's events; it only passes the source device up to BPDriverEvent.
 */
package name.quarovo.bart.hardware.bpdriver.id.vivo;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public class VivoReaderEvent extends BPDriverEvent {

	public VivoReaderEvent(BPDriverDevice source) {
		super(source);
	}

	
}
