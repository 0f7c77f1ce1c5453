/*
 * Drives a bus of fuel dispensers through request and reply frames (TxFrameNvg, RxFrameNvg), sent
 * over either a serial port or a TCP socket. The static main edits the BPDriver configuration. It
 * either adds a named bus, running a scan of addresses 1 to 255 that writes a Pump element for
 * each address that answers, or deletes a bus. loadConfiguration builds one driver for each bus
 * element whose load attribute is "true", and each driver registers itself with BPDriverBusHolder.
 * run probes every configured pump once, then loops: queryControllers polls status and reacts to
 * state changes, and execOrders carries out requests left as fields on each NvgPump. Results reach
 * the rest of the program as events posted through BPDriverBusHolder and as state set on the
 * NvgPump objects. A driver's device exchanges all happen one after another on the thread that
 * calls run.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.Nvg;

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
 * Instances are made only by the private constructor, called from loadConfiguration, and each one
 * registers itself as a bus.
 */
public class NvgDriver implements BPDriverBus {
    /**
     * Passed to ConfHelper when adding or deleting a bus, and printed in the usage lines of main.
     */
    public static final String CONFIG_KEY = NvgDriver.class.getSimpleName(); // aby config key sie pokrywal z class name (uwzgl refactoring !!!)

    static final Logger logger = Logger.getLogger(NvgDriver.class.getName());

    /**
     * Every device exchange is attempted at most this many times. After the last failure, the
     * helpers only log and return; readVolume returns the last volume read instead.
     */
    private static final int RETRY_COUNT = 5; // liczba powtorzen w razie niepowodzenia IO

    /**
     * The constructor sets exactly one of serialPort and socket: the serial port when the
     * serialPort attribute is non-empty, otherwise the socket. getInputStream and getOutputStream
     * resolve to whichever one is set.
     */
    private SerialPort serialPort;
    private Socket socket;

    /**
     * Nazwa kanalu komunikacyjnego
     */
    private String busName;

    /**
     * Set only after run has left its loop and finished cleanUp, so isTerminated turning true
     * means the channel is closed and the drop events are posted.
     */
    private boolean terminated = false;

    /**
     * Declared volatile so a terminate call from another thread is seen by the run loop. The flag
     * is checked once per cycle, so the stop takes effect after the current poll and orders
     * finish.
     */
    private volatile boolean pleaseTerminate = false;

    /**
     * Filled once in the constructor, in the order of the Pump elements. Every polling and order
     * loop walks this list in that order.
     */
    private List<NvgPump> pumps = new ArrayList<>();

