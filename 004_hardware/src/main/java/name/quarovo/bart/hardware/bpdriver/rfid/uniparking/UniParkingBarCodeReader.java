/*
 * Reads barcode scans as text lines, either from a TCP socket or from a serial port, and acts as
 * both a driver bus and its single device. A constructor opens the connection and only then
 * registers the object with BPDriverBusHolder. The bus's run method is expected to run on its own
 * thread. It posts a detected event, polls the reader every 100 ms, turns each line into a
 * BarCodeScannedEvent, and posts a drop event when asked to stop. terminate, called from another
 * thread, sets the stop flag and blocks until run has set terminated.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.bpdriver.id.barcode.BarCodeScannedEvent;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UniParkingBarCodeReader implements BPDriverBus, BPDriverDevice{

	public final static String CONFIG_KEY = UniParkingBarCodeReader.class.getSimpleName();

	private final String busName;

	/**
	 * Both flags are volatile because run reads pleaseTerminate and writes terminated on one
	 * thread, while terminate works on another.
	 */
	private volatile boolean pleaseTerminate = false;

	private volatile boolean terminated = false;

	private Socket socket;

	private SerialPort serialPort;

	private BufferedReader bufferedReader;

	public UniParkingBarCodeReader(String ip, int port, String name) throws BartException{
		this.busName = name;
		try {
			this.initSocket(ip, port);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BartException("Cannot establish network conenction", e);
		}
		BPDriverBusHolder.getInstance().addBus(this);
	}
	
	public UniParkingBarCodeReader(Element busConf) throws BartException{
		this.busName = busConf.getAttribute("name");
		try {
			// A missing attribute yields an empty string from the DOM, so a bus element with no
			// serialPort falls back to ipAddress and ipPort.
			if (!busConf.getAttribute("serialPort").equals("")){
				if (!this.initializeSerialPort(busConf.getAttribute("serialPort"))){
					throw new IOException("Nie moge zainicjowac portu szeregowego: "+busConf.getAttribute("serialPort"));
				}
			}else{
				this.initSocket(busConf.getAttribute("ipAddress"),Integer.parseInt(busConf.getAttribute("ipPort")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new BartException("Cannot establish network conenction", e);
		}
		BPDriverBusHolder.getInstance().addBus(this);
	}
	
	private UniParkingBarCodeReader(String comPort) throws BartException, IOException {
		this.busName = comPort;
		if (this.initializeSerialPort(comPort)) {
			BPDriverBusHolder.getInstance().addBus(this);
		}else{
			throw new BartException("Nie moge zainicjowac portu szeregowego: "+comPort);
		}
	}
	
	/**
	 * Returns false when the port lookup or its parameter setup fails. An IOException from opening
	 * the input stream propagates instead.
	 */
	private boolean initializeSerialPort(String portName) throws IOException{
		try {
			this.serialPort = PortEnumerator.getSerialPort(portName);
		} catch (Exception e) {
			return false;
		}
		try {
			// The port runs at 9600 baud with 7 data bits, 2 stop bits and space parity, and no
			// flow control.
			this.serialPort.setSerialPortParams(9600,SerialPort.DATABITS_7,SerialPort.STOPBITS_2,SerialPort.PARITY_SPACE);
			this.serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			this.bufferedReader = new BufferedReader(new InputStreamReader(this.serialPort.getInputStream()));
		} catch (UnsupportedCommOperationException e) {
			return false;
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println(CONFIG_KEY + " +NAME ComPort");
			System.out.println(CONFIG_KEY + " +NAME IPAddr Port");
			System.out.println(CONFIG_KEY + " -NAME");
			System.out.println("Please see: http://docs.example/hdw/bpdriver");
			return;
		}
		Element bpDriver = Configuration.getInstance().getElement("BPDriver");
		// "+NAME X" with exactly two arguments stores X as serial port. With more, the second and
		// third arguments become the IP address and port. With an argument count of two or more,
		// neither prefix still ends in a save.
		if (args[0].startsWith("+")){
			Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, args[0].substring(1));
			if (args.length == 2){
				busElement.setAttribute("serialPort", args[1]);
			}else{
				busElement.setAttribute("ipAddress", args[1]);
				busElement.setAttribute("ipPort", args[2]);
			}
		}
		if (args[0].startsWith("-")){
			ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
		}
		Configuration.getInstance().saveConfiguration();
	}

	public static void loadConfiguration(NodeList elements) {
		for (int i=0; i < elements.getLength(); i++) {
			Element busConf = (Element)elements.item(i);
			// Only elements whose load attribute is exactly "true" are opened. A failing
			// constructor is skipped, so the other buses still load.
			if (busConf.getAttribute("load").equals(Boolean.toString(true))){
				try {
					new UniParkingBarCodeReader(busConf);
				} catch (BartException e) {}
			}
		}
	}

	public static BPDriverBus configure(String comPort) throws BartException, IOException {
		return new UniParkingBarCodeReader(comPort);
	}

	private void initSocket(String ip, int port) throws Exception {
		this.socket = new Socket(ip,port);
		this.bufferedReader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
	}

	public void run(){
		this.postEvent(DeviceDetectedEvent.generate(this));
		while (!this.pleaseTerminate){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			try {
				// Checking ready() first keeps readLine from blocking, so the loop keeps seeing
				// pleaseTerminate at least every 100 ms while no data arrives.
				if (this.bufferedReader.ready()){
					String line = this.bufferedReader.readLine();
					if (line != null){
						// Keeps characters 1 to 7 of the line and prefixes eleven zeros, giving 18
						// characters: "A1234567X" becomes "000000000001234567". A line shorter
						// than eight characters throws here; the catch below prints it and polling
						// continues.
						line = "00000000000"+line.substring(1,8);
						BPDriverBusHolder.getInstance().postEvent(BarCodeScannedEvent.produceEvent(this,line));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.postEvent(DeviceDropEvent.generate(this));
		try {
			// no socket when reading from a serial port
			if (this.socket != null){
				this.socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.terminated = true;
	}

	public String getBusName() {
		return this.busName;
	}

	/**
	 * Returns only after run has finished its cleanup, so it waits for as long as run has not
	 * reached its end.
	 */
	public void terminate() {
		this.pleaseTerminate = true;
		while (!this.terminated){
			try{
				Thread.sleep(10);
			}catch (InterruptedException e) {}
		}
	}

	private void postEvent(BPDriverEvent event){
		BPDriverBusHolder.getInstance().postEvent(event);
	}

	public String getDeviceAddress() {
		// The reader is the bus's only device, so its address is the bus name followed by ":1".
		return getBusName()+":"+1;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public int compareTo(BPDriverDevice o) {
		return this.getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	public String getBusInfo() {
		return "Wype\u0142ni\u0107 danymi";
	}

	public String getDeviceDescription() {
		return "Wype\u0142ni\u0107 danymi";
	}

	public String getDeviceInfo() {
		return "Wype\u0142ni\u0107 danymi";
	}

}
