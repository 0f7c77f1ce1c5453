/*
 * Drives pumps through one TCP connection to a PCS server. Each command is a line of ';'-separated
 * text that carries the station name and, for most commands, a pump's hardware address, and each
 * command reads back one reply line. The command-line entry point edits the bus entry in the
 * configuration and can probe for pumps. At run time each bus entry with load="true" opens its
 * socket, builds one PcsPump per Pump element and registers itself. Its run loop then polls every
 * pump, turns status changes into events, and carries out the flags that callers set on PcsPump.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.Pcs;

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
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpGetPricesInSystemEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseDownEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseUpEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PcsDriver implements BPDriverBus {
   public static final String CONFIG_KEY = PcsDriver.class.getSimpleName();
   static final Logger logger = Logger.getLogger(PcsDriver.class.getName());
   /**
    * Number of attempts per command. A timeout, a reply that is not OK, or a parse error uses one
    * attempt, and the command is abandoned after the last one.
    */
   private static final int RETRY_COUNT = 5;
   
   /**
    * "+NAME" alone only adds the bus entry. "+NAME host port station" also stores the address and
    * probes for pumps over a socket of its own. "-NAME" deletes the entry. Any non-empty argument
    * list ends with the configuration being saved.
    */
   public static void main(String[] args) throws Exception {
      if (args.length == 0) {
         System.out.println(CONFIG_KEY + " +NAME ComPort");
         System.out.println(CONFIG_KEY + " +NAME HostName Port StationName");
         System.out.println(CONFIG_KEY + " -NAME");
         System.out.println("Please see: http://driver-docs.example/bpdriver");
         return;
      }
      Element bpDriver = Configuration.getInstance().getElement("BPDriver");
      if (args[0].startsWith("+")) {  //  dodaj bus   "BPDriver/PcsDriver[name=???]"
         Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, args[0].substring(1));
         if (args.length == 2) { // nic wiecej nie ma robic
         } else {  //  dodaj host name, port i nazwe stacji, potem wyszukaj stanowiska
            busElement.setAttribute("ipAddress",args[1]);
            busElement.setAttribute("ipPort",args[2]);
            busElement.setAttribute("stationName",args[3]);
            Socket socket = new Socket(args[1],Integer.parseInt(args[2]));
            discoverDevices(busElement, socket.getInputStream(), socket.getOutputStream(), args[3]);
            socket.close();
         }
      }
      if (args[0].startsWith("-")) {
         ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
      }
      Configuration.getInstance().saveConfiguration();
   }
   
   /**
    * pleaseTerminate is set by terminate() and read by run(). terminated is set by run() once
    * cleanup is done, for isTerminated().
    */
   private boolean terminated = false;
   private boolean pleaseTerminate = false;
   private String busName;
   private Socket socket;
   /**
    * Pumps in configuration order, filled only by the constructor. run, queryControllers,
    * execOrders and cleanUp all walk this list.
    */
   private List<PcsPump> pumps = new ArrayList<PcsPump>();

   /**
    * The socket is opened before the pumps are read. An unreachable host throws BartException
    * before any pump exists, and the bus is then never registered. Registration with the bus
    * holder is the last step.
    */
   private PcsDriver(Element conf) throws BartException {
      this.busName = conf.getAttribute("name");
      this.socket = initSocket(conf.getAttribute("ipAddress"), Integer.parseInt(conf.getAttribute("ipPort")));
      this.stationName = conf.getAttribute("stationName");
      DOMUtil.printDOM(conf);
      // Each Pump element needs numeric logicId and hwAddr attributes, as written by
      // discoverDevices. PcsPump keeps only hwAddr.
      for (Element pump : DOMUtil.getChildElements(conf, "Pump")) {
         final int logicId = Integer.parseInt(pump.getAttribute("logicId"));
         final int hwAddr = Integer.parseInt(pump.getAttribute("hwAddr"));
         pumps.add(new PcsPump(this, hwAddr, logicId));
      }
      BPDriverBusHolder.getInstance().addBus(this);
   }
            
   public static void loadConfiguration(NodeList elements) {
      for (int i = 0; i < elements.getLength(); i++) {
         Element busConf = (Element) elements.item(i);
         // Only entries whose load attribute is exactly "true" are started. A BartException from
         // the constructor leaves that bus out, and the loop moves on to the next entry.
         if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
            try {
               new PcsDriver(busConf);
            } catch (BartException ex) {
            }
         }
      }
   }
   
   private InputStream getInputStream() throws IOException {
      if (socket != null) {
         return socket.getInputStream();
      } else {
         return null;
      }
   }
   
   private OutputStream getOutputStream() throws IOException {
      return socket.getOutputStream();
   }
   
   /**
    * Value of the stationName attribute, sent as the second field of every command.
    */
   private String stationName = null;
   private String getNameStacjaPaliw () {
         return stationName;   
   }
   
   /**
    * Sends a status request to hardware addresses 1 to 64 in order and appends a Pump element for
    * each one that answers OK. The first IOException ends the scan. Logical ids count from 0 in
    * discovery order. Example: if addresses 1 and 2 answer and 3 times out, two elements are
    * added, logicId 0 with hwAddr 1 and logicId 1 with hwAddr 2.
    */
   private static void discoverDevices(Element busElement, InputStream is, OutputStream os, String stat_name) throws Exception {
      int i = 1;
      int pumpIndex = 0;

      while (i <= 64) {
            TxFramePcs tx = new TxFramePcs("Pcs_StatusStan;"+stat_name+";"+i+";");
		try {
			tx.send(os, is);
			RxFramePcs rx = RxFramePcs.readFrame(is);    // metoda statyczna
			System.out.println("Znaleziono stanowisko o numerze: " + i + "  " + rx.toString());
                        Element pump = (Element)busElement.appendChild(Configuration.getInstance().createElement("Pump"));
                        pump.setAttribute("logicId", ""+pumpIndex++);
                        pump.setAttribute("hwAddr", ""+i);
               		i++;
		} catch (IOException ie) {
			System.out.println("Rx error: " + tx.toString() + " " + ie.getMessage());
                        break;
                }
             }                                    
      }
    
   
   public void terminate() {
      pleaseTerminate = true;
   }

   /**
    * Announces every pump, then repeats polling, order handling and the read step every 10 ms
    * until terminate() is called. An exception in one pass is logged and the next pass still runs.
    * terminated becomes true only after cleanUp has closed the socket and posted the drop events.
    */
   public void run() {
      testControllers();
      while (!pleaseTerminate) {
         try {
            Thread.sleep(10L);
            queryControllers();
            execOrders();
	    odczytajWydania();
         } catch (Exception ex) {
            logger.warning("Wyjatek petli glownej !!!: b\u0142\u0105d: " + ex.getMessage());
             ex.printStackTrace();
         }
      }
      cleanUp();
      terminated = true;
   }

   private void cleanUp() {
      if (socket != null) {
         try {
            socket.close();
         } catch (IOException ioe) {
            ioe.printStackTrace();
         }
      }
      for (PcsPump p : pumps) {
         if (p != null) {
            DeviceDropEvent event = DeviceDropEvent.generate(p);
            BPDriverBusHolder.getInstance().postEvent(event);
         }
      }
   }   
   private long loopCounter = 0;
   
   /**
    * For each pump, sends a status request and takes the status, delivered volume, hose and price
    * from the reply by the field positions in IndeksyOdpowiedzi_StatusStan; decodeStatus then
    * reacts to the new status. Each pump gets up to RETRY_COUNT attempts. Every failed attempt
    * marks the pump Error with the exception text, and that state stays until decodeStatus sets
    * another.
    */
   private void queryControllers() {  // odpytuje dystrybutory o stan
      loopCounter++;
      for (PcsPump pump : pumps) {
          TxFramePcs tx = new TxFramePcs("Pcs_StatusStan;"+getNameStacjaPaliw()+";"+pump.getHwAddr()+";");
                                                                         
		   for (int j = 0; j < RETRY_COUNT; j++) {
			try {
                           String str_status;
                            tx.send(getOutputStream(), getInputStream());
                                RxFramePcs rx = RxFramePcs.readFrame(getInputStream());
                                String[] prs = rx.ParserLine(rx.getFrame());
                                // Field positions count the leading OK field as 0. A short reply,
                                // or a volume, hose or price that is not a number, throws and uses
                                // up this attempt.
                                str_status = prs[RxFramePcs.IndeksyOdpowiedzi_StatusStan.Status.getCommand()];
                                pump.currentState = rx.getStatus(str_status);
				pump.setDeliveredVolume(Double.parseDouble(prs[RxFramePcs.IndeksyOdpowiedzi_StatusStan.ObjetoscWydania.getCommand()]));
                                pump.setActiveHose(Integer.parseInt(prs[RxFramePcs.IndeksyOdpowiedzi_StatusStan.NumerWeza.getCommand()]));
                                pump.setLastHosePrice(Double.parseDouble(prs[RxFramePcs.IndeksyOdpowiedzi_StatusStan.CenaProduktu.getCommand()]));

			decodeStatus(pump);
                            break;
			} catch (Exception ex) {
				pump.setPumpState(GasPumpState.Error, "ERR: " + ex.getMessage());
				logger.warning("Dystrybutor: " + pump.getHwAddr() + "blad: " + ex.getMessage());
				continue;
			}
		}
          
          if (loopCounter % 3 == 0)
             {
                 
             }
}
 }

		private void odczytajWydania() {

		}
    

   /**
    * Handles the requests that callers left as flags or values on each PcsPump, and clears each
    * one once handled. A pending price and the price-read flag are acted on only for the pump at
    * hardware address 1. The prices read are posted as one GasPumpGetPricesInSystemEvent. The
    * parameters flag is only cleared. An accepted authorization first sends the enable command and
    * then sets the pump Idle; a refused one only sets it Idle.
    */
   private void execOrders() {  // zmienia ceny, parametry i autoryzacje na poszczegolnych dystrybutorach
             
          for (PcsPump pump : pumps) {
      if (pump.getHwAddr() == 1) {
         if (pump.newPrice > 0) {
             System.err.println("Ustawiam cene " + pump.newPrice);
             setPrice(pump, pump.newPrice);
             pump.newPrice = 0.00d;
         }
      if (pump.flagGetPrice) {
             System.err.println("Czytam cene ");
             String ceny = getPriceDev (pump);
             BPDriverBusHolder.getInstance().postEvent(new GasPumpGetPricesInSystemEvent(pump,ceny));
             pump.flagGetPrice = false;
         }
     }
      if (pump.flagParameters) {
             System.err.println("Czytam parametry ");
             pump.flagParameters = false;
         }
      if (pump.flagAuthorizeOK) {
             System.err.println("Autozyzuje OK ");
             setAuthorize(pump);
             pump.setPumpState(GasPumpState.Idle, "Zautoryzowano");
             pump.flagAuthorizeOK = false;
         }
      if (pump.flagAuthorizeFALSE) {
             System.err.println("Autozyzuje jako FALSE ");
             pump.setPumpState(GasPumpState.Idle,"Zabroniono");
             pump.flagAuthorizeFALSE = false;
         }
      
    }
 }

    /**
     * Text stored as the pump description for each polled status. A status that no case matches
     * keeps the default text.
     */
    private String decodeRxStatus(RxFramePcs.Status st){
      String description  = "nie wiem co";
      switch(st) {
           
          case Tankowanie :  description = "Tankowanie";
              break;
          case StartTankowania : description = "StartTankowania";
              break;          
          case Zautoryzowano : description = "Zautoryzowano";
              break;
          case Zablokowane:  description = "Zablokowane";
              break;
          case TankowanieZakonczone:  description = "Tankowanie Zakonczone";
              break;
          case Zablokowane_Up:  description = "Podniesiono waz";
       }
        return description;
    }
    
