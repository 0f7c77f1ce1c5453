/*
 * Event that snapshots a gas pump when it is constructed. State, active hose, last hose, last hose
 * price and delivered volume are copied from the source, so later changes on the pump do not alter
 * an event already posted. Subclasses add their own data the same way, and toString appends every
 * snapshot field to the base event's text.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

/**
 * Klasa reprezentjąca zdarzenia wysyłane przez urządzenie typu pompa paliw.
 */
public class GasPumpEvent extends BPDriverEvent{

	private int activeHoseId = 0;

	private int lastHoseId = 0;

	private double lastHosePrice = 0;

	private double deliveredVolume = 0;
	
	private GasPumpState pumpState;

	public GasPumpEvent(GasPump source) {
		super(source);

		pumpState = source.getPumpState();
		activeHoseId = source.getActiveHose();
		lastHoseId = source.getLastHoseNumber();
		lastHosePrice = source.getLastHosePrice();
		deliveredVolume = source.getDeliveredVolume();
	}

	/**
	 * @return the activeHoseId
	 */
	public int getActiveHoseId() {
		return activeHoseId;
	}

	/**
	 * @return the lastHoseId
	 */
	public int getLastHoseId() {
		return lastHoseId;
	}

	public double getDeliveredVolume() {
		return deliveredVolume;
	}

	public GasPumpState getPumpState() {
		return pumpState;
	}
	
	public double getLastHosePrice() {
		return lastHosePrice;
	}


	@Override
	public String toString() {
		String retVal = super.toString() + " [";
		retVal += " activeHoseId:" + activeHoseId;
		retVal += " lastHoseId:" + lastHoseId;
		retVal += " lastHosePrice:" + lastHosePrice;
		retVal += " deliveredVolume:" + deliveredVolume;
		retVal += " pumpState:" + pumpState;
		retVal += " ]";
		return retVal;
	}

}
