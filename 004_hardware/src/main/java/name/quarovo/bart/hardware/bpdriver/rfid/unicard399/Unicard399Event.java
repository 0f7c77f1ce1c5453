/*
 * Base of the card events in this package, adding nothing beyond the source device passed to
 * BPDriverEvent.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public class Unicard399Event extends BPDriverEvent
{
	public Unicard399Event(BPDriverDevice source)
	{
		super(source);
	}
}
