package name.quarovo.bart.hardware.bpdriver.gaspump.pumalan;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;
import name.quarovo.bart.hardware.bpdriver.gaspump.PreparePumpForMultiserwer;
import name.quarovo.bart.hardware.bpdriver.gaspump.PumpConfiguration;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * PumaLan Tank Computer.
 *
 * A slave answers a request with ACK, NAK or a frame: STX, message number, text, ETX, XOR of all
 * bytes before it. Status text: 'S', protocol type, slave digit, four version digits, the price as
 * four digits PPpp. Poll text: records split by ESC, "A" + slave digit (authorisation wanted) or
 * "F" + slave digit + volume (5 digits), amount (6), price (4), each the last digit first, and the
 * product code (end of delivery). Release and lock ('E') and price ('U') are answered by ACK.
 */
public class PumaLanDriver implements Runnable {

	/**
	 * True once the polling thread has been started. False during
	 * initialization.
	 */
	private boolean threadReady = false;

	/**
	 * Check if driver is ready.
	 * 
	 * @return True once the polling thread has been started. False during
	 *         initialization.
	 */
	public boolean isReady() {
		return threadReady;
	}

	/**
	 * @return Count pump controlers detected at comport.
	 */
	public int countPumpControlers() {
		// Counts slaves flagged by configuration or by detection.
		int retVal = 0;
		for (int i = 0; i < 32; i++)
			if (slaves[i].exists)
				retVal++;
		return retVal;
	}

	/**
	 * @param query
	 */
	public void processQuery(Document query) {
		// Authorize and Revoke always act on slave 0. They run before the enumeration, so the
		// states reported already reflect them. If both are present, the slave is reported Idle.
		Element root = query.getDocumentElement();
		decodeAuthorize(DOMUtil.getChildElement(root, "Authorize"));
		decodeRevoke(DOMUtil.getChildElement(root, "Revoke"));
		enumerateDevices(DOMUtil.getChildElement(root, "PumpControlers"));
	}

	/**
	 * @param e
	 */
	private void decodeAuthorize(Element e) {
		if (e != null) {
			authorize(0);
		}
	}

	/**
	 * @param e
	 */
	private void decodeRevoke(Element e) {
		if (e != null) {
			revoke(0);
		}
	}

	/**
	 * Add to eParent XML with pump controlers states and data.
	 * 
	 * @param eParent
	 */
	private void enumerateDevices(Element eParent) {
		for (int i = 0; i < 32; i++) {
			if (slaves[i].exists) {
				Element p = eParent.getOwnerDocument().createElement(
						"PumpControler");
				eParent.appendChild(p);
				p.setAttribute("type", "PumaLan");
				p.setAttribute("defaultPrice", slaves[i].defaultPrice + "");
				p.setAttribute("pumpState", slaves[i].pumpState + "");
				addEvents(i, p);
			}
		}
	}

	/**
	 * Add to p events (Authorize request, end of delivery) from PumaLan slave.
	 * 
	 * @param slaveIndex
	 * @param p
	 */
	private void addEvents(int slaveIndex, Element p) {
		if (slaves[slaveIndex].authorizationRequested) {
			p.appendChild(p.getOwnerDocument().createElement(
					"AuthorizationRequest"));
		}
		// Flags are cleared after reporting, so each event appears in one response only.
		slaves[slaveIndex].authorizationRequested = false;

		if (slaves[slaveIndex].endOfDelivery) {
			Element e = p.getOwnerDocument().createElement("EndOfDelivery");
			p.appendChild(e);
			e.setAttribute("deliveredAmount", slaves[slaveIndex].deliveredAmount
					+ "");
			e.setAttribute("deliveredPrice", slaves[slaveIndex].deliveredPrice
					+ "");
			e.setAttribute("deliveredVolume",
					slaves[slaveIndex].deliveredVolume + "");
		}
		slaves[slaveIndex].endOfDelivery = false;
	}

	private PumpComputer[] slaves = new PumpComputer[32];

