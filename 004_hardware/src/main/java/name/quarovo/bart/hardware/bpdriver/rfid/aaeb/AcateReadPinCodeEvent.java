/*
 * Holds a PIN string from an Acate reader with a PinStatus of Valid, NoNew, Error or Timeout, both
 * fixed at construction.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

public class AcateReadPinCodeEvent extends AcateEvent {

	public static enum PinStatus {
		Valid, NoNew, Error, Timeout
	};

	private String pin;
	private PinStatus pinStatus;

	public AcateReadPinCodeEvent(BPDriverDevice source, String pin,
			PinStatus pinStatus) {
		super(source);
		this.pin = pin;
		this.pinStatus = pinStatus;
	}

	public String getPin() {
		return pin;
	}

	public PinStatus getPinStatus() {
		return pinStatus;
	}

}
