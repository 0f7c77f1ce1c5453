/*
 * Posted by TTDevice0006v02 when a poll reports a keypad time, pairing that time with the serial
 * text of the last card the same reader read.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.v02;

import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.TTDevice0006Event;

/**
 * After tanning was allowed, the time typed on the reader's keypad for the last card it read.
 */
public class TTDevice0006v02TanningTimeEntered extends TTDevice0006Event {
	/**
	 * Text from TTDevice0006CardDetected.getSerialNumber, or null if the reader had read no card
	 * yet.
	 */
	private final String cardSerialNumber;
	private final int time;

	public TTDevice0006v02TanningTimeEntered(TTDevice0006v02 source, String cardSerialNumber, int time) {
		super(source);
		this.cardSerialNumber = cardSerialNumber;
		this.time = time;
	}

	public String getCardSerialNumber() {
		return cardSerialNumber;
	}

	/**
	 * @return minutes
	 */
	public int getTime() {
		return time;
	}

	public String toString() {
		return super.toString() + " " + cardSerialNumber + " " + time + " min";
	}
}