	public static void main(String args[]) throws BartException {
		System.out.println("Usage: PumaLanDriver COMPortName");
		// args[0] must name the serial port. This only runs detection and then closes the port.
		PumaLanDriver pld = new PumaLanDriver(args[0]);
		pld.detectSlaves();
		pld.serialPort.close();
	}

	/**
	 * Create PumaLan driver for multiserwer.
	 * 
	 * @param portName
	 *            Serial port to connect with PumaLan devices.
	 */
	public PumaLanDriver(String portName) throws BartException {
		initSerialPort(portName);

		for (int i = 0; i < 32; i++) {
			slaves[i] = new PumpComputer();
			// Addresses run from 0x30 ('0') for slave 0 up to 0x4F for slave 31.
			slaves[i].addr = (byte) (0x30 + i);
		}
	}

	/**
	 * @param conf
	 */
	public PumaLanDriver(Element conf) throws BartException {
		String portName = conf.getAttribute("serialPort");
		initSerialPort(portName);

		for (int i = 0; i < 32; i++) {
			slaves[i] = new PumpComputer();
			slaves[i].addr = (byte) (0x30 + i);
		}

		NodeList pumps = conf.getElementsByTagName("Pump");
		for (int i = 0; i < pumps.getLength(); i++) {
			Element pump = (Element) pumps.item(i);
			// hwAddr is 1-based: hwAddr 1 marks slaves[0]. It must lie in 1..32, and both
			// attributes must be integers, or the constructor throws.
			int logicId = Integer.parseInt(pump.getAttribute("logicId"));
			int hwAddr = Integer.parseInt(pump.getAttribute("hwAddr"));
			slaves[hwAddr - 1].exists = true;
		}
	}

	/**
	 * Create PumaLan driver based on multiserwer configuration.
	 * 
	 * @param pptm
	 *            Pumps configuration.
	 */
	public PumaLanDriver(PreparePumpForMultiserwer pptm) throws BartException {
		String portName = pptm.getSerialPort();
		initSerialPort(portName);

		for (int i = 0; i < 32; i++) {
			slaves[i] = new PumpComputer();
			slaves[i].addr = (byte) (0x30 + i);
		}

		for (PumpConfiguration pc : pptm.getPumpConfigurations()) {
			pc.getLogicalId();
			int hwAddr = Integer.parseInt(pc.getHwAdr());
			// hwAddr is 1-based and must lie in 1..32.
			slaves[hwAddr - 1].exists = true;
		}

	}

	/**
	 * Initialize serial port 4800bps, 7 data bits, 1 stop bit, odd parity.
	 */
	private void initSerialPort(String portName) throws BartException {
		// Failures are logged and thrown, so no driver is built without its port.
		try {
			serialPort = PortEnumerator.getSerialPort(portName);
			serialPort.setSerialPortParams(4800, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_ODD);
			serialPort
					.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		} catch (BartException e) {
			logger.log(Level.WARNING, "Inicjalizacja portu szeregowego", e);
			throw e;
		} catch (UnsupportedCommOperationException e) {
			throw new BartException("Inicjalizacja portu szeregowego", e, logger, Level.WARNING);
		}
	}

