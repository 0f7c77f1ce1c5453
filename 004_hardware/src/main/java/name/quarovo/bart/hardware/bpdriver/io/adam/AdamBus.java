/*
 * Drives one bus of ADAM modules over a serial port or a TCP socket, and works as a command-line
 * tool to add or remove buses in the configuration. loadConfiguration builds a bus from each
 * element marked load: it opens the transport, creates an Adam4052 for each ADAM4052 child and
 * registers the bus with BPDriverBusHolder. run polls every device in a loop and hands each
 * complete answer to its device until terminate is called. It then closes the transport and posts
 * a drop event for each device.
 */
package name.quarovo.bart.hardware.bpdriver.io.adam;

import gnu.io.SerialPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdamBus implements BPDriverBus {

    private final static Logger logger = BartLogger.getLogger(AdamBus.class);

    public static final String CONFIG_KEY = AdamBus.class.getSimpleName();
    /**
     * Milliseconds to wait for an answer, because each wait step sleeps 1 ms.
     */
    private static final int TIMEOUT = 150;

    private SerialPort serialPort;
    private Socket socket;
    private String busName;
    /**
     * Set by terminate and read by run; the loop checks it only between full polling cycles.
     */
    private boolean pleaseTerminate = false;
    private boolean terminated = false;
    /**
     * Filled only in the constructor, and polled in list order.
     */
    private Vector<AdamDevice> adamDevices = new Vector<AdamDevice>();

    /**
     * "+NAME port" with two arguments adds a serial bus, and "+NAME host port" adds a TCP bus;
     * each then probes devices into the new bus element. "-NAME" deletes the bus. Either way the
     * configuration is saved.
     */
    public static void main(String args[]) throws Exception {
        if (args.length == 0) {
            System.out.println(CONFIG_KEY + " +NAME ComPort");
            System.out.println(CONFIG_KEY + " -NAME");
            System.out.println("Please see: http://docs.example/bpdriver");
            return;
        }

        Element bpDriver = Configuration.getInstance().getElement("BPDriver");

        if (args[0].startsWith("+")) {
            Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, args[0].substring(1));

            if (args.length == 2) {
                busElement.setAttribute("serialPort", args[1]);
                discoverBusDevices(args[1], busElement);
            } else {
                busElement.setAttribute("ipAddress", args[1]);
                busElement.setAttribute("ipPort", args[2]);
                discoverBusDevices(args[1], Integer.parseInt(args[2]), busElement);
            }
        }

        if (args[0].startsWith("-")) {
            ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
        }

        Configuration.getInstance().saveConfiguration();
    }

    /**
     * Exactly one transport is opened: the serial port when the serialPort attribute is non-empty,
     * otherwise a socket to ipAddress and ipPort.
     */
    private AdamBus(Element busConf) throws BartException {
        busName = busConf.getAttribute("name");

        try {
            //try to read as serialPort
            if (!busConf.getAttribute("serialPort").equals(""))
                serialPort = initializeSerialPort(busConf.getAttribute("serialPort"));
            else
                socket = initSocket(busConf.getAttribute("ipAddress"), Integer.parseInt(busConf.getAttribute("ipPort")));

        } catch (Exception e) {
            // Errors from opening the port or socket and from parsing ipPort all end here.
            throw new BartException("Cannot init serial port", e);
        }
        logger.info(getBusName() + " Transport layer set up");

        // Child elements of other types are skipped, and one device that fails to build aborts the
        // whole bus.
        for (Element element : DOMUtil.getChildElements(busConf)) {
            try {
                String deviceType = element.getLocalName();
                if (deviceType.equals("ADAM4052")) {
                    adamDevices.add(new Adam4052(
                            this,
                            Integer.parseInt(element.getAttribute("id"))
                    ));
                    logger.info(getBusName() + " adding " + adamDevices.get(adamDevices.size() - 1).getDeviceAddress() + ", " + adamDevices.get(adamDevices.size() - 1).getClass().getSimpleName());
                }
            } catch (Exception e) {
                throw new BartException("Nie moge zainicjowac poszczególnych urządzeń", e);
            }
        }

        // Registration comes last, so only a fully built bus is added to the holder.
        BPDriverBusHolder.getInstance().addBus(this);
    }

    /**
     * Only elements whose load attribute is exactly "true" are built. A bus that fails to build is
     * dropped, and loading goes on with the next one.
     */
    public static void loadConfiguration(NodeList elements) {
        for (int i = 0; i < elements.getLength(); i++) {
            Element busConf = (Element) elements.item(i);
            if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
                try {
                    new AdamBus(busConf);
                } catch (BartException e) {
                    //ignore
                }
            }
        }
    }

    private static void discoverBusDevices(String comPortName, Element busElement) throws Exception {
        SerialPort comPort = initializeSerialPort(comPortName);
        // Probes ids 1 through 254, one at a time, each with its own wait.
        for (int id = 1; id < 255; id++)
            discoverDevice(busElement, id, comPort.getInputStream(), comPort.getOutputStream());
        comPort.close();
    }

    private static void discoverBusDevices(String hostName, int port, Element busElement) throws Exception {
        Socket socket = new Socket(hostName, port);
        for (int id = 1; id < 255; id++)
            discoverDevice(busElement, id, socket.getInputStream(), socket.getOutputStream());
        socket.close();
    }
    
    /**
     * The probe is "$", the id as two hex digits, then "M" and CR; for example, id 10 is sent as hex 0A.
     */
    private static void discoverDevice(Element busElement, int id, InputStream is, OutputStream os) throws Exception {
        PrintWriter pw = new PrintWriter(os);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        
        pw.print("$" + ToString.byteToHexString(BitsAndBytes.castIntToByte(id)) + "M\r");
        pw.flush();

        // The loop leaves timeout at -1 when no 8 bytes came in time, and positive when they did.
        int timeout = TIMEOUT;
        while (timeout-- > 0 && (is.available() < 8))
            sleep(1);

        if (timeout > 0) {
            String answer = br.readLine();
            // The first three characters of the answer are dropped and the rest is appended to
            // "ADAM". A reply of "...4052" therefore yields ADAM4052, the only type the
            // constructor builds.
            answer = answer.substring(3);
            System.out.println("Sprawdzam id:" + id + " - wykryto ADAM " + answer);
            Element adamDevice = Configuration.getInstance().createElement("ADAM" + answer);
            adamDevice.setAttribute("id", id + "");
            busElement.appendChild(adamDevice);
        } else {
            System.out.println("Sprawdzam id:" + id + " - nie znaleziono urządzenia");
        }
    }

    public String getBusName() {
        return busName;
    }

    /**
     * Only asks for a stop; isTerminated turns true after run has closed the transport.
     */
    public void terminate() {
        pleaseTerminate = true;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void run() {
        while (!pleaseTerminate) {
            try {
                sleep(1);
                // Uses the serial port when it was opened, otherwise the socket; the streams and
                // reader are built again every cycle.
                InputStream is = serialPort != null ? serialPort.getInputStream() : socket.getInputStream();
                PrintWriter pw = new PrintWriter(serialPort != null ? serialPort.getOutputStream() : socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                //send the $AA6 status request to each device in turn
                for (AdamDevice ad : adamDevices) {
                    // The address is sent as two hex digits, as in discovery, followed by "6" and
                    // CR, so address 10 becomes "$0A6". A late answer to an earlier request still
                    // waiting is dropped first.
                    is.skip(is.available());
                    pw.print("$" + ToString.byteToHexString(BitsAndBytes.castIntToByte(ad.hardwareAddress)) + "6\r");
                    pw.flush();

                    //wait for its answer
                    int timeout = TIMEOUT;
                    // Waits up to TIMEOUT ms for 8 buffered bytes; a device whose answer has not
                    // come by then is skipped in this cycle.
                    while (timeout-- > 0 && (is.available() < 8))
                        sleep(1);

                    // Checked again because the wait loop may end on timeout with fewer than 8
                    // bytes available.
                    if (is.available() >= 8)
                        ad.analizeAA6(br.readLine());
                }
            } catch (Exception ex) {
                // The error is printed, and polling starts again on the next cycle.
                ex.printStackTrace();
            }
        }
        // Cleanup runs before terminated is set, so a true isTerminated means the transport is
        // closed and the drop events are posted.
        cleanUp();
        terminated = true;
    }

    /**
     * The finally block posts a DeviceDropEvent for every device even when closing throws, because
     * the return in catch does not skip finally.
     */
    private void cleanUp() {
        try {
            if (serialPort != null) serialPort.close();
            if (socket != null) socket.close();
        } catch (Exception ex) {
            logger.severe(ex.getMessage());
            return;
        } finally {
            for (AdamDevice ad : adamDevices)
                BPDriverBusHolder.getInstance().postEvent(DeviceDropEvent.generate(ad));
        }
    }


    private static void sleep(int sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control.
     */
    private static SerialPort initializeSerialPort(String portName) throws Exception {
        SerialPort serialPort = PortEnumerator.getSerialPort(portName);
        serialPort.setSerialPortParams(
                9600,
                SerialPort.DATABITS_8,
                SerialPort.STOPBITS_1,
                SerialPort.PARITY_NONE);
        serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        return serialPort;
    }

    private static Socket initSocket(String host, int port) throws IOException {
        return new Socket(
                host,
                port);
    }

    public String getBusInfo() {
        return "Wypełnić danymi";
    }
}
