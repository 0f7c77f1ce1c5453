/*
 * Builds a display bus from one XML configuration element by opening either a serial port or a TCP
 * socket, creating a TTDevice0004 for each matching child element, and then registering itself
 * with BPDriverBusHolder. The devices send their frames through getOutputStream, which returns the
 * stream of whichever transport was opened. run() announces the devices, waits until terminate()
 * sets a flag, then announces their removal and closes the transport. The static main edits the
 * saved configuration to add or remove a bus entry, and loadConfiguration constructs a bus for
 * every entry marked for loading.
 */
package name.quarovo.bart.hardware.bpdriver.disp.ttd0004;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AADisplayBus implements BPDriverBus {
   private static final Logger logger = BartLogger.getLogger(AADisplayBus.class);
   public static final String CONFIG_KEY = AADisplayBus.class.getSimpleName();
   /**
    * Filled only by the constructor; run() walks it twice, once for detection events and once for
    * drop events.
    */
   private List<DisplayDevice> devices = new ArrayList<DisplayDevice>();
   /**
    * Once the constructor returns, exactly one of serialPort and socket is non-null; the stream
    * getters and getLoggerPrefix rely on that.
    */
   private SerialPort serialPort = null;
   private Socket socket = null;
   /**
    * Set by terminate() from another thread and polled by run(); terminated reports when run() has
    * finished its shutdown.
    */
   private boolean pleaseTerminate = false;
   private boolean terminated = false;
   private final String busName;

   private AADisplayBus(Element busConf) throws BartException {
      busName = busConf.getAttribute("name");
      try {
         // A missing attribute reads as an empty string, so a bus without serialPort falls back to
         // TCP and then needs both ipAddress and a numeric ipPort; an absent or non-numeric port
         // throws here and is wrapped with its cause.
         if (!busConf.getAttribute("serialPort").equals("")) {
            serialPort = initializeSerialPort(busConf.getAttribute("serialPort"));
         }
         else {
            socket = initSocket(busConf.getAttribute("ipAddress"), Integer.parseInt(busConf.getAttribute("ipPort")));
         }
      }
      catch (Exception e) {
         throw new BartException("Cannot init serial port", e);
      }

      logger.info(getLoggerPrefix() + "Transport layer set up");

      // Only children named TTD0004 become devices and other child elements are skipped; a missing
      // or non-numeric id aborts construction.
      for (Element element : DOMUtil.getChildElements(busConf)) {
         try {
            String deviceType = element.getLocalName();
            if (deviceType.equals("TTD0004")) {
               devices.add(new TTDevice0004(this, Integer.parseInt(element.getAttribute("id"))));
               logger.info(getLoggerPrefix() + "Adding " +
                     devices.get(devices.size() - 1).getDeviceAddress() + ", " +
                     devices.get(devices.size() - 1).getClass().getSimpleName());
            }
         }
         catch (Exception e) {
            throw new BartException("Nie moge zainicjowac poszczególnych urządzeń", e);
         }
      }
      // The bus is registered only after the transport and all devices were set up, so a failure
      // above leaves it out of the holder.
      BPDriverBusHolder.getInstance().addBus(this);
   }


   /**
    * Builds the prefix put in front of every log line, for example "main (COM3) " for a serial bus
    * or "main (host:port) " for a socket bus.
    */
   private String getLoggerPrefix() {
      StringBuilder sb = new StringBuilder();
      sb.append(busName);
      sb.append(" (");
      if (serialPort != null) {
         sb.append(serialPort.getName());
      }
      else {
         sb.append(socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
      }
      sb.append(") ");
      return sb.toString();
   }


   /**
    * Fixes the line settings at 9600 baud, 8 data bits, 1 stop bit, even parity and no flow
    * control on the port object obtained from PortEnumerator.
    */
   private static SerialPort initializeSerialPort(String portName) throws Exception {
      SerialPort serialPort = PortEnumerator.getSerialPort(portName);
      serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
      serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
      return serialPort;
   }


   private Socket initSocket(String hostName, int port) throws Exception {
      return new Socket(hostName, port);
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


   /**
    * Posts a detected event for every device, idles until terminate(), then posts a drop event for
    * every device and closes the transport. Close errors are ignored, and terminated is set in
    * finally so it becomes true even if close throws.
    */
   public void run() {
      for (DisplayDevice device : devices) {
         BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(device));
      }
      // Only terminate() ends this loop; an interrupt is swallowed and the flag is simply checked
      // again 25 ms later.
      while (!pleaseTerminate) {
         try {
            Thread.sleep(25);
         }
         catch (InterruptedException e) {
         }
      }

      for (DisplayDevice device : devices) {
         BPDriverBusHolder.getInstance().postEvent(DeviceDropEvent.generate(device));
      }
      try {
         if (serialPort != null) {
            serialPort.close();
         }
         if (socket != null) {
            socket.close();
         }
      }
      catch (Exception ex) {
      }
      finally {
         terminated = true;
      }
   }


   /**
    * Creates a bus for each element whose load attribute is exactly "true"; a bus whose
    * construction throws is dropped, and the loop goes on with the next element.
    */
   public static void loadConfiguration(NodeList elements) {
      for (int i = 0; i < elements.getLength(); i++) {
         Element busConf = (Element) elements.item(i);
         if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
            try {
               new AADisplayBus(busConf);
            }
            catch (BartException bex) {
            }
         }
      }
   }


   public static void main(String[] args) throws Exception {
      // Usage: "+NAME port" adds a serial bus, "+NAME host port" adds a TCP bus, and "-NAME"
      // removes the bus named NAME from the BPDriver section.
      if (args.length == 0) {
         System.out.println(CONFIG_KEY + " +NAME ComPort");
         System.out.println(CONFIG_KEY + " -NAME");
         System.out.println("Please see: http://docs.example/bpdriver");
         return;
      }

      // Pobieramy konfiguracje
      Element bpDriver = Configuration.getInstance().getElement("BPDriver");

      if (args[0].startsWith("+")) {
         Element busElement = ConfHelper.confAddBus(bpDriver, AADisplayBus.CONFIG_KEY, args[0].substring(1));
         // Exactly two arguments mean a serial port name; any other count takes args[1] and
         // args[2] as host and port.
         if (args.length == 2) {
            busElement.setAttribute("serialPort", args[1]); // połączenie przez port szeregowy
         }
         else {
            busElement.setAttribute("ipAddress", args[1]); // połączenie przez TCP/IP
            busElement.setAttribute("ipPort", args[2]);
         }
      }
      if (args[0].startsWith("-")) {
         ConfHelper.confDeleteBus(bpDriver, AADisplayBus.CONFIG_KEY, args[0].substring(1));
      }

      // I zapisujemy konfiguracje
      Configuration.getInstance().saveConfiguration();
   }


   /**
    * Serial is preferred when set; because only one transport is ever open, this method and
    * getInputStream return streams of the same connection.
    */
   public OutputStream getOutputStream() throws IOException {
      if (serialPort != null) {
         return serialPort.getOutputStream();
      }
      else {
         return socket.getOutputStream();
      }
   }


   public InputStream getInputStream() throws IOException {
      if (socket != null) {
         return socket.getInputStream();
      }
      else {
         return serialPort.getInputStream();
      }
   }


   public String getBusInfo() {
      return "Wypełnić danymi";
   }
}
