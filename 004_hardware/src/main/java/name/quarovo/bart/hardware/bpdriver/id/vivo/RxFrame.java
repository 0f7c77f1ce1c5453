/*
 * Reads and checks one fixed 12-byte frame from the reader's stream, and renders its eight payload
 * bytes, indices 2 to 9, as dash-separated hex text.
 */
package name.quarovo.bart.hardware.bpdriver.id.vivo;

import java.io.IOException;
import java.io.InputStream;

import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.lang.BitsAndBytes;

class RxFrame {

	private byte frame[] = new byte[12];

	public RxFrame() {
	}

	RxFrame(byte frame[]) {
		this.frame = frame;
	}

	
	/**
	 * Refuses to read unless all 12 bytes are already buffered, so it never waits for data; a
	 * short read or a failed check throws.
	 */
	public static RxFrame readRxFrame(InputStream inputStream) throws IOException {
		if (inputStream.available() < 12)
			throw new IOException("avaiable<12");
		RxFrame retVal = new RxFrame();
		if(inputStream.read(retVal.frame,0,12)!=12)
			throw new IOException("incomplete frame");
		if(!retVal.checkCRC())
			throw new IOException("invalid CRC");
		return retVal;
	}

	public boolean checkCRC() {
		if(frame[0]!=0x00 || frame[1]!=0x21 || frame[11]!=0x0d)
			return false;
		// The checksum starts at 0xff and XORs in bytes 2 to 9; if all eight are zero it stays
		// 0xff, which byte 10 must then match.
		int crc=0xff;
		for(int i=2;i<10;i++)
			crc = crc ^ BitsAndBytes.promoteByteToInt( frame[i] );
		return BitsAndBytes.castIntToByte(crc)==frame[10];		
	}
	
	public String toString() {
		String retVal = ToString.byteToHexString(frame[2]);
		for(int i=3;i<10;i++)
			retVal = retVal + "-" + ToString.byteToHexString(frame[i]); 
		return retVal;
	}


}
