/*
 * A detection event for a ticket read by a UniParking controller or pay machine. It stores the
 * serial number as the hex text of each byte joined in array order. It reports the type as BarCode
 * and isLocalReader as false. Subclasses may override both the number and the type.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

import name.quarovo.bart.hardware.bpdriver.id.SerialNumberDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.util.ToString;

public class UniParkingTickedDetected extends UniParkingEvent implements
		SerialNumberDetectedProperty {

	/**
	 * Starts empty so the constructors can append each byte's hex text in turn. An empty byte
	 * array leaves it empty.
	 */
	private String serialNumber = "";

	UniParkingTickedDetected(UniParkingController source, byte[] sn) {
		super(source);
		for (int i=0;i<sn.length;i++) {
			serialNumber = serialNumber + ToString.byteToHexString(sn[i]);
		}
	}

	@Override
	public boolean isLocalReader() {
		return false;
	}

	@Override
	public String toString() {
		return super.toString()+" <= "+this.getSerialNumber();
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public SerialNumberType getSerialNumberType() {
		return SerialNumberType.BarCode;
	}

	UniParkingTickedDetected(UniParkingPayMachine source, byte[] sn) {
		super(source);
		for (int i=0;i<sn.length;i++) {
			serialNumber = serialNumber + ToString.byteToHexString(sn[i]);
		}
	}
}
