/*
 * Reads a 6-byte reply whose bytes 3 and 4 give a device type code and a software version, each as
 * 0 to 255.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import java.io.InputStream;

import name.quarovo.bart.util.lang.BitsAndBytes;

class RxFrameTT08 extends RxFrame {

	public RxFrameTT08(AcateExtendedBus owner, InputStream inputStream) {
		super(owner, inputStream);
		frame = new byte[6];
	}
	public int getDeviceTypeCode()
	{
		return BitsAndBytes.promoteByteToInt(frame[3]);
	}
	public int getSoftwareVersionCode()
	{
		return BitsAndBytes.promoteByteToInt(frame[4]);
	}

}
