/*
 * Sends a fixed three-byte frame followed by its XOR checksum to a serial device on COM14 at
 * 115200 baud, 8N1, with no flow control. It does this 100 times and prints whatever bytes have
 * arrived 100 ms after each send.
 */
package name.quarovo.bart.hardware.bpdriver.bustt;

import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;

import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.ToString;

public class SL015M {

	public static void main(String[] args) throws Exception{
		
		SerialPort serialPort = PortEnumerator.getSerialPort("COM14");
		
		serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		
		OutputStream outputStream = serialPort.getOutputStream();
		InputStream inputStream = serialPort.getInputStream();
		int counter=100;
		while(counter-->0){
			byte[] frame = new byte[] {(byte)0xBA,  0x02,  0x01};
			outputStream.write(frame);
			outputStream.write(new byte[]{calcCrc(frame)});
			Thread.sleep(100);
			// Only the bytes already available are read, so a reply that arrives late is printed
			// with the next iteration.
			frame = new byte[inputStream.available()];
			inputStream.read(frame);
			System.out.println(ToString.byteArrayToString(frame));
		}
		serialPort.close();
		
	}

	/**
	 * XOR of all bytes in the frame. For example, the bytes 0x01 and 0x02 give 0x03.
	 */
	private static byte calcCrc(byte[] frame) {
		byte retVal=0;
		for(int i=0;i<frame.length;i++)retVal^=frame[i];
		return retVal;
	}

}
