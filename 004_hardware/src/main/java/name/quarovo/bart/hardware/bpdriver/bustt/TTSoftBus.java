/*
 * Runs one TT bus: it opens a serial port or a socket, holds the device objects, and in run gives
 * each device turns over the shared streams. The private constructors serve configuration, with
 * devices taken from child elements, and main, with devices found by probing in run when
 * confExecution is set. The public socket constructor receives its devices from the caller through
 * addDevice. talk serialises exchanges. terminate asks run to stop, after which run posts drop
 * events, closes the connection and sets terminated.
 */
package name.quarovo.bart.hardware.bpdriver.bustt;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerConsole;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.bpdriver.disp.ttd0005.TTDevice0005;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01.TTDevice0001v01;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TT bus ("TCP/TT: Magistrala TT"): TT devices sharing one serial port (9600 8E1, as the Acate
 * bus) or TCP socket, talking TTFrame frames. The bus element holds one child per device, named by
 * the device's class and carrying its address: &lt;TTSoftBus load="true" name="BUS1"
 * serialPort=".."&gt;&lt;TTDevice0005 id="1"/&gt;&lt;/TTSoftBus&gt;. The bus thread gives the
 * devices their turns (takeControl) by priority. main finds the devices by asking every address
 * for its type (payload 0x08; the reply payload is 0x08, type code, version, as
 * rfid.aaeb.RxFrameTT08): type 5 is TTDevice0005, type 1 version 1 is TTDevice0001v01.
 */
public class TTSoftBus implements BPDriverBus {

	private static final Logger LOG = BartLogger.getLogger(TTSoftBus.class);

	public static final String CONFIG_KEY = TTSoftBus.class.getSimpleName();

	/**
	 * Every class here must have a public constructor taking the bus and an int address, because
	 * addDevice looks it up by reflection.
	 */
	private static final Class<?>[] DEVICE_CLASSES = { TTDevice0001v01.class, TTDevice0005.class };

	/**
	 * Ordinary exchanges wait up to 300 ms. Probing waits 100 ms because it asks 256 addresses and
	 * each silent one costs the full wait, about 26 s in all.
	 */
	private static final int TALK_TIMEOUT = 300;
	private static final int PROBE_TIMEOUT = 100;

	private final String busName;
	private String connection;
	private SerialPort serialPort;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private final List<TTSoftDevice> devices = new ArrayList<TTSoftDevice>();

	/**
	 * Written by terminate from another thread and read in run's loops; terminated and
	 * coreJobEntered are read by main while run works.
	 */
	private volatile boolean pleaseTerminate = false;
	private volatile boolean terminated = false;
	private volatile boolean coreJobEntered = false;
	/**
	 * True only for the buses that main builds, so that run probes all addresses before the turns
	 * begin.
	 */
	private boolean confExecution = false;

	private TTSoftBus(String busName, String portName) throws BartException {
		this.busName = busName;
		initializeSerialPort(portName);
		confExecution = true;
		// Registration comes last, so a port that fails to open throws before the bus is
		// registered.
		BPDriverBusHolder.getInstance().addBus(this);
	}

	private TTSoftBus(String busName, String hostName, int port) throws BartException {
		this.busName = busName;
		initSocket(hostName, port);
		confExecution = true;
		BPDriverBusHolder.getInstance().addBus(this);
	}

	/**
	 * A bus over a connection that a device opened to a server (TTDevice0006Server); the server
	 * adds the device and runs the bus on its own thread.
	 */
	public TTSoftBus(String busName, Socket socket) throws IOException {
		// This bus is neither registered with BPDriverBusHolder nor probed; its caller supplies
		// the devices.
		this.busName = busName;
		this.socket = socket;
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
		connection = socket.getRemoteSocketAddress().toString();
	}

	public void addDevice(TTSoftDevice device) {
		devices.add(device);
	}

	private TTSoftBus(Element busConf) throws BartException {
		this.busName = busConf.getAttribute("name");
		// An empty serialPort selects the socket. A missing or non-numeric ipPort makes parseInt
		// throw here, before the try below.
		if (!busConf.getAttribute("serialPort").equals(""))
			initializeSerialPort(busConf.getAttribute("serialPort"));
		else
			initSocket(busConf.getAttribute("ipAddress"), Integer.parseInt(busConf.getAttribute("ipPort")));
		try {
			for (Element device : DOMUtil.getChildElements(busConf)) {
				addDevice(deviceClass(device.getNodeName()), Integer.parseInt(device.getAttribute("id")));
			}
		} catch (Exception e) {
			// Devices made before the failing one get drop events, and the connection is closed
			// before the error is thrown.
			for (TTSoftDevice device : devices) {
				DeviceDropEvent.generateAndPost(device);
			}
			close();
			throw new BartException("Nie moge zainicjowac urządzeń magistrali TT " + busName, e);
		}
		BPDriverBusHolder.getInstance().addBus(this);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("TTSoftBus +NAME ComPort");
			System.out.println("TTSoftBus +NAME Host Port");
			System.out.println("TTSoftBus -NAME");
			return;
		}
		Element bpDriver = ConfHelper.getBPDriverConfiguration();

