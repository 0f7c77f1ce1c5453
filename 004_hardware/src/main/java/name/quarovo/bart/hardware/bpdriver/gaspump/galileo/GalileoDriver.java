/*
 * Drives a bus of Galileo fuel dispensers over a 4800-baud serial port or a TCP socket, turning
 * the polled dispenser status into pump states and bus events and carrying out orders queued on
 * each pump. A command-line entry point edits the bus configuration and can probe addresses 1 to
 * 255 to add Pump entries, while loadConfiguration builds one driver per bus marked for loading,
 * and each driver registers itself with BPDriverBusHolder. run first reads the decimal point and
 * unit price of every hose, then loops: queryControllers polls each hose's status and decodeStatus
 * reacts to it, after which execOrders applies pending price, density, parameter and authorization
 * requests. Each exchange sends one TxFrameGalileo, reads two frames and uses only the second, and
 * most exchanges retry up to RETRY_COUNT times. terminate and isTerminated reach the running loop
 * through volatile flags.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.galileo;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpGetPriceEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseDownEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseUpEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpPropertiesEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sterownik do sterowania dystrybutorami Galileo
 */
public class GalileoDriver implements BPDriverBus {
	/**
	 * Simple class name, used as the bus type key in every ConfHelper call and in the usage text.
	 */
	public static final String CONFIG_KEY = GalileoDriver.class
			.getSimpleName();
	final static Logger logger = Logger.getLogger(GalileoDriver.class
			.getName());

	/**
	 * Ile razy ponawiamy wysylanie komend do dystrybutora.
	 */
	private static final int RETRY_COUNT = 5;

	/**
	 * Configuration tool: "+NAME port" or "+NAME host port" adds a bus and scans it for
	 * dispensers, "-NAME" removes a bus.
	 */
	public static void main(String[] args) throws Exception {
		// With no arguments only the usage text is printed and the configuration is neither
		// changed nor saved.
		if (args.length == 0) {
			System.out.println(CONFIG_KEY + " +NAME ComPort");
			System.out.println(CONFIG_KEY + " +NAME HostName Port");
			System.out.println(CONFIG_KEY + " -NAME");
			System.out
					.println("Please see: http://docs.example/hdw/bpdriver");
			return;
		}

		Element bpDriver = Configuration.getInstance().getElement(
				"BPDriver");
		if (args[0].startsWith("+")) {
			Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, args[0].substring(1));

			// Exactly two arguments mean a serial port; any other count is read as host and TCP
			// port, so args[2] must then exist.
			if (args.length == 2) {// serial port
				busElement.setAttribute("serialPort", args[1]);
				SerialPort serialPort = initSerialPort(args[1]);
				discoverDevices(busElement, serialPort.getInputStream(),
						serialPort.getOutputStream());
				// The serial port is closed once the scan has written its Pump elements.
				serialPort.close();
			} else {// IP connection
				busElement.setAttribute("ipAddress", args[1]);
				busElement.setAttribute("ipPort", args[2]);
				Socket socket = new Socket(args[1], Integer.parseInt(args[2]));
				discoverDevices(busElement, socket.getInputStream(),
						socket.getOutputStream());			}
		}

