/*
 * Drives a passport reader through the native pr library. Each configured bus entry becomes one
 * instance that registers itself with the bus holder. Its run loop opens the first device, polls
 * for a placed document, reads the MRZ fields into an ArhReaderDocumentDetected and posts it on
 * the bus. A detected event comes before opening and a drop event follows closing. terminate()
 * only raises a flag that the loop checks once per pass.
 */
package name.quarovo.bart.hardware.bpdriver.id.arh;

import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pr.PassportReader;
import pr.prDoc;

/**
 * Reads MRZ data of documents placed on the passport reader
 * and posts them as events on the bus.
 **/
public class ArhCrd121 implements BPDriverBus, BPDriverDevice {
	public static final String CONFIG_KEY = ArhCrd121.class.getSimpleName();
	private static final Logger LOGGER = Logger.getLogger( ArhCrd121.class.getName() );
	private final String busName;
	/**
	 * Checked at the start of each loop pass, so a stop takes effect only after the current sleep
	 * or read ends.
	 */
	private boolean pleaseTerminate = false;
	private boolean terminated = false;
	
	/**
	 * Loads the native libraries first, then registers this instance with the shared bus holder,
	 * so constructing it is enough to put it on the bus.
	 */
	public ArhCrd121(Element busConf) throws BartException {
    	initLibraries();
    	this.busName = busConf.getAttribute("name");
    	BPDriverBusHolder.getInstance().addBus(this);
	}
	
	/**
	 * An argument "+NAME" adds a bus entry of this type named NAME, and "-NAME" deletes it. The
	 * configuration is saved either way, and with no argument only usage is printed.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length==0) {
			System.out.println(CONFIG_KEY + " +BUS_NAME");
			System.out.println(CONFIG_KEY + " -BUS_NAME");
			System.out.println("Please see: http://driver-docs.example/manual");
			return;
		}
		
		Element bpDriver = 
			Configuration.getInstance().getElement("BPDriver");
		
		if( args[0].startsWith("+")) {
			ConfHelper.confAddBus(bpDriver, CONFIG_KEY, args[0].substring(1));
		}
		if( args[0].startsWith("-")) {
			ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
		}
		
		Configuration.getInstance().saveConfiguration();
	}

	/** Creates a bus for every configured entry marked to be loaded **/
	public static void loadConfiguration(NodeList elements) {
		for ( int i = 0; i<elements.getLength(); i++) {
			Element  busConf = (Element)elements.item(i);
			// Only a load attribute of exactly "true" creates a bus; a missing attribute reads as
			// empty and is skipped. A BartException from one entry is dropped, so later entries
			// still load.
			if(busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					new ArhCrd121(busConf);
				} catch (BartException e) {
				}
			}
		}

	}
	
	@Override
	public void terminate() {
		pleaseTerminate = true;
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}
    
    public void run() {
        try {
			Thread.sleep(3 * 1000);
		} catch (InterruptedException ex) {
		}

		// Posted before the reader is opened, so it is sent even when initialization then fails.
		BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(this));
		
        LOGGER.fine( "Opening system files" );
        PassportReader pr = new PassportReader();
        if (!pr.IsValid()) {
        	LOGGER.severe( "Failed to initialize!" );
            return;
        }
        LOGGER.fine( "Connecting to the first device" );
        pr.UseDevice(0, 2);
        pr.SetProperty("freerun_mode", 4);
        // Without calibration the read loop is skipped and control goes straight to closing the
        // device.
        if( pr.IsCalibrated() != true ) {
        	LOGGER.info("The device is not calibrated." );
        	LOGGER.info("Please run the calibration example first!" );
        } else {
       
        int state;
        while(pleaseTerminate == false) {
			LOGGER.finer( "MRZ" );
			
			state = pr.TestDocument();
			// Any state other than 4 is polled again after 25 ms.
			if (state!=4)
				try {
					Thread.sleep(25l);
					continue;
				} catch (InterruptedException ex) {
					continue;
				}

			LOGGER.finest( "Capturing images" );
			pr.Capture();
            
            LOGGER.finest( "Reading MRZ" );
            prDoc doc = pr.GetMrz(0, 2, 0);
            if(doc.IsValid()!=true) {
            	LOGGER.info("No MRZ data found!" );
            } else {
                // All fields must be set before decode(), which derives the name parts from
                // name.
                ArhReaderDocumentDetected arh = new ArhReaderDocumentDetected(this);
                arh.mrz1 = doc.Field(1001);
                arh.mrz2 = doc.Field(1002);
                arh.mrz3 = doc.Field(1003);
                arh.sex = doc.Field(1120);
                arh.expdate = doc.Field(1136);
                arh.nationality = doc.Field(1119);
                arh.documentNumber = doc.Field(1130);
                arh.name = doc.Field(1101);
                arh.birthDate =  doc.Field(1113);
                arh.decode();
                BPDriverBusHolder.getInstance().postEvent(arh);
            }
			try {
				Thread.sleep(3 * 1000);
			} catch (InterruptedException ex) {
			}
        }
        }
        // terminated is set only after the device is closed and the drop event is posted.
        LOGGER.fine( "Closing device" );
        pr.CloseDevice();
		BPDriverBusHolder.getInstance().postEvent(DeviceDropEvent.generate(this) );
		terminated = true;
    }

	 @Override
	public String getBusName() {
		return busName;
	}


	
	/**
	 * The address is the bus name, so compareTo orders devices by bus name.
	 */
	@Override
	public String getDeviceAddress() {
		return getBusName();
	}
	
	/** native code loaded? */
	private static boolean librariesInitialized = false;

	/**
	 * Skips loading when the static flag is set. If jgx or jpr cannot be linked, it prints the
	 * error and exits the JVM with status 1 instead of throwing.
	 */
	private synchronized void initLibraries() {
		if (librariesInitialized)
			return;
		try {
			// the 'jgx' and 'jpr' libraries must be in the library path
			System.loadLibrary("jgx");
			System.loadLibrary("jpr");
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Native code library failed to load." + e);
			System.exit(1);
		}
		librariesInitialized = true;
	}

	@Override
	public int compareTo(BPDriverDevice o) {
		return getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	@Override
	public String getBusInfo() {
		return "Wypełnić danymi";
	}

	@Override
	public String getDeviceDescription() {
		return "Czytnik dowodów osobistych";
	}

	@Override
	public String getDeviceInfo() {
		return "Wypełnić danymi";
	}
}