	private void detectSlaves() {
		for (int i = 0; i < 32; i++) {
			// Slaves already flagged as existing are not probed.
			if (!slaves[i].exists) {
				byte[] statusRequest = new byte[8];
				statusRequest[0] = EOT;
				statusRequest[1] = (byte) '0'; // LCC
				statusRequest[2] = slaves[i].addr;
				statusRequest[3] = STX;
				statusRequest[4] = slaves[i].nMsg;
				statusRequest[5] = 'S'; // Get controller status
				statusRequest[6] = (byte) 0x30;
				statusRequest[7] = ETX;
				byte[] rxFrame = sendToSlave(statusRequest, i);
				// Only valid replies longer than 12 bytes are accepted, so the price bytes 9..12
				// exist.
				if (isFrameValid(rxFrame) && rxFrame.length > 12) {
					System.err
							.println("Detected PumaLan Pump Controler # " + (1 + rxFrame[4] - (byte) '0'));
					System.err
							.println(ToString.byteArrayToString(rxFrame));
					slaves[i].exists = true;
					slaves[i].pumpState = GasPumpState.Idle;
					slaves[i].protocolType = rxFrame[3];
					// Four ASCII digits: two integer digits, then hundredths. For example, "0125"
					// gives 1.25. On a parse error the price may hold only its integer part.
					char[] price = new char[4];
					price[0] = (char) rxFrame[9];
					price[1] = (char) rxFrame[10];
					price[2] = (char) rxFrame[11];
					price[3] = (char) rxFrame[12];
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMaximumIntegerDigits(2);
					nf.setMinimumIntegerDigits(2);
					nf.setMaximumFractionDigits(0);
					nf.setMinimumFractionDigits(0);
					try {
						slaves[i].defaultPrice = (nf.parse(new String(price, 0,
								2))).intValue();
						slaves[i].defaultPrice += nf
								.parse(new String(price, 2, 2)).intValue() / 100.0;
					} catch (ParseException e) {
					}

					System.err
							.println("Default price is: " + slaves[i].defaultPrice);
				}
			}
		}
	}

	private static final int BUFSIZE = 256;
	private byte[] byteTempArray = new byte[BUFSIZE];

	/**
	 * Send frame to pump controller with given index and wait for response.
	 * 
	 * @param frame
	 * @param slaveIndex
	 * @return Received bytes. Length of array equals to 0: timeout occured.
	 *         Length of the array equals to 1: controler responded with a
	 *         single control character (ACK or NAK). Length greater than one:
	 *         Normal frame was received.
	 */
	private synchronized byte[] sendToSlave(byte[] frame, int slaveIndex) {
		// send data
		logger.finest("Tx: " + ToString.byteArrayToString(frame));
		try {
			serialPort.getOutputStream().write(frame);
			// The checksum XORs every byte from index 1 to the end, so the leading EOT is left
			// out. It is sent as one extra byte after the frame.
			byte xor = frame[1];
			for (int i = 2; i < frame.length; i++) {
				xor = (byte) (xor ^ frame[i]);
			}
			serialPort.getOutputStream().write(xor);
		} catch (IOException e) {
			logger.warning(e.getMessage());
		}

		// Clear the shared buffer so bytes from an earlier reply cannot be mistaken for
		// terminators in this one.
		for (int i = 0; i < byteTempArray.length; i++) {
			byteTempArray[i] = 0;
		}

		// waiting for response
		int timeout = 20; // 20*5ms
		InputStream ins;
		int inputCount = 0;
		while (--timeout > 0) {
			try {
				ins = serialPort.getInputStream();
				while (ins.available() > 0
						&& inputCount < byteTempArray.length) {
					byteTempArray[inputCount++] = (byte) ins.read();
				}

				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			} catch (IOException e) {
				logger.warning(e.getMessage());
			}
			// Stop early on a trailing NAK or ACK, or when ETX is second to last, since a full
			// frame ends with ETX and then one checksum byte.
			if (((inputCount >= 1) && (byteTempArray[inputCount - 1] == NAK) || ((inputCount >= 1) && (byteTempArray[inputCount - 1] == ACK))) || ((inputCount >= 2) && (byteTempArray[inputCount - 2] == ETX)))
				break;
		}
		// An ACK is returned and the message counter advanced only for a full frame received
		// before the wait ran out. A lone ACK/NAK or a timeout leaves nMsg unchanged.
		if ((timeout > 0) && (inputCount >= 2)
				&& (byteTempArray[inputCount - 2] == ETX)) {
			try {
				serialPort.getOutputStream().write(ACK);
				slaves[slaveIndex].incNMsg();
			} catch (IOException e) {
				logger.warning(e.getMessage());
			}

		}

		byte[] recBuf = new byte[inputCount];

		while (inputCount-- > 0) {
			recBuf[inputCount] = byteTempArray[inputCount];
		}
		return recBuf;
	}

