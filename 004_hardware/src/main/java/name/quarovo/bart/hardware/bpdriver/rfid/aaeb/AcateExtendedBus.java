/*
 * Drives one multidrop bus of up to 256 addressed reader, lock, LCD and LED devices, over a serial
 * port or a TCP socket, polling each device and turning replies into events for BPDriverBusHolder.
 * A bus is built either from command-line arguments, which mark it for a one-time address scan in
 * run(), or from a stored configuration element, which fills the device table directly. run() then
 * loops until terminate() is called: it polls every occupied address, lets each device process its
 * internal orders, and then sends any timed orders that are due. All traffic shares one set of
 * transmit and receive frame objects built over the same streams, so sends and reads must stay
 * strictly sequential on the run() thread. main() uses the scanning path to detect devices once
 * and write them into the saved configuration, or deletes a stored bus.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerConsole;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AcateExtendedBus implements BPDriverBus {

	/**
	 * The simple class name is used as the tag for this bus type when main() adds or deletes bus
	 * entries through ConfHelper.
	 */
	public static final String CONFIG_KEY = AcateExtendedBus.class.getSimpleName();

	private SerialPort serialPort;
	private Socket socket;
	private String busName;
	private Element busConf;

	/**
	 * pleaseTerminate is set by terminate() and checked by the run loop and the scans; terminated
	 * is set last in run(), after the ports are closed.
	 */
	private boolean pleaseTerminate = false;
	private boolean terminated = false;
	/**
	 * Set by run() once discovery, if any, is finished; main() waits on it before it reads the
	 * device table.
	 */
	private boolean coreJobEntered = false;
	/**
	 * Indexed by bus address 0..255; an address with no device holds a plain BusDeviceNone. Every
	 * device type is cast to BusDeviceNone, so the poll and order loops depend on the exact
	 * runtime class to tell types apart.
	 */
	private BusDeviceNone[] deviceBus = new BusDeviceNone[256];
	/**
	 * True only for buses built from arguments; it makes run() scan all addresses before the main
	 * loop starts.
	 */
	private boolean confExecution = false;

	//Object used to transfer data
	private TxFrameAA txFrameAA;
	private RxFrameAA rxFrameAA;
	private TxFrameTT05 txFrameTT05;
	private TxFrameTT06 txFrameTT06;
	private TxFrameTT07 txFrameTT07;
	private TxFrameTT08 txFrameTT08;
	private RxFrameTT08 rxFrameTT08;
	private TxFrameTT09 txFrameTT09;

	int lastDeviceId;

	/**
	 * Bus for a serial port given by name; a port that fails setup is closed before the failure is
	 * wrapped, and the bus registers with the holder only after its frames exist.
	 */
	private AcateExtendedBus(String busName, String portName) throws BartException {
		this.busName = busName;
		try {
			this.initializeSerialPort(portName);
		} catch (Exception e) {
			if(this.serialPort != null) this.serialPort.close();
			throw new BartException("Nie moge zainicjowac portu szeregowego: " + portName, e);
		}
		this.initializeFields();
		confExecution = true;
		BPDriverBusHolder.getInstance().addBus(this);
	}

	/**
	 * Bus reached over TCP; as with the serial form, it is marked for discovery and registered
	 * only after its frames are built.
	 */
	private AcateExtendedBus(String busName, String hostName, int port) throws BartException {
		this.busName = busName;
		try {
			this.initSocket(hostName, port);
		} catch (Exception e1) {
			throw new BartException("Nie moge podłączyć do serwera: " + hostName + ":" + port, e1);
		}
		this.initializeFields();
		confExecution = true;
		BPDriverBusHolder.getInstance().addBus(this);
	}

	/**
	 * Bus rebuilt from a saved element. confExecution stays false, so run() polls the stored
	 * devices and skips the address scan.
	 */
	private AcateExtendedBus(Element busConf) throws BartException {
		this.busConf = busConf;
		this.busName = busConf.getAttribute("name");
		try {
			// A non-empty serialPort attribute wins; otherwise ipAddress and a numeric ipPort are
			// required, and a non-numeric port ends in the wrapped exception.
			if(!busConf.getAttribute("serialPort").equals(""))
				this.initializeSerialPort(busConf.getAttribute("serialPort"));
			else this.initSocket(busConf.getAttribute("ipAddress"), Integer.parseInt(busConf.getAttribute("ipPort")));
			this.initializeFields();
			this.loadBusConfiguration();
		} catch (Exception e) {
			if(this.serialPort != null) this.serialPort.close();
			throw new BartException("Nie moge zainicjowac magistrali Acate", e);
		}
		BPDriverBusHolder.getInstance().addBus(this);
	}

	/**
	 * Command-line tool: "+NAME port" or "+NAME host port" scans a new bus and stores what it
	 * finds, and "-NAME" removes a stored bus; the configuration is saved in both cases.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 0) {
			System.out.println("AcateExtendedBus +NAME ComPort");
			System.out.println("AcateExtendedBus +NAME Host Port");
			System.out.println("AcateExtendedBus -NAME");
			System.out.println("Please see: http://docs.example/hdw/bpdriver");
			return;
		}
		// The driver's configuration element, shared by the add and delete branches.
		Element bpDriver = ConfHelper.getBPDriverConfiguration();

		if(args[0].startsWith("+")) {
			String name = args[0].substring(1);
			AcateExtendedBus bus;
			try {
				// Two arguments select the serial form and three the socket form; if construction
				// fails, main returns before anything is saved.
				if(args.length == 2) bus = new AcateExtendedBus(name, args[1]);
				else bus = new AcateExtendedBus(name, args[1], Integer.parseInt(args[2]));
			} catch (BartException e) {return;}
			new BrokerConsole();
			// Polls every five seconds until run() reports that discovery has finished, so the
			// device table is complete before it is written out.
			while(!bus.inEssensialState()) try{Thread.sleep(5000);} catch(Exception e){}
			// The attributes written here are the same ones the Element constructor reads back.
			Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, name);
			if(bus.serialPort != null) busElement.setAttribute("serialPort", args[1]);
			else {
				busElement.setAttribute("ipAddress", args[1]);
				busElement.setAttribute("ipPort", args[2]);
			}
			// Device children are added only after discovery has filled every slot.
			bus.confEnumerateDevices(busElement);
			// Gives the bus a short grace period before the holder is asked to stop all buses.
			try{Thread.sleep(5000);} catch(Exception e){}
			BPDriverBusHolder.getInstance().askForTermination();
		}
		// Deletion needs no live bus; it only edits the configuration.
		if(args[0].startsWith("-")) {
			ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
		}
		// Reached after either branch, and also when args[0] starts with neither sign, in which
		// case nothing has changed.
		Configuration.getInstance().saveConfiguration();
	}

	/**
	 * Builds a bus for each element whose load attribute is exactly "true"; a bus that fails to
	 * start is skipped without notice and the rest still load.
	 */
	public static void loadConfiguration(NodeList elements) {
		for(int i=0;i<elements.getLength();i++) {
			Element busConf = (Element)elements.item(i);
			if(busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {new AcateExtendedBus(busConf);} catch(BartException e) {}
			}
		}
	}

	/**
	 * Writes one child per detected device, named after its simple class and carrying its address
	 * in "i" (for example an LCD lock at 12 becomes a BusDeviceAcateLockLCD element with i="12");
	 * loadBusConfiguration reads these back.
	 */
	private void confEnumerateDevices(Element busElement) throws BartException {
		for(int i=0; i<=255; i++) {
			// Requires every slot to be filled, as initialBusDiscovery does; empty addresses are
			// skipped by class name.
			if(!this.deviceBus[i].getClass().getName().endsWith("BusDeviceNone")) {
				Element e = (Element)busElement.appendChild(Configuration.getInstance().createElement(this.deviceBus[i].getClass().getSimpleName()));
				e.setAttribute("i", Integer.toString(i));
			}
		}
	}

	/**
	 * Fixed line settings: 9600 baud, 8 data bits, 1 stop bit, even parity, no flow control.
	 */
	private void initializeSerialPort(String portName) throws Exception {
		this.serialPort = PortEnumerator.getSerialPort(portName);
		this.serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
				SerialPort.PARITY_EVEN);
		this.serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
	}

	private void initSocket(String hostName, int port) throws Exception {
		this.socket = new Socket(hostName, port);
		System.out.println(CONFIG_KEY + " : " + hostName + ":" + port + "  <=> " + this.busName);
	}

	/**
	 * Builds every transmit and receive frame over the one pair of streams, so all of them share
	 * the port. On an IOException the stack trace is printed and the frames that were not yet
	 * built stay null.
	 */
	private void initializeFields() {
		try {
			InputStream is = null;
			OutputStream os = null;
			if(this.socket != null) {
				is = this.socket.getInputStream();
				os = this.socket.getOutputStream();
			}
			// Each constructor opens only one transport; if both were set, the serial streams
			// would replace the socket streams.
			if(this.serialPort != null) {
				is = this.serialPort.getInputStream();
				os = this.serialPort.getOutputStream();
			}
			//Acate Protocol
			this.rxFrameAA = new RxFrameAA(this, is);
			this.txFrameAA = new TxFrameAA(this, os);
			//TT Texts
			this.txFrameTT05 = new TxFrameTT05(this, os);
			//TT LCD clear
			this.txFrameTT06 = new TxFrameTT06(this, os);
			//TT LCD ilumination
			this.txFrameTT07 = new TxFrameTT07(this, os);
			//TT Device Detection
			this.rxFrameTT08 = new RxFrameTT08(this, is);
			this.txFrameTT08 = new TxFrameTT08(this, os);
			//TT Text with timeout
			this.txFrameTT09 = new TxFrameTT09(this, os);
		} catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * Becomes true after the scan finishes, or at once for buses built from configuration.
	 */
	private boolean inEssensialState() {
		return this.coreJobEntered;
	}

	/**
	 * Bus thread body: optional scan, then the poll/order loop, and on stop it produces drop
	 * events, flushes every pending event and closes the transport.
	 */
	public void run() {
		if(confExecution) {
			this.initialBusDiscovery();
		}
		this.coreJobEntered = true;
		// Each pass sleeps 5 ms and then runs polling, internal orders and timed orders in that
		// order, so events raised by a poll are posted before orders for the same pass are sent.
		while(!pleaseTerminate) {
			try {Thread.sleep(5);} catch (InterruptedException e) {}
			this.infiltrateDevices();
			this.internalOrdersInvocation();
			this.executeOrders();
		}
		// Drop events are created for every device before the final flush, so consumers see them
		// in that same batch.
		this.dropWholeBus();
		this.postEvents();
		try {
			if (this.serialPort != null)  this.serialPort.close();
			if(this.socket != null) socket.close();
		} catch (Exception e) {e.printStackTrace();}
		this.terminated = true;
	}

	/**
	 * Clears all 256 slots to BusDeviceNone and then places one device per descendant element of
	 * the bus element.
	 */
	private void loadBusConfiguration() throws BartException {
		//Reset the bus
		for(int i=0; i<=255; i++) this.deviceBus[i] = new BusDeviceNone();
		//Load devices
		NodeList devices = this.busConf.getElementsByTagName("*");
		// getElementsByTagName("*") returns every descendant element, so each one must name a
		// device class.
		for(int i=0; i<devices.getLength(); i++) {
			Element device = (Element)devices.item(i);
			try {
				// The element's local name is resolved as a class in this package, which needs a
				// (String, int) constructor taking the bus name and address.
				String className = AcateExtendedBus.class.getName();
				className = className.substring(0, className.lastIndexOf('.'));
				Constructor c = Class.forName(className + "." + device.getLocalName()).getDeclaredConstructor(String.class, int.class);
				int address = Integer.parseInt(device.getAttribute("i"));
				// The "i" attribute must parse to an address from 0 to 255; any failure aborts the
				// whole load with a BartException.
				this.deviceBus[address] = (BusDeviceNone)c.newInstance(this.getBusName(), address);
				this.postEvents(this.deviceBus[address]);
			} catch(Exception e) {
				throw new BartException("Nie moge zainicjowac poszczególnych urządzeń", e);
			}
		}
	}

	/**
	 * Logs and posts one device's pending events as a batch, then clears its list so the same
	 * events are not posted twice.
	 */
	private void postEvents(BusDeviceNone device) {
		if(device.events.size() > 0) {
			for(int i=0; i<device.events.size(); i++) {
				logger.fine("Posting Event on " + this.busName + ": " + device.events.get(i));
			}
			BPDriverBusHolder.getInstance().postEvents(device.events);
			device.events.clear();
		}
	}

	/**
	 * Collects events from every slot into one batch and posts it once; null slots are skipped
	 * because this runs on the shutdown path.
	 */
	private void postEvents() {
		ArrayList<BPDriverEvent> events = new ArrayList<BPDriverEvent>();
		for(int i=0; i<=255; i++) {
			if(this.deviceBus[i] != null) {
				events.addAll(this.deviceBus[i].events);
				this.deviceBus[i].events.clear();
			}
		}
		if(events.size() > 0) BPDriverBusHolder.getInstance().postEvents(events);
		events.clear();
	}

	//Check if time of execution is elapsed
	private void executeOrders() {
		// Orders are strings whose second space-separated token is the execution time in
		// milliseconds, parsed with Long.decode; "X 1000 0x05" is due once the clock reaches 1000,
		// and its last token decodes to 5. Due orders are removed with remove(i--) so the next
		// order is not skipped, and orders that match no branch stay queued.
		for(int j=0; j<=255; j++)
		for(int i=0; i<this.deviceBus[j].orders.size(); i++) {
			String order = this.deviceBus[j].orders.get(i);
			long orderTime = Long.decode(order.substring(order.indexOf(" ")+1, order.indexOf(" ", order.indexOf(" ")+1)));
			if(orderTime <= System.currentTimeMillis()) {
				if(this.deviceBus[j] instanceof BusDeviceAcateLock) {
					// OpenRelay passes the last token to the lock as the relay argument and
					// retries up to three times until a valid reply arrives. Code 0x01 yields an
					// opened event, and any other code yields a not-opened event. If no valid
					// reply arrives, no event is raised, but the order is still removed.
					if(order.indexOf("OpenRelay") != -1) {
						this.txFrameAA.cleanFrame();
						this.txFrameAA.setDeviceId(j);
						this.txFrameAA.amartLockOpen(Byte.decode(order.substring(order.lastIndexOf(" ")+1, order.length())));
						int retryCounter = 3;
						while(retryCounter-- > 0) {
							this.txFrameAA.sendFrame();
							if(this.rxFrameAA.readFrame())
								if(this.rxFrameAA.isFrameValid()) {
									switch(this.rxFrameAA.getICode()) {
									case 0x01: this.deviceBus[j].events.add(new AcateRelayOpenedEvent((BusDeviceAcateLock)this.deviceBus[j], true)); break;
									case 0x02: this.deviceBus[j].events.add(new AcateRelayOpenedEvent((BusDeviceAcateLock)this.deviceBus[j], false)); break;
									case 0x03: this.deviceBus[j].events.add(new AcateRelayOpenedEvent((BusDeviceAcateLock)this.deviceBus[j], false)); break;
									default: this.deviceBus[j].events.add(new AcateRelayOpenedEvent((BusDeviceAcateLock)this.deviceBus[j], false)); break;
									}
									break;
								}
						}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					this.postEvents(this.deviceBus[j]);
				}

				// Orders for the LCD lock use the separate TT frames and read no reply, so they
				// raise no events of their own.
				if(this.deviceBus[j] instanceof BusDeviceAcateLockLCD) {
					if(order.indexOf("ClearLCD") != -1) {
						this.txFrameTT06.setDeviceId(j);
						this.txFrameTT06.sendFrame();
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					if(order.indexOf("Backlight") != -1) {
						// Only the word "On", in any case, turns the backlight on; any other last
						// token turns it off.
						boolean on = order.substring(order.lastIndexOf(" ")+1, order.length()).equalsIgnoreCase("On");
						this.txFrameTT07.setDeviceId(j);
						this.txFrameTT07.setIlumination(on);
						this.txFrameTT07.sendFrame();
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					if(order.indexOf("TextN") != -1) {
						String pars = order.substring(order.indexOf("TextN ")+"TextN ".length());
						int nr_spacjii = pars.indexOf(" ");
						String lineStr = pars.substring(0, nr_spacjii);
						String text = pars.substring(nr_spacjii);
						this.txFrameTT05.setDeviceId(j);
						this.txFrameTT05.setLineNo(Integer.parseInt(lineStr));
						this.txFrameTT05.setLineText(text.trim());
						this.txFrameTT05.sendFrame();
						try{Thread.sleep(50);}catch(InterruptedException ex){}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					this.postEvents(this.deviceBus[j]);
					//Special orders
					if(order.indexOf("TextA") != -1) {
						// The text after "TextA " is read as a display time and then the text,
						// split on '!' into lines; "TextA 30 One!Two" sends time 30 with lines
						// "One" and "Two".
						String pars = order.substring(order.indexOf("TextA ")+"TextA ".length());
						int nr_spacjii = pars.indexOf(" ");
						String timeStr = pars.substring(0, nr_spacjii);
						String text = pars.substring(nr_spacjii+1);
						this.txFrameTT09.setDeviceId(j);
						this.txFrameTT09.setTime(Integer.parseInt(timeStr));
						String[] linia = text.split("!");
						this.txFrameTT09.setLines(linia);
						this.txFrameTT09.sendFrame();
						try{Thread.sleep(50);}catch(InterruptedException ex){}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					this.postEvents(this.deviceBus[j]);
				} //BusDevice..LCD
				// Device types without their own instanceof branch are matched by their exact
				// class name, so subclasses of these types are not picked up here.
				if(this.deviceBus[j].getClass().getName().equals("name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDeviceTTGadula2")) {
					if(order.indexOf("Open") != -1) {
						byte openType = 0x01;
						// Last token Go sends 0x00, Deny 0x01 and NoTicket 0x02; any other word
						// keeps the default 0x01.
						if(order.substring(order.lastIndexOf(" ")+1, order.length()).equalsIgnoreCase("Go")) openType = 0x00;
						if(order.substring(order.lastIndexOf(" ")+1, order.length()).equalsIgnoreCase("Deny")) openType = 0x01;
						if(order.substring(order.lastIndexOf(" ")+1, order.length()).equalsIgnoreCase("NoTicket")) openType = 0x02;
						this.txFrameAA.cleanFrame();
						this.txFrameAA.setDeviceId(j);
						this.txFrameAA.ttSoftGadula2Open(openType);
						this.txFrameAA.sendFrame();
						if(this.rxFrameAA.readFrame())
							if(this.rxFrameAA.isFrameValid()) {
								// For this device a reply code of 0 means opened and 1 means not
								// opened; other codes raise no event.
								if(this.rxFrameAA.getICode() == 0) this.deviceBus[j].events.add(new AcateRelayOpenedEvent((BusDeviceTTGadula2)this.deviceBus[j], true));
								if(this.rxFrameAA.getICode() == 1) this.deviceBus[j].events.add(new AcateRelayOpenedEvent((BusDeviceTTGadula2)this.deviceBus[j], false));
							}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					this.postEvents(this.deviceBus[j]);
				} //BusDevice..TTgadula2
				// Unlike the plain lock, this open is sent once, with the mark flag added to the
				// frame, and reply codes 1, 2 and 3 map to opened, not opened and not opened.
				if(this.deviceBus[j].getClass().getName().equals("name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDeviceTTAmartLock")) {
					if(order.indexOf("OpenRelay") != -1) {
						this.txFrameAA.cleanFrame();
						this.txFrameAA.setDeviceId(j);
						this.txFrameAA.amartLockOpen(Byte.decode(order.substring(order.lastIndexOf(" ")+1, order.length())));
						this.txFrameAA.ttSoftMarkAs();
						this.txFrameAA.sendFrame();
						if(this.rxFrameAA.readFrame())
							if(this.rxFrameAA.isFrameValid()) {
								if(this.rxFrameAA.getICode() == 1) this.deviceBus[j].events.add(new AcateRelayOpenedEvent((BusDeviceTTAmartLock)this.deviceBus[j], true));
								if(this.rxFrameAA.getICode() == 2) this.deviceBus[j].events.add(new AcateRelayOpenedEvent((BusDeviceTTAmartLock)this.deviceBus[j], false));
								if(this.rxFrameAA.getICode() == 3) this.deviceBus[j].events.add(new AcateRelayOpenedEvent((BusDeviceTTAmartLock)this.deviceBus[j], false));
							}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					if(order.indexOf("RelayState") != -1) {
						// Only the word "Short", in any case, asks for a shorted relay; any other
						// last token sends the open-relay command.
						boolean orderShort = order.substring(order.lastIndexOf(" ")+1, order.length()).equalsIgnoreCase("Short");
						this.txFrameAA.cleanFrame();
						this.txFrameAA.setDeviceId(j);
						if(orderShort) this.txFrameAA.ttSoftAmartLockRelayShort();
						else this.txFrameAA.ttSoftAmartLockRelayOpen();
						this.txFrameAA.sendFrame();
						if(this.rxFrameAA.readFrame())
							if(this.rxFrameAA.isFrameValid()) {
								if(this.rxFrameAA.getICode() == 1 && orderShort) {
								}
							}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					this.postEvents(this.deviceBus[j]);
				}
				if(this.deviceBus[j].getClass().getName().equals("name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDeviceLCDKlawUnique")) {
					if(order.indexOf("ReadPinCode") != -1) {
						this.txFrameAA.cleanFrame();
						this.txFrameAA.setDeviceId(j);
						this.txFrameAA.lcdKlawUniqueGetPin();
						this.txFrameAA.sendFrame();
						if(this.rxFrameAA.readFrame())
						if(this.rxFrameAA.isFrameValid()) {
							// Reply code 1 carries the PIN read from the reply frame; codes 2 to 4
							// report no new PIN, error and timeout with an empty PIN, and any
							// other code raises no event.
							if(this.rxFrameAA.getICode() == 0x01) this.deviceBus[j].events.add(
									new AcateReadPinCodeEvent((BusDeviceLCDKlawUnique)this.deviceBus[j], this.rxFrameAA.LKUGetPIN(), AcateReadPinCodeEvent.PinStatus.Valid)
									);
							if(this.rxFrameAA.getICode() == 0x02) this.deviceBus[j].events.add(
									new AcateReadPinCodeEvent((BusDeviceLCDKlawUnique)this.deviceBus[j], "", AcateReadPinCodeEvent.PinStatus.NoNew)
									);
							if(this.rxFrameAA.getICode() == 0x03) this.deviceBus[j].events.add(
									new AcateReadPinCodeEvent((BusDeviceLCDKlawUnique)this.deviceBus[j], "", AcateReadPinCodeEvent.PinStatus.Error)
									);
							if(this.rxFrameAA.getICode() == 0x04) this.deviceBus[j].events.add(
									new AcateReadPinCodeEvent((BusDeviceLCDKlawUnique)this.deviceBus[j], "", AcateReadPinCodeEvent.PinStatus.Timeout)
									);
						}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					if(order.indexOf("ReadMileage") != -1) {
						this.txFrameAA.cleanFrame();
						this.txFrameAA.setDeviceId(j);
						this.txFrameAA.lcdKlawUniqueGetMileage();
						this.txFrameAA.sendFrame();
						if(this.rxFrameAA.readFrame())
						if(this.rxFrameAA.isFrameValid()) {
							if(this.rxFrameAA.getICode() == 0x01) this.deviceBus[j].events.add(
									new AcateReadMileageEvent((BusDeviceLCDKlawUnique)this.deviceBus[j], this.rxFrameAA.LKUGetMilage(), AcateReadMileageEvent.MileageStatus.Valid)
									);
							if(this.rxFrameAA.getICode() == 0x02) this.deviceBus[j].events.add(
									new AcateReadMileageEvent((BusDeviceLCDKlawUnique)this.deviceBus[j], "", AcateReadMileageEvent.MileageStatus.NoNew)
									);
							if(this.rxFrameAA.getICode() == 0x03) this.deviceBus[j].events.add(
									new AcateReadMileageEvent((BusDeviceLCDKlawUnique)this.deviceBus[j], "", AcateReadMileageEvent.MileageStatus.Error)
									);
							if(this.rxFrameAA.getICode() == 0x04) this.deviceBus[j].events.add(
									new AcateReadMileageEvent((BusDeviceLCDKlawUnique)this.deviceBus[j], "", AcateReadMileageEvent.MileageStatus.Timeout)
									);
						}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					// Display, reset and clear orders are sent and their reply is read, but no
					// reply code changes state or raises an event.
					if(order.indexOf("DisplayTextLCD") != -1) {
						this.txFrameAA.cleanFrame();
						this.txFrameAA.setDeviceId(j);
						this.txFrameAA.lcdKlawUniqueTextLCD(Byte.decode(order.substring(order.lastIndexOf(" ")+1, order.length())));
						this.txFrameAA.sendFrame();
						if(this.rxFrameAA.readFrame())
						if(this.rxFrameAA.isFrameValid()) {
							if(this.rxFrameAA.getICode() == 0) {

							}
							if(this.rxFrameAA.getICode() == 1) {

							}
							if(this.rxFrameAA.getICode() == 2) {

							}
						}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					// Matched as a substring anywhere in the order string, like the other
					// keywords, so every other branch whose keyword also appears in the same order
					// runs too.
					if(order.indexOf("Reset") != -1) {
						this.txFrameAA.cleanFrame();
						this.txFrameAA.setDeviceId(j);
						this.txFrameAA.lcdKlawUniqueReset();
						this.txFrameAA.sendFrame();
						if(this.rxFrameAA.readFrame())
						if(this.rxFrameAA.isFrameValid()) {
							if(this.rxFrameAA.getICode() == 0) {

							}
							if(this.rxFrameAA.getICode() == 1) {

							}
						}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					if(order.indexOf("ClearLCD") != -1) {
						this.txFrameAA.cleanFrame();
						this.txFrameAA.setDeviceId(j);
						this.txFrameAA.lcdKlawUniqueClearLCD();
						this.txFrameAA.sendFrame();
						if(this.rxFrameAA.readFrame())
						if(this.rxFrameAA.isFrameValid()) {
							if(this.rxFrameAA.getICode() == 0) {

							}
							if(this.rxFrameAA.getICode() == 1) {

							}
						}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					this.postEvents(this.deviceBus[j]);
				}

				// The number in the keyword selects display 1, 2 or 3, and each uses the long
				// frame variant, cleaned and sent with the Long methods.
				if(this.deviceBus[j].getClass().getName().equals("name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDisplayLED")) {
					if(order.indexOf("DisplayLED1") != -1) {
						byte commaDisplayLED = Byte.decode(order.substring(order.indexOf(" ")+1, order.indexOf(" ", order.indexOf(" ")+1)));
						// The value shown is the last token, parsed with Long.decode, so "0x10"
						// displays 16.
						long valueToDisplayLED = Long.decode(order.substring(order.lastIndexOf(" ")+1, order.length()));
						this.txFrameAA.cleanFrameLong();
						this.txFrameAA.setDeviceId(j);
						this.txFrameAA.DisplayLEDLong((byte)1,commaDisplayLED, valueToDisplayLED);
						this.txFrameAA.sendFrameLong();
						if(this.rxFrameAA.readFrame())
						if(this.rxFrameAA.isFrameValid()) {
							if(this.rxFrameAA.getICode() == 0) {

							}
							if(this.rxFrameAA.getICode() == 1) {

							}
						}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					if(order.indexOf("DisplayLED2") != -1) {
						byte commaDisplayLED = Byte.decode(order.substring(order.indexOf(" ")+1, order.indexOf(" ", order.indexOf(" ")+1)));
						long valueToDisplayLED = Long.decode(order.substring(order.lastIndexOf(" ")+1, order.length()));
						this.txFrameAA.cleanFrameLong();
						this.txFrameAA.setDeviceId(j);
						this.txFrameAA.DisplayLEDLong((byte)2,commaDisplayLED, valueToDisplayLED);
						this.txFrameAA.sendFrameLong();
						if(this.rxFrameAA.readFrame())
						if(this.rxFrameAA.isFrameValid()) {
							if(this.rxFrameAA.getICode() == 0) {

							}
							if(this.rxFrameAA.getICode() == 1) {

							}
						}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					if(order.indexOf("DisplayLED3") != -1) {
						byte commaDisplayLED = Byte.decode(order.substring(order.indexOf(" ")+1, order.indexOf(" ", order.indexOf(" ")+1)));
						long valueToDisplayLED = Long.decode(order.substring(order.lastIndexOf(" ")+1, order.length()));
						this.txFrameAA.cleanFrameLong();
						this.txFrameAA.setDeviceId(j);
						this.txFrameAA.DisplayLEDLong((byte)3,commaDisplayLED, valueToDisplayLED);
						this.txFrameAA.sendFrameLong();
						if(this.rxFrameAA.readFrame())
						if(this.rxFrameAA.isFrameValid()) {
							if(this.rxFrameAA.getICode() == 0) {

							}
							if(this.rxFrameAA.getICode() == 1) {

							}
						}
						//Remove the order
						this.deviceBus[j].orders.remove(i--);
					}
					this.postEvents(this.deviceBus[j]);
				}

			} //if the order is executed
		} //for devices
	}

	/**
	 * Flipped on every poll pass, so a lock with neither LED held on gets the green LED on every
	 * other pass, which makes it blink.
	 */
	private boolean ledOn = false;

	//called periodically
	private void infiltrateDevices() {
		this.ledOn = !this.ledOn;
		for(int i=0; i<=255; i++) {
			// Checked before each device, so a stop request does not wait for a full 256-address
			// pass.
			if(this.pleaseTerminate) return;
			if(!this.deviceBus[i].getClass().equals(BusDeviceNone.class)) {
				// A 5 ms gap is inserted before each occupied address is polled.
				try {Thread.sleep(5);} catch (InterruptedException e) {}
				//It's standard AcateLock
				if(this.deviceBus[i] instanceof BusDeviceAcateLock) {
					this.txFrameAA.cleanFrame();
					this.txFrameAA.setDeviceId(i);
					BusDeviceAcateLock deviceAcateLock = (BusDeviceAcateLock)this.deviceBus[i];
					if(deviceAcateLock.isPermanentBuzzer()) this.txFrameAA.amartLockTurnOnBuzzer();
					if(deviceAcateLock.isPermanentGreenLED()) this.txFrameAA.amartLockTurnOnGreenLED();
					if(deviceAcateLock.isPermanentRedLED()) this.txFrameAA.amartLockTurnOnRedLED();
					// The blink is added only when no LED is held on; the state query then goes in
					// the same frame as any LED or buzzer commands.
					if(!deviceAcateLock.isPermanentGreenLED() && !deviceAcateLock.isPermanentRedLED() && this.ledOn) this.txFrameAA.amartLockTurnOnGreenLED();
					this.txFrameAA.amartLockGetState();
					this.txFrameAA.sendFrame();
					if(this.rxFrameAA.readFrame())
					if(this.rxFrameAA.isFrameValid()) {
						// Previous input, code and card values are kept before the new ones are
						// stored, so generateEvents can compare the two; a missing or invalid
						// reply leaves both untouched.
						deviceAcateLock.eventTime = System.currentTimeMillis();
						deviceAcateLock.prevInput1Short = deviceAcateLock.input1Short;
						deviceAcateLock.prevInput2Short = deviceAcateLock.input2Short;
						deviceAcateLock.prevICode = deviceAcateLock.iCode;
						deviceAcateLock.prevCard = deviceAcateLock.card;
						deviceAcateLock.input1Short = this.rxFrameAA.amartLockIsSwitch1Active();
						deviceAcateLock.input2Short = this.rxFrameAA.amartLockIsSwitch2Active();
						deviceAcateLock.iCode = this.rxFrameAA.getICode();
						deviceAcateLock.card = this.rxFrameAA.amartLockGetCard();
						deviceAcateLock.generateEvents();
					} //frame valid
					this.postEvents(deviceAcateLock);
				} //if acateLock

				//It's standard TTSoft panel device
				if(this.deviceBus[i] instanceof BusDeviceTTPanel) {
					this.txFrameAA.cleanFrame();
					this.txFrameAA.setDeviceId(i);
					txFrameAA.ttSoftPanelGetState();
					txFrameAA.sendFrame();
					//Read frame
					this.rxFrameAA.readFrame();
				}
				//Query with the Gadula2 state command
				if(this.deviceBus[i].getClass().getName().equals("name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDeviceTTGadula2")) {
					this.txFrameAA.cleanFrame();
					this.txFrameAA.setDeviceId(i);
					txFrameAA.ttSoftGadula2GetState();
					txFrameAA.sendFrame();
					//Read frame
					this.rxFrameAA.readFrame();
				}
				//It's standard TTSoft AmartLock device
				if(this.deviceBus[i].getClass().getName().equals("name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDeviceTTAmartLock")) {
					this.txFrameAA.cleanFrame();
					this.txFrameAA.setDeviceId(i);
					BusDeviceTTAmartLock deviceTTAmartLock = (BusDeviceTTAmartLock)this.deviceBus[i];
					if(deviceTTAmartLock.permanentBuzzer) this.txFrameAA.amartLockTurnOnBuzzer();
					if(deviceTTAmartLock.permanentGreenLED) this.txFrameAA.amartLockTurnOnGreenLED();
					if(deviceTTAmartLock.permanentRedLED) this.txFrameAA.amartLockTurnOnRedLED();
					// Same LED and buzzer rules as the plain lock, but a reply updates state only
					// if it also identifies itself as a TT device.
					if(!deviceTTAmartLock.permanentGreenLED && !deviceTTAmartLock.permanentRedLED && this.ledOn) this.txFrameAA.amartLockTurnOnGreenLED();
					this.txFrameAA.ttSoftAmartLockGetState();
					this.txFrameAA.sendFrame();
					if(this.rxFrameAA.readFrame())
					if(this.rxFrameAA.isFrameValid())
					if(this.rxFrameAA.isTTSoftDevice()) {
						deviceTTAmartLock.eventTime = System.currentTimeMillis();
						deviceTTAmartLock.prevSwitch1Down = deviceTTAmartLock.switch1Down;
						deviceTTAmartLock.prevSwitch2Down = deviceTTAmartLock.switch2Down;
						deviceTTAmartLock.prevICode = deviceTTAmartLock.iCode;
						deviceTTAmartLock.prevCard = deviceTTAmartLock.card;
						deviceTTAmartLock.switch1Down = this.rxFrameAA.amartLockIsSwitch1Active();
						deviceTTAmartLock.switch2Down = this.rxFrameAA.amartLockIsSwitch2Active();
						deviceTTAmartLock.iCode = this.rxFrameAA.getICode();
						deviceTTAmartLock.card = this.rxFrameAA.amartLockGetCard();
						deviceTTAmartLock.generateEvents();
					}
					this.postEvents(deviceTTAmartLock);
				}
				//It's standard TTSoft Keyboard AmartLock device
				if(this.deviceBus[i].getClass().getName().equals("name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDeviceTTKeyboard")) {
					this.txFrameAA.cleanFrame();
					this.txFrameAA.setDeviceId(i);
					BusDeviceTTKeyboard deviceTTKeyboard = (BusDeviceTTKeyboard)this.deviceBus[i];
					txFrameAA.ttSoftPanelGetState();
					this.txFrameAA.sendFrame();
					// The reply is read and checked, but nothing is taken from it; only already
					// pending events are posted.
					if(this.rxFrameAA.readFrame())
					if(this.rxFrameAA.isFrameValid()) {
					}
					this.postEvents(deviceTTKeyboard);
				}
				//LCD
				if(this.deviceBus[i].getClass().getName().equals("name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDeviceLCDKlawUnique")) {
					BusDeviceLCDKlawUnique deviceLCDKlawUnique = (BusDeviceLCDKlawUnique)this.deviceBus[i];
					this.txFrameAA.cleanFrame();
					this.txFrameAA.setDeviceId(i);
					this.txFrameAA.lcdKlawUniqueGetState();
					this.txFrameAA.sendFrame();
					if(this.rxFrameAA.readFrame())
					if(this.rxFrameAA.isFrameValid()) {
						// Only the code and card are tracked for this device, with previous values
						// kept for generateEvents.
						deviceLCDKlawUnique.eventTime = System.currentTimeMillis();
						deviceLCDKlawUnique.prevICode = deviceLCDKlawUnique.iCode;
						deviceLCDKlawUnique.prevCard = deviceLCDKlawUnique.card;
						deviceLCDKlawUnique.iCode = this.rxFrameAA.getICode();
						deviceLCDKlawUnique.card = this.rxFrameAA.amartLockGetCard();
						deviceLCDKlawUnique.generateEvents();
					}
					this.postEvents(deviceLCDKlawUnique);
				}
			}
		}
	}

	/**
	 * Runs every slot's internal order step once per pass, including empty BusDeviceNone slots.
	 */
	private void internalOrdersInvocation() {
		for(int i=0; i<=255; i++) {
			this.deviceBus[i].processInternalOrders();
		}
	}

	/**
	 * Asks every non-null device to create its drop event; run() posts them in its final flush.
	 */
	private void dropWholeBus() {
		for(int i=0; i<=255; i++) {
			if(this.deviceBus[i] != null) this.deviceBus[i].generateDropEvent();
		}
	}

	/**
	 * Sends six rounds of red-LED then green-LED frames to every occupied address without reading
	 * any reply, and stops between frames once termination is requested.
	 */
	private void wakeupBus() {
		if(this.pleaseTerminate) return;
		for(int j=1; j<=6; j++) {
			for(int i=0; i<=255; i++) {
				if(!this.deviceBus[i].getClass().getName().equals("name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDeviceNone")) {
					this.txFrameAA.cleanFrame();
					this.txFrameAA.setDeviceId(i);
					this.txFrameAA.amartLockTurnOnRedLED();
					this.txFrameAA.sendFrame();
					if(this.pleaseTerminate) return;
				}
			}
			for(int i=0; i<=255; i++) {
				if(!this.deviceBus[i].getClass().getName().equals("name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDeviceNone")) {
					this.txFrameAA.cleanFrame();
					this.txFrameAA.setDeviceId(i);
					this.txFrameAA.amartLockTurnOnGreenLED();
					this.txFrameAA.sendFrame();
					if(this.pleaseTerminate) return;
				}
			}
		}
	}

	/**
	 * Probes addresses 0 to 255 in order. For each one it first tries LCD detection and then a
	 * general state query, and sets the slot to the detected type or to BusDeviceNone.
	 */
	private void initialBusDiscovery() {
		for(int i=0; i<=255; i++) {
			if(this.pleaseTerminate) return;
			System.out.println("Looking for device @ " + i);
			//wakeup other devices
			if(i % 8 == 0) {
				// At the start of each block of eight addresses it sends three rounds of red-LED
				// frames to that block, for example 248 to 255, before any of them is probed.
				for(int k=1; k<=3; k++)
				for(int j=i; j<=i+7; j++) {
					if(this.pleaseTerminate) return;
					this.txFrameAA.cleanFrame();
					this.txFrameAA.setDeviceId(j);
					this.txFrameAA.amartLockTurnOnRedLED();
					this.txFrameAA.sendFrame();
				}
			}
			//check if it's an AcateLock with LCD
			try{Thread.sleep(25);}catch(InterruptedException e){}
			// A valid TT08 detection reply alone marks the address as an LCD lock, and the general
			// query is then skipped.
			this.txFrameTT08.setDeviceId(i);
			this.txFrameTT08.sendFrame();
			// The pause before this frame spaces the probe from the previous traffic.
			if(this.rxFrameTT08.readFrame() && this.rxFrameTT08.isFrameValid()) {
				this.deviceBus[i] = new BusDeviceAcateLockLCD(this.getBusName(), i);
				this.postEvents(this.deviceBus[i]);
			}
			else {
			// The address stays empty unless a valid reply names a device below.
			this.deviceBus[i] = new BusDeviceNone();
			//send amartLock commands general
			this.txFrameAA.cleanFrame();
			this.txFrameAA.setDeviceId(i);
			this.txFrameAA.amartLockGetState();
			this.txFrameAA.amartLockTurnOnGreenLED();
			this.txFrameAA.amartLockTurnOnBuzzer();
			// The state query is sent together with green-LED and buzzer-on commands, so a device
			// that answers also signals on the hardware.
			this.txFrameAA.sendFrame();
			if(this.pleaseTerminate) return;
			// No reply, an invalid reply or a type code other than those listed below leaves the
			// address empty.
			if(this.rxFrameAA.readFrame()) {
				if(this.rxFrameAA.isFrameValid()) {
					if(this.rxFrameAA.isTTSoftDevice()) {
						// A TT device is typed by its reply code: 0x00, 0x01, 0x02, 0x04, 0x05 and
						// 0x06 choose Gadula2, panel, lock, keyboard, LCD keypad and LED display.
						// Any other code leaves the slot as BusDeviceNone, and any reply that is
						// not from a TT device makes the slot a plain lock.
						switch(this.rxFrameAA.getTTDeviceType()) {
						case 0x00: this.deviceBus[i] = new BusDeviceTTGadula2(this.getBusName(), i); break;
						case 0x01: this.deviceBus[i] = new BusDeviceTTPanel(); break;
						case 0x02: this.deviceBus[i] = new BusDeviceTTAmartLock(this.getBusName(), i); break;
						case 0x04: this.deviceBus[i] = new BusDeviceTTKeyboard(this.getBusName(), i); break;
						case 0x05: this.deviceBus[i] = new BusDeviceLCDKlawUnique(this.getBusName(), i); break;
						case 0x06: this.deviceBus[i] = new BusDisplayLED(this.getBusName(), i); break;
						}
					} else this.deviceBus[i] = new BusDeviceAcateLock(this.getBusName(), i);
					// Events queued by the new device object are posted at once, and then the
					// buzzer and green LED are switched off again at that address.
					this.postEvents(this.deviceBus[i]);
					//send amartLock commands again
					this.txFrameAA.cleanFrame();
					this.txFrameAA.setDeviceId(i);

					this.txFrameAA.amartLockTurnOffBuzzer();
					this.txFrameAA.amartLockTurnOffGreenLED();
					this.txFrameAA.sendFrame();
				}
			} else this.deviceBus[i] = new BusDeviceNone();
		}
		}
	}

	@Override
	public String getBusName() {
		return this.busName;
	}

	@Override
	public void terminate() {
		// Blocks, checking every millisecond, until run() has closed the transport and set
		// terminated.
		this.pleaseTerminate = true;
		while(!this.terminated) try {Thread.sleep(1);} catch (InterruptedException e) {}
	}

	/**
	 * Used by the single-device postEvents to log each event at FINE level.
	 */
	static Logger logger = Logger.getLogger(AcateExtendedBus.class.getName());

	@Override
	public boolean isTerminated() {
		return this.terminated;
	}

	@Override
	public String getBusInfo() {
		return "Wypełnić danymi";
	}

}
