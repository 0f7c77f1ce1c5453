/*
 * 101-byte 0xaa frame with command 0x09 and an extra wait of 70, carrying a time byte at index 3
 * and text lines from index 4 on.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.io.OutputStream;

import name.quarovo.bart.util.lang.BitsAndBytes;

class TxFrameTT09 extends TxFrame {
	
	public TxFrameTT09(AcateExtendedBus owner, OutputStream outputStream) {
		super(owner, outputStream);
		
		frame = new byte[101];
		
		extraWaitTime = 70;
		
		//	Procedury specyficzna dla wersji
		frame[0] = (byte)0xaa;
		frame[2] = (byte)0x09;
	}
	
	public void setTime(int time) {
		frame[3] = BitsAndBytes.castIntToByte(time);
	}
	
	/**
	 * Each line takes 16 bytes: a length byte of 15, then 15 characters padded with spaces. Six
	 * lines fill bytes 4 to 99.
	 */
	public void setLines(String[] lines) {
		int j = 4;
		for (String s : lines) {
			frame[j++] = (byte)15;
			for (int i=0; i<15; i++) {
				if (s.length() > i) {
					frame[j++] = (byte)s.charAt(i);
				} else {
					frame[j++] = (byte)' ';
				}
			}
		}
	}
	
}
