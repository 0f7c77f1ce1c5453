/*
 * Base type for events posted by the passport reader; it only passes the source device to
 * BPDriverEvent.
 */
package name.quarovo.bart.hardware.bpdriver.id.arh;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public class ArhReaderEvent extends BPDriverEvent {
	public ArhReaderEvent( BPDriverDevice source ) {
		super( source );
	}
}
