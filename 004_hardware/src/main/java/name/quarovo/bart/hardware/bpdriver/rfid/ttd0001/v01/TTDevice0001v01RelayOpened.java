/*
 * Marks a relay opening on TTDevice0001v01 and carries only the source device.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01;

public class TTDevice0001v01RelayOpened extends TTDevice0001v01Event {
	
	public TTDevice0001v01RelayOpened(TTDevice0001v01 device) {
		super(device);
	}
	
}