    /**
     * With no arguments it prints usage and returns. An argument starting with "+" adds a bus and
     * one starting with "-" deletes it. Exactly two arguments choose the serial variant, and any
     * other count takes the host and port variant. For example, "+A COM3" stores serialPort=COM3
     * on bus A and scans that port. The configuration is saved whenever at least one argument is
     * given.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println(CONFIG_KEY + " +NAME ComPort");
            System.out.println(CONFIG_KEY + " +NAME HostName Port");
            System.out.println(CONFIG_KEY + " -NAME");
            System.out.println("Please see: http://docs.example/hdw/bpdriver");
            return;
        }

        Element bpDriver = Configuration.getInstance().getElement("BPDriver");

        // dodanie dystrybutorow pod nazwa
        if (args[0].startsWith("+")) {
            // confAddBus returns the new bus element. The code below adds the connection
            // attributes to it, and discoverDevices adds its Pump children.
            Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, args[0].substring(1));
 
            // wariant 1:  Name + ComDev
            // wariant 2:  Name + HostName + Port
            if (args.length == 2) // wariant 1
            {
                busElement.setAttribute("serialPort", args[1]);
                // The port is opened only for the scan and closed right after. A loaded driver
                // opens it again from the saved attribute.
                SerialPort serialPort = NvgDriver.initSerialPort(args[1]);
                NvgDriver.discoverDevices(busElement, serialPort.getInputStream(), serialPort.getOutputStream());
                serialPort.close();
            } 
            else // wariant 2
            {
                busElement.setAttribute("ipAddress", args[1]);
                busElement.setAttribute("ipPort", args[2]);
                // Integer.parseInt throws NumberFormatException on a non-numeric port, and that
                // exception leaves main before anything is saved.
                Socket socket = new Socket(args[1], Integer.parseInt(args[2]));
                NvgDriver.discoverDevices(busElement, socket.getInputStream(), socket.getOutputStream());
            }

        }

        // Deleting by Name
        if (args[0].startsWith("-")) {
            ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
        }

        // Runs after either branch, so the attributes and Pump elements written above are
        // persisted together.
        Configuration.getInstance().saveConfiguration();
    }

  /**
   * Konstruktor
   * - wersja "Manual", ztlumaczenie XMLa na inicjacje obiektu
   */
  private NvgDriver(Element conf) throws BartException {
        // The name read here is what getBusName returns. If opening the port or socket throws
        // BartException, the constructor stops before registerBus runs, so the bus never appears
        // in BPDriverBusHolder.
        this.busName = conf.getAttribute("name");
        // Inicjacja portu:
        if (!conf.getAttribute("serialPort").equals(""))
            this.serialPort = initSerialPort(conf.getAttribute("serialPort"));
        else
            this.socket = initSocket(conf.getAttribute("ipAddress"), Integer.parseInt(conf.getAttribute("ipPort"))); 

        DOMUtil.printDOM(conf);
        // Dynamically initialized pumps...
        for (Element pump : DOMUtil.getChildElements(conf, "Pump")) {
            // DOM getAttribute returns "" for a missing attribute. Integer.parseInt then throws
            // NumberFormatException, which is not a BartException and so is not caught by
            // loadConfiguration.
            int logicId = Integer.parseInt(pump.getAttribute("logicId"));
            int hwAddr = Integer.parseInt(pump.getAttribute("hwAddr"));
            this.pumps.add(new NvgPump(this, hwAddr, logicId));
        }

        // Registration comes last, so only a driver whose channel opened and whose pumps were
        // built is added to the holder.
        BPDriverBusHolder.getInstance().addBus(this); 
    }