// ustalenie co zrobic z dystrybutorem obslugiwanym po Socket
    private void decodeStatus(PcsPump pump) {
             pump.setPumpStateDescription (decodeRxStatus(pump.currentState));
            switch(pump.currentState) {
            case Zablokowane : 
               pump.setPumpState(GasPumpState.Idle, "Gotowy");
               break;
            case Zablokowane_Up : 
               if (pump.previousState != RxFramePcs.Status.Zablokowane_Up)  {
               pump.setPumpState(GasPumpState.DuringAuthorization, "Trwa autoryzacja");
               pump.setDeliveredVolume(0.0d);
               GasPumpHoseUpEvent hoseUpEvent = new GasPumpHoseUpEvent(pump);
               BPDriverBusHolder.getInstance().postEvent(hoseUpEvent);
               } break;
            case Zautoryzowano:
               pump.setPumpState(GasPumpState.Fueling, "Zautoryzowano");
               break;
            case StartTankowania: 
            case Tankowanie:  
               pump.setPumpState(GasPumpState.Fueling, "Tankowanie");
               break;
            case TankowanieZakonczone:
               pump.setPumpState(GasPumpState.Idle, decodeRxStatus(pump.currentState));
               GasPumpHoseDownEvent event = new GasPumpHoseDownEvent(pump);
               BPDriverBusHolder.getInstance().postEvent(event);
               confirmTransaction (pump);
               break;
            }
          // Saved after the switch so the next poll compares against this one. A poll whose
          // attempts all fail never gets here, so the older value is kept.
          pump.previousState = pump.currentState;
      }

   /**
    * Sets each pump Idle and posts a DeviceDetectedEvent before polling starts, without contacting
    * the server. The price reads 0 until the first status reply fills it in.
    */
   private void testControllers() {
         for (PcsPump pump : pumps) {
                logger.info("Inicjacja zdefiniowanych dystrybutorow: " + pump.getHwAddr());
                pump.setPumpState(GasPumpState.Idle, "Pompa OK");
                DeviceDetectedEvent event = DeviceDetectedEvent.generate(pump);
		BPDriverBusHolder.getInstance().postEvent(event);
                pump.hosePrice = 0.0d;
  }
    }
 
   private void setPrice(PcsPump controller, double price) { 
   }


