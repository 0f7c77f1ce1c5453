/*
 * Parameterless 4-byte 0xaa frame holding only command 0x08 in byte 2, with a shorter extra wait
 * of 10.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.io.OutputStream;

class TxFrameTT08 extends TxFrame {
	
	public TxFrameTT08(AcateExtendedBus owner, OutputStream outputStream) {
		super(owner, outputStream);
		
		frame = new byte[4];
		
		extraWaitTime = 10;
		
		//	Procedury specyficzna dla wersji
		frame[0] = (byte)0xaa;
		frame[2] = (byte)0x08;
	}
	
}
