/*
 * 5-byte 0xaa frame with command 0x07 whose only parameter, byte 3, switches illumination: 1 for
 * on, 0 for off.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.io.OutputStream;

class TxFrameTT07 extends TxFrame {
	
	public TxFrameTT07(AcateExtendedBus owner, OutputStream outputStream) {
		super(owner, outputStream);
		
		frame = new byte[5];
		
		//	Procedury specyficzna dla wersji
		frame[0] = (byte)0xaa;
		frame[2] = (byte)0x07;
	}
	
	public void setIlumination(boolean on) {
		frame[3] = (byte)(on ? 1 : 0);
	}
	
}
