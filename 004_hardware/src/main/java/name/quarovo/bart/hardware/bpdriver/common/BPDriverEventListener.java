/*
 * Callback interface that listeners implement to receive each posted driver event.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import java.util.EventListener;

/** Implement listening interface */
public interface BPDriverEventListener extends EventListener {
	public void bpdriverEventOccured(BPDriverEvent e);
}