    /**
     * Only a load value equal to the text "true" loads a bus; a missing, empty or different value
     * skips it. A BartException from the constructor drops that one bus, and the loop goes on with
     * the next element.
     */
    public static void loadConfiguration(NodeList elements) {
        for (int i = 0; i < elements.getLength(); i++) {
            Element busConf = (Element)elements.item(i);
            // Boolean.toString(true) yields "true", so the check is a plain case-sensitive string
            // match.
            if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
                try {
                    new NvgDriver(busConf);
                } catch (BartException e) {
                    // magistrala nie zostaje zaladowana
                    }
                }
            } // for loadsBus
        } // LoadConf					

    /**
     * Prefers the socket, while getOutputStream prefers the serial port. Because only one of the
     * two is ever set, both methods return streams of the same channel. The stream is fetched
     * again on every call.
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
     * Funkcja do dynamicznego wykrywania podlacozncyh urzadzen
     */
    private static void discoverDevices(Element busElement, InputStream is, OutputStream os) throws Exception {
        // pumpIndex counts only the addresses that answered, so logicId values run 0, 1, 2 without
        // gaps. For example, if devices at addresses 3 and 17 reply, the scan writes logicId 0
        // with hwAddr 3 and logicId 1 with hwAddr 17. hwAddr is taken from the reply, not from the
        // loop counter.
        int pumpIndex = 0;
        for (int i = 1; i <= 255; i++) {
            TxFrameNvg tx = new TxFrameNvg(i, TxFrameNvg.ModbusCommand.GetSingleWordRegister);
            tx.GetSingleWordReg(TxFrameNvg.RegisterAdress.Status.getCommand());
            tx.calculateCRC();
            // Each address gets a single attempt with no retry. Only an IOException while reading
            // the reply is caught and logged; any other exception ends the scan and leaves main.
            tx.send(os, is);
            try {
                RxFrameNvg rx = RxFrameNvg.readFrame(is, RxFrameNvg.OczekiwanaOdpowiedz.GetSingleWordReg);
                System.out.println("Znaleziono dystrybutor o adresie: " + rx.getDispenserAddr() + " oprogramowanie w wersji: " + 0x20 + rx.toString());
                // Dopisywanie podlaczonych pomp/dystrybutorkow:
                Element pump = (Element)busElement.appendChild(Configuration.getInstance().createElement("Pump"));
                pump.setAttribute("logicId", pumpIndex++ + "");
                pump.setAttribute("hwAddr", rx.getDispenserAddr() + "");
            } catch (IOException e) {
                System.out.println("Rx error: " + tx.toString() + " " + e.getMessage());
            }
        }
    }

    public void terminate() {
        // Only raises the flag. The loop in run notices it at its next check and then runs
        // cleanUp.
        this.pleaseTerminate = true;
    }

    @Override
    public void run() {
        // Runs once before polling starts, so DeviceDetectedEvent is posted for the pumps that
        // answer before any status handling begins.
        testControllers(); // inicjalizacja obecnych dystrybutorow

        // Glowna petla............................................................
        while (!this.pleaseTerminate) {
            try {
                // The 10 ms pause sets the polling rate. An InterruptedException lands in the
                // catch below and is logged, and the loop carries on unless pleaseTerminate is
                // set.
                Thread.sleep(10);
                // Polling comes before the orders so that execOrders tests currentState values
                // read in this same cycle. An exception from either call skips the rest of the
                // cycle.
                queryControllers();
                // wykonanie jakis rozkazow :
                execOrders();
            } catch (Exception e) {
                // Logging here keeps one failing cycle from ending the thread; the next cycle
                // starts after the usual pause.
                logger.warning("Wyjatek petli glownej !!!: błąd: " + e.getMessage());
                e.printStackTrace();
            }
        } // koniec petli glownej !!!...............................................

        cleanUp();
        this.terminated = true;
    } // RUN ---------------------------------------------------------------------

    /**
     * Sprzatanie po zakonczeniu
     */
    private void cleanUp() {
        // Whichever channel is open gets closed. A failure closing the socket is only printed.
        if (this.serialPort != null)
            this.serialPort.close();
        if (this.socket != null)
            try {
                this.socket.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        // A DeviceDropEvent is posted for every configured pump, including pumps that never
        // answered during testControllers.
        for (NvgPump p : pumps) {
            if (p != null) {
                DeviceDropEvent event = DeviceDropEvent.generate(p);
                BPDriverBusHolder.getInstance().postEvent(event);
            }
        }
    }

    /**
     * Incremented once for each call to queryControllers.
     */
    private long loopCounter = 0L;   // liczba cykli glownej petli

    /**
     * Cykl glownej petli, cykliczne odpytywanie obecych dystrybutorow
     * sprawdzenie ich stanu itp. ...
     */
    private void queryControllers() 
    {
        this.loopCounter++;
        // Odpytywania urzadzen:
        for (NvgPump pump : pumps) {
            // Odczyt statusu:
            TxFrameNvg tx = new TxFrameNvg(pump.getHwAddr(), TxFrameNvg.ModbusCommand.GetSingleWordRegister);
            tx.GetSingleWordReg(TxFrameNvg.RegisterAdress.Status.getCommand());
            tx.calculateCRC();
            for (int i = 0; i < RETRY_COUNT; i++) {
                try {
                    tx.send(getOutputStream(), getInputStream());
                    RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.GetSingleWordReg);
                    int s = rx.getWordValue();
                    // currentState comes from the status word of the reply, and decodeStatus
                    // compares it with previousState to detect transitions.
                    pump.currentState = rx.getStatus(s);
                    // decodeStatus runs inside the retry loop, so the device writes it issues
                    // share this loop. If it throws, as its default branch does for an unlisted
                    // status, the status is read again.
                    decodeStatus(pump);
                    break;
                } catch (Exception e) {
                    // Every failed attempt marks the pump as Error. A later successful attempt in
                    // the same cycle goes through decodeStatus, which resets the state for most
                    // statuses but not for the two Oczekiwanie states. After RETRY_COUNT failures
                    // the pump stays in Error and currentState keeps the value from the last
                    // successful poll.
                    pump.setPumpState(GasPumpState.Error, "ERR: " + e.getMessage());
                    logger.warning("Dystrybutor: " + pump.getHwAddr() + "blad: " + e.getMessage());
                }
            }
            
            if(loopCounter % 3 == 0)
            {
            }
        }
    } // queryControllers-----------------------------------------------------

    private void execOrders() {
        // Requests are fields on NvgPump set outside this class, and they are handled in a fixed
        // order: price, density, leaving Awaria, parameter read, price read, then authorization.
        // Each one is cleared after a single handling pass even if all device retries failed,
        // because the helpers only log their failures.
        for (NvgPump pump : pumps) {
            // Wysylamy rozkaz ustawienia nowej ceny
            if (pump.newPrice > 0 && pump.currentState == RxFrameNvg.Status.Idle) {
                    System.err.println("Ustawiam cene " + pump.newPrice);
                    this.setPrice(pump, pump.newPrice);
                    pump.newPrice = 0;
            }
         // Zmiana Density
            if (pump.newDensity > 0 && pump.currentState == RxFrameNvg.Status.Idle) {
                    System.err.println("Ustawiam density " + pump.newDensity);
                    this.setDensity(pump, pump.newDensity);
                    pump.newDensity = 0;
            }
         // Wychodzimy ze stanu Awarii
            if (pump.flagReturnFromAwaria)
            {
                    if (pump.currentState == RxFrameNvg.Status.Awaria)
                    {
                        System.err.println("Wychodze  z awarii ");
                        LeaveAwaria(pump);
                    }
                pump.flagReturnFromAwaria = false;
            }
         // Odczyt parametrow
            if (pump.flagParameters) 
            {
                System.err.println("Czytam parametry ");
                this.getDensity(pump);
                this.getTotals(pump);
                this.getPricePropert(pump);
                // Wysylka eventu ze wczytano parametry
                BPDriverBusHolder.getInstance().postEvent(new GasPumpPropertiesEvent(pump));
                pump.flagParameters = false;
            }

         // Odczyt ceny
            if (pump.flagGetPrice) 
            {
                System.err.println("Czytam cene ");
                        this.getPriceDev(pump);
                        BPDriverBusHolder.getInstance().postEvent(new GasPumpGetPriceEvent(pump));
                        pump.flagGetPrice = false;
            }

         // Autoryzacja na OK
            if (pump.flagAuthorizeOK && pump.currentState == RxFrameNvg.Status.Idle) {
                    System.err.println("Autozyzuje OK ");
                    this.setAuthorize(pump);
                    pump.setPumpState(GasPumpState.Idle, "Zautoryzowano");
                pump.flagAuthorizeOK = false;
            }

          // Autoryzacja na FALSE
            if (pump.flagAuthorizeFALSE && pump.currentState == RxFrameNvg.Status.Idle) {
                    System.err.println("Autozyzuje jako FALSE ");
                    pump.setPumpState(GasPumpState.Idle, "Zabroniono");
                    
                pump.flagAuthorizeFALSE = false;
            }
        }
    }

    /**
     * Maps each listed status to display text. A value with no case keeps the default text. The
     * result feeds both the pump description and the TankowanieZakonczone state text.
     */
    private String decodeRxStatus(RxFrameNvg.Status st) {
        String desc = "nie wiem co";
        switch (st) {
            case Tankowanie:
                desc = "Tankowanie";
                break;
            case OczekiwanieNaPzycisk:
                desc = "Oczekiwanie Na Pzycisk";
                break;
            case OczekiwanieNaTankowanie:
                desc = "Oczekiwanie Na Tankowanie";
                break;
            case Idle:
                desc = "Gotowy";
                break;
            case TankowanieZakonczone:
                desc = "Tankowanie Zakonczone";
                break;
            case TimeoutPrzycisk:
                desc = "Timeout od Przycisku";
                break;
            case TimeoutTankowanie:
                desc = "Timeout od Tankowania";
                break;
            case Stop:
                desc = "Stan Stop";
                break;
            case Awaria:
                desc = "Awaria";
                break;
        }
        return desc;
    }
    

