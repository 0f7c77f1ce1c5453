/*
 * Builds outgoing bus frames that begin with 0xaa: the inherited short frame, sized here to 5
 * bytes, and a private 9-byte long frame. Each short-frame command method writes a command code
 * into byte 2, or sets or clears flag bits there, and puts any parameter into byte 3.
 * DisplayLEDLong fills the long frame instead. sendFrameLong copies the device byte from frame[1],
 * adds a CRC and writes the long frame. Flag bits are ORed into byte 2, so they pile up until
 * cleanFrame is called between commands.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.io.IOException;
import java.io.OutputStream;

class TxFrameAA extends TxFrame {
	
	/**
	 * Long frame layout: 0 is the 0xaa start byte, 1 the device byte copied in at send, 2 to 7 the
	 * payload, and 8 the CRC.
	 */
	private byte[] frameLong = new byte[9];
	
	public TxFrameAA(AcateExtendedBus owner, OutputStream outputStream) {
		super(owner, outputStream);
		frame = new byte[5];
		frame[0] = (byte)0xaa;
		frameLong[0] = (byte)0xaa;
	}
	
	/**
	 * Byte 8 is zeroed first so that an old CRC does not seed the new one. Bytes 1 to 7 are then
	 * folded through getCRC8v1 in order, leaving out the start byte.
	 */
	private void calculateCRCLongFrame() {
		frameLong[8] = 0;
		for (int i=1; i<=7; i++)
			frameLong[8] = CRC.getCRC8v1(frameLong[i], frameLong[8]);
	}
	
	//	LCD Klaw - komenda uniwersalna
	public void lcdKlawUniqueNop() {
		frame[2] = 0x01;
	}
	
	public void lcdKlawUniqueGetState() {
		frame[2] = 0x02;
	}
	
	public void lcdKlawUniqueGetPin() {
		frame[2] = 0x03;
	}
	
	public void lcdKlawUniqueGetMileage() {
		frame[2] = 0x04;
	}
	
	public void lcdKlawUniqueTextLCD(byte number_text) {
		frame[2] = 0x05;
	// Byte 3 carries the number of the text to show.
	frame[3] = number_text;
	}
	
	public void lcdKlawUniqueModeText() {
		frame[2] = 0x06;
	}
	
	public void lcdKlawUniqueReset() {
		frame[2] = 0x07;
	}
	
	public void lcdKlawUniqueClearLCD() {
		frame[2] = 0x08;
	}
	
	//	wysterowanie wskaznika 4x7segmety
	public void DisplayLEDLong(byte numberDisplayLED, byte commaDisplayLED, long valueDisplayLED) {
		frameLong[2] = 0x02;
		frameLong[3] = numberDisplayLED;
		frameLong[4] = commaDisplayLED;
		// Only the low 24 bits of the value are sent, high byte first. For example, 0x012345
		// becomes 0x01, 0x23, 0x45, and any higher bits are dropped.
		frameLong[5] = (byte)(valueDisplayLED >> 16);
		frameLong[6] = (byte)(valueDisplayLED >>  8);
		frameLong[7] = (byte)valueDisplayLED;
	}
	
	//	TT Soft Panel - komendy uniwersalne
	public void ttSoftPanelGetState() {  //10000001
		// ORing keeps any buzzer or LED bits already set in byte 2; on a cleaned frame the result
		// is 0x81.
		frame[2] = safeByteOr(frame[2], (byte)0x80);
		frame[2] = safeByteOr(frame[2], (byte)0x01);
	}
	
	public void ttSoftPanelDisp(byte funcNo) {
		frame[2] = safeByteOr(frame[2], (byte)0x80);
		frame[2] = safeByteOr(frame[2], (byte)0x02);
		frame[3] = funcNo;
	}
	
	//	TT Soft Gadula v 2.0 - komendy uniwersalne
	public void ttSoftGadula2GetState() {
		frame[2] = safeByteOr(frame[2], (byte)0x80);
		frame[2] = safeByteOr(frame[2], (byte)0x01);
	}
	
	public void ttSoftGadula2Open(byte funcNo) {
		frame[2] = safeByteOr(frame[2], (byte)0x80);
		frame[2] = safeByteOr(frame[2], (byte)0x02);
		frame[3] = funcNo;
	}

	/**
	 * Maps each byte to 0..255, ORs the two and casts back, so 0x80 | 0x01 gives 129, which is
	 * stored as (byte)0x81.
	 */
	private byte safeByteOr(byte b1, byte b2) {
		int unsigned1, unsigned2;
		if (b1 < 0) unsigned1 = b1 + 256;
		else unsigned1 = b1;
		if (b2 < 0) unsigned2 = b2 + 256;
		else unsigned2 = b2;
		return (byte)(unsigned1 | unsigned2);
	}
	
	/**
	 * Clears in b1 every bit set in b2; for example, 0xF0 and-not 0x40 gives 0xB0.
	 */
	private byte safeByteAndNot(byte b1, byte b2) {
		int unsigned1, unsigned2;
		if (b1 < 0) unsigned1 = b1 + 256;
		else unsigned1 = b1;
		if (b2 < 0) unsigned2 = b2 + 256;
		else unsigned2 = b2;
		return (byte)(unsigned1 & ~unsigned2);
	}
	
	// AmartLock - komendy uniwersalne
	public void amartLockGetState() {
		// Unlike the ttSoft variants, these commands leave bit 0x80 clear.
		frame[2] = safeByteOr(frame[2], (byte)0x01);
	}
	
	public void amartLockOpen(byte time) {
		frame[2] = safeByteOr(frame[2], (byte)0x02);
		frame[3] = time;
	}
	
	//	TT SoftAmartLock v2.0 - komendy uniwersalne
	public void ttSoftAmartLockGetState() {
		frame[2] = safeByteOr(frame[2], (byte)0x80);
		frame[2] = safeByteOr(frame[2], (byte)0x01);
	}
	
	public void ttSoftAmartLockRelayShort() {
		frame[2] = safeByteOr(frame[2], (byte)0x80);
		frame[2] = safeByteOr(frame[2], (byte)0x04);
		frame[3] = (byte)0x01;
	}
	
	public void ttSoftAmartLockRelayOpen() {
		frame[2] = safeByteOr(frame[2], (byte)0x80);
		frame[2] = safeByteOr(frame[2], (byte)0x04);
		frame[3] = (byte)0x00;
	}
	
	//	komenda wspolna
	public void ttSoftMarkAs() {
		frame[2] = safeByteOr(frame[2], (byte)0x80);
	}
	
	public void amartLockTurnOnBuzzer() {
		// The buzzer and LED flags share byte 2 with the command bits, and each can be set or
		// cleared without touching the others.
		frame[2] = safeByteOr(frame[2], (byte)0x40);
	}

	public void amartLockTurnOffBuzzer() {
		frame[2] = safeByteAndNot(frame[2], (byte)0x40);
	}

	public void amartLockTurnOnRedLED() {
		frame[2] = safeByteOr(frame[2], (byte)0x20);
	}

	public void amartLockTurnOffRedLED() {
		frame[2] = safeByteAndNot(frame[2], (byte)0x20);
	}

	public void amartLockTurnOnGreenLED() {
		frame[2] = safeByteOr(frame[2], (byte)0x10);
	}

	public void amartLockTurnOffGreenLED() {
		frame[2] = safeByteAndNot(frame[2], (byte)0x10);
	}
	
	//	Procedury uniwersalne
	public void cleanFrame() {
		// Byte 0 keeps its 0xaa start byte and byte 4 is not touched.
		frame[1] = 0;
		frame[2] = 0;
		frame[3] = 0;
	}
	
	public void cleanFrameLong() {
		// Byte 0 keeps 0xaa; byte 8 is not cleared because sendFrameLong recomputes it.
		frameLong[1] = 0;
		frameLong[2] = 0;
		frameLong[3] = 0;
		frameLong[4] = 0;
		frameLong[5] = 0;
		frameLong[6] = 0;
		frameLong[7] = 0;
	}
	
	public void sendFrameLong() {
		// The long frame goes to the device id set by setDeviceId.
		frameLong[1] = frame[1];
		// The CRC must come after the copy because it covers byte 1.
		calculateCRCLongFrame();
                try {
			outputStream.write(frameLong);
			// Reached only if the write did not throw; on an IOException the error is swallowed
			// and lastDeviceId keeps its old value.
			owner.lastDeviceId = this.getDeviceID();
		} catch (IOException ex) {
		}
		try {
			// Pauses one millisecond per byte, nine in all, and ignores any interruption.
			Thread.sleep(frameLong.length);
		} catch (InterruptedException ie) {
		}
	}
}