	private boolean isFrameValid(byte[] frame) {
		if (frame.length == 0)
			return false;

		if (frame.length == 1) {
			if (frame[0] == ACK)
				return true;
			else
				return false;
		}

		// A received frame's checksum covers every byte before the last, including the first. A
		// single byte is valid only if it is ACK, so a lone NAK counts as failure.
		byte xor = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			xor = (byte) (xor ^ frame[i]);
		}
		return (xor == frame[frame.length - 1]);
	}

	private int breakCounter = 0;

	private void printRxFrame(byte[] frame) {
		if (frame.length < 2)
			return;
		// Prints one character per frame and starts a new line after every 50 frames.
		breakCounter++;
		if (breakCounter % 50 == 0)
			System.err.println();
		System.err.print((char) frame[2]);
	}

	/**
	 * Set price.
	 * 
	 * @param slaveIndex
	 * @param price
	 */
	private void setPrice(int slaveIndex, double price) {
		byte[] setPriceRequest = new byte[11];
		setPriceRequest[0] = EOT;
		setPriceRequest[1] = (byte) '0'; // LCC
		setPriceRequest[2] = slaves[slaveIndex].addr;
		setPriceRequest[3] = STX;
		setPriceRequest[4] = slaves[slaveIndex].nMsg;
		setPriceRequest[5] = 'U';

		// Exactly one integer digit and two fraction digits are kept. Character 1 is the locale's
		// decimal separator and is skipped, so 1.0 is sent as '1','0','0'.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumIntegerDigits(1);
		nf.setMinimumIntegerDigits(1);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		String sPrice = nf.format(price);
		setPriceRequest[6] = (byte) '0'; // SSS
		setPriceRequest[7] = (byte) sPrice.charAt(0);
		setPriceRequest[8] = (byte) sPrice.charAt(2);
		setPriceRequest[9] = (byte) sPrice.charAt(3);
		setPriceRequest[10] = ETX;
		sendToSlave(setPriceRequest, slaveIndex);
	}

	/**
	 * General polling procedure.
	 * 
	 * @param slaveIndex
	 */
	private void generalPolling(final int slaveIndex) {
		byte[] pollingRequest = new byte[7];
		pollingRequest[0] = EOT;
		pollingRequest[1] = (byte) '0'; // LCC
		pollingRequest[2] = slaves[slaveIndex].addr;
		pollingRequest[3] = STX;
		pollingRequest[4] = slaves[slaveIndex].nMsg;
		pollingRequest[5] = 'P';
		pollingRequest[6] = ETX;

		byte[] rxFrame = sendToSlave(pollingRequest, slaveIndex);
		if (isFrameValid(rxFrame)) {
			if (slaves[slaveIndex].pumpState == GasPumpState.Offline) {
				slaves[slaveIndex].pumpState = slaves[slaveIndex].prevPumpState;
			}
			splitFrame(rxFrame);
		} else {
			slaves[slaveIndex].pumpState = GasPumpState.Offline;
		}
	}

	/**
	 * Split polling response frame to subframes and send subframes to interpert
	 * method.
	 * 
	 * @param frame
	 */
	private synchronized void splitFrame(byte[] frame) {
		if (frame[0] != STX)
			return;
		int subFrameCount = 0;
		// Bytes from index 2 on are gathered. At each ESC or ETX, everything gathered since the
		// previous terminator, minus that terminator, is handed to interpreteFrame.
		for (int i = 2; i < frame.length; i++) {
			byteTempArray[subFrameCount++] = frame[i];
			if ((frame[i] == ESC) || (frame[i] == ETX)) {
				byte[] subFrame = new byte[subFrameCount - 1];
				for (int l = 0; l < subFrameCount - 1; l++) {
					subFrame[l] = byteTempArray[l];
				}
				interpreteFrame(subFrame);
				subFrameCount = 0;
			}
		}
	}

	private void interpreteFrame(byte[] frame) {
		if (frame.length < 2)
			return;
		char msg = (char) frame[0];
		// The second byte is an ASCII digit offset from '0' giving the slave index. Values outside
		// 0..31 are ignored.
		int slaveIndex = frame[1] - (byte) '0';
		if (slaveIndex < 0 || slaveIndex >= slaves.length)
			return;
		switch (msg) {
		case 'A':
			slaves[slaveIndex].authorizationRequested = true;
			slaves[slaveIndex].pumpState = GasPumpState.DuringAuthorization;
			break;
		case 'F':
			// An 'F' record needs bytes 2..17: volume, amount, price and product code.
			if (frame.length < 18)
				break;
			slaves[slaveIndex].endOfDelivery = true;

			char[] cVolume = new char[5];
			char[] cAmount = new char[6];
			char[] cPrice = new char[4];

			NumberFormat nf = NumberFormat.getInstance();
			// digits arrive in reverse order
			cVolume[0] = (char) frame[6];
			cVolume[1] = (char) frame[5];
			cVolume[2] = (char) frame[4];
			cVolume[3] = (char) frame[3];
			cVolume[4] = (char) frame[2];
			nf.setMaximumIntegerDigits(3);
			nf.setMinimumIntegerDigits(2);
			nf.setMaximumFractionDigits(0);
			nf.setMinimumFractionDigits(0);
			try {
				slaves[slaveIndex].deliveredVolume = (nf.parse(new String(
						cVolume, 0, 3))).intValue();
				slaves[slaveIndex].deliveredVolume += nf.parse(
						new String(cVolume, 3, 2)).intValue() / 100.0;
			} catch (ParseException e) {
			}

			// Six reversed digits: three integer digits, then thousandths. For example, "012345"
			// gives 12.345.
			cAmount[0] = (char) frame[12];
			cAmount[1] = (char) frame[11];
			cAmount[2] = (char) frame[10];
			cAmount[3] = (char) frame[9];
			cAmount[4] = (char) frame[8];
			cAmount[5] = (char) frame[7];
			nf.setMaximumIntegerDigits(3);
			nf.setMinimumIntegerDigits(3);
			nf.setMaximumFractionDigits(3);
			nf.setMinimumFractionDigits(3);
			try {
				slaves[slaveIndex].deliveredAmount = (nf.parse(new String(
						cAmount, 0, 3))).intValue();
				slaves[slaveIndex].deliveredAmount += nf.parse(
						new String(cAmount, 3, 3)).intValue() / 1000.0;
			} catch (ParseException e) {
			}

			// Four reversed digits: two integer digits, then hundredths. For example, "0459" gives
			// 4.59.
			cPrice[0] = (char) frame[16];
			cPrice[1] = (char) frame[15];
			cPrice[2] = (char) frame[14];
			cPrice[3] = (char) frame[13];
			nf.setMaximumIntegerDigits(2);
			nf.setMinimumIntegerDigits(2);
			nf.setMaximumFractionDigits(0);
			nf.setMinimumFractionDigits(0);
			try {
				slaves[slaveIndex].deliveredPrice = (nf.parse(new String(
						cPrice, 0, 2))).intValue();
				slaves[slaveIndex].deliveredPrice += nf.parse(
						new String(cPrice, 2, 2)).intValue() / 100.0;
			} catch (ParseException e) {
			}
			char productCode = (char) frame[17];

			System.err.println("volume: " + new String(cVolume) + " : "
					+ slaves[slaveIndex].deliveredVolume);
			System.err.println("amount: " + new String(cAmount) + " : "
					+ slaves[slaveIndex].deliveredAmount);
			System.err.println("price: " + new String(cPrice) + " : "
					+ slaves[slaveIndex].deliveredPrice);
			System.err.println("product: " + productCode);

			slaves[slaveIndex].pumpState = GasPumpState.Idle;
			break;
		}
	}

	private void authorize(int slaveIndex) {
		System.err.println("AUTORYZUJ");
		byte[] authorizationRequest = new byte[22];
		authorizationRequest[0] = EOT;
		authorizationRequest[1] = (byte) '0'; // LCC
		authorizationRequest[2] = slaves[slaveIndex].addr;
		authorizationRequest[3] = STX;
		authorizationRequest[4] = slaves[slaveIndex].nMsg;
		authorizationRequest[5] = 'E';
		authorizationRequest[6] = (byte) '0'; // SSS
		authorizationRequest[7] = (byte) '0'; // SSS
		authorizationRequest[8] = (byte) '0'; // SSS
		authorizationRequest[9] = (byte) '0'; // MMMMMM
		authorizationRequest[10] = (byte) '0';
		authorizationRequest[11] = (byte) '0';
		authorizationRequest[12] = (byte) '0';
		authorizationRequest[13] = (byte) '0';
		authorizationRequest[14] = (byte) '0';
		// This differs from revoke only in bytes 15..18, which are '9' here and '0' there.
		authorizationRequest[15] = (byte) '9';
		authorizationRequest[16] = (byte) '9'; // KKK
		authorizationRequest[17] = (byte) '9';
		authorizationRequest[18] = (byte) '9';
		authorizationRequest[19] = (byte) '0'; // T
		authorizationRequest[20] = (byte) '@'; // Y
		authorizationRequest[21] = ETX;
		sendToSlave(authorizationRequest, slaveIndex);
		slaves[slaveIndex].pumpState = GasPumpState.Fueling;
	}

	private void revoke(int slaveIndex) {
		byte[] authorizationRequest = new byte[22];
		authorizationRequest[0] = EOT;
		authorizationRequest[1] = (byte) '0'; // LCC
		authorizationRequest[2] = slaves[slaveIndex].addr;
		authorizationRequest[3] = STX;
		authorizationRequest[4] = slaves[slaveIndex].nMsg;
		authorizationRequest[5] = 'E';
		authorizationRequest[6] = (byte) '0'; // SSS
		authorizationRequest[7] = (byte) '0'; // SSS
		authorizationRequest[8] = (byte) '0'; // SSS
		authorizationRequest[9] = (byte) '0'; // MMMMMM
		authorizationRequest[10] = (byte) '0';
		authorizationRequest[11] = (byte) '0';
		authorizationRequest[12] = (byte) '0';
		authorizationRequest[13] = (byte) '0';
		authorizationRequest[14] = (byte) '0';
		authorizationRequest[15] = (byte) '0';
		authorizationRequest[16] = (byte) '0'; // KKK
		authorizationRequest[17] = (byte) '0';
		authorizationRequest[18] = (byte) '0';
		authorizationRequest[19] = (byte) '0'; // T
		authorizationRequest[20] = (byte) '@'; // Y
		authorizationRequest[21] = ETX;
		sendToSlave(authorizationRequest, slaveIndex);
		slaves[slaveIndex].pumpState = GasPumpState.Idle;
	}

	private SerialPort serialPort;
	private static Logger logger = Logger
			.getLogger(PumaLanDriver.class.getName());

	/**
	 * Transmission control characters.
	 */
	private static final byte EOT = 0x04, STX = 0x02, ETX = 0x03, NAK = 0x15,
			ACK = 0x06, ESC = 0x1B;

	/**
	 * Create new thread and start this Runnable in the created thread.
	 */
	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * Send terminate signal to virtual driver.
	 */
	public void terminate() {
		terminate = true;
	}

	/**
	 * Terminate this thread
	 */
	private boolean terminate = false;

	public void run() {
		// The price of slave 0 is set once before the first polling round.
		threadReady = true;
		setPrice(0, 1.0);
		// terminate is also checked inside the round so shutdown does not wait for all 32 slaves.
		// The port is closed only after the loop ends.
		while (!terminate) {
			for (int i = 0; i < 32 && !terminate; i++) {
				if (slaves[i].exists) {
					generalPolling(i);
				}
				// Only non-Offline states are saved, so prevPumpState always holds the last state
				// seen while the slave answered.
				if (slaves[i].pumpState != GasPumpState.Offline)
					slaves[i].prevPumpState = slaves[i].pumpState;
			}
			try {
				// 20 ms pause between full polling rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		serialPort.close();
	}
}