/**
   * Ogarniecie aktualnego statusu
 */
    private void decodeStatus(NvgPump pump) {

        // The description is refreshed on every successful poll, including the states whose branch
        // below does not touch the pump state.
        pump.setPumpStateDescription(decodeRxStatus(pump.currentState));

        switch (pump.currentState) {

            case Tankowanie:
                // Acts only on the transition into Tankowanie. For a poll sequence Idle,
                // Tankowanie, Tankowanie, the state, volume reset and hose-up event happen on the
                // second poll only, and the third only refreshes the volume.
                if (pump.previousState != RxFrameNvg.Status.Tankowanie ) {
                    pump.setPumpState(GasPumpState.Fueling, "Tankowanmie");
                    // The delivered volume is reset to 0 before the hose-up event is posted and
                    // before the first read below.
                    pump.setDeliveredVolume(0.0);
                    GasPumpHoseUpEvent hoseUpEvent = new GasPumpHoseUpEvent(pump);
                    BPDriverBusHolder.getInstance().postEvent(hoseUpEvent);
                }
                // readVolume returns the last volume read after RETRY_COUNT failed reads.
                pump.setDeliveredVolume(readVolume(pump));				
                break;

            case OczekiwanieNaPzycisk:
            case OczekiwanieNaTankowanie:
                break;

            // Any earlier Error mark from this cycle is replaced with Idle "Gotowy".
            case Idle:
            pump.setPumpState(GasPumpState.Idle, "Gotowy");
            break;

            case TankowanieZakonczone:
                // This runs on every poll that sees TankowanieZakonczone. If the device stays in
                // that state, confirmTransaction is repeated each cycle; the hose-down event is
                // posted only on the first poll that sees the state.
                confirmTransaction(pump);
                pump.setPumpState(GasPumpState.Idle, decodeRxStatus(pump.currentState));
                if (pump.previousState != RxFrameNvg.Status.TankowanieZakonczone) {
                    GasPumpHoseDownEvent event = new GasPumpHoseDownEvent(pump);
                    BPDriverBusHolder.getInstance().postEvent(event);
                }
            break;

            // Both timeout states get the same RejestrSterujacy write of 0x07, and the pump is
            // then shown as Idle without checking whether the write succeeded.
            case TimeoutPrzycisk:
            case TimeoutTankowanie:
                returnFromStateTimeout(pump);
                pump.setPumpState(GasPumpState.Idle, "Gotowy");
                break;

            // Writes 0x05 to RejestrSterujacy and then shows the pump as Idle, again without
            // checking the write.
            case Stop:
                returnFromStop(pump);
            pump.setPumpState(GasPumpState.Idle, "Gotowy");
            break;

            // No device write happens here. Leaving Awaria is done by execOrders, and only when
            // flagReturnFromAwaria is set.
            case Awaria:
            pump.setPumpState(GasPumpState.Error, pump.currentState + "");
            break;

            // Thrown for a status with no case above. The retry loop in queryControllers catches
            // it, so the pump is marked Error, and previousState is not updated on that pass.
            default:
                throw new IllegalArgumentException("Status nieopisany w dokumentacji !!!");
        }
        // Updated only after the branch has run, so the next poll compares against this one.
        // Without it the transition checks for Tankowanie and TankowanieZakonczone would fire on
        // every poll.
        pump.previousState = pump.currentState;
    } // decodeState-----------------------------------------------------


    /**
     * Odczyt aktualnej liczby wydanych litrow z kontrolera.
     */
    private double readVolume(NvgPump controller) {
        // The frame is rebuilt on each attempt. The value returned is the MassTotal float
        // register, read with a GetSingleFloatReg exchange.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.GetSingleFloatRegister);
                tx.GetSingleFloatReg(TxFrameNvg.RegisterAdress.MassTotal.getCommand());
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.GetSingleFloatReg);
                return rx.getFloatValue();
            }
            catch (Exception e)
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0139\u201a\u00c4\u2026d: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie uzyskac wyniku !
        return controller.getDeliveredVolume();
    }


    /**
     * Funkcja inicjalizujaca obecne dystrybutory...
     *
     * Laczy sie z obecnymi, podlaczonymi kontrolerami
     *
     */
    private void testControllers() {
        // Each pump gets a single attempt with no retry. On success the CenaJednostkowa value
        // becomes hosePrice, the pump is set Idle and DeviceDetectedEvent is posted. On failure
        // only a warning is logged, and the pump is still polled by the main loop.
        for (NvgPump pump : pumps) {
            logger.info("Inicjacja zdefiniowanych pomp. Inicjuje pompe: " + pump.getHwAddr());
            try {
                TxFrameNvg tx = new TxFrameNvg(pump.getHwAddr(), TxFrameNvg.ModbusCommand.GetSingleFloatRegister);
                tx.GetSingleFloatReg(TxFrameNvg.RegisterAdress.CenaJednostkowa.getCommand());
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.GetSingleFloatReg);
                // Ustawianie info diagnostycznych:
                pump.hosePrice = rx.getFloatValue();
                System.out.println("Pompa nr: " + pump.getHwAddr() + " (hwd) OK. Cena: " + pump.getHosePrice(1));
                pump.setPumpState(GasPumpState.Idle, "Pompa OK");
                DeviceDetectedEvent event = DeviceDetectedEvent.generate(pump);
                BPDriverBusHolder.getInstance().postEvent(event);
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Problem z inicjacją sterownika", e);
            }
        }
    } // end of testControllers


    /**
     * Zmiana ceny jednostkowej
     */
    private void setPrice(NvgPump controller, double price) {
        // The price is narrowed to float for the frame. hosePrice is set only after a reply frame
        // parses, and it keeps the double that was passed in. For example, 5.49 is sent as the
        // nearest float while hosePrice holds 5.49 exactly as given. After RETRY_COUNT failures
        // the method returns with hosePrice unchanged.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.SetSingleFloatRegister);
                tx.SetSingleFloatReg(TxFrameNvg.RegisterAdress.CenaJednostkowa.getCommand(), (float)price);
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.SetSingleFloatReg);
                // odpowiedz nie jest sprawdzana, tylko drukowana
                System.out.println(
                        "Zmieniono cene na: " + price + " / " + rx
                );
                controller.hosePrice = price;
                return; // operacja powiodla sie
            }
            catch (Exception e) 
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "blad: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie wykonac zmiany ceny
	    }

    /**
     * Zmiana density
     */
    private void setDensity(NvgPump controller, double density) {
        // Same write pattern as setPrice but on the Density register. The density is narrowed to
        // float, and nothing on the pump object is updated afterwards.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.SetSingleFloatRegister);
                tx.SetSingleFloatReg(TxFrameNvg.RegisterAdress.Density.getCommand(), (float)density);
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.SetSingleFloatReg);
                // odpowiedz nie jest sprawdzana, tylko drukowana
                System.out.println(
                        "Zmieniono density na: " + density + " / " + rx
                );
                return; // operacja powiodla sie
            }
            catch (Exception e) 
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "blad: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie wykonac zmiany density
       }


    /**
     * Get gestosci ze sterownika
     */
    private void getDensity(NvgPump controller) {
        // Stores the value as a string under the key "Density" in the pump properties. If every
        // attempt fails, the key keeps whatever value it held before.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.GetSingleFloatRegister);
                tx.GetSingleFloatReg(TxFrameNvg.RegisterAdress.Density.getCommand());
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.GetSingleFloatReg);
                
                double dens = rx.getFloatValue();
                
                controller.getProperties().setProperty("Density", ""+dens);

                System.out.println(
                        "Odczytano density " + dens + " / " + rx
                );
                return; // operacja powiodla sie
            }
            catch (Exception e) 
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0139\u201a\u00c4\u2026d: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie odczytac density
      }

    /**
     * Get cisnienia 
     */
    private void getTotals(NvgPump controller) {
        // Reads the Cisnienie register and stores it under the key "Cisnienie". Despite the method
        // name, this is the only value it reads.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.GetSingleFloatRegister);
                tx.GetSingleFloatReg(TxFrameNvg.RegisterAdress.Cisnienie.getCommand());
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.GetSingleFloatReg);
                
                double cisn = rx.getFloatValue();
                controller.getProperties().setProperty("Cisnienie", ""+cisn);


                System.out.println(
                        "Odczytano totalsy, cisnienie: " + cisn + " / " + rx
                );
                return; // operacja powiodla sie
            }
            catch (Exception e) 
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0139\u201a\u00c4\u2026d: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie odczytac cisnienia
      }	
    
    /**
     * Get ceny ze sterownika
     */
    private void getPricePropert(NvgPump controller) {
        // Reads the same CenaJednostkowa register as getPriceDev. The difference is where the
        // value goes: this method writes the "Price" property, while getPriceDev calls
        // setDispenserPrice.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.GetSingleFloatRegister);
                tx.GetSingleFloatReg(TxFrameNvg.RegisterAdress.CenaJednostkowa.getCommand());
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.GetSingleFloatReg);
                
                double prc = rx.getFloatValue();
                controller.getProperties().setProperty("Price", ""+prc);


                System.out.println(
                        "Odczytano price " + prc + " / " + rx
                );
                return; // operacja powiodla sie
            }
            catch (Exception e) 
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0139\u201a\u00c4\u2026d: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie odczytac ceny
      }
    

    /**
     * Get ceny ze sterownika
     */
    private void getPriceDev(NvgPump controller) {
        // Used by the flagGetPrice request. On failure setDispenserPrice is not called, so the
        // pump keeps its earlier value.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.GetSingleFloatRegister);
                tx.GetSingleFloatReg(TxFrameNvg.RegisterAdress.CenaJednostkowa.getCommand());
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.GetSingleFloatReg);
                
                double prc = rx.getFloatValue();
                controller.setDispenserPrice(prc);

                System.out.println(
                        "Odczytano fizycznie price " + prc + " / " + rx
                );
                return; // operacja powiodla sie
            }
            catch (Exception e) 
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "błąd: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie odczytac ceny
      }

    /**
     * Aotoryzacja na OK
     */
    private void setAuthorize(NvgPump controller) {
        // Writes the word 0x01 to RejestrSterujacy. The reply only has to parse as a
        // SetSingleWordReg frame to count as success.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.SetSingleWordRegister);
                tx.SetSingleWordReg(TxFrameNvg.RegisterAdress.RejestrSterujacy.getCommand(), 0x01);
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.SetSingleWordReg);
                // odpowiedz nie jest sprawdzana, tylko drukowana
                
                
                System.out.println(
                        "Zautoryzowano jako OK   / " + rx
                );
                return; // operacja powiodla sie
            }
            catch (Exception e) 
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0139\u201a\u00c4\u2026d: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie wykonac autoryzacji
      }


    /**
     * Potiwedzenie transakcji
     */
    private void confirmTransaction(NvgPump controller) {
        // Writes the word 0x03 to RejestrSterujacy. decodeStatus calls it on every poll that
        // reports TankowanieZakonczone.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.SetSingleWordRegister);
                tx.SetSingleWordReg(TxFrameNvg.RegisterAdress.RejestrSterujacy.getCommand(), 0x03);
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.SetSingleWordReg);
                // odpowiedz nie jest sprawdzana, tylko drukowana
                
                
                System.out.println(
                        "Potwierdzono transakcje po zakonczeniu tankowania   / " + rx
                );
                return; // operacja powiodla sie
            }
            catch (Exception e) 
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0139\u201a\u00c4\u2026d: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie potwierdzic transakcji
      }


    /**
     * Wyjscie ze stone Time Out
     */
    private void returnFromStateTimeout(NvgPump controller) {
        // Writes the word 0x07 to RejestrSterujacy, called for both timeout statuses.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.SetSingleWordRegister);
                tx.SetSingleWordReg(TxFrameNvg.RegisterAdress.RejestrSterujacy.getCommand(), 0x07);
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.SetSingleWordReg);
                // odpowiedz nie jest sprawdzana, tylko drukowana
                
                
                System.out.println(
                        "Wyjscie ze stanow tankowanie niezrealizowne   / " + rx
                );
                return; // operacja powiodla sie
            }
            catch (Exception e) 
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0139\u201a\u00c4\u2026d: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie wyjsc ze stanu timeout
      }


    /**
     * Wyjscie ze STOP
     */
    private void returnFromStop(NvgPump controller) {
        // Writes the word 0x05 to RejestrSterujacy, called when a poll reports Stop.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.SetSingleWordRegister);
                tx.SetSingleWordReg(TxFrameNvg.RegisterAdress.RejestrSterujacy.getCommand(), 0x05);
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.SetSingleWordReg);
                // odpowiedz nie jest sprawdzana, tylko drukowana
                
                
                System.out.println(
                        "Wyjscie ze stanu STOP   / " + rx
                );
                return; // operacja powiodla sie
            }
            catch (Exception e) 
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0139\u201a\u00c4\u2026d: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie wyjsc ze stanu STOP
      }



    /**
     * Przywracanie ze stanu Awarii po usterce
     */
    private void LeaveAwaria(NvgPump controller) {
        // Writes the word 0x08 to RejestrSterujacy. It is reached only from execOrders, and only
        // when the pump currently reports Awaria.
        for (int i = 0; i < RETRY_COUNT; i++)
            try {
                TxFrameNvg tx = new TxFrameNvg(controller.getHwAddr(), TxFrameNvg.ModbusCommand.SetSingleWordRegister);
                tx.SetSingleWordReg(TxFrameNvg.RegisterAdress.RejestrSterujacy.getCommand(), 0x08);
                tx.calculateCRC();
                tx.send(getOutputStream(), getInputStream());
                RxFrameNvg rx = RxFrameNvg.readFrame(getInputStream(), RxFrameNvg.OczekiwanaOdpowiedz.SetSingleWordReg);
                // odpowiedz nie jest sprawdzana, tylko drukowana
                
                
                System.out.println(
                        "Wyjscie ze stanu Awaria   / " + rx
                );
                return; // operacja powiodla sie
            }
            catch (Exception e) 
            {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0139\u201a\u00c4\u2026d: " + e.getMessage());
            }
        // mimo kilkkrotnych prob nie udalo sie wyjsc ze stanu Awaria
      }
    
    /**
     * Used both by main, for the scan, and by the constructor. The port is set to 19200 baud, 8
     * data bits, 1 stop bit, no parity and no flow control. A BartException from PortEnumerator is
     * logged and rethrown, and an unsupported setting is wrapped in a new BartException.
     */
    public static SerialPort initSerialPort(String portName) throws BartException {
        try {
            SerialPort serialPort = PortEnumerator.getSerialPort(portName);
            serialPort.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            return serialPort;
        } catch (BartException e) {
            logger.log(Level.WARNING, "Inicjalizacja portu szeregowego", e);
            throw e;
        } catch (UnsupportedCommOperationException e) {
            throw new BartException("Inicjalizacja portu szeregowego", e, logger, Level.WARNING);
        }
    }

    /** utworzenie socketa gdy w konfigu sa podane parametry ip i port
     */
    private static Socket initSocket(String host, int port) throws BartException {
        // An IOException, including a failed host lookup or a refused connection, is wrapped in
        // BartException. The constructor therefore fails the same way for a socket as for a serial
        // port, and loadConfiguration skips the bus.
        try {
            return new Socket(host, port);
        } catch (IOException ioe) {
            throw new BartException(ioe);
        }
    }

    public boolean isTerminated() {
        // Reads the flag set at the end of run; it stays false while the loop is still running or
        // cleaning up.
        return terminated;
    }
    
    @Override
    public String getBusName() {
        return busName;
    }    
    
    
    
    public String getBusInfo() {
        return "Wypełnić danymi";
    }    
}