		// An argument starting with neither sign changes nothing, yet the configuration is still
		// saved below.
		if(args[0].startsWith("-"))
			ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));

		// Reached for both add and remove, so Pump elements appended by discoverDevices are
		// persisted here.
		Configuration.getInstance().saveConfiguration();
	}

	/**
	 * Opens the transport before reading pumps, so a BartException from the port or socket leaves
	 * no driver and no registration.
	 */
	private GalileoDriver(Element conf) throws BartException {
		busName = conf.getAttribute("name");
		// An empty serialPort attribute selects TCP, in which case ipPort must parse as an int or
		// NumberFormatException is thrown.
		if (!conf.getAttribute("serialPort").equals(""))
			serialPort = initSerialPort(conf.getAttribute("serialPort"));
		else
			socket = initSocket(conf.getAttribute("ipAddress"), Integer
					.parseInt(conf.getAttribute("ipPort")));

		DOMUtil.printDOM(conf);
		// kazdy dystrybutor ma dwie dysze: 0 i 1
		for (Element pump : DOMUtil.getChildElements(conf, "Pump")) {
			int logicId = Integer.parseInt(pump.getAttribute("logicId"));
			int hwAddr = Integer.parseInt(pump.getAttribute("hwAddr"));
			pumps.add(new GalileoPump(this, hwAddr, 0, logicId));
			pumps.add(new GalileoPump(this, hwAddr, 1, logicId));
		}
		// Registration is the only reference kept to the new driver; loadConfiguration discards
		// the constructor's result.
		BPDriverBusHolder.getInstance().addBus(this);
	}

	/**
	 * Scans elements for bus configurations and creates a driver for each
	 * one marked to be loaded.
	 * 
	 * @param elements
	 *            DOM - NodeList that contains Elements for GasPumpBPDrivers
	 */
	public static void loadConfiguration(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element busConf = (Element) elements.item(i);
			// sprawdzamy czy ma ustawiony flag do zaladowania
			if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					// A BartException skips this bus and the scan goes on; a NumberFormatException
					// from a bad numeric attribute is not caught here.
					new GalileoDriver(busConf);
				} catch (BartException e) {
				}
			}
		}
	}

	/**
	 * The constructor sets only one of socket and serialPort, so this and getOutputStream always
	 * pick the same transport despite checking in opposite order.
	 */
	private InputStream getInputStream() throws IOException {
		if (this.socket != null)
			return this.socket.getInputStream();
		else
			return this.serialPort.getInputStream();
	}

	private OutputStream getOutputStream() throws IOException {
		if (this.serialPort != null)
			return this.serialPort.getOutputStream();
		else
			return this.socket.getOutputStream();
	}

	/**
	 * Sends a Version read to each address from 1 to 255 once, without retries, and adds a Pump
	 * element for each address that answers.
	 */
	private static void discoverDevices(Element busElement, InputStream input,
			OutputStream output) throws Exception {
        // Gives logicIds in discovery order: if addresses 3 and 7 answer, they get logicId 0 and
        // 1.
        int pumpIndex = 0;
		for (int i = 1; i <= 255; i++) {
			TxFrameGalileo tx = new TxFrameGalileo(i, 0, 0,
					TxFrameGalileo.GalileoCommand.Version);
			tx.setMode(TxFrameGalileo.Mode.Read);
			tx.calculateCRC();
			tx.send(output, input);
			try {
					// The first frame is discarded and the second is taken as the dispenser's
					// reply, the same pattern every exchange in this class uses.
					RxFrameGalileo rx = RxFrameGalileo.readFrame(input);
					rx = RxFrameGalileo.readFrame(input);
					System.out.println("Znaleziono dystrybutor o adresie: "
							+ rx.getDispenserAddr()+" oprogramowanie w wersji: "+0x20+rx.toString());

					// The hwAddr written is the address reported in the reply, not the loop
					// counter.
					Element pump = (Element)busElement.appendChild(
							Configuration.getInstance().createElement("Pump")
					);
					pump.setAttribute("logicId", ""+pumpIndex++);
					pump.setAttribute("hwAddr",""+rx.getDispenserAddr());

			} catch (IOException e) {
				System.out.println("Rx error: " + tx.toString() + " "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Port szerregowy, konfiguracja 4800,8,N,1
	 */
	private SerialPort serialPort;

	/**
	 * Used only when the bus configuration has an empty serialPort attribute.
	 */
	private Socket socket;

	private String busName;

	/**
	 * Set only at the very end of run, after cleanUp has closed the transport and posted drop
	 * events.
	 */
	private volatile boolean terminated = false;

	/**
	 * Czy sterownik powienien zakonczyc dzialanie sam z siebie
	 */
	private volatile boolean pleaseTerminate = false;
	/**
	 * Lista pomp zdefiniowanych dla sterownika
	 */
	private List<GalileoPump> pumps = new ArrayList<GalileoPump>();

	/**
	 * Only requests a stop; run finishes its current pass, then cleans up.
	 */
	public void terminate() {
		this.pleaseTerminate = true;
	}

	/**
	 * Intended as the driver's thread body: one initialization pass, then poll-and-execute passes
	 * until terminate is called.
	 */
	public void run() {
		testControllers();
		while (!pleaseTerminate) {
			try {
				// Sleeps 10 ms before each pass, so a terminate request is seen at most one pass
				// plus 10 ms later.
				Thread.sleep(10);
				queryControllers();
				execOrders();
			} catch (Exception e) {
				logger.warning("Wyjatek petli glownej !!!: błąd: "
						+ e.getMessage());
				e.printStackTrace();
			}
		}
		cleanUp();
		this.terminated = true;
	}

	/**
	 * Closes whichever transport is open, then posts a DeviceDropEvent for each pump object,
	 * including ones whose initialization failed.
	 */
	private void cleanUp() {
		if (serialPort != null)
			serialPort.close();
		if (socket != null)
			try {
				socket.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		for (GalileoPump p : this.pumps) {
			if(p == null)
				continue;
			DeviceDropEvent event = DeviceDropEvent.generate(p);
			BPDriverBusHolder.getInstance().postEvent(event);
		}

	}

	/**
	 * Counts polling passes; incremented once per queryControllers call.
	 */
	private long loopCounter = 0;
	
	/**
	 * Polls the State of every hose in list order, retrying each up to RETRY_COUNT times before
	 * moving to the next.
	 */
	private void queryControllers() {
		loopCounter++;
		for (GalileoPump pump : pumps) {
			// The frame is built once per hose and the same frame is resent on each retry.
			TxFrameGalileo tx = new TxFrameGalileo(pump.getHwAddr(),
					pump.getActiveHose(), 0,
					TxFrameGalileo.GalileoCommand.State);
			tx.setMode(TxFrameGalileo.Mode.Read);
			tx.calculateCRC();
			int attempt = 0;
			while (attempt < RETRY_COUNT)
				try {
					tx.send(this.getOutputStream(), this.getInputStream());
					RxFrameGalileo rx = RxFrameGalileo.readFrame(this.getInputStream());
					rx = RxFrameGalileo.readFrame(this.getInputStream());
					// currentState is set before decodeStatus runs, so it reflects this frame even
					// if decodeStatus then throws.
					pump.currentState = rx.getStatus();
					decodeStatus(rx, pump);

					// wyjscie z petli nastepuje normalnie
					break;
				} catch (Exception e) {
					// informujemy o bledzie
					pump.setPumpState(GasPumpState.Error, "ERR: " + e.getMessage());
					logger.warning("Dystrybutor: " + pump.getHwAddr()
							+ "blad: " + e.getMessage());
					// Each failed attempt, including an exception from decodeStatus, sets the pump
					// to Error and logs; after RETRY_COUNT failures the loop moves on.
					attempt++;
				}
			if(loopCounter%3==0){
				
			}
		}
	}

	/**
	 * Carries out orders that other code leaves in pump fields, gated on the status from the
	 * latest successful poll.
	 */
	private void execOrders() {
		
		for (GalileoPump pump : pumps) {
			
			// A positive newPrice marks a pending price; it is cleared after one setPrice call
			// whether or not the dispenser accepted it.
			if(pump.newPrice > 0 && pump.currentState == RxFrameGalileo.Status.Idle){
				System.err.println("Ustawiam cene "+ pump.newPrice);
				setPrice(pump,pump.newPrice);
				pump.newPrice = 0 ;
			}
			
			if(pump.newDensity > 0 && pump.currentState == RxFrameGalileo.Status.Idle){
				System.err.println("Ustawiam denity "+ pump.newDensity);
				setDensity(pump,pump.newDensity);
				pump.newDensity = 0;
			}		
			// Reads density, totals and unit price into the pump's properties and posts the event
			// even if some reads failed, leaving their old values.
			if(pump.flagParameters && pump.currentState == RxFrameGalileo.Status.Idle){
				System.err.println("Czytam parametry ");
				getDensity(pump);
				getTotals(pump);
				getPricePropert(pump);
				BPDriverBusHolder.getInstance().postEvent(new GasPumpPropertiesEvent(pump));
				pump.flagParameters = false;
			}
			// Unlike the other orders, this read has no status check and runs in any state.
			if(pump.flagGetPrice) {
				System.err.println("Czytam cene ");
				getPriceDev(pump);
				BPDriverBusHolder.getInstance().postEvent(new GasPumpGetPriceEvent(pump));
				pump.flagGetPrice = false;
			}
			
			// Authorization is sent only while the dispenser reports Customer, meaning a nozzle is
			// waiting for a decision.
			if (pump.flagAuthorizeOK && pump.currentState == RxFrameGalileo.Status.Customer) {
				System.err.println("Autozyzuje OK ");
				setAuthorize(pump,true);
				pump.setPumpState(GasPumpState.Fueling, "Zautoryzowano");
				pump.flagAuthorizeOK = false;
			}
			// A refusal sends nothing to the dispenser; only the pump's state and description
			// change.
			if (pump.flagAuthorizeFALSE && pump.currentState == RxFrameGalileo.Status.Customer) {
				System.err.println("Autozyzuje jako FALSE ");
				pump.setPumpState(GasPumpState.Idle, "Zabroniono");
				pump.flagAuthorizeFALSE = false;
			}	
			
		}
	}


	/**
	 * Maps a dispenser status to its display text; a status missing from the switch keeps the
	 * default text.
	 */
	private String decodeRxStatus(RxFrameGalileo.Status st) {
		String desc = "nie wiem co";
		switch (st) {
	    case Fueling: desc = "Tankowanie";break;
	    case Collect: desc = "Stan Collect";break;
	    case Error: desc = "Blad";break;
	    case Idle: desc = "Gotowy";break;
	    case DoTest: desc = "Testowanie urzadzenia";break;
	    case InitialFueling: desc = "Start Tankowania";break;
	    case Presetting: desc = "Okreslanie ilosci";break;
	    case WaitingFlowEnd: desc = "Zamiar konca tankowania";break;
	    case Programming: desc = "Programowanie";break;
	    case ErrorTransmision: desc = "Blad transmisji";break;
	    case Customer: desc = "Czekanie na autoryzacje";break;

		}
		return desc;
	}

	
	
	/**
	 * Throws for a frame from another address or an unknown status; queryControllers counts either
	 * as a failed attempt and retries.
	 */
	private void decodeStatus(RxFrameGalileo rx, GalileoPump pump) {
		if (pump.getHwAddr() != rx.getDispenserAddr()) {
			throw new IllegalArgumentException(
					"hwAddr niezgodne z otrzymana ramka !!!");
		}
		pump.setPumpStateDescription(decodeRxStatus(rx.getStatus()));
		switch (rx.getStatus()) {
			case Fueling: 
			case InitialFueling: 
			case WaitingFlowEnd:
					// Each poll in these states costs one extra Volume exchange; if that fails
					// five times the delivered volume is set to 0.
					pump.setDeliveredVolume(readVolume(pump));
					break;
			// Runs on every poll that returns Collect, not only on entry, so deauthorization and
			// the hose-down event repeat while the status stays Collect.
			case Collect:
					// odstawiono dyze
					setAuthorize(pump, false);
					pump.setPumpState(GasPumpState.Idle, decodeRxStatus(rx.getStatus()));
					// event odlozenia dyszy na widelec
					GasPumpHoseDownEvent event =
							new GasPumpHoseDownEvent(pump);
					BPDriverBusHolder.getInstance().postEvent(event);
					break;
			case Error:
					// Uses the enum's text rather than the Polish description.
					pump.setPumpState(GasPumpState.Error,rx.getStatus()+"");
					break;
			// These statuses only update the description set above.
			case Idle: 
			case DoTest:  
			case Presetting:
			case Programming:
					break;
			case Customer:
				// Acts only on entry into Customer: polls Idle, Customer, Customer post a single
				// hose-up event and zero the delivered volume once.
				if (pump.previousState != RxFrameGalileo.Status.Customer) {
					pump.setPumpState(GasPumpState.DuringAuthorization, "Czeka na autoryzacje");
					pump.setDeliveredVolume(0);

					// event podniesienia dyszy
					GasPumpHoseUpEvent hoseUpEvent =
							new GasPumpHoseUpEvent(pump);
					BPDriverBusHolder.getInstance().postEvent(hoseUpEvent);
				}

			break;
				// Any status not listed above is rejected.
				default:
					throw new IllegalArgumentException("Status nieopisany w dokumentacji !!!");
		}
		// currentState already holds this frame's status, so previousState is the status of the
		// latest decoded frame.
		pump.previousState = pump.currentState;
	}

	/**
	 * Returns the volume from a Volume read, or 0 after RETRY_COUNT failures, which callers cannot
	 * tell from a real zero.
	 */
	private double readVolume(GalileoPump controller) {
		int attempt = 0;
		while (attempt < RETRY_COUNT)
			try {
				TxFrameGalileo tx = new TxFrameGalileo(controller.getHwAddr(),
						controller.getActiveHose(), 0,
						TxFrameGalileo.GalileoCommand.Volume);
				tx.setMode(TxFrameGalileo.Mode.Read);
				tx.calculateCRC();
				tx.send(getOutputStream(), getInputStream());
				RxFrameGalileo rx = RxFrameGalileo.readFrame(getInputStream());
				rx = RxFrameGalileo.readFrame(getInputStream());

				return rx.getVol();

			} catch (Exception e) {
				logger.warning("Dystrybutor: " + controller.getHwAddr()
						+ " blad: " + e.getMessage());
				attempt++;
			}

		return 0;
	}

	/**
	 * Inicjalizacja zdefiniowanych w systemie pomp.
	 */
	private void testControllers() {
		// Each hose gets one attempt with no retry; on failure the hose gets no
		// DeviceDetectedEvent and its state is not set to Idle.
		for (GalileoPump pump : pumps) {
			logger.info("Inicjacja zdefiniowanych pomp. Inicjuje pompe: "
					+ pump.getHwAddr() + " " + pump.getActiveHose());
			try {
				// sprawdzamy liczbe znakow po przecinku
				TxFrameGalileo tx = new TxFrameGalileo(pump.getHwAddr(), pump
						.getActiveHose(), 0,
						TxFrameGalileo.GalileoCommand.DecimalPoint);
				tx.setMode(TxFrameGalileo.Mode.Read);
				tx.calculateCRC();
				tx.send(this.getOutputStream(), this.getInputStream());
				RxFrameGalileo rx = RxFrameGalileo.readFrame(this
						.getInputStream());
				rx = RxFrameGalileo.readFrame(this.getInputStream());
				// The decimal point must be stored first because getPrice below scales the price
				// with it.
				pump.setDecimalPoint(rx.GetDecimalPoint());

				// sprawdzamy cena
				tx = new TxFrameGalileo(pump.getHwAddr(), pump
						.getActiveHose(), 0,
						TxFrameGalileo.GalileoCommand.UnitPrice);
				tx.setMode(TxFrameGalileo.Mode.Read);
				tx.calculateCRC();
				tx.send(this.getOutputStream(), this.getInputStream());
				rx = RxFrameGalileo.readFrame(this.getInputStream());
				rx = RxFrameGalileo.readFrame(this.getInputStream());
				pump.hosePrice = rx.getPrice(pump.getDecimalPoint());

				System.out.println("Pompa nr: " + pump.getHwAddr()
						+ " (hwd) OK. Cena: " + pump.getHosePrice(1));
				pump.setPumpState(GasPumpState.Idle,"Pompa OK");
				DeviceDetectedEvent event =
					DeviceDetectedEvent.generate(pump);
				BPDriverBusHolder.getInstance().postEvent(event);

			} catch (Exception e) {
				logger.log(Level.WARNING, "Problem z inicjacją sterownika", e);
			}

		}

	}

	/**
	 * Writes a unit price, retrying on errors or on a reply whose ACK is not 0x60, and after five
	 * failures returns with hosePrice unchanged.
	 */
	private void setPrice(GalileoPump controller, double price) {
		for (int attempt = 0; attempt < RETRY_COUNT; attempt++)
			try {
				TxFrameGalileo tx = new TxFrameGalileo(controller.getHwAddr(), controller.getActiveHose(), 2,TxFrameGalileo.GalileoCommand.UnitPrice);
				tx.setMode(TxFrameGalileo.Mode.Write);
				tx.setPrice(price, controller.getDecimalPoint());
				tx.calculateCRC();
				tx.send(getOutputStream(), getInputStream());
				RxFrameGalileo rx = RxFrameGalileo.readFrame(getInputStream());
				rx = RxFrameGalileo.readFrame(getInputStream());

				// Only an ACK of 0x60 counts as acceptance; a 200 ms pause follows every reply,
				// accepted or not.
				if (rx.getACK() == 0x60) {
					System.out.println("Zmieniono cene na: " + price + " / "
							+ rx);
					controller.hosePrice = price;
					Thread.sleep(200);

					return;
				} else {
					logger.warning("Dystrybutor: " + controller.getHwAddr()+tx
							+ " Nie mozna zmienic ceny.");
					Thread.sleep(200);

				}
			} catch (Exception e) {
				logger.warning("Dystrybutor: " + controller.getHwAddr()
						+ "bĹ‚Ä…d: " + e.getMessage());
			}
	}
	
	/**
	 * Same write-and-check sequence as setPrice but for Density, and no accepted value is stored
	 * on the pump.
	 */
	private void setDensity(GalileoPump controller, double dens) {
		for (int attempt = 0; attempt < RETRY_COUNT; attempt++)
			try {
				TxFrameGalileo tx = new TxFrameGalileo(controller.getHwAddr(), controller.getActiveHose(), 2,TxFrameGalileo.GalileoCommand.Density);
				tx.setMode(TxFrameGalileo.Mode.Write);
				tx.setDens(dens, controller.getDecimalPoint());
				tx.calculateCRC();
				tx.send(getOutputStream(), getInputStream());
				RxFrameGalileo rx = RxFrameGalileo.readFrame(getInputStream());
				rx = RxFrameGalileo.readFrame(getInputStream());

				if (rx.getACK() == 0x60) {
					System.out.println("Zmieniono density na: " + dens + " / "  + rx);
					Thread.sleep(200);

					return;
				} else {
					logger.warning("Dystrybutor: " + controller.getHwAddr()+tx+ " Nie mozna zmienic density");
					Thread.sleep(200);

				}
			} catch (Exception e) {
				logger.warning("Dystrybutor: " + controller.getHwAddr()+ "bĹ‚Ä…d: " + e.getMessage());
			}
	}
	
	
	
	/**
	 * Stores density as the string property "Density"; after RETRY_COUNT failures the property
	 * keeps its previous value.
	 */
	private void getDensity(GalileoPump controller) {
		int attempt = 0;
		while (attempt < RETRY_COUNT)
			try {
				TxFrameGalileo tx = new TxFrameGalileo(controller.getHwAddr(), controller.getActiveHose(), 0,TxFrameGalileo.GalileoCommand.Density);
				tx.setMode(TxFrameGalileo.Mode.Read);
				tx.calculateCRC();
				tx.send(getOutputStream(), getInputStream());
				RxFrameGalileo rx = RxFrameGalileo.readFrame(getInputStream());
				rx = RxFrameGalileo.readFrame(getInputStream());
				double dens = rx.getDens();
				controller.getProperties().setProperty("Density", ""+dens);
				System.out.println("Odczytano density " + dens + " / " + rx);
				return;

			} catch (Exception e) {
				logger.warning("Dystrybutor: " + controller.getHwAddr()
						+ "bĹ‚Ä…d: " + e.getMessage());
				attempt++;
			}
	}
	
	/**
	 * Reads the Totals record once and stores volume and amount as string properties.
	 */
	private void getTotals(GalileoPump controller) {
		int attempt = 0;
		while (attempt < RETRY_COUNT)
			try {
				TxFrameGalileo tx = new TxFrameGalileo(controller.getHwAddr(), controller.getActiveHose(), 0,TxFrameGalileo.GalileoCommand.Totals);
				tx.setMode(TxFrameGalileo.Mode.Read);
				tx.calculateCRC();
				tx.send(getOutputStream(), getInputStream());
				RxFrameGalileo rx = RxFrameGalileo.readFrame(getInputStream());
				rx = RxFrameGalileo.readFrame(getInputStream());
				double vol = rx.getVolumeTotal();
				// Only the amount is scaled by the decimal point; the volume is taken as returned.
				double amount = rx.getAmountTotal(controller.getDecimalPoint());
				controller.getProperties().setProperty("TotalsAmount", ""+amount);
				controller.getProperties().setProperty("TotalsVolume", ""+vol);
				
				System.out.println("Odczytano totalsy "+ amount + "  "+vol+" / " + rx);
				return;
			} catch (Exception e) {
				logger.warning("Dystrybutor: " + controller.getHwAddr()
						+ "bĹ‚Ä…d: " + e.getMessage());
				attempt++;
			}
	}
	
	/**
	 * Same UnitPrice read as getPriceDev, but the result goes into the "Price" property rather
	 * than the dispenser price field.
	 */
	private void getPricePropert(GalileoPump controller) {
		
		int attempt = 0;
		while (attempt < RETRY_COUNT)
			try {
				TxFrameGalileo tx = new TxFrameGalileo(controller.getHwAddr(), controller.getActiveHose(), 0,TxFrameGalileo.GalileoCommand.UnitPrice);
				tx.setMode(TxFrameGalileo.Mode.Read);
				tx.calculateCRC();
				tx.send(getOutputStream(), getInputStream());
				RxFrameGalileo rx = RxFrameGalileo.readFrame(getInputStream());
				rx = RxFrameGalileo.readFrame(getInputStream());
				double prc = rx.getPrice(controller.getDecimalPoint());
				controller.getProperties().setProperty("Price", ""+prc);
				System.out.println("Odczytano price "+ prc + " / " + rx);
				return;

			} catch (Exception e) {
				logger.warning("Dystrybutor: " + controller.getHwAddr()
						+ "bĹ‚Ä…d: " + e.getMessage());
				attempt++;
			}
	}

	/**
	 * Stores the dispenser's current unit price via setDispenserPrice, which GasPumpGetPriceEvent
	 * then reports.
	 */
	private void getPriceDev(GalileoPump controller) {
		
		int attempt = 0;
		while (attempt < RETRY_COUNT)
			try {
				TxFrameGalileo tx = new TxFrameGalileo(controller.getHwAddr(), controller.getActiveHose(), 0,TxFrameGalileo.GalileoCommand.UnitPrice);
				tx.setMode(TxFrameGalileo.Mode.Read);
				tx.calculateCRC();
				tx.send(getOutputStream(), getInputStream());
				RxFrameGalileo rx = RxFrameGalileo.readFrame(getInputStream());
				rx = RxFrameGalileo.readFrame(getInputStream());
				double prc = rx.getPrice(controller.getDecimalPoint());
				controller.setDispenserPrice(prc);
				System.out.println("Odczytano fizycznie price "+ prc + " / " + rx);
				return;

			} catch (Exception e) {
				logger.warning("Dystrybutor: " + controller.getHwAddr()
						+ "błąd: " + e.getMessage());
				attempt++;
			}
	}
	
	
	/**
	 * Called with true to grant a waiting nozzle and with false on Collect, retrying until the ACK
	 * is 0x60 or RETRY_COUNT is reached.
	 */
	private void setAuthorize(GalileoPump controller,boolean type) {
		for (int attempt = 0; attempt < RETRY_COUNT; attempt++)
			try {
				TxFrameGalileo tx = new TxFrameGalileo(controller.getHwAddr(), controller.getActiveHose(), 1,TxFrameGalileo.GalileoCommand.Authorization);
				tx.setMode(TxFrameGalileo.Mode.Write);
				tx.setTypAuthoriz(type);
				tx.calculateCRC();
				tx.send(getOutputStream(), getInputStream());
				RxFrameGalileo rx = RxFrameGalileo.readFrame(getInputStream());
				rx = RxFrameGalileo.readFrame(getInputStream());

				if (rx.getACK() == 0x60) {
					System.out.println("Zautoryzowano jako : " + type+ " / " + rx);
					return;
				} else {
					logger.warning("Dystrybutor: " + controller.getHwAddr()+tx
							+ " Nie mozna  zautoryzowac jako OK");
				}
			} catch (Exception e) {
				logger.warning("Dystrybutor: " + controller.getHwAddr()
						+ "bĹ‚Ä…d: " + e.getMessage());
			}
	}
	
	private static SerialPort initSerialPort(String portName)
			throws BartException {
		SerialPort serialPort;
		try {
			serialPort = PortEnumerator.getSerialPort(portName);
			// 4800 baud, 8 data bits, 1 stop bit, no parity, matching the serialPort field's note.
			serialPort.setSerialPortParams(4800, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

			// bez kontroli przeplywu
			serialPort
					.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			return serialPort;
		}
		catch (BartException e) {
			// Errors from PortEnumerator are logged here and rethrown unchanged; parameter errors
			// are wrapped in a new BartException.
			logger.log(Level.WARNING, "Inicjalizacja portu szeregowego", e);
			throw e;
		}
		catch (UnsupportedCommOperationException e) {
			throw new BartException("Inicjalizacja portu szeregowego", e, logger, Level.WARNING);
		}
	}

	/**
	 * Wraps a connection failure in BartException so the constructor reports both transports the
	 * same way.
	 */
	private static Socket initSocket(String host, int port)
			throws BartException {
		try {
			return new Socket(host, port);
		} catch (IOException ioe) {
			throw new BartException(ioe);
		}
	}

	/**
	 * True only after run has left its loop and finished cleanUp.
	 */
	public boolean isTerminated() {
		return this.terminated;
	}

	public String getBusName() {
		return this.busName;
	}

	public String getBusInfo() {
		return "Wypełnić danymi";
	}
}
