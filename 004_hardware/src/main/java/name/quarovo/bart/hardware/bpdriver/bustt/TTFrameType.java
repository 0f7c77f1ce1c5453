/*
 * Lists the frame layouts of the TT bus; each constant carries the start byte that TTFrame writes
 * first and expects first in replies.
 */
package name.quarovo.bart.hardware.bpdriver.bustt;

/**
 * Frame layouts spoken on the TT bus, named by their start byte.
 */
public enum TTFrameType {
	/**
	 * 0xAA, device address, payload, CRC-8 v1 over address and payload: the frame of the TT
	 * devices on the Acate bus (rfid.aaeb.TxFrameTT05..TT09), used both ways.
	 */
	Frame1((byte)0xAA);

	final byte startByte;

	private TTFrameType(byte startByte) {
		this.startByte = startByte;
	}
}
