/*
 * Driver for a Mifare desktop reader on a serial port that is both a bus and its only device.
 * Configuration elements become instances that open and set up the port and register with
 * BPDriverBusHolder. run then identifies the reader, switches it on and enters pollLoop, which
 * tracks the card lying on it in cardSerial and cardType. Every exchange goes through talk, which
 * frames a command, sends it and checks the reply. The synchronized methods and block let only one
 * exchange sequence use the port at a time. terminate ends the loop, after which run posts the
 * drop event and closes the port.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0002;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.MifareException;
import name.quarovo.bart.hardware.bpdriver.rfid.MifareReader;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TTD-0002-01: MIFARE desktop reader on one serial port (9600 8N1), a bus that is its own device
 * at busName:number, the number read from the reader. A background loop polls for a card and
 * posts a detected or removed event when the card on the reader changes; the LED is lit while a
 * card lies on it.
 * <p>
 * Frames (no escaping): request 0x0A, 0xFF, length, command high byte, command low byte, data,
 * checksum; the length counts the two command bytes, the data and the checksum. Reply 0x0B, 0xFF,
 * length, status, payload, checksum; the length counts the status, the payload and the checksum.
 * The checksum makes all bytes of the frame add up to 0 mod 256. Commands: request 0x0102 (mode;
 * reply card type, 2 bytes), anticollision 0x0202 (reply 4-byte serial), select 0x0302 (serial;
 * reply size), authenticate 0x0702 (key type 0x60/0x61, block, 6-byte key), read
 * 0x0802 (block; reply 16 bytes), write 0x0902 (block, 16 bytes), Ultralight select 0x1202 (reply
 * 7-byte serial), device number 0x0301 (reply 2 bytes, big-endian), beep 0x0601 (time in 10 ms),
 * LED 0x0701 (0 off, 1 on), init type 0x0801 ('A'), antenna 0x0C01 (0 off, 1 on).
 */
public class TTDevice0002 implements BPDriverBus, MifareReader {
	private static final Logger LOG = BartLogger.getLogger(TTDevice0002.class);
	/**
	 * Name of these bus elements in the BPDriver configuration, also used as the usage prefix in
	 * main.
	 */
	public static final String CONFIG_KEY = TTDevice0002.class.getSimpleName();
	private final String busName;
	/**
	 * Set from the reader's reply in run; it stays 0 until then, so the address reads busName:0
	 * before detection.
	 */
	private int deviceNumber;
	private SerialPort serialPort;

	/**
	 * Only loadConfiguration builds instances, and the constructor registers the new bus itself,
	 * so no reference needs to be kept.
	 */
	private TTDevice0002(Element busConf) throws BartException {
		this.busName = busConf.getAttribute("name");
		try {
			serialPort = PortEnumerator.getSerialPort(busConf.getAttribute("serialPort"));
			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		} catch (Exception e1) {
			if (serialPort != null)
				serialPort.close();
			throw new BartException("Nie moge zainicjowac portu szeregowego: " + busConf.getAttribute("serialPort"), e1);
		}
		// Registration comes only after the port is set up, so an element that fails never reaches
		// the holder.
		BPDriverBusHolder.getInstance().addBus(this);
	}

