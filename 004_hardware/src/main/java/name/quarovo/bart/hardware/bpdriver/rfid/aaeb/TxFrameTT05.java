/*
 * Fixed 20-byte 0xaa frame with command 0x05 and an extra wait of 20, carrying a line number in
 * byte 3 and 15 text characters in bytes 4 to 18.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.io.OutputStream;

class TxFrameTT05 extends TxFrame {
	
	public TxFrameTT05(AcateExtendedBus owner, OutputStream outputStream) {
		super(owner, outputStream);
		
		frame = new byte[20];
		
		extraWaitTime = 20;
		
		//	Procedury specyficzna dla wersji
		frame[0] = (byte)0xaa;
		frame[2] = (byte)0x05;
	}
	
	public void setLineNo(int lineNo) {
		frame[3] = (byte)lineNo;
	}
	
	public void setLineText(String text) {
		for (int i=0; i<15; i++) {
			if (text.length() > i) {
				// Each char is cut to its low 8 bits. Shorter text is padded with spaces and
				// longer text is cut at 15.
				frame[i + 4] = (byte)text.charAt(i);
			} else {
				frame[i + 4] = (byte)' ';
			}
		}
	}
	
}