/**
 * Asks for the station's current product prices and builds "name=price;" pairs from the '|' blocks
 * of the reply. The first block has name and price at fields 3 and 4; later blocks have them at 2
 * and 3. For example, "OK;a;b;P1;5.99|c;d;P2;6.49" gives "P1=5.99;P2=6.49;". When every attempt
 * fails, the method returns "LPG=0.0".
 */
private String getPriceDev(PcsPump controller) {
      String ceny = null;
      TxFramePcs tx; 
      for (int j = 0; j < RETRY_COUNT; j++) {
          try {       
       tx= new TxFramePcs("Pcs_AktCenyProd;"+getNameStacjaPaliw()+";");
       tx.send(getOutputStream(), getInputStream());
       RxFramePcs rx = RxFramePcs.readFrame(getInputStream());   
       String [] prs=rx.ParserLineforBlock();
       int count = prs.length;       
       String[] pb = rx.ParserLine(prs[0]);
// pierwszy blok ma inny uklad pol niz kolejne
       if (pb.length == 1) {
       ceny = "LPG=0.0";
        }
        else {
             ceny = pb[3] + "=" + pb[4] + ";";
        }
     for (int k = 1; k < count; k++) {
             pb = rx.ParserLine(prs[k]);
             ceny += pb[2] + "=" + pb[3] + ";";
      } 
     System.out.println("Odczytano fizycznie prices, ramka odb: " + rx);
     return ceny;          
      }
catch ( Exception ex) {
			   logger.warning("Dystrybutor: " + controller.getHwAddr() + "blad: " + ex.getMessage());
                           continue;
		}
    }
return "LPG=0.0";
   }
      
   /**
    * Sends the enable command for this pump with "N" as its last field. The reply only has to be
    * an OK frame. If every attempt fails the method simply returns, and execOrders still sets the
    * pump Idle.
    */
   private void setAuthorize(PcsPump controller) { 
               
 for (int j = 0; j < RETRY_COUNT; j++) {
       try {
          TxFramePcs tx;
          String kom = new StringBuilder().append("Pcs_WlaczAutoAutStan;").append(getNameStacjaPaliw()).append(";").append(controller.getHwAddr()).append(";").append("N;").toString();
          tx = new TxFramePcs(kom);
          tx.send(getOutputStream(), getInputStream());
          RxFramePcs rx = RxFramePcs.readFrame(getInputStream());
          System.out.println("Zautoryzowano jako OK   / " + rx);
          return;
   }
      catch ( Exception ex) {
			   logger.warning("Dystrybutor: " + controller.getHwAddr() + "blad: " + ex.getMessage());
                           continue;
		}
      }
  }

   /**
    * Closes a finished delivery with three commands in a fixed order: reserve the pump, end the
    * transaction, then release the reservation. Each command names the reserver as "pc" plus the
    * hardware address, so address 3 gives "pc3". Each step gets up to RETRY_COUNT attempts, and a
    * step that fails every attempt does not stop the next step.
    */
   private void confirmTransaction(PcsPump controller) {  
       int j;
       TxFramePcs tx;
       String nazwa_pc = "pc" + controller.getHwAddr();
 
       for (j = 0; j < RETRY_COUNT; j++) {
	try {
          tx = new TxFramePcs("Pcs_RezerwujStanBz;"+getNameStacjaPaliw()+";"+controller.getHwAddr()+";"+nazwa_pc+";");
          tx.send(getOutputStream(), getInputStream());
          RxFramePcs rx = RxFramePcs.readFrame(getInputStream());
          System.out.println("Rezerwacja stanowiska Bz OK   / " + rx);
          break;
		} catch (Exception ex) {
			   logger.warning("Dystrybutor: " + controller.getHwAddr() + "blad: " + ex.getMessage());
			    continue;
		}
      }
        
      for (j = 0; j < RETRY_COUNT; j++) {
	try {
          tx = new TxFramePcs("Pcs_KoniecTransStan;"+getNameStacjaPaliw()+";"+controller.getHwAddr()+";"+nazwa_pc+";");
          tx.send(getOutputStream(), getInputStream());
          RxFramePcs rx = RxFramePcs.readFrame(getInputStream());
          System.out.println("zwalniam stanowisko po transakcji   / " + rx);
          break;
		} catch (Exception ex) {
			   logger.warning("Dystrybutor: " + controller.getHwAddr() + "blad: " + ex.getMessage());
			    continue;
		}
       }
    
// zwolnij po transakcji       
     for (j = 0; j < RETRY_COUNT; j++) {
	try {
          tx = new TxFramePcs("Pcs_ZwolnijRezerwacjeStan;"+getNameStacjaPaliw()+";"+controller.getHwAddr()+";"+nazwa_pc+";");
          tx.send(getOutputStream(), getInputStream());
          RxFramePcs rx = RxFramePcs.readFrame(getInputStream());
          System.out.println("zwalniam rezerwacje stanowiska   / " + rx);
          break;
		} catch (Exception ex) {
			   logger.warning("Dystrybutor: " + controller.getHwAddr() + "blad: " + ex.getMessage());
			    continue;
		}
       }
     System.out.println("Potwierdzono transakcje po zakonczeniu tankowania  ");
   }
   
   /**
    * Wraps a connection failure in BartException, the exception the constructor declares.
    */
   private static Socket initSocket(String host, int port) throws BartException {
       try {
           return new Socket(host,port);
       } catch (final IOException ioe) {
           throw new BartException(ioe);
       }
   }
   
   public boolean isTerminated() {
      return terminated;
   }

   public String getBusName() {
      return busName;
   }

   public String getBusInfo() {
      return "Wype\u0142ni\u0107 danymi";
   }
}