		if (args[0].startsWith("+")) {
			String name = args[0].substring(1);
			TTSoftBus bus;
			try {
				// Two arguments mean a serial port; otherwise the third argument is parsed as a
				// TCP port.
				if (args.length == 2) bus = new TTSoftBus(name, args[1]);
				else bus = new TTSoftBus(name, args[1], Integer.parseInt(args[2]));
			} catch (BartException e) {
				e.printStackTrace();
				return;
			}
			new BrokerConsole();
			while (!bus.coreJobEntered) sleep(100);
			// The wait above ends only when run has probed and sorted the devices, so the device
			// list read below is complete.
			Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, name);
			if (bus.serialPort != null) busElement.setAttribute("serialPort", args[1]);
			else {
				busElement.setAttribute("ipAddress", args[1]);
				busElement.setAttribute("ipPort", args[2]);
			}
			for (TTSoftDevice device : bus.devices) {
				Element e = (Element)busElement.appendChild(Configuration.getInstance().createElement(device.getClass().getSimpleName()));
				// substring removes the bus name and the one character after it, leaving the id to
				// store in the configuration.
				e.setAttribute("id", device.getDeviceAddress().substring(name.length() + 1));
			}
			// The probing bus is removed again, and main waits for its run to finish before
			// saving.
			BPDriverBusHolder.getInstance().deleteBus(name);
			while (!bus.isTerminated()) sleep(10);
		}
		if (args[0].startsWith("-")) {
			ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
		}
		// Reached for both + and -, so either change is saved.
		Configuration.getInstance().saveConfiguration();
	}

	/**
	 * Builds a bus for each element with load="true"; one that fails (a port that does not open, a
	 * missing ipPort, an unknown device) is skipped.
	 */
	public static void loadConfiguration(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element busConf = (Element)elements.item(i);
			// Only the exact text true loads a bus; a missing load attribute counts as not
			// loading.
			if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					new TTSoftBus(busConf);
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "TTSoftBus " + busConf.getAttribute("name"), e);
				}
			}
		}
	}

	private static Class<?> deviceClass(String simpleName) throws BartException {
		for (Class<?> c : DEVICE_CLASSES) {
			if (c.getSimpleName().equals(simpleName))
				return c;
		}
		throw new BartException("Nieznane urządzenie TT: " + simpleName);
	}

	private void addDevice(Class<?> deviceClass, int address) throws Exception {
		Constructor<?> c = deviceClass.getConstructor(TTSoftBus.class, int.class);
		devices.add((TTSoftDevice)c.newInstance(this, address));
	}

	private void initializeSerialPort(String portName) throws BartException {
		try {
			serialPort = PortEnumerator.getSerialPort(portName);
			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		} catch (Exception e) {
			close();
			throw new BartException("Nie moge zainicjowac portu szeregowego: " + portName, e);
		}
		connection = portName;
	}

	private void initSocket(String hostName, int port) throws BartException {
		try {
			socket = new Socket(hostName, port);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (Exception e) {
			close();
			throw new BartException("Nie moge podłączyć do serwera: " + hostName + ":" + port, e);
		}
		connection = hostName + ":" + port;
	}

	private void close() {
		try {
			if (serialPort != null) serialPort.close();
			if (socket != null) socket.close();
		} catch (Exception e) {
			LOG.log(Level.WARNING, busName, e);
		}
	}

	/**
	 * Asks every address for its device type and adds the devices that answer.
	 */
	private void discoverDevices() {
		for (int i = 0; i <= 255 && !pleaseTerminate; i++) {
			try {
				byte[] type = new TTFrame(TTFrameType.Frame1, new byte[] { 0x08 }).talk(i, inputStream, outputStream, PROBE_TIMEOUT);
				// The reply payload is 0x08, type and version, so type 5 version 3 gives the names
				// TTDevice0005 and TTDevice0005v03, and a class matches with or without its
				// version. A shorter reply makes this indexing throw, and that address is skipped
				// like a silent one.
				String name = String.format("TTDevice%04d", BitsAndBytes.promoteByteToInt(type[1]));
				String versioned = name + String.format("v%02d", BitsAndBytes.promoteByteToInt(type[2]));
				for (Class<?> c : DEVICE_CLASSES) {
					if (c.getSimpleName().equals(name) || c.getSimpleName().equals(versioned)) {
						System.out.println("Found " + c.getSimpleName() + " @ " + i);
						addDevice(c, i);
					}
				}
			} catch (Exception e) {
				LOG.finest("No TT device @ " + i + ": " + e);
			}
		}
	}

	/**
	 * Sends the frame to the device at the address and returns the reply's payload.
	 */
	protected synchronized byte[] talk(int address, TTFrame frame) throws IOException {
		// synchronized allows one exchange at a time on the shared streams, so frames from devices
		// on different threads cannot interleave.
		return frame.talk(address, inputStream, outputStream, TALK_TIMEOUT);
	}

	public void run() {
		if (confExecution) {
			discoverDevices();
		}
		// Sorting once here fixes the order of turns within each pass by the natural order of
		// getDevicePriority.
		Collections.sort(devices, new Comparator<TTSoftDevice>() {
			public int compare(TTSoftDevice d1, TTSoftDevice d2) {
				return d1.getDevicePriority().compareTo(d2.getDevicePriority());
			}
		});
		coreJobEntered = true;
		for (long pass = 0; !pleaseTerminate; pass++) {
			sleep(5);
			for (TTSoftDevice device : devices) {
				if (pleaseTerminate) break;
				// A device takes a turn on passes that are multiples of its period. With period 4
				// it runs on passes 0, 4, 8 and so on, so its turns are at least 20 ms apart from
				// the 5 ms pauses alone, plus the talk time of the others.
				if (pass % device.getDevicePriority().period == 0) {
					try {
						device.takeControl();
					} catch (RuntimeException e) {
						LOG.log(Level.WARNING, device.getDeviceAddress(), e);
					}
				}
			}
		}
		// Reached only after terminate. Every device gets a drop event before the connection
		// closes, and terminated is set last, which main waits for.
		for (TTSoftDevice device : devices) {
			DeviceDropEvent.generateAndPost(device);
		}
		close();
		terminated = true;
	}

	private static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}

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
		// connection holds the port name, host:port, or the remote address of an accepted socket.
		return CONFIG_KEY + " " + busName + " @ " + connection;
	}
}
