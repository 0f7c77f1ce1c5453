package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * Holds the mileage text and a MileageStatus. The field and getter keep the name pinStatus.
 */
public class AcateReadMileageEvent extends AcateEvent {

	public static enum MileageStatus {
		Valid, NoNew, Error, Timeout
	};

	private String mileage;
	private MileageStatus pinStatus;

	public AcateReadMileageEvent(BPDriverDevice source, String mileage,
			MileageStatus pinStatus) {
		super(source);
		this.mileage = mileage;
		this.pinStatus = pinStatus;
	}

	public String getMileage() {
		return mileage;
	}

	public MileageStatus getPinStatus() {
		return pinStatus;
	}
	
}
