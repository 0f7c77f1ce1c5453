/*
 * Drives a set of fuel dispensers over one link, either a serial port or a TCP socket, polling
 * each one in a loop and turning its replies into bus events. The private constructor is reached
 * through loadConfiguration. It opens the link from the XML bus settings, builds one C4000Pump per
 * Pump child element and registers the bus with BPDriverBusHolder. run first brings every pump to
 * a known state in testControllers, then repeats queryControllers and execOrders until terminate
 * is called, and finally cleanUp closes the link and posts drop events. Every exchange sends one
 * TxFrame and reads two RxFrames, using only the second; each pump's currentLRC field holds the
 * lock/release command that its next poll carries.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.compac;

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
import name.quarovo.bart.hardware.bpdriver.gaspump.compac.RxFrame.Status;
import name.quarovo.bart.hardware.bpdriver.gaspump.compac.TxFrame.LockuotReleaseCommand;
import name.quarovo.bart.hardware.bpdriver.gaspump.compac.TxFrame.Mode;
import name.quarovo.bart.hardware.bpdriver.gaspump.compac.TxFrame.PollTypeMessageId;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CompacC4000Driver implements BPDriverBus {
    /**
     * Simple class name, used as the bus type key in the ConfHelper calls and printed in the usage
     * text.
     */
    public static final String CONFIG_KEY = CompacC4000Driver.class.getSimpleName();

    static final Logger logger = Logger.getLogger(CompacC4000Driver.class.getName());

    /**
     * Number of attempts each polling or parameter request makes before giving up with only logged
     * warnings.
     */
    private static final int RETRY_COUNT = 5;

    /**
     * The constructor sets either this or socket, never both; the other stays null.
     */
    private SerialPort serialPort;

    private Socket socket;

    private String busName;

    /**
     * Becomes true only at the end of run, after cleanUp has returned; volatile so another thread
     * calling isTerminated sees the change.
     */
    private volatile boolean terminated = false;

    /**
     * Set from another thread by terminate and checked once per loop pass, so the current
     * query/exec pass finishes before the loop exits.
     */
    private volatile boolean pleaseTerminate = false;

    /**
     * Filled only in the constructor, in the order of the Pump elements; every later loop walks
     * this list.
     */
    private List<C4000Pump> pumps = new ArrayList<>();

    /**
     * Command-line tool: "+NAME COMx" adds a serial bus, "+NAME host port" adds a TCP bus (any
     * argument count other than two takes the TCP branch and reads args[2]), and "-NAME" deletes a
     * bus. The configuration is saved whenever at least one argument is given.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println(CONFIG_KEY + " +NAME ComPort");
            System.out.println(CONFIG_KEY + " +NAME HostName Port");
            System.out.println(CONFIG_KEY + " -NAME");
            System.out.println("Please see: http://docs.example/hardware/bpdriver");
            return;
        }

        // Parent element under which ConfHelper adds or removes bus entries.
        Element bpDriver = Configuration.getInstance().getElement("BPDriver");

        if (args[0].startsWith("+")) {
            Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, args[0].substring(1));
            if (args.length == 2) {
                busElement.setAttribute("serialPort", args[1]);
                SerialPort serialPort = initSerialPort(args[1]);
                // Discovery appends Pump children to busElement before the port is closed, and the
                // save at the end persists them.
                discoverDevices(busElement, serialPort.getInputStream(), serialPort.getOutputStream());
                serialPort.close();
            } else {
                busElement.setAttribute("ipAddress", args[1]);
                busElement.setAttribute("ipPort", args[2]);
                // A non-numeric port makes Integer.parseInt throw NumberFormatException, which
                // leaves main before anything is saved.
                Socket socket = new Socket(args[1], Integer.parseInt(args[2]));
                discoverDevices(busElement, socket.getInputStream(), socket.getOutputStream());
                socket.close();
            }
        }

        if (args[0].startsWith("-")) {
            ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
        }

        // Runs even when args[0] starts with neither "+" nor "-", rewriting the configuration
        // unchanged.
        Configuration.getInstance().saveConfiguration();
    }

    /**
     * A DOM getAttribute returns "" for a missing attribute, so a bus without a serialPort
     * attribute is opened over TCP and then needs a numeric ipPort. A failure to open the link
     * throws BartException before the bus is registered.
     */
    private CompacC4000Driver(Element conf) throws BartException {
        this.busName = conf.getAttribute("name");

        if (!conf.getAttribute("serialPort").equals("")) {
            this.serialPort = initSerialPort(conf.getAttribute("serialPort"));
        } else {
            this.socket = initSocket(conf.getAttribute("ipAddress"), Integer.parseInt(conf.getAttribute("ipPort")));
        }
        DOMUtil.printDOM(conf);

        // A non-numeric logicId or hwAddr throws an unchecked NumberFormatException, which also
        // stops the constructor before addBus.
        for (Element pump : DOMUtil.getChildElements(conf, "Pump")) {
            int logicId = Integer.parseInt(pump.getAttribute("logicId"));
            int hwAddr = Integer.parseInt(pump.getAttribute("hwAddr"));
            pumps.add(new C4000Pump(this, hwAddr, logicId));
        }

        // Registration comes last, so only a bus whose link opened and whose pumps all parsed
        // reaches the holder.
        BPDriverBusHolder.getInstance().addBus(this);
    }

    /**
     * Builds a bus only for elements whose load attribute is exactly "true" (case-sensitive). A
     * BartException for one bus is caught and the loop moves on to the next. The new instance is
     * kept only through the holder, where the constructor registered it.
     */
    public static void loadConfiguration(NodeList elements) {
        for (int i = 0; i < elements.getLength(); i++) {
            Element busConf = (Element) elements.item(i);
            if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
                try {
                    new CompacC4000Driver(busConf);
                } catch (BartException e) {
                }
            }
        }
    }

    /**
     * The read side checks socket first, while getOutputStream checks serialPort first; because
     * the constructor sets only one of them, both resolve to the same link.
     */
    private InputStream getInputStream() throws IOException {
        if (socket != null)
            return socket.getInputStream();
        else
            return serialPort.getInputStream();
    }

    private OutputStream getOutputStream() throws IOException {
        if (serialPort != null)
            return serialPort.getOutputStream();
        else
            return socket.getOutputStream();
    }

    /**
     * Sends a software-version request to addresses 1 to 16 and adds a Pump element for each one
     * that answers. logicId counts up from 0 in the order of discovery, and hwAddr is taken from
     * the reply's address. For example, if only 3 and 7 answer, the pumps become (logicId 0,
     * hwAddr 3) and (logicId 1, hwAddr 7).
     */
    private static void discoverDevices(Element busElement, InputStream is, OutputStream os) throws Exception {

        int pumpIndex = 0;
        for (int i = 1; i <= 16; i++) {
            TxFrame tx = new TxFrame(i, 0);
            tx.setMode(Mode.Postpay);
            tx.setLockuotReleaseCommand(LockuotReleaseCommand.AbortLockImmediate);
            tx.setPollTypeMessageId(PollTypeMessageId.RequestSoftwareVersion);
            System.out.print(tx.toString() + " : ");
            tx.send(os);
            try {
                // The first frame after a send is read and dropped and the second is decoded;
                // every exchange in this class follows that order.
                RxFrame.readFrame(is);
                RxFrame rx = RxFrame.readFrame(is);
                System.out.println("Znaleziono dystrybutor o adresie: " + rx.getDispenserAddr() + " oprogramowanie w wersji: "
                        + 32 + rx.toString());

                Element pump = (Element) busElement.appendChild(Configuration.getInstance().createElement("Pump"));
                pump.setAttribute("logicId", "" + (pumpIndex++));
                pump.setAttribute("hwAddr", "" + rx.getDispenserAddr());

            } catch (IOException e) {
                // An IOException while sending or reading skips only this address; any other
                // exception ends discovery and leaves main.
                System.out.println("Rx error: " + tx.toString() + " " + e.getMessage());
            }
        }
    }

    /**
     * Only requests a stop; a caller can poll isTerminated to learn when cleanup is done.
     */
    public void terminate() {
        pleaseTerminate = true;
    }

    /**
     * The init pass runs once, before the polling loop starts. An exception in any pass is logged
     * and the loop carries on, so one bad pass does not stop polling.
     */
    public void run() {

        testControllers();

        while (!pleaseTerminate) {
            try {
                // An interrupt during this sleep throws InterruptedException, which is caught
                // below like any other exception and does not end the loop.
                Thread.sleep(10);
                queryControllers();
                execOrders();
            } catch (Exception e) {
                logger.warning("Wyjatek petli glownej !!!: b\u0142\u0105d: " + e.getMessage());
                e.printStackTrace();
            }
        }

        cleanUp();
        terminated = true;

    }

    /**
     * Closes whichever link is open, then posts one DeviceDropEvent per pump, whether or not that
     * pump was detected at start.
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
        for (C4000Pump p : pumps) {
            if (p != null) {
                DeviceDropEvent event = DeviceDropEvent.generate(p);
                BPDriverBusHolder.getInstance().postEvent(event);
            }
        }
    }

    /**
     * Counts calls to queryControllers; it is incremented once per main-loop pass.
     */
    private long loopCounter = 0;

    /**
     * Sends one status poll to each pump, carrying its pending lock/release command, and hands the
     * reply to decodeStatus, which updates the pump and posts events.
     */
    private void queryControllers() {
        loopCounter++;
        for (C4000Pump pump : pumps) {
            TxFrame tx = new TxFrame(pump.getHwAddr(), 0);
            tx.setMode(Mode.Postpay);
            tx.setLockuotReleaseCommand(pump.currentLRC);
            tx.setPollTypeMessageId(PollTypeMessageId.RequestStatus);

            // The frame above already holds the clear command, so both clears are sent only once:
            // the field drops back to AbortLockImmediate for the next pass unless decodeStatus
            // sets it again from this reply.
            if (pump.currentLRC == LockuotReleaseCommand.ClearEndDelivery) {
                pump.currentLRC = LockuotReleaseCommand.AbortLockImmediate;
            }

            if (pump.currentLRC == LockuotReleaseCommand.ClearStartup) {
                pump.currentLRC = LockuotReleaseCommand.AbortLockImmediate;
            }

            // Up to RETRY_COUNT tries of the same frame. Each failure marks the pump Error with
            // the exception text, and the first success leaves the loop.
            for (int j = 0; j < RETRY_COUNT; j++) {
                try {
                    tx.send(getOutputStream());
                    RxFrame.readFrame(getInputStream());
                    RxFrame rx = RxFrame.readFrame(getInputStream());
                    // decodeStatus throws IllegalArgumentException when the reply comes from
                    // another address or has an unlisted status, and that counts as a failed try
                    // here.
                    decodeStatus(rx, pump);
                } catch (Exception e) {
                    pump.setPumpState(GasPumpState.Error, "ERR: " + e.getMessage());
                    logger.warning("Dystrybutor: " + pump.getHwAddr() + "b\u0142\u0105d: " + e.getMessage());
                    continue;
                }
                break;
            }

            if ((loopCounter % 3) == 0) {

            }
        }

    }

    /**
     * A price is written only when newPrice > 0 and no clear command is pending. newPrice is reset
     * to 0 after the single setPrice call, whatever its outcome.
     */
    private void execOrders() {
        for (C4000Pump pump : pumps) {
            if ((pump.newPrice > 0) && (pump.currentLRC == LockuotReleaseCommand.AbortLockImmediate)) {
                System.err.println("Ustawiam cene " + pump.newPrice);
                setPrice(pump, pump.newPrice);
                pump.newPrice = 0;
            }
        }

        // Each flag is handled once and then cleared; the event is posted even when every read
        // attempt behind it failed.
        for (C4000Pump pump : pumps) {
            if (pump.flagParameters) {
                System.err.println("Czytam parametry ");
                getDensity(pump);
                getElectronicTotals(pump);
                getPricePropert(pump);
                BPDriverBusHolder.getInstance().postEvent(new GasPumpPropertiesEvent(pump));
                pump.flagParameters = false;
            }
            if (pump.flagGetPrice) {
                System.err.println("Czytam cene ");
                getPriceDev(pump);
                BPDriverBusHolder.getInstance().postEvent(new GasPumpGetPriceEvent(pump));
                pump.flagGetPrice = false;
            }
        }
    }

    /**
     * Maps a status to description text; Startup and any status without a case keep the default
     * text.
     */
    private String decodeRxStatus(Status st) {
        String desc = "nie wiem co";

        switch (st) {
        case NozzleShutdown:
            desc = "Dysza od\u0142o\u017cona";
            break;
        case Hold:
            desc = "Od\u0142o\u017cony";
            break;
        case Idle:
            desc = "Gotowy";
            break;
        case PriceChange:
            desc = "Zmiana ceny";
            break;
        case PreDelivery:
            desc = "Przeddostawa";
            break;
        case Delivering:
            desc = "Tankowanie";
            break;
        case SlowFlow:
            desc = "Wolny przep\u0142yw";
            break;
        case ZeroDelivery:
            desc = "Brak przep\u0142ywu";
            break;
        case PresetShutdown:
            desc = "Wci\u015bni\u0119ty";
            break;
        case ShortPrepay:
            desc = "Brak got\u00f3wki";
            break;
        case EndOfDelivery:
            desc = "Koniec tankowania";
            break;
        case Error:
            desc = "B\u0142\u0105d";
            break;
        }
        return desc;
    }

    /**
     * Reads one status reply into the pump: first its description and active hose, then the
     * per-status actions, then nozzle-lift detection against the previously stored nozzle state.
     */
    private void decodeStatus(RxFrame rx, C4000Pump pump) {
        if (pump.getHwAddr() != rx.getDispenserAddr()) {
            throw new IllegalArgumentException("hwAddr niezgodne z otrzymana ramka !!!");
        }

        pump.setPumpStateDescription(decodeRxStatus(rx.getStatus()));
        pump.setActiveHose(rx.getHoseNumber());

        switch (rx.getStatus()) {
        case SlowFlow:
        case NozzleShutdown:
        case Hold:
        case Idle: {
            break;
        }

        // A price change still pending on the pump is cleared by sending ClearStartup on the next
        // poll, the same command setPrice uses after writing a price.
        case PriceChange: {
            System.out.println("Niewyczyszczona zmiana ceny !!!!" + pump.getHwAddr());
            pump.currentLRC = LockuotReleaseCommand.ClearStartup;
            break;
        }

        // The pump reports Startup: the next poll sends ClearStartup, and the pump is marked Idle
        // now.
        case Startup: {
            pump.currentLRC = LockuotReleaseCommand.ClearStartup;
            pump.setPumpState(GasPumpState.Idle, "Wyczyszczono startup");
            break;
        }

        // While fuel flows, an extra request reads the running quantity; if every attempt fails,
        // readVolume returns 0 and that value is stored.
        case Delivering:
        case PreDelivery:
        case PresetShutdown: {
            pump.setDeliveredVolume(readVolume(pump));
            break;
        }

        // End of delivery: the hose is reset to 0, the next poll sends ClearEndDelivery, the pump
        // goes Idle and a hose-down event is posted.
        case ShortPrepay:
        case EndOfDelivery:
        case ZeroDelivery: {
            pump.setActiveHose(0);
            pump.currentLRC = LockuotReleaseCommand.ClearEndDelivery;
            pump.setPumpState(GasPumpState.Idle, decodeRxStatus(rx.getStatus()));
            GasPumpHoseDownEvent event = new GasPumpHoseDownEvent(pump);
            BPDriverBusHolder.getInstance().postEvent(event);
            break;
        }

        case Error: {
            pump.setPumpState(GasPumpState.Error, rx.getStatus() + "");
            break;
        }

        // Any status not matched above throws, so queryControllers treats the reply as a failed
        // attempt and resends.
        default:
            throw new IllegalArgumentException("Status nieopisany w dokumentacji !!!");
        }

        // Stowed in the stored state but not in this reply means the nozzle was just lifted. That
        // posts a hose-up event with hose 1, zero volume and DuringAuthorization, unless the reply
        // is Startup or the pump is already released for one delivery.
        if (pump.nozzleStowed && !rx.isNozzleStowed()) {
            if ((rx.getStatus() == Status.Startup) || (pump.currentLRC == LockuotReleaseCommand.ReleaseForOneDelivery)) {

            } else {
                pump.setActiveHose(1);
                pump.setPumpState(GasPumpState.DuringAuthorization, "Czeka na autoryzacje");

                pump.setDeliveredVolume(0.0);
                GasPumpHoseUpEvent c4000HoseUpEvent = new GasPumpHoseUpEvent(pump);
                BPDriverBusHolder.getInstance().postEvent(c4000HoseUpEvent);
            }
        }

        if (!pump.nozzleStowed && rx.isNozzleStowed()) {

        }

        // Stored after the checks above so that the next reply is compared against this one.
        pump.nozzleStowed = rx.isNozzleStowed();
    }

    /**
     * Returns the quantity from the second reply frame, or 0 after RETRY_COUNT failed attempts.
     */
    private double readVolume(C4000Pump controller) {
        for (int j = 0; j < RETRY_COUNT; j++) {
            try {
                TxFrame tx = new TxFrame(controller.getHwAddr(), 0);
                tx.setMode(Mode.Postpay);
                tx.setLockuotReleaseCommand(controller.currentLRC);
                tx.setPollTypeMessageId(PollTypeMessageId.RequestDeliveryQuantityandAmount);
                tx.send(getOutputStream());

                RxFrame.readFrame(getInputStream());
                RxFrame rx = RxFrame.readFrame(getInputStream());

                return rx.getQuantity();
            } catch (Exception e) {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0142\u0105d: " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * For each pump: read the status and clear Startup if shown; read the status again and clear
     * end-of-delivery or a pending price change; read the price; then mark the pump Idle and post
     * DeviceDetectedEvent. Any exception skips the rest for that pump, leaving it without a
     * detected event, though run still polls it.
     */
    private void testControllers() {

        for (C4000Pump pump : pumps) {
            logger.info("Inicjacja zdefiniowanych pomp. Inicjuje pompe: " + pump.getHwAddr());
            try {
                TxFrame tx = new TxFrame(pump.getHwAddr(), 0);
                System.out.println(tx.toString());
                tx.setMode(Mode.Postpay);
                tx.setLockuotReleaseCommand(LockuotReleaseCommand.AbortLockImmediate);
                tx.setPollTypeMessageId(PollTypeMessageId.RequestStatus);
                tx.send(getOutputStream());
                RxFrame.readFrame(getInputStream());
                RxFrame rx = RxFrame.readFrame(getInputStream());
                if (rx.getStatus() == Status.Startup) {
                    tx.setLockuotReleaseCommand(LockuotReleaseCommand.ClearStartup);
                    tx.setPollTypeMessageId(PollTypeMessageId.RequestStatus);
                    tx.send(getOutputStream());
                    RxFrame.readFrame(getInputStream());
                    rx = RxFrame.readFrame(getInputStream());
                    logger.info("Wyczyszczyno statup");
                }
                // A fresh frame, so this poll carries AbortLockImmediate instead of the
                // ClearStartup left on the previous frame.
                tx = new TxFrame(pump.getHwAddr(), 0);
                System.out.println(tx.toString());
                tx.setMode(Mode.Postpay);
                tx.setLockuotReleaseCommand(LockuotReleaseCommand.AbortLockImmediate);
                tx.setPollTypeMessageId(PollTypeMessageId.RequestStatus);
                tx.send(getOutputStream());
                RxFrame.readFrame(getInputStream());
                rx = RxFrame.readFrame(getInputStream());
                if ((rx.getStatus() == Status.EndOfDelivery) || (rx.getStatus() == Status.ShortPrepay) || (rx.getStatus() == Status.ZeroDelivery)) {
                    tx.setLockuotReleaseCommand(LockuotReleaseCommand.ClearEndDelivery);
                    tx.setPollTypeMessageId(PollTypeMessageId.RequestStatus);
                    tx.send(getOutputStream());
                    RxFrame.readFrame(getInputStream());
                    rx = RxFrame.readFrame(getInputStream());
                    logger.warning("Wyczyszczyno stan ko\u0144ca tankowania (bledny stan na poczatku)");
                }
                // Checks the newest reply, which is either from the status read or from the
                // ClearEndDelivery poll just sent.
                if ((rx.getStatus() == Status.PriceChange)) {
                    tx.setLockuotReleaseCommand(LockuotReleaseCommand.ClearStartup);
                    tx.setPollTypeMessageId(PollTypeMessageId.RequestStatus);
                    tx.send(getOutputStream());
                    RxFrame.readFrame(getInputStream());
                    rx = RxFrame.readFrame(getInputStream());
                    logger.warning("Wyczyszczyno stan zmiany ceny (bledny stan na poczatku)");
                }
                // Reuses the frame and changes only the command and poll type, to ask for the
                // current price.
                tx.setLockuotReleaseCommand(LockuotReleaseCommand.AbortLockImmediate);
                tx.setPollTypeMessageId(PollTypeMessageId.RequestPumpPrice);
                tx.send(getOutputStream());
                RxFrame.readFrame(getInputStream());
                rx = RxFrame.readFrame(getInputStream());
                // The price from the reply is stored straight into the pump and printed through
                // getHosePrice(1).
                pump.hosePrice = rx.getPrice();
                System.out.println("Pompa nr: " + pump.getHwAddr() + " (hwd) OK. Cena: " + pump.getHosePrice(1));
                pump.setPumpState(GasPumpState.Idle, "Pompa OK");
                DeviceDetectedEvent event = DeviceDetectedEvent.generate(pump);
                BPDriverBusHolder.getInstance().postEvent(event);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Problem z inicjacj\u0105 sterownika", e);
            }
        }

    }

    /**
     * Sends the price with AllowPriceChangeImmediate. A PriceChange reply is then cleared with a
     * ClearStartup status poll, and only after that is hosePrice updated. Any other reply or an
     * exception starts the next attempt; after RETRY_COUNT attempts hosePrice is left as it was.
     */
    private void setPrice(C4000Pump controller, double price) {

        for (int j = 0; j < RETRY_COUNT; j++) {
            try {
                TxFrame tx = new TxFrame(controller.getHwAddr(), 5);
                tx.setMode(Mode.Postpay);
                tx.setLockuotReleaseCommand(LockuotReleaseCommand.AllowPriceChangeImmediate);
                tx.setPollTypeMessageId(PollTypeMessageId.SendPice);
                tx.encodeSingleGradePrice(price);
                tx.send(getOutputStream());

                RxFrame.readFrame(getInputStream());
                RxFrame rx = RxFrame.readFrame(getInputStream());
                if (rx.getStatus() == Status.PriceChange) {
                    tx.setMode(Mode.Postpay);
                    tx.setLockuotReleaseCommand(LockuotReleaseCommand.ClearStartup);
                    tx.setPollTypeMessageId(PollTypeMessageId.RequestStatus);
                    tx.send(getOutputStream());
                    RxFrame.readFrame(getInputStream());
                    rx = RxFrame.readFrame(getInputStream());
                    System.out.println("Zmieniono cene na: " + price + " / " + rx);
                    controller.hosePrice = price;
                    return;
                } else {
                    logger.warning("Dystrybutor: " + controller.getHwAddr() + "/STATUS:" + rx.getStatus() + " " + tx.toString() + " Nie mozna zmienic ceny.");
                }
            } catch (Exception e) {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0142\u0105d: " + e.getMessage());
            }
        }

    }

    /**
     * Like the three readers below, it sends the pump's current lock/release command, so a pending
     * clear goes out here as well, and it returns on the first good reply. It stores the reply's
     * density as the "Density" property.
     */
    private void getDensity(C4000Pump controller) {
        for (int j = 0; j < RETRY_COUNT; j++) {
            try {
                TxFrame tx = new TxFrame(controller.getHwAddr(), 3);
                tx.setMode(Mode.Postpay);
                tx.setLockuotReleaseCommand(controller.currentLRC);
                tx.setPollTypeMessageId(PollTypeMessageId.GetDensityFactor);
                tx.addHoseNumber();
                tx.send(getOutputStream());
                RxFrame.readFrame(getInputStream());
                RxFrame rx = RxFrame.readFrame(getInputStream());
                double dens = rx.getDens();
                controller.getProperties().setProperty("Density", "" + dens);
                System.out.println("Odczytano density " + dens + " / " + rx);
                return;
            } catch (Exception e) {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0142\u0105d: " + e.getMessage());
            }
        }
    }

    /**
     * Stores the reply's money and quantity totals as the "Dollars" and "Quantity" properties.
     */
    private void getElectronicTotals(C4000Pump controller) {
        for (int j = 0; j < RETRY_COUNT; j++) {
            try {
                TxFrame tx = new TxFrame(controller.getHwAddr(), 3);
                tx.setMode(Mode.Postpay);
                tx.setLockuotReleaseCommand(controller.currentLRC);
                tx.setPollTypeMessageId(PollTypeMessageId.RequestElectronicTotals10digit);
                tx.addHoseNumber();
                tx.send(getOutputStream());
                RxFrame.readFrame(getInputStream());
                RxFrame rx = RxFrame.readFrame(getInputStream());
                double doll = rx.getDollTotal();
                double quant = rx.getQuantTotal();
                controller.getProperties().setProperty("Dollars", "" + doll);
                controller.getProperties().setProperty("Quantity", "" + quant);
                System.out.println("Odczytano totalsy " + doll + "  " + quant + " / " + rx);
                return;
            } catch (Exception e) {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0142\u0105d: " + e.getMessage());
            }
        }
    }

    /**
     * Stores the reply's price in the "Price" property, while getPriceDev sends the same request
     * and passes the price to setDispenserPrice instead.
     */
    private void getPricePropert(C4000Pump controller) {
        for (int j = 0; j < RETRY_COUNT; j++) {
            try {
                TxFrame tx = new TxFrame(controller.getHwAddr(), 0);
                tx.setMode(Mode.Postpay);
                tx.setLockuotReleaseCommand(controller.currentLRC);
                tx.setPollTypeMessageId(PollTypeMessageId.RequestPumpPrice);
                tx.send(getOutputStream());
                RxFrame.readFrame(getInputStream());
                RxFrame rx = RxFrame.readFrame(getInputStream());
                double prc = rx.getPrice();
                controller.getProperties().setProperty("Price", "" + prc);
                System.out.println("Odczytano price " + prc + " / " + rx);
                return;
            } catch (Exception e) {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0142\u0105d: " + e.getMessage());
            }
        }
    }

    private void getPriceDev(C4000Pump controller) {
        for (int j = 0; j < RETRY_COUNT; j++) {
            try {
                TxFrame tx = new TxFrame(controller.getHwAddr(), 0);
                tx.setMode(Mode.Postpay);
                tx.setLockuotReleaseCommand(controller.currentLRC);
                tx.setPollTypeMessageId(PollTypeMessageId.RequestPumpPrice);
                tx.send(getOutputStream());
                RxFrame.readFrame(getInputStream());
                RxFrame rx = RxFrame.readFrame(getInputStream());
                double prc = rx.getPrice();
                controller.setDispenserPrice(prc);
                System.out.println("Odczytano fizycznie price " + prc + " / " + rx);
                return;
            } catch (Exception e) {
                logger.warning("Dystrybutor: " + controller.getHwAddr() + "b\u0142\u0105d: " + e.getMessage());
            }
        }
    }

    /**
     * Opens the named port at 1200 baud, 7 data bits, 1 stop bit, even parity and no flow control.
     * A BartException from the enumerator is logged and rethrown, and rejected port settings are
     * wrapped in a new BartException.
     */
    private static SerialPort initSerialPort(String portName) throws BartException {
        try {
            SerialPort serialPort = PortEnumerator.getSerialPort(portName);
            serialPort.setSerialPortParams(1200, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            return serialPort;
        } catch (BartException e) {
            logger.log(Level.WARNING, "Inicjalizacja portu szeregowego", e);
            throw e;
        } catch (UnsupportedCommOperationException e) {
            throw new BartException("Inicjalizacja portu szeregowego", e, logger, Level.WARNING);
        }
    }

    /**
     * Wraps a connect failure in BartException, so the constructor deals with only one checked
     * exception type.
     */
    private static Socket initSocket(String host, int port) throws BartException {
        try {
            return new Socket(host, port);
        } catch (IOException ioe) {
            throw new BartException(ioe);
        }
    }

    /**
     * True only after run has left its loop and cleanUp has returned.
     */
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
