/*
 * Drives a UHF RFID reader over a serial port and reports tags entering and leaving its field as
 * bus events. Construction opens the port at 9600 baud, 8 data bits, no parity, and registers the
 * instance with BPDriverBusHolder. run then asks for the firmware version, posts a detected event,
 * and polls in fsmLoop until terminate sets a flag. Every exchange goes through talk: it frames a
 * command with a length byte and a checksum, and receive checks the reply frame, tests its status
 * against errorCodes and returns only the payload. cardsInField holds the tags seen on the
 * previous poll, so each poll posts only what changed.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0015;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDDevice;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TTDevice0015 implements BPDriverBus, RFIDDevice {
	private static final Logger LOG = BartLogger.getLogger(TTDevice0015.class);
	public static final String CONFIG_KEY = TTDevice0015.class.getSimpleName();
	/**
	 * Set only from the configuration element's name attribute; the port-name constructor leaves
	 * it null, which then shows as "null" in getDeviceAddress.
	 */
	private String busName;
	/**
	 * Nothing in this class assigns it, so it stays 0 and addresses read like "north:0".
	 */
	private int deviceNumber;
	private FiniteState finiteState;
	private SerialPort serialPort;

	@Override
	public int compareTo(BPDriverDevice o) {
		// Orders by the address string, so comparison is lexicographic: "bus:10" sorts before
		// "bus:9".
		return this.getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	@Override
	public String getBusInfo() {
		return "Wypełnić danymi";
	}

	@Override
	public String getDeviceDescription() {
		return "Czytnik UHF dalekiego zasięgu";
	}

	@Override
	public String getDeviceInfo() {
		return "Wypełnić danymi";
	}

	private static enum FiniteState {
		Idle
	}

	/**
	 * A failure to open or configure the port is wrapped in BartException before addBus runs, so a
	 * reader whose port failed is never registered with the bus holder.
	 */
	public TTDevice0015(String portName) throws BartException {
		try {
			initializeSerialPort(portName);
		} catch (Exception e1) {
			throw new BartException("Nie moge zainicjowac portu szeregowego: " + portName, e1);
		}
		BPDriverBusHolder.getInstance().addBus(this);
	}

	private TTDevice0015(Element busConf) throws BartException {
		// Both the bus name and the serial port name come from attributes of the bus element.
		this.busName = busConf.getAttribute("name");
		try {
			initializeSerialPort(busConf.getAttribute("serialPort"));
		} catch (Exception e1) {
			throw new BartException("Nie moge zainicjowac portu szeregowego: " + busConf.getAttribute("serialPort"), e1);
		}
		BPDriverBusHolder.getInstance().addBus(this);
	}

	/**
	 * Creates one reader for each element whose load attribute is exactly "true". The new object
	 * is not kept here because its constructor registers it with the bus holder. A BartException
	 * from one element is dropped, so the remaining elements still load.
	 */
	public static void loadConfiguration(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element busConf = (Element) elements.item(i);
			if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					new TTDevice0015(busConf);
				} catch (BartException e) {
				}
			}
		}
	}

	/**
	 * Polls roughly every 10 ms plus I/O time and returns normally only when pleaseTerminate is
	 * set; an IOException from any command ends the loop and propagates to run.
	 */
	private void fsmLoop() throws IOException {
		while (true) {
			sleep(10);
			if (pleaseTerminate)
				return;
			// The first byte of the identify reply is the tag count, and zero means the field is
			// empty.
			int counter = rfGen2MultiTagIdentification();
			if (counter > 0) {// 1+ card found
				Set<SerialNumber> currentIdentification = new HashSet<SerialNumber>();

				// The reply starts with a card count, followed by 14-byte records; each record
				// holds a 12-byte serial number, and the reply must hold at least 14 * count + 1
				// bytes or arraycopy throws.
				byte[] ids = talk(serialPort, 0x40, new byte[] { 0x08 });
				int cardCount = BitsAndBytes.promoteByteToInt(ids[0]);
				while (cardCount-- > 0) {
					byte[] serialNumber = new byte[12];
					// Records are read from last to first: with two cards, cardCount becomes 1 and
					// then 0, so bytes 17..28 are copied first and then bytes 3..14.
					System.arraycopy(ids, cardCount * 0x0E + 3, serialNumber, 0, 12);
					currentIdentification.add(new SerialNumber(serialNumber));
				}
				// Removals are posted before detections, and iterator.remove keeps the set
				// consistent while it is being walked.
				Iterator<SerialNumber> iterator = cardsInField.iterator();
				while (iterator.hasNext()) {
					SerialNumber sn = iterator.next();
					if (!currentIdentification.contains(sn)) {
						iterator.remove();
						BPDriverBusHolder.getInstance().postEvent(new TTDevice0015CardRemoved(this, RFIDCardType.EPCGen2, sn.sn));
					}
				}
				// Only serials that were absent on the previous poll raise a detected event, so a
				// tag that stays in the field is reported once.
				for (SerialNumber sn : currentIdentification)
					if (!cardsInField.contains(sn)) {
						cardsInField.add(sn);
						BPDriverBusHolder.getInstance().postEvent(new TTDevice0015CardDetected(this, RFIDCardType.EPCGen2, sn.sn));
					}
				talk(serialPort, 0x44);
			} else {// no cards
				// An empty poll drops every remembered tag, posting one removed event for each
				// before the set is cleared.
				for (SerialNumber sn : cardsInField) {
					BPDriverBusHolder.getInstance().postEvent(new TTDevice0015CardRemoved(this, RFIDCardType.EPCGen2, sn.sn));
				}
				cardsInField.clear();
			}
		}
	}

	private void initReader() throws IOException {
		// The query goes through talk, so a reader that does not answer within the receive timeout
		// throws here, and run never enters the polling loop.
		System.out.println("Detected model: " + rfGetModel());
		BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(this));
	}

	private void shutdownReader() throws IOException {
		BPDriverBusHolder.getInstance().postEvent(DeviceDropEvent.generate(this));
	}

	private void idleRequest() throws IOException {
	}

	private void backToIdle() {
	}

	private void selectClassic() throws IOException {
	}

	private String rfGetModel() throws IOException {
		byte[] id = talk(serialPort, CMD_Get_Firmware_Version, null);
		// Each byte is concatenated as a signed decimal, so bytes 2 and 5 give "2.5".
		return "" + id[0] + '.' + id[1];
	}

	private int rfGen2MultiTagIdentification() throws IOException {
		byte[] id = talk(serialPort, CMD_Gen2_Multi_Tag_Identify);
		return BitsAndBytes.promoteByteToInt(id[0]);
	}

	private int rfGetDeviceNumber() throws IOException {
		byte[] dId = talk(serialPort, 0x0301, null);
		// Only the first two reply bytes contribute; the two leading positions are fixed to zero.
		return BitsAndBytes.buildInt((byte) 0, (byte) 0, dId[0], dId[1]);
	}

	private void rfBeep(byte param) throws IOException {
		talk(serialPort, 0x0601, new byte[] { param });
	}

	private void rfLight(byte param) throws IOException {
		talk(serialPort, 0x0701, new byte[] { param });
	}

	private void rfInitType(byte param) throws IOException {
		talk(serialPort, 0x0801, new byte[] { param });
	}

	private void rfAntennaSta(byte param) throws IOException {
		talk(serialPort, 0x0C01, new byte[] { param });
	}

	private int rfRequest(byte mode) throws IOException {
		byte[] reply = talk(serialPort, 0x0102, new byte[] { mode });
		// Combines the first two reply bytes as high and low halves: 0x04 then 0x00 gives 0x0400,
		// the value of CARD_TYPE_Mifare_1k.
		return (BitsAndBytes.promoteByteToInt(reply[0]) << 8) + BitsAndBytes.promoteByteToInt(reply[1]);
	}

	private byte[] rfAnticoll() throws IOException {
		byte[] id = talk(serialPort, 0x0202, null);
		// Only the first four bytes are tested; a reply shorter than four bytes throws
		// ArrayIndexOutOfBoundsException instead.
		if (id[0] == id[1] && id[1] == id[2] && id[2] == id[3] && id[3] == 0)
			throw new StatusException("All bytes of serial number == 0");
		return id;
	}

	private byte rfSelect(byte[] serialNumber) throws IOException {
		return talk(serialPort, 0x0302, serialNumber)[0];
	}

	private void rfHalt() throws IOException {
		talk(serialPort, 0x0402, null);
	}

	private static byte KEY_TYPE_A = 0x60;
	private static byte KEY_TYPE_B = 0x61;

	/**
	 * type is meant to be KEY_TYPE_A or KEY_TYPE_B; key must hold at least six bytes, and exactly
	 * the first six are sent.
	 */
	private void rfM1Authentication2(byte type, byte blockAddress, byte[] key) throws IOException {
		byte[] frame = new byte[8];
		frame[0] = type;
		frame[1] = blockAddress;
		frame[2] = key[0];
		frame[3] = key[1];
		frame[4] = key[2];
		frame[5] = key[3];
		frame[6] = key[4];
		frame[7] = key[5];
		talk(serialPort, 0x0702, frame);
	}

	private byte[] rfM1Read(byte blockAddress) throws IOException {
		return talk(serialPort, 0x0802, new byte[] { blockAddress });
	}

	private void rfM1Write(byte blockAddress, byte[] data) throws IOException {
		// Exactly the first 16 bytes of data follow the block address: extra bytes are ignored,
		// and fewer than 16 throw.
		byte[] frame = new byte[17];
		frame[0] = blockAddress;
		for (int i = 0; i < 16; i++)
			frame[i + 1] = data[i];
		talk(serialPort, 0x0902, frame);
	}

	/**
	 * rfM1Decrement and rfM1Increment use the same five-byte layout: the block address, then the
	 * bytes extractByte returns for indices 0 to 3. Only the command code differs.
	 */
	private void rfM1Initval(byte blockAddress, int value) throws IOException {
		byte[] frame = new byte[5];
		frame[0] = blockAddress;
		frame[1] = BitsAndBytes.extractByte(value, 0);
		frame[2] = BitsAndBytes.extractByte(value, 1);
		frame[3] = BitsAndBytes.extractByte(value, 2);
		frame[4] = BitsAndBytes.extractByte(value, 3);
		talk(serialPort, 0x0A02, frame);
	}

	private void rfM1Decrement(byte blockAddress, int value) throws IOException {
		byte[] frame = new byte[5];
		frame[0] = blockAddress;
		frame[1] = BitsAndBytes.extractByte(value, 0);
		frame[2] = BitsAndBytes.extractByte(value, 1);
		frame[3] = BitsAndBytes.extractByte(value, 2);
		frame[4] = BitsAndBytes.extractByte(value, 3);
		talk(serialPort, 0x0C02, frame);
	}

	private void rfM1Increment(byte blockAddress, int value) throws IOException {
		byte[] frame = new byte[5];
		frame[0] = blockAddress;
		frame[1] = BitsAndBytes.extractByte(value, 0);
		frame[2] = BitsAndBytes.extractByte(value, 1);
		frame[3] = BitsAndBytes.extractByte(value, 2);
		frame[4] = BitsAndBytes.extractByte(value, 3);
		talk(serialPort, 0x0D02, frame);
	}

	private byte[] rfUlSelect() throws IOException {
		return talk(serialPort, 0x1202, null);
	}

	/**
	 * Sends the page address followed by the first four bytes of data.
	 */
	private void rfUlWrite(byte pageAddress, byte[] data) throws IOException {
		byte[] frame = new byte[5];
		frame[0] = pageAddress;
		frame[1] = data[0];
		frame[2] = data[1];
		frame[3] = data[2];
		frame[4] = data[3];
		talk(serialPort, 0x1302, frame);
	}

	@SuppressWarnings("serial")
	private static class StatusException extends IOException {

		public StatusException(String message) {
			super(message);
		}
	}

	private void initializeSerialPort(String portName) throws Exception {
		// Exceptions from the lookup or the parameter setting propagate as they are; both
		// constructors wrap them in BartException.
		serialPort = PortEnumerator.getSerialPort(portName);
		serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
	}

	/**
	 * Swallows InterruptedException, so an interrupt neither stops the caller nor stays set on the
	 * thread; stopping the loop depends on pleaseTerminate.
	 */
	private static void sleep(long timeout) {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * timeout counts 1 ms sleeps, so 1000 allows at least about a second. The method returns as
	 * soon as available() reaches minBytes and throws "Timeout" once that allowance is used up.
	 */
	private static void waitForData(InputStream input, long timeout, int minBytes) throws IOException {
		if (input.available() >= minBytes)
			return;
		do {
			if (timeout-- <= 0)
				throw new IOException("Timeout");
			sleep(1);
		} while (input.available() < minBytes);
	}

	private static void send(SerialPort serialPort, byte[] frame) throws IOException {
		OutputStream outputStream = serialPort.getOutputStream();

		outputStream.write(frame);
		// The checksum byte goes after the frame and is computed over all of it.
		outputStream.write(calcCrc(frame));
	}

	private static byte read(InputStream input) throws IOException {
		int b = input.read();
		if (b == -1)
			throw new IOException("EOS");
		// A 0xAA byte must be followed by 0x00, which is consumed and discarded; any other
		// following byte, including -1 at end of stream, throws.
		if (b == 0xaa && input.read() != 0) {// with escape
			throw new IOException("Illegal escape");
		}
		return (byte) b;
	}

	private static byte[] read(InputStream input, int counter) throws IOException {
		byte[] retVal = new byte[counter];
		while (counter-- > 0)
			retVal[retVal.length - counter - 1] = read(input);
		return retVal;
	}

	private static byte[] receive(SerialPort serialPort) throws IOException {
		InputStream inputStream = serialPort.getInputStream();

		// Waits up to about a second for the three header bytes, then about 100 ms for length
		// further bytes.
		waitForData(inputStream, 1000L, 3);

		byte[] retVal = read(inputStream, 3);
		if (retVal[0] != 0xb)
			throw new IOException("Invalid preamble");
		// The length byte counts the status byte, the payload and the trailing checksum. The
		// payload is therefore length - 2 bytes, and frame, which excludes the checksum, is length
		// + 2 bytes.
		int length = BitsAndBytes.promoteByteToInt(retVal[2]);
		waitForData(inputStream, 100, length);
		byte[] frame = new byte[length + 2];

		System.arraycopy(retVal, 0, frame, 0, 3);

		int status = inputStream.read();
		frame[3] = BitsAndBytes.castIntToByte(status);

		retVal = read(inputStream, length - 2);
		System.arraycopy(retVal, 0, frame, 4, length - 2);

		// The checksum is checked before the status, so a corrupted reply reports "Invalid XOR"
		// even when its status is an error.
		if (calcCrc(frame) != read(inputStream))
			throw new IOException("Invalid XOR");
		// errorCodes.get returns null for a status that is not in the map, which gives an
		// exception with no message.
		if (status != ERR_NONE)
			throw new IOException(errorCodes.get(status));
		// Returns only the payload, with header, status and checksum stripped, so callers index
		// their data from 0.
		return retVal;
	}

	private static byte[] talk(SerialPort serialPort, int command) throws IOException {
		return talk(serialPort, command, null);
	}

	private static byte[] talk(SerialPort serialPort, int command, byte[] data) throws IOException {
		// A null data array is sent as a command with no payload.
		if (data == null)
			data = new byte[0];
		byte[] packet = new byte[data.length + 4];
		packet[0] = BitsAndBytes.castIntToByte(0xa);// MESSAGE_TYPE
		packet[1] = BitsAndBytes.castIntToByte(0xff);// Reserved
		// The length covers the command byte, the data and the checksum that send appends: one
		// data byte gives 3.
		packet[2] = BitsAndBytes.castIntToByte(data.length + 2);// message length
		packet[3] = BitsAndBytes.castIntToByte(command);
		System.arraycopy(data, 0, packet, 4, data.length);
		send(serialPort, packet);
		return receive(serialPort);
	}

	/**
	 * Returns the two's-complement negation of the byte sum, so the frame bytes plus the checksum
	 * add up to 0 modulo 256. For 0x0A, 0xFF, 0x03, 0x40, 0x08 the sum is 340, whose low byte is
	 * 0x54, and the checksum is 0xAC.
	 */
	private static byte calcCrc(final byte[] frame) {
		int retVal = 0;
		for(int i=0;i<frame.length;i++)
			retVal += BitsAndBytes.promoteByteToInt(frame[i]);
		return BitsAndBytes.castIntToByte(~retVal + 1);
	}

	/**
	 * Edits the stored configuration that loadConfiguration reads: "+NAME port" adds a bus element
	 * with a serialPort attribute, and "-NAME" removes one. The "+" form needs the second
	 * argument, and the configuration is saved whenever any argument is given.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println(CONFIG_KEY + " +NAME ComPort");
			System.out.println(CONFIG_KEY + " -NAME");
			System.out.println("Please see: http://docs.example/bpdriver");
			return;
		}

		Element bpDriver = Configuration.getInstance().getElement("BPDriver");

		if (args[0].startsWith("+")) {
			Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, args[0].substring(1));
			busElement.setAttribute("serialPort", args[1]);
		}
		if (args[0].startsWith("-"))
			ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));

		Configuration.getInstance().saveConfiguration();
	}

	/**
	 * terminate writes it from another thread and the loop reads it on each pass; volatile makes
	 * the write visible to the polling thread.
	 */
	private volatile boolean pleaseTerminate = false;

	@Override
	public void terminate() {
		pleaseTerminate = true;

	}

	private boolean terminated = false;

	/**
	 * Set only in run's finally block, after the serial port has been closed.
	 */
	public boolean isTerminated() {
		return terminated;
	}

	@Override
	public void run() {
		try {
			initReader();
			fsmLoop();
			shutdownReader();
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Unhandled excepition inside driver loop", e);
		} finally {
			serialPort.close();
			terminated = true;
		}
	}

	@Override
	public String getBusName() {
		return busName;
	}

	@Override
	public String getDeviceAddress() {
		return busName + ':' + deviceNumber;
	}

	/**
	 * Wraps a serial byte array so that HashSet compares tags by content rather than by array
	 * identity.
	 */
	private class SerialNumber {
		final byte[] sn;

		public SerialNumber(byte[] sn) {
			this.sn = sn;
		}

		@Override
		public boolean equals(Object obj) {
			SerialNumber o = (SerialNumber) obj;
			return Arrays.equals(sn, o.sn);
		}

		@Override
		public int hashCode() {
			// Adds 100 to the sum of the squares of the signed bytes. Equal arrays give equal
			// hashes, as equals requires, but byte order is ignored, so {1,2} and {2,1} share a
			// hash.
			int retVal = 100;
			for (byte b : sn)
				retVal += b * b;
			return retVal;
		}

		@Override
		public String toString() {
			return ToString.byteArrayToString(sn);
		}
	}

	/**
	 * Holds the tags the last poll reported as present; only fsmLoop reads or changes it.
	 */
	Set<SerialNumber> cardsInField = new HashSet<SerialNumber>();

	private static final byte ANTENNA_OFF = 00;
	private static final byte ANTENNA_ON = 01;
	private static final byte REQ_STD = 0x26;
	private static final byte REQ_ALL = 0x52;
	private static final int CARD_TYPE_Ultra_light = 0x4400;
	private static final int CARD_TYPE_Mifare_1k = 0x0400;
	private static final int CARD_TYPE_Mifare_4k = 0x0200;
	private static final int CARD_TYPE_Mifare_DESFire = 0x4403;
	private static final int CARD_TYPE_Mifare_Pro = 0x0800;
	private static final int CARD_TYPE_Mifare_ProX = 0x0403;
	private static final int CARD_TYPE_SHC1102 = 0x0033;

	private static final int CMD_Set_Baudrate = 0x20;
	private static final int CMD_Reset_Reader = 0x21;
	private static final int CMD_Get_Firmware_Version = 0x22;
	private static final int CMD_Set_RF = 0x25;
	private static final int CMD_Get_RF = 0x26;
	private static final int CMD_Set_Work_Antenna = 0x27;
	private static final int CMD_Query_Battery = 0x28;
	private static final int CMD_ISO_Multi_Tag_Identify = 0x60;
	private static final int CMD_ISO_Multi_Tag_Read = 0x61;
	private static final int CMD_ISO_Write = 0x62;
	private static final int CMD_ISO_Read_With_UID = 0x63;
	private static final int CMD_ISO_Write_With_UID = 0x64;
	private static final int CMD_ISO_Lock = 0x65;
	private static final int CMD_ISO_Query_Lock = 0x66;
	private static final int CMD_ISO_Block_Write = 0x67;
	private static final int CMD_ISO_Single_Tag_Read = 0x68;
	private static final int CMD_Gen2_Multi_Tag_Identify = 0x80;
	private static final int CMD_Gen2_EPC_Write = 0x81;
	private static final int CMD_Gen2_Lock = 0x82;
	private static final int CMD_Gen2_Kill = 0x83;
	private static final int CMD_Gen2_Init = 0x84;
	private static final int CMD_Gen2_Read = 0x85;
	private final int CMD_Gen2_Write = 0x86;

	/**
	 * The static block below fills it from the ERR_ codes, and receive looks up any nonzero status
	 * in it.
	 */
	private static final Map<Integer, String> errorCodes = new HashMap<Integer, String>();

	private static final int ERR_NONE = 0x00;
	private static final int ERR_GENERAL_ERR = 0x01;
	private static final int ERR_PAR_SET_FAILED = 0x02;
	private static final int ERR_PAR_GET_FAILED = 0x03;
	private static final int ERR_NO_TAG = 0x04;
	private static final int ERR_READ_FAILED = 0x05;
	private static final int ERR_WRITE_FAILED = 0x06;
	private static final int ERR_LOCK_FAILED = 0x07;
	private static final int ERR_ERASE_FAILED = 0x08;
	private static final int ERR_CMD_ERR = 0xFE;
	private static final int ERR_UNDEFINED = 0xFF;
	static {
		errorCodes.put(ERR_NONE, "Successful completion the command");
		errorCodes.put(ERR_GENERAL_ERR, "General mistake");
		errorCodes.put(ERR_PAR_SET_FAILED, "Fail to set parameter");
		errorCodes.put(ERR_PAR_GET_FAILED, "Fail to read parameter");
		errorCodes.put(ERR_NO_TAG, "No tag");
		errorCodes.put(ERR_READ_FAILED, "Fail to read tag");
		errorCodes.put(ERR_WRITE_FAILED, "Fail to write tag");
		errorCodes.put(ERR_LOCK_FAILED, "Fail to lock tag");
		errorCodes.put(ERR_ERASE_FAILED, "Fail to erase tag");
		errorCodes.put(ERR_CMD_ERR, "Non supported command or parameter, exceed the range");
		errorCodes.put(ERR_UNDEFINED, "Undefined error");
	}
}