	/**
	 * Only elements with load="true" are built. A bus that fails to open is logged and skipped.
	 */
	public static void loadConfiguration(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element busConf = (Element) elements.item(i);
			// Exact match with "true", so "TRUE" or a missing attribute, which reads as empty,
			// means not loaded.
			if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					new TTDevice0002(busConf);
				} catch (BartException e) {
					LOG.log(Level.WARNING, "Bus " + busConf.getAttribute("name") + " not started", e);
				}
			}
		}
	}

	/**
	 * "+NAME ComPort" adds a bus with that serial port, "-NAME" deletes it; the configuration is
	 * saved.
	 */
	public static void main(String[] args) throws Exception {
		if (args == null || args.length == 0) {
			System.out.println(CONFIG_KEY + " +NAME ComPort");
			System.out.println(CONFIG_KEY + " -NAME");
			return;
		}
		Element bpDriver = Configuration.getInstance().getElement("BPDriver");
		// "+" needs a port in args[1]; without it, main throws before saving.
		if (args[0].startsWith("+")) {
			Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, args[0].substring(1));
			busElement.setAttribute("serialPort", args[1]);
		}
		// An argument with neither sign changes nothing, but the configuration is still saved.
		if (args[0].startsWith("-"))
			ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
		Configuration.getInstance().saveConfiguration();
	}

	/** The card on the reader at the last poll, null when none. */
	private byte[] cardSerial;
	/**
	 * Type of the card held in cardSerial; it is read only while cardSerial is set.
	 */
	private RFIDCardType cardType;

	/**
	 * Polls about every 50 ms until terminate. The removal of a card is posted before the
	 * detection of the card that replaced it.
	 */
	private void pollLoop() throws IOException {
		// The sleep happens outside the lock, which gives readBlock, writeBlock and beep room to
		// run between rounds. Each round's exchanges then run under the object's lock, so their
		// frames do not interleave.
		while (!pleaseTerminate) {
			sleep(50);
			synchronized (this) {
				RFIDCardType type = null;
				byte[] serial = null;
				// No tag leaves type and serial null, meaning no card; any other status error
				// leaves the loop and ends run.
				try {
					type = rfRequest();
					serial = rfSelectCard(type);
				} catch (StatusException e) {
					if (e.status != ERR_NO_TAG)
						throw e;
				}
				// Arrays.equals with a null serial is false, so an empty reader removes the stored
				// card, and so does a different serial.
				if (cardSerial != null && !Arrays.equals(serial, cardSerial)) {
					BPDriverBusHolder.getInstance().postEvent(new TTDevice0002CardRemoved(this, cardType, cardSerial));
					rfLight((byte) 0);
					cardSerial = null;
				}
				// cardSerial is null here after start, after an empty round or after the removal
				// above; an unchanged card skips both blocks.
				if (serial != null && cardSerial == null) {
					cardSerial = serial;
					cardType = type;
					BPDriverBusHolder.getInstance().postEvent(new TTDevice0002CardDetected(this, type, serial));
					// The LED is switched after the event is posted; a failure here ends the loop,
					// and the event has already been posted.
					rfLight((byte) 1);
				}
			}
		}
	}

	/**
	 * Wakes every card in the field; Ultralight cards report MifareUltralight, all others are
	 * read as Mifare classic.
	 */
	private RFIDCardType rfRequest() throws IOException {
		// The two reply bytes form a big-endian code; for example, 0x44 0x00 gives 0x4400, the
		// Ultralight code.
		byte[] type = talk(0x0102, REQ_ALL);
		int cardType = (BitsAndBytes.promoteByteToInt(type[0]) << 8) + BitsAndBytes.promoteByteToInt(type[1]);
		return cardType == CARD_TYPE_Ultra_light ? RFIDCardType.MifareUltralight : RFIDCardType.Mifare1K;
	}

	/**
	 * Classic cards give their serial by anticollision and are then selected; Ultralight cards
	 * are selected by their own command.
	 */
	private byte[] rfSelectCard(RFIDCardType type) throws IOException {
		if (type == RFIDCardType.MifareUltralight)
			return talk(0x1202);
		// The anticollision serial is also the argument to select, and the select reply is
		// dropped.
		byte[] serial = talk(0x0202);
		talk(0x0302, serial);
		return serial;
	}

	private void rfLight(byte on) throws IOException {
		talk(0x0701, on);
	}

	/**
	 * Selects the card on the reader and authenticates the block's sector with the key.
	 */
	private void authenticate(ClassicKeyType keyType, byte[] key, int block) throws IOException {
		// A new request and select come before each authentication, so the card must still be on
		// the reader; without it, the no-tag status is thrown.
		rfSelectCard(rfRequest());
		byte[] frame = new byte[8];
		// Frame layout: key type byte, block number, then the first 6 key bytes. A key shorter
		// than 6 bytes makes arraycopy throw.
		frame[0] = keyType == ClassicKeyType.KeyA ? KEY_TYPE_A : KEY_TYPE_B;
		frame[1] = BitsAndBytes.castIntToByte(block);
		System.arraycopy(key, 0, frame, 2, 6);
		talk(0x0702, frame);
	}

	public synchronized byte[] readBlock(ClassicKeyType keyType, byte[] key, int block) throws MifareException {
		try {
			authenticate(keyType, key, block);
			// Any IOException, including a status error, becomes a MifareException that holds the
			// block number and the message.
			return talk(0x0802, BitsAndBytes.castIntToByte(block));
		} catch (IOException e) {
			throw new MifareException("Read of block " + block + " failed: " + e.getMessage());
		}
	}

	public synchronized void writeBlock(ClassicKeyType keyType, byte[] key, int block, byte[] data) throws MifareException {
		try {
			authenticate(keyType, key, block);
			// Block number, then exactly 16 data bytes; any bytes past 16 in data are ignored.
			byte[] frame = new byte[17];
			frame[0] = BitsAndBytes.castIntToByte(block);
			System.arraycopy(data, 0, frame, 1, 16);
			talk(0x0902, frame);
		} catch (IOException e) {
			throw new MifareException("Write of block " + block + " failed: " + e.getMessage());
		}
	}

	/**
	 * A 100 ms beep; a failure is only logged.
	 */
	public synchronized void beep() {
		try {
			// The time is 10 units of 10 ms.
			talk(0x0601, (byte) 10);
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Beep failed", e);
		}
	}

	@SuppressWarnings("serial")
	private static class StatusException extends IOException {
		final int status;

		public StatusException(int status) {
			// An unknown code gets a generic message; for example, 0x10 gives "Status 16".
			super(errorCodes.containsKey(status) ? errorCodes.get(status) : "Status " + status);
			this.status = status;
		}
	}

	/**
	 * An interrupt only cuts the sleep short, and the caller carries on.
	 */
	private static void sleep(long timeout) {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Reads n bytes, waiting up to about 1000 ms for them.
	 */
	private byte[] read(int n) throws IOException {
		InputStream input = serialPort.getInputStream();
		byte[] retVal = new byte[n];
		// The deadline covers all n bytes together, not each byte.
		long end = System.currentTimeMillis() + 1000;
		for (int off = 0; off < n;) {
			// Reading only when bytes are available keeps the loop able to check the deadline;
			// otherwise it waits 1 ms and checks again.
			if (input.available() > 0) {
				int r = input.read(retVal, off, n - off);
				if (r < 0)
					throw new IOException("EOS");
				off += r;
			} else if (System.currentTimeMillis() > end) {
				throw new IOException("Timeout");
			} else {
				sleep(1);
			}
		}
		return retVal;
	}

	/**
	 * Sends one request and returns the reply's payload; a status other than ERR_NONE throws a
	 * StatusException.
	 */
	private byte[] talk(int command, byte... data) throws IOException {
		// Five header bytes, then the data, then the checksum. For example, talk(0x0601, 10)
		// builds 0A FF 04 06 01 0A E2: length 4 is 2 command bytes + 1 data byte + 1 checksum, and
		// 286 + 0xE2 = 512 ≡ 0 mod 256.
		byte[] packet = new byte[data.length + 6];
		packet[0] = 0x0A;
		packet[1] = BitsAndBytes.castIntToByte(0xff);
		packet[2] = BitsAndBytes.castIntToByte(data.length + 3);
		packet[3] = BitsAndBytes.extractByte(command, 1);
		packet[4] = BitsAndBytes.extractByte(command, 0);
		System.arraycopy(data, 0, packet, 5, data.length);
		packet[packet.length - 1] = checksum(packet, packet.length - 1);
		InputStream input = serialPort.getInputStream();
		while (input.available() > 0)
			input.read();// drop what is left of an earlier, broken reply
		OutputStream output = serialPort.getOutputStream();
		output.write(packet);
		output.flush();

		// Preamble, a second byte and the length; only the preamble is checked.
		byte[] header = read(3);
		if (header[0] != 0x0B)
			throw new IOException("Invalid preamble");
		int length = BitsAndBytes.promoteByteToInt(header[2]);
		// A reply must hold at least the status and the checksum, so a length below 2 is rejected.
		if (length < 2)
			throw new IOException("Invalid length");
		// The whole frame is rebuilt so that the checksum test covers the header too.
		byte[] frame = new byte[length + 3];
		System.arraycopy(header, 0, frame, 0, 3);
		System.arraycopy(read(length), 0, frame, 3, length);
		// The sum of all bytes, checksum included, must be 0 mod 256.
		if (checksum(frame, frame.length) != 0)
			throw new IOException("Invalid checksum");
		int status = BitsAndBytes.promoteByteToInt(frame[3]);
		if (status != ERR_NONE)
			throw new StatusException(status);
		// The payload lies between the status and the checksum; a length of 2 gives an empty
		// array.
		return Arrays.copyOfRange(frame, 4, frame.length - 1);
	}

	/**
	 * Two's complement of the sum of the first n bytes; over a whole frame it gives 0.
	 */
	private static byte checksum(byte[] frame, int n) {
		int sum = 0;
		for (int i = 0; i < n; i++)
			sum += BitsAndBytes.promoteByteToInt(frame[i]);
		// For example, bytes summing to 286 give -286, which is 0xE2 as a byte.
		return BitsAndBytes.castIntToByte(-sum);
	}

	/**
	 * Checked at the top of each poll round, so the loop ends within one round after terminate.
	 */
	private boolean pleaseTerminate = false;

	public void terminate() {
		pleaseTerminate = true;
	}

	/**
	 * Set last in run's finally block, after the port is closed.
	 */
	private boolean terminated = false;

	public boolean isTerminated() {
		return terminated;
	}

	/**
	 * Reads the device number, sets the reader up and polls. The drop event is posted only when
	 * the reader was detected; the port is always closed.
	 */
	public void run() {
		boolean detected = false;
		try {
			// The two reply bytes form a big-endian number; for example, 0x01 0x2C gives device
			// number 300.
			byte[] number = talk(0x0301);
			deviceNumber = BitsAndBytes.buildInt((byte) 0, (byte) 0, number[0], number[1]);
			// Type A init and antenna on both come before detection is posted; a failure in either
			// skips detection and polling.
			talk(0x0801, (byte) 'A');
			talk(0x0C01, ANTENNA_ON);
			BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(this));
			detected = true;
			// Returns only after terminate, and the antenna is then switched off; an exception
			// from polling skips that step.
			pollLoop();
			talk(0x0C01, ANTENNA_OFF);
		} catch (Exception e) {
			// Any exception, checked or not, ends the driver here and is only logged.
			LOG.log(Level.WARNING, "Unhandled excepition inside driver loop", e);
		} finally {
			if (detected)
				BPDriverBusHolder.getInstance().postEvent(DeviceDropEvent.generate(this));
			// The port is closed on every path, including a failed start.
			serialPort.close();
			terminated = true;
		}
	}

	public int compareTo(BPDriverDevice o) {
		return this.getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	public String getBusInfo() {
		return CONFIG_KEY + " @ " + serialPort.getName();
	}

	public String getDeviceDescription() {
		return "TTD-0002-01: MIFARE desktop reader";
	}

	public String getDeviceInfo() {
		return getDeviceAddress() + " @ " + getBusInfo();
	}

	public String getBusName() {
		return busName;
	}

	public String getDeviceAddress() {
		// For example, bus DESK with number 300 gives "DESK:300".
		return busName + ':' + deviceNumber;
	}

	private static final byte ANTENNA_OFF = 00;
	private static final byte ANTENNA_ON = 01;
	private static final byte REQ_ALL = 0x52;
	private static final int CARD_TYPE_Ultra_light = 0x4400;
	private static final byte KEY_TYPE_A = 0x60;
	private static final byte KEY_TYPE_B = 0x61;

	/**
	 * Maps the reply status byte to the exception message.
	 */
	private static final Map<Integer, String> errorCodes = new HashMap<Integer, String>();

	/**
	 * ERR_NONE marks success in talk, ERR_NO_TAG counts as no card in pollLoop, and the others
	 * only supply messages.
	 */
	private static final int ERR_NONE = 0x00;
	private static final int ERR_GENERAL_ERR = 0x01;
	private static final int ERR_NO_TAG = 0x04;
	private static final int ERR_READ_FAILED = 0x05;
	private static final int ERR_WRITE_FAILED = 0x06;
	private static final int ERR_CMD_ERR = 0xFE;
	static {
		errorCodes.put(ERR_GENERAL_ERR, "General mistake");
		errorCodes.put(ERR_NO_TAG, "No tag");
		errorCodes.put(ERR_READ_FAILED, "Fail to read tag");
		errorCodes.put(ERR_WRITE_FAILED, "Fail to write tag");
		errorCodes.put(ERR_CMD_ERR, "Non supported command or parameter, exceed the range");
	}
}
