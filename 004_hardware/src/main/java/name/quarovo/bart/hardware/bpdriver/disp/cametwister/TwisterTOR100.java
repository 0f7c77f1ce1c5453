/*
 * Sends the current local hour and minute to a serial-attached display, about every 100 ms. A bus
 * is built from an XML element (name and serialPort attributes), opens its port at 38400 baud 8N1
 * without flow control and registers with BPDriverBusHolder. Run loops until terminate() is
 * called, then closes the port and sets terminated. Payload lays out the time, buildFrame wraps it
 * with a length, an address and a checksum, and main edits the stored configuration.
 */
package name.quarovo.bart.hardware.bpdriver.disp.cametwister;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.util.Calendar;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TwisterTOR100 implements BPDriverBus, BPDriverDevice {

	public static final String CONFIG_KEY = TwisterTOR100.class.getSimpleName();
	private final String busName;
	private final Element busConf;
	private final SerialPort serialPort;
	/**
	 * Set by terminate() as a request; terminated becomes true only after run has left its loop
	 * and closed the port.
	 */
	private boolean pleaseTerminate = false;

	public TwisterTOR100(Element busConf) throws BartException {
		this.busConf = busConf;
		busName = busConf.getAttribute("name");

		serialPort = PortEnumerator.getSerialPort(busConf.getAttribute("serialPort"));
		try {
			serialPort.setSerialPortParams(38400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		} catch (UnsupportedCommOperationException e) {
			throw new BartException(e);
		}

		// Registration comes last, so an element whose port cannot be configured throws before the
		// bus is added.
		BPDriverBusHolder.getInstance().addBus(this);
	}

	public static void loadConfiguration(NodeList elements) {
		for (int i = 0; i < elements.getLength(); ++i) {
			final Element busConf = (Element) elements.item(i);
			// Only elements whose load attribute is exactly "true" are created; a BartException
			// from one element is dropped, so the rest still load.
			if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					new TwisterTOR100(busConf);
				} catch (BartException e) {
				}
			}
		}
	}
	private boolean terminated = false;

	public String getBusName() {
		return busName;
	}

	public void terminate() {
		pleaseTerminate = true;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public String getBusInfo() {
		return "";
	}

	public void run() {
		while (!pleaseTerminate) {
			try {
				final Calendar c = Calendar.getInstance();
				final int h = c.get(Calendar.HOUR_OF_DAY);
				final int m = c.get(Calendar.MINUTE);
				// Each pass reads the clock again, so the display follows a minute change within
				// about 100 ms; any exception from writing or sleeping is ignored and the loop
				// goes on.
				serialPort.getOutputStream().write(TwisterTOR100.buildFrame(0x40, TwisterTOR100.payload(h, m)));
				Thread.sleep(100);
			} catch (Exception ie) {
			}
		}
		serialPort.close();
		terminated = true;
	}

	@Override
	public String getDeviceAddress() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getDeviceDescription() {
		return "CAME Twister TOR100 display";
	}

	@Override
	public String getDeviceInfo() {
		return "N/A";
	}

	@Override
	public int compareTo(BPDriverDevice o) {
		return getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	public static void main(String[] args) throws Exception {
            
            if (args.length == 0) {
                System.out.println(CONFIG_KEY + " +NAME ComPort");
                System.out.println(CONFIG_KEY + " +NAME Host Port");
                System.out.println(CONFIG_KEY + " -NAME");
                System.out.println("Please see: http://docs.example/bpdriver");
                return;
            }

            Element bpDriver = ConfHelper.getBPDriverConfiguration();
            // add
            if (args[0].startsWith("+")) {
                // "+NAME" needs the port as args[1] and stores it as serialPort; after any
                // non-empty args, whatever args[0] starts with, the configuration is saved.
                String name = args[0].substring(1);
                final Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, name);
                busElement.setAttribute("serialPort", args[1]);
            }
            // delete
            if (args[0].startsWith("-")) {
                ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
            }
            // save
            Configuration.getInstance().saveConfiguration();
	}

	/**
	 * Fifteen bytes: 0xff, then the hour and the minute as two ASCII characters each at indices 1
	 * to 4, then fixed digit characters at 5 to 14.
	 */
	private static byte[] payload(int h, int m) {
		byte[] frame = new byte[15];
		frame[0] = (byte) 0xff;
		System.arraycopy(BitsAndBytes.byteToAscii(BitsAndBytes.castIntToByte(h)), 0, frame, 1, 2);
		System.arraycopy(BitsAndBytes.byteToAscii(BitsAndBytes.castIntToByte(m)), 0, frame, 3, 2);

		frame[5] = '0';
		frame[6] = '0';
		frame[7] = '0';

		frame[8] = '1';
		frame[9] = '1';
		frame[10] = '1';

		frame[11] = '0';
		frame[12] = '0';
		frame[13] = '0';
		frame[14] = '0';
		return frame;
	}

	private static byte[] buildFrame(int destAddr, byte[] payload) {
		// 8 header bytes, the payload, 4 checksum characters and the end byte; with the 15-byte
		// payload the frame is 28 bytes, its length written as ASCII at indices 1 to 4.
		byte[] frame = new byte[8 + payload.length + 4 + 1];
		frame[0] = 0x2;
		System.arraycopy(BitsAndBytes.byteToAscii(BitsAndBytes.extractByte(frame.length, 1)), 0, frame, 1, 2);
		System.arraycopy(BitsAndBytes.byteToAscii(BitsAndBytes.extractByte(frame.length, 0)), 0, frame, 3, 2);

		frame[5] = BitsAndBytes.castIntToByte(destAddr);
		frame[6] = (byte) 0x90;
		frame[7] = (byte) 0x80;

		System.arraycopy(payload, 0, frame, 8, payload.length);

		// The checksum covers bytes 0 to 22 of a 28-byte frame; its bytes at indices 1 and 0 land
		// as ASCII pairs at length-5 and length-3, before the closing 0x3.
		final int crc = crc(frame);
		System.arraycopy(BitsAndBytes.byteToAscii(BitsAndBytes.extractByte(crc, 1)), 0, frame, frame.length - 5, 2);
		System.arraycopy(BitsAndBytes.byteToAscii(BitsAndBytes.extractByte(crc, 0)), 0, frame, frame.length - 3, 2);
		frame[frame.length - 1] = 0x3;

		return frame;
	}

	/**
	 * Sums each byte before the last five, as promoted by promoteByteToInt, flips the low 16 bits
	 * and adds one. For a sum up to 0xffff, this gives 0x10000 minus the sum; e.g. a sum of 0x1234
	 * gives 0xEDCB + 1 = 0xEDCC, and 0x1234 + 0xEDCC = 0x10000.
	 */
	private static int crc(byte[] frame) {
		int crc = 0;
		for (int i = 0; i < frame.length - 5; i++) {
			crc += BitsAndBytes.promoteByteToInt(frame[i]);
		}
		crc = crc ^ 0xffff;
		crc++;
		return crc;
	}

	
}
