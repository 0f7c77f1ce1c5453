/*
 * Event carrying the serial text of a card seen by the reader, always flagged as coming from a
 * local reader and typed as an RFID card.
 */
package name.quarovo.bart.hardware.bpdriver.id.vivo;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;

public final class VivoCardDetected extends VivoReaderEvent implements SerialNumberDetectedProperty {

	/**
	 * The only way to create the event, since the constructor is private; the reader passes the
	 * frame's hex text as serialNumber.
	 */
	public static VivoCardDetected produceEvent(BPDriverDevice source,String serialNumber) {
		return new VivoCardDetected(source,serialNumber);
	}	
	
	private final String serialNumber;
	
	private VivoCardDetected(BPDriverDevice source,String serialNumber) {
		super(source);
		this.serialNumber=serialNumber;		
	}

	public boolean isLocalReader() {
		return true;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}

	public SerialNumberType getSerialNumberType() {
		return SerialNumberType.RFIDCard;
	}
	
	
}
