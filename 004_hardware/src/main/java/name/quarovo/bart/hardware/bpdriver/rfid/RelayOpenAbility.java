/*
 * Marks a device that can open a relay with a single call.
 */
package name.quarovo.bart.hardware.bpdriver.rfid;

public interface RelayOpenAbility {

	public void openRelay();
}
