package name.quarovo.bart.hardware.bpdriver.gaspump.pumalan;

import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;

/**
 * Helper class for PumaLan driver. Struct-like class representing single pump
 * controler.
 */
class PumpComputer {
	/**
	 * Gas pump current state.
	 */
	GasPumpState pumpState = GasPumpState.Idle;

	/**
	 * Gas pump previous state.
	 */
	GasPumpState prevPumpState = null;

	/**
	 * Default price for this gas pump.
	 */
	double defaultPrice;

	/**
	 * True if the PumaLan slave with this index is configured or was detected.
	 */
	boolean exists = false;

	/**
	 * Logical pump identifier.
	 */
	int logicId;

	/**
	 * Message counter for polling thread.
	 */
	byte nMsg = (byte) '0';

	/**
	 * PumaLan address of this PumaLan slave.
	 */
	byte addr;

	/**
	 * Protocol type reported by this PumaLan slave.
	 */
	byte protocolType;

	/**
	 * Set by the polling thread and cleared once reported by addEvents.
	 */
	boolean authorizationRequested;
	boolean endOfDelivery;

	/**
	 * End of delivery data.
	 */
	double deliveredVolume;
	double deliveredPrice;
	double deliveredAmount;
	char deliveredProduct;

	/**
	 * The counter starts at '0', then cycles '1'..'9', so '0' is used only for the first message.
	 * After '9' comes '1'.
	 */
	void incNMsg() {
		nMsg++;
		if (nMsg > (byte) '9')
			nMsg = (byte) '1';
	}
}
