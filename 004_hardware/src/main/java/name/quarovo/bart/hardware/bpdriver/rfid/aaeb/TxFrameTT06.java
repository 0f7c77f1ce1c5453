/*
 * Parameterless 4-byte 0xaa frame holding only command 0x06 in byte 2, with an extra wait of 20.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.io.OutputStream;

class TxFrameTT06 extends TxFrame {
	
	public TxFrameTT06(AcateExtendedBus owner, OutputStream outputStream) {
		super(owner, outputStream);
		
		frame = new byte[4];
		
		extraWaitTime = 20;
		
		//	Procedury specyficzna dla wersji
		frame[0] = (byte)0xaa;
		frame[2] = (byte)0x06;
	}
	
}
