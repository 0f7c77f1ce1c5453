/*
 * Carries one scanned code from its reader device to event listeners; the code is exposed
 * unchanged as a serial number of type BarCode, and the reader is always reported as local.
 */
package name.quarovo.bart.hardware.bpdriver.id.barcode;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;

/**
 * One code read by a barcode reader; the code serves as its serial number.
 */
public final class BarCodeScannedEvent extends BarCodeReaderEvent implements SerialNumberDetectedProperty {

	/**
	 * The only way to create an event, since the constructor is private; the code is stored as
	 * given.
	 */
	public static BarCodeScannedEvent produceEvent(BPDriverDevice source, String code) {
		return new BarCodeScannedEvent(source, code);
	}

	private final String code;

	private BarCodeScannedEvent(BPDriverDevice source, String code) {
		super(source);
		this.code = code;
	}

	/**
	 * The scanner is attached to this machine.
	 */
	public boolean isLocalReader() {
		return true;
	}

	public String getSerialNumber() {
		return code;
	}

	public SerialNumberType getSerialNumberType() {
		return SerialNumberType.BarCode;
	}

	@Override
	public String toString() {
		// Appends the code to the base description, so logs show both the source and the value
		// read.
		return super.toString() + " <= " + code;
	}
}
