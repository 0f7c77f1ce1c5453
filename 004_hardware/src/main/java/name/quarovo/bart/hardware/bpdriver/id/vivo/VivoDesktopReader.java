/*
 * Drives a desktop card reader on a serial port, acting as both the bus and its single device.
 * Each constructor opens the port at 9600 baud, 8 data bits, 1 stop bit and no parity, and throws
 * BartException if that fails. Otherwise it registers the instance with BPDriverBusHolder. run
 * posts a detected event, repeats coreJob until terminate is called, then closes the port and
 * posts a drop event. Each coreJob pass writes the unlock bytes, reads at most one checked frame
 * and posts a VivoCardDetected event with its hex text.
 */
package name.quarovo.bart.hardware.bpdriver.id.vivo;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VivoDesktopReader implements BPDriverBus, BPDriverDevice{

	public static final String CONFIG_KEY = VivoDesktopReader.class.getSimpleName();

	private static Logger logger =  Logger.getLogger(VivoDesktopReader.class.getName());

	
	private final String busName;
	
	
	// *****************************************************************************
	// zaladowanie konfiguracji
	// *****************************************************************************
    public static void main(String[] args) throws Exception {
        
    	// With no arguments only the usage is printed; otherwise the configuration is saved at the
    	// end, whatever prefix the first argument has.
    	if(args.length==0) {
    		System.out.println("VivoDesktopReader +NAME ComPort");    		
    		System.out.println("VivoDesktopReader -NAME");
    		return;
    	}
    	
    	Element bpDriver = Configuration.getInstance().getElement("BPDriver");

    	if(args[0].startsWith("+")){
    		// The text after + becomes the bus name, and the second argument becomes the
    		// serialPort attribute that the Element constructor reads back.
    		Element busElement = ConfHelper.confAddBus(bpDriver,CONFIG_KEY,args[0].substring(1));
    		busElement.setAttribute("serialPort",args[1]);
    	}

    	if(args[0].startsWith("-"))
    		ConfHelper.confDeleteBus(bpDriver,CONFIG_KEY,args[0].substring(1));

    	Configuration.getInstance().saveConfiguration();
    	
    }	
	
	/**
	 * Here the port name also serves as the bus name, and so as the device address used for
	 * ordering.
	 */
	private VivoDesktopReader(String comPort) throws BartException {	// BusName
		this.busName=comPort;
		if(!this.initializeSerialPort(comPort))
			throw new BartException("Nie moge zainicjowac portu szeregowego: "+comPort);
		BPDriverBusHolder.getInstance().addBus(this);
	}
	
	private VivoDesktopReader(Element busConf) throws BartException {	// przyjmuje element w ktorym juz sa atrybuty name, serialPort czpyms
        this.busName = busConf.getAttribute("name");
        if(!this.initializeSerialPort(busConf.getAttribute("serialPort")))
			throw new BartException("Nie moge zainicjowac portu szeregowego: "+busConf.getAttribute("serialPort"));
		BPDriverBusHolder.getInstance().addBus(this);
        
	}
	
	public static void loadConfiguration(NodeList elements) {
		for(int i=0;i<elements.getLength();i++) {
			Element busConf = (Element)elements.item(i);
			// Only entries whose load attribute is exactly "true" are opened. An entry whose port
			// cannot be opened is skipped, and the rest still load. The new instance is not stored
			// here because its constructor registers it.
			if(busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					new VivoDesktopReader(busConf);
				} catch (BartException e) {
				}
			}
		}
	}
	
	public static BPDriverBus configure(String comPort) throws BartException {
		return new VivoDesktopReader(comPort);
	}	

	// *****************************************************************************
	// akcje na urzadzeniu - operowanie
	// *****************************************************************************

	private SerialPort serialPort;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	/**
	 * Returns false rather than throwing when the port or its streams cannot be obtained or the
	 * line settings are rejected; each constructor turns that into a BartException.
	 */
	private boolean initializeSerialPort(String portName) {
		
		try {
			serialPort = PortEnumerator.getSerialPort(portName);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		} catch (Exception e) {
			return false;
		}

		try {
			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		} catch (UnsupportedCommOperationException e) {
			return false;
		}
		return true;
	}	

	/**
	 * Writes the byte value 5 twice; coreJob calls this before each poll and again right after a
	 * frame is read.
	 */
	private void unlockReader() throws IOException {
        outputStream.write(5);
        outputStream.write(5);	// czy konieczne?
	}
	
	private void coreJob() {
		try {
			unlockReader();
			// Reads only once a full frame is buffered, so readRxFrame's own availability check
			// passes; a partial frame waits for a later pass.
			if(inputStream.available()>=12) {
				RxFrame frame = RxFrame.readRxFrame(inputStream); 
				unlockReader();
				BPDriverBusHolder.getInstance().postEvent(VivoCardDetected.produceEvent(this, frame.toString()));
			}
		} catch (Exception e) {
			// Any I/O or checksum failure is logged and the loop goes on; a frame that fails the
			// check has already been read off the stream.
			logger.severe(e.getMessage());
		}
		try {
			// The one-second pause means at most one frame is taken per second, even when several
			// are buffered.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	}
	
	private boolean pleaseTerminate=false;
	private boolean terminated=false;
	private Thread thread;
	
	
	/**
	 * terminate only sets a flag, so the loop ends after the current coreJob, up to about a second
	 * later. isTerminated turns true only after the port is closed and the drop event has been
	 * posted.
	 */
	public void run() {
		BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(this));
		while(!pleaseTerminate)
			coreJob();
		serialPort.close();
		BPDriverBusHolder.getInstance().postEvent(DeviceDropEvent.generate(this)); 
		terminated=true;
	}
	
	// *****************************************************************************
	// stabilne metody z interfejsu
	// *****************************************************************************

	public String getBusName() {
		return this.busName;
	}

	public void terminate() {
		pleaseTerminate=true;
	}

	public boolean isTerminated() {
		return terminated;
	}

	
	public String getDeviceAddress() {
		return this.getBusName();
	}

	/**
	 * Devices are ordered by address, which is the bus name.
	 */
	@Override
	public int compareTo(BPDriverDevice o) {
		return this.getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	@Override
	public String getBusInfo() {
		return this.serialPort.getName();
	}

	@Override
	public String getDeviceDescription() {
		return "Czytnik pulpitowy VIVO";
	}

	@Override
	public String getDeviceInfo() {
		return "Wype\u0142ni\u0107 danymi";	// todo
	}

}
