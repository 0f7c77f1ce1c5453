/*
 * Event tied to a source device, adding nothing to BPDriverEvent beyond its constructor.
 */
package name.quarovo.bart.hardware.bpdriver.id.barcode;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public class BarCodeReaderEvent extends BPDriverEvent {
	public BarCodeReaderEvent( BPDriverDevice source ) {
		super( source );
	}
}
