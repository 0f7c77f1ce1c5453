/*
 * Holds the device that raised an event and the moment it was built, and prints both for logs.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * Base of every event that a device posts to the bus holder.
 */
public class BPDriverEvent {

	private final BPDriverDevice sourceDevice;
	/**
	 * The time is taken when the event object is constructed, not when it is handled.
	 */
	private final long eventTime = System.currentTimeMillis();

	public BPDriverEvent(BPDriverDevice source) {
		this.sourceDevice = source;
	}

	public BPDriverDevice getSourceDevice() {
		return sourceDevice;
	}

	/**
	 * @return when the event was made, in epoch milliseconds
	 */
	public long getEventTime() {
		return eventTime;
	}

	public String toString() {
		// A null source prints as "null" in place of an address.
		return getClass().getSimpleName() + " @ "
				+ (sourceDevice == null ? null : sourceDevice.getDeviceAddress()) + " (" + eventTime + ")";
	}
}
