/*
 * Opens one reader connection per configured element, registers itself as a bus and, when run,
 * polls a line reader, turning each non-blank trimmed line into a BarCodeScannedEvent posted
 * through BPDriverBusHolder. It is both the bus and its single device, so the detection and drop
 * events carry this object. configure is shared by the other reader classes, which pass their own
 * tag, and that tag is later read back from the element as busType. The run loop owns the
 * connection and closes it once terminate has been called.
 */
package name.quarovo.bart.hardware.bpdriver.id.barcode;

import gnu.io.SerialPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Barcode reader that is its own bus and its only device: reads one code a line from the serial
 * port serialPort (9600 8N1) or else from a TCP connection to ipAddress:ipPort, and posts each
 * code as a BarCodeScannedEvent. The Honeywell and Mikrokontrola readers send the same and are
 * served by this class under their own configuration tags.
 */
public class SimpleBarCodeReader implements BPDriverBus, BPDriverDevice {
	private static final Logger LOG = BartLogger.getLogger(SimpleBarCodeReader.class);
	public static final String CONFIG_KEY = SimpleBarCodeReader.class.getSimpleName();

	private final String busName;
	/**
	 * Tag name of the configuration element, so one class serves several tags and names the right
	 * type in its description and error messages.
	 */
	private final String busType;
	/**
	 * The port name, or "host:port"; getBusInfo returns it unchanged.
	 */
	private final String connection;
	private Socket socket;
	private SerialPort serialPort;
	private BufferedReader reader;
	private boolean pleaseTerminate = false;
	private boolean terminated = false;

	/**
	 * The bus is registered only once the connection is open.
	 */
	private SimpleBarCodeReader(Element busConf) throws BartException {
		busName = busConf.getAttribute("name");
		busType = busConf.getTagName();
		try {
			// A non-empty serialPort attribute takes precedence; the network attributes are read
			// only when it is empty.
			if (!busConf.getAttribute("serialPort").equals("")) {
				connection = busConf.getAttribute("serialPort");
				serialPort = PortEnumerator.getSerialPort(connection);
				serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				reader = new BufferedReader(new InputStreamReader(serialPort.getInputStream()));
			} else {
				connection = busConf.getAttribute("ipAddress") + ':' + busConf.getAttribute("ipPort");
				socket = new Socket(busConf.getAttribute("ipAddress"), Integer.parseInt(busConf.getAttribute("ipPort")));
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			}
		} catch (Exception e) {
			throw new BartException("Nie moge polaczyc sie z czytnikiem " + busType + '@' + busName, e);
		}
		BPDriverBusHolder.getInstance().addBus(this);
	}

	/**
	 * Builds a bus for every element with load="true"; one that cannot connect is logged and
	 * skipped.
	 */
	public static void loadConfiguration(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element busConf = (Element) elements.item(i);
			// Only the exact string "true" loads a bus; other values and a missing attribute are
			// ignored.
			if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					new SimpleBarCodeReader(busConf);
				} catch (BartException e) {
					LOG.log(Level.WARNING, e.getMessage(), e);
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		configure(CONFIG_KEY, args);
	}

	/**
	 * "+NAME ComPort" or "+NAME host port" adds a bus of this tag, "-NAME" deletes it; the
	 * configuration is then saved.
	 */
	static void configure(String configKey, String[] args) throws BartException {
		if (args.length == 0) {
			System.out.println(configKey + " +NAME ComPort");
			System.out.println(configKey + " +NAME IPAddr Port");
			System.out.println(configKey + " -NAME");
			return;
		}
		Element bpDriver = Configuration.getInstance().getElement("BPDriver");
		if (args[0].startsWith("+")) {
			Element busElement = ConfHelper.confAddBus(bpDriver, configKey, args[0].substring(1));
			// Two arguments store a serial port; any other count is read as host and port.
			if (args.length == 2) {
				busElement.setAttribute("serialPort", args[1]);
			} else {
				busElement.setAttribute("ipAddress", args[1]);
				busElement.setAttribute("ipPort", args[2]);
			}
		}
		if (args[0].startsWith("-")) {
			ConfHelper.confDeleteBus(bpDriver, configKey, args[0].substring(1));
		}
		// Saved after either branch, and also when the first argument starts with neither sign.
		Configuration.getInstance().saveConfiguration();
	}

	/**
	 * Reads while data is waiting and looks again every 100 ms otherwise, so that terminate is
	 * seen between codes. Empty lines are skipped.
	 */
	public void run() {
		// Detection is announced when run starts, not when the connection is opened.
		BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(this));
		while (!pleaseTerminate) {
			try {
				if (reader.ready()) {
					String code = reader.readLine();
					// readLine returns null at end of stream; that and blank lines post nothing.
					if (code != null && code.trim().length() > 0) {
						BPDriverBusHolder.getInstance().postEvent(BarCodeScannedEvent.produceEvent(this, code.trim()));
					}
					// Skips the sleep, so lines that are already waiting are read one after
					// another without a pause.
					continue;
				}
			} catch (IOException e) {
				// A read error is logged under the bus name, and the loop sleeps and tries again.
				LOG.log(Level.WARNING, busName, e);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// After the loop the socket is closed with close errors ignored, the serial port is
		// closed, and then the drop event is posted before terminated is set.
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		if (serialPort != null) {
			serialPort.close();
		}
		BPDriverBusHolder.getInstance().postEvent(DeviceDropEvent.generate(this));
		terminated = true;
	}

	public void terminate() {
		pleaseTerminate = true;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public String getBusName() {
		return busName;
	}

	/**
	 * The only device on the bus, number 1.
	 */
	public String getDeviceAddress() {
		// For example, bus "HONEYWELL" gives the device address "HONEYWELL:1".
		return busName + ":1";
	}

	public int compareTo(BPDriverDevice o) {
		// Devices are ordered by the text of their addresses, so on a single bus the order follows
		// bus names.
		return getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	public String getBusInfo() {
		return connection;
	}

	public String getDeviceDescription() {
		return "Czytnik kodów kreskowych " + busType;
	}

	public String getDeviceInfo() {
		return "Wypełnić danymi";
	}
}
