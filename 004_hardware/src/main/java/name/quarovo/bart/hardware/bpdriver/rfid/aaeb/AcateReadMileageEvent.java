package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * Holds the mileage text and a MileageStatus. The getter keeps the name getPinStatus.
 */
public class AcateReadMileageEvent extends AcateEvent {

	public static enum MileageStatus {
		Valid, NoNew, Error, Timeout
	};

	private String mileage;
	private MileageStatus mileageStatus;

	public AcateReadMileageEvent(BPDriverDevice source, String mileage,
			MileageStatus mileageStatus) {
		super(source);
		this.mileage = mileage;
		this.mileageStatus = mileageStatus;
	}

	public String getMileage() {
		return mileage;
	}

	public MileageStatus getPinStatus() {
		return mileageStatus;
	}
	
}
