/*
 * Subclasses give a priority and a takeControl body, and inside takeControl they call talk, which
 * sends through the shared bus under this device's numeric address. The string address combines
 * the bus name and that number, and it drives both ordering and display.
 */
package name.quarovo.bart.hardware.bpdriver.bustt;

import java.io.IOException;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * A device on a TT bus, at address busName:deviceAddress. The bus thread gives each device its
 * turn through takeControl, the only place where a device talks to the line.
 */
public abstract class TTSoftDevice implements BPDriverDevice {

	/**
	 * How often the bus gives the device its turn: High every pass, Normal every second pass.
	 */
	public enum TTSoftDevicePriority {
		/**
		 * The period counts bus passes between turns, so a value of 2 skips every other pass.
		 */
		High(1), Normal(2);

		final int period;

		private TTSoftDevicePriority(int period) {
			this.period = period;
		}
	}

	protected final TTSoftBus bus;
	private final int deviceAddress;

	public TTSoftDevice(TTSoftBus bus, int deviceAddress) {
		this.bus = bus;
		this.deviceAddress = deviceAddress;
	}

	public abstract void takeControl();

	public abstract TTSoftDevicePriority getDevicePriority();

	/**
	 * Sends the frame to this device.
	 *
	 * @return the reply's payload (empty: done)
	 */
	protected byte[] talk(TTFrame frame) throws IOException {
		return bus.talk(deviceAddress, frame);
	}

	public String getDeviceAddress() {
		// Bus BUS1 with device 3 gives "BUS1:3".
		return bus.getBusName() + ":" + deviceAddress;
	}

	public int compareTo(BPDriverDevice o) {
		// The comparison is plain string order on the address, so "BUS1:10" sorts before "BUS1:2".
		return getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	public String toString() {
		return getDeviceDescription() + " @ " + getDeviceAddress();
	}
}
