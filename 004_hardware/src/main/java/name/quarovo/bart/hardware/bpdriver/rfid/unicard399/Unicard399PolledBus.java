/*
 * Gives each polled device a bus of its own. A constructor opens a serial port or a TCP socket and
 * registers the instance with BPDriverBusHolder, and run then polls in a loop until terminate.
 * Each exchange stamps the device address into a frame, sends it and reads one reply under lock,
 * which keeps subclass orders from mixing with polls. Subclasses supply eventRead for poll results
 * and use createFrame and send for their orders. terminate waits for run's cleanup, which closes
 * the connection and posts the drop event.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

/**
 * Common part of the Unicard devices that are polled (access controller, parking controller, pay
 * machine): one device per bus, on a serial port at 9600 8N1 (address 1) or behind a serial-to-TCP
 * server, speaking the card coder's frames (Unicard399CardCoder: 0xAA, addresses, length, record
 * number, encryption flag, command, data, CRC, 0x8A escaping). The device's address goes into the
 * receiver address (OADR) of each frame. Every 100 ms the device is asked POLL (0x50, no data):
 * status 0x01 means nothing new, status 0x00 is followed by the kind of what the device saw (one
 * byte) and its data, which the subclass turns into an event. Orders (send) take the same lock as
 * the polling, so their frames never interleave; an order answered with a status other than 0x00
 * fails.
 */
public abstract class Unicard399PolledBus implements BPDriverBus, BPDriverDevice {

	private final static int POLL = 0x50; // odczytuje kolejne zdarzenie z urzadzenia
	private final static int SO_OK = 0x00; // rozkaz wykonany
	private final static Charset TEKST = Charset.forName("ISO-8859-2"); // teksty dla wyswietlacza i drukarki

	private final String busName;
	private final int address;
	private final String connection;
	/**
	 * Exactly one of serialPort and socket is set, by whichever constructor ran; run closes that
	 * one.
	 */
	private SerialPort serialPort;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Holds one send-and-read pair at a time, so the reply that is read belongs to the frame just
	 * sent.
	 */
	private final Object lock = new Object();

	private volatile boolean pleaseTerminate = false;
	private volatile boolean terminated = false;

	protected Unicard399PolledBus(String busName, String serialPortName) throws BartException {
		this.busName = busName;
		this.address = 1;
		this.connection = serialPortName;
		try {
			// Any failure while opening or setting up the port becomes a BartException before
			// addBus, so a failed port is never registered.
			serialPort = PortEnumerator.getSerialPort(serialPortName);
			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		} catch (Exception e) {
			throw new BartException("Nie moge zainicjowac portu szeregowego: " + serialPortName, e);
		}
		BPDriverBusHolder.getInstance().addBus(this);
	}

	protected Unicard399PolledBus(String busName, String ip, int port, int address) throws BartException {
		this.busName = busName;
		this.address = address;
		this.connection = ip + ":" + port;
		try {
			socket = new Socket(ip, port);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			throw new BartException("Nie moge polaczyc sie z " + connection, e);
		}
		BPDriverBusHolder.getInstance().addBus(this);
	}

	/**
	 * Turns what the device saw into an event.
	 *
	 * @param kind the byte after the status of a POLL reply
	 * @param data the bytes after it, up to the CRC
	 */
	protected abstract void eventRead(int kind, byte[] data);

	/**
	 * A frame of the order with the head bytes, then the text, as its data.
	 */
	protected static byte[] createFrame(int order, byte[] head, String text) {
		byte[] tekst = text.getBytes(TEKST);
		byte[] frame = Unicard399CardCoder.createTxFrame(head.length + tekst.length, order);
		for (int i = 0; i < head.length; i++) {
			Unicard399CardCoder.setDataByte(frame, i, head[i]);
		}
		for (int i = 0; i < tekst.length; i++) {
			Unicard399CardCoder.setDataByte(frame, head.length + i, tekst[i]);
		}
		return frame;
	}

	/**
	 * Sends a frame to the device and returns its reply.
	 */
	private byte[] exchange(byte[] frame) throws IOException {
		// Every frame gets OADR here, orders included, so frames from createFrame carry no address
		// until sent; address 258 gives 01 02.
		frame[1] = BitsAndBytes.extractByte(address, 1); // OADR
		frame[2] = BitsAndBytes.extractByte(address, 0);
		synchronized (lock) {
			Unicard399CardCoder.send(outputStream, frame);
			return Unicard399CardCoder.readFrame(inputStream, 2000);
		}
	}

	/**
	 * Sends an order frame; the device must answer it with status 0x00.
	 */
	public void send(byte[] frame) throws IOException {
		// The status is data byte 0 of the reply. Anything but 0x00 throws, and the message names
		// the byte at frame index 9.
		int status = Unicard399CardCoder.getDataByte(exchange(frame), 0);
		if (status != SO_OK) {
			throw new IOException("Rozkaz 0x" + ToString.byteToHexString(frame[9]) + " odrzucony, status " + status);
		}
	}

	protected void postEvent(BPDriverEvent event) {
		BPDriverBusHolder.getInstance().postEvent(event);
	}

	public void run() {
		postEvent(DeviceDetectedEvent.generate(this));
		while (!pleaseTerminate) {
			try {
				byte[] frame = exchange(Unicard399CardCoder.createTxFrame(0, POLL));
				if (Unicard399CardCoder.getDataByte(frame, 0) == SO_OK) {
					// status, rodzaj, dane, CRC
					byte[] data = new byte[frame.length - 13];
					System.arraycopy(frame, 12, data, 0, data.length);
					eventRead(Unicard399CardCoder.getDataByte(frame, 1), data);
				}
			} catch (Exception e) {
				// A failed or malformed exchange is printed and polling goes on; an error never
				// drops the device.
				e.printStackTrace();
			}
			try {
				// The 100 ms sleep follows every round, answered or not, so a round lasts 100 ms
				// plus the exchange.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (serialPort != null) {
			serialPort.close();
		}
		// The drop event follows the close, and terminated is set last, so terminate returns only
		// after both.
		postEvent(DeviceDropEvent.generate(this));
		terminated = true;
	}

	/**
	 * Blocks until run() has closed the connection.
	 */
	public void terminate() {
		pleaseTerminate = true;
		// Waits in 10 ms steps with no time limit; an exchange in progress and the 100 ms sleep
		// both finish first.
		while (!terminated) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	public boolean isTerminated() {
		return terminated;
	}

	public String getBusName() {
		return busName;
	}

	public String getBusInfo() {
		return connection;
	}

	public String getDeviceAddress() {
		return getBusName() + ":" + address;
	}

	public String getDeviceInfo() {
		return connection + ", adres " + address;
	}

	public int compareTo(BPDriverDevice o) {
		return getDeviceAddress().compareTo(o.getDeviceAddress());
	}
}
