/*
 * Polls Modbus-style pump controllers over a single serial port or TCP socket, and turns their
 * status registers into pump states and bus events. Building the driver from a configuration
 * element opens the link, creates one TTSoftPump per Pump child and registers the bus. run then
 * reads each pump's price once and loops, polling every status (queryControllers) and carrying out
 * the requests held as fields on each pump (execOrders). All exchanges share the one link and run
 * on the thread that calls run, each request followed by its reply. main edits the configuration
 * instead, and for an added bus it scans for controllers before closing the link.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.ttsoft;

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
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpGetPriceEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseDownEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseUpEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpPropertiesEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;
import name.quarovo.bart.hardware.bpdriver.gaspump.Nvg.NvgDriver;
import name.quarovo.bart.hardware.bpdriver.gaspump.Nvg.RxFrameNvg.OczekiwanaOdpowiedz;
import name.quarovo.bart.hardware.bpdriver.gaspump.Nvg.RxFrameNvg.Status;
import name.quarovo.bart.hardware.bpdriver.gaspump.Nvg.TxFrameNvg.ModbusCommand;
import name.quarovo.bart.hardware.bpdriver.gaspump.Nvg.TxFrameNvg.RegisterAdress;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Bus of TTSoft pump controllers (&lt;TTSoftDriver name="..." serialPort="..."/&gt; or ipAddress
 * and ipPort, with &lt;Pump logicId="0" hwAddr="1"/&gt; children): the NVG controller's frames,
 * registers and states (TxFrameNvg) without density. A stopped controller is started with RUN (9);
 * the rest follows NvgDriver: authorisation in Idle, the hose-up event when fuel flows, the
 * hose-down event and confirmation (3) when the fill has ended.
 */
public class TTSoftDriver implements BPDriverBus
{
    /**
     * Tag of this bus in the configuration; main passes it to ConfHelper to add or delete a bus
     * element of this kind.
     */
    public static final String CONFIG_KEY = TTSoftDriver.class.getSimpleName();

    static final Logger logger = Logger.getLogger(TTSoftDriver.class.getName());

    /**
     * Tries exchange makes for one request before returning null; a pump that never answers costs
     * up to five reply waits on every poll.
     */
    private static final int RETRY_COUNT = 5;

    /**
     * The constructors set exactly one of serialPort and socket; the stream getters use socket
     * whenever it is not null.
     */
    private SerialPort serialPort;

    private Socket socket;

    private final String busName;

    /**
     * Set to true only at the end of run, after cleanUp has closed the link and posted the drop
     * events.
     */
    private boolean terminated = false;

    /**
     * Checked once per loop pass, so a stop takes effect only after the current status poll and
     * order pass have finished.
     */
    private boolean pleaseTerminate = false;

    /**
     * Filled once in the constructor from the Pump children, in document order; every poll and
     * order pass walks the pumps in this order.
     */
    private final List<TTSoftPump> pumps = new ArrayList<TTSoftPump>();

    public static void main(String[] args) throws Exception
    {
        // With no arguments only the usage lines are printed and the configuration is left
        // untouched.
        if (args.length == 0)
        {
            System.out.println(CONFIG_KEY + " +NAME ComPort");
            System.out.println(CONFIG_KEY + " +NAME HostName Port");
            System.out.println(CONFIG_KEY + " -NAME");
            return;
        }
        Element bpDriver = Configuration.getInstance().getElement("BPDriver");
        if (args[0].startsWith("+"))
        {
            Element busElement = ConfHelper.confAddBus(bpDriver, CONFIG_KEY, args[0].substring(1));
            TTSoftDriver driver = new TTSoftDriver(busElement.getAttribute("name"));
            // Exactly two arguments mean a serial port; any other count is read as host and port
            // in args[1] and args[2].
            if (args.length == 2)
            {
                busElement.setAttribute("serialPort", args[1]);
                // The link is opened directly here rather than through the Element constructor, so
                // discovery runs without creating pumps or registering the bus.
                driver.serialPort = initSerialPort(args[1]);
            }
            else
            {
                busElement.setAttribute("ipAddress", args[1]);
                busElement.setAttribute("ipPort", args[2]);
                driver.socket = new Socket(args[1], Integer.parseInt(args[2]));
            }
            // Discovery appends Pump elements to busElement; cleanUp then closes the link, and it
            // posts no drop events because this driver's pump list is still empty.
            driver.discoverDevices(busElement);
            driver.cleanUp();
        }
        if (args[0].startsWith("-"))
        {
            ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
        }
        // Saved after either branch; an argument starting with neither sign saves the
        // configuration unchanged.
        Configuration.getInstance().saveConfiguration();
    }

    /**
     * Only names the bus; main uses it and then sets the link itself.
     */
    private TTSoftDriver(String busName)
    {
        this.busName = busName;
    }

    private TTSoftDriver(Element conf) throws BartException
    {
        this(conf.getAttribute("name"));
        // A non-empty serialPort attribute wins; otherwise ipAddress and ipPort are used, and a
        // failed connection becomes a BartException, so the bus is never registered.
        if (!conf.getAttribute("serialPort").equals(""))
        {
            serialPort = initSerialPort(conf.getAttribute("serialPort"));
        }
        else
        {
            try
            {
                socket = new Socket(conf.getAttribute("ipAddress"), Integer.parseInt(conf.getAttribute("ipPort")));
            }
            catch (IOException e)
            {
                throw new BartException(e);
            }
        }
        DOMUtil.printDOM(conf);
        for (Element pump : DOMUtil.getChildElements(conf, "Pump"))
        {
            // hwAddr goes into every request frame for the pump; logicId is passed to the pump
            // alongside it.
            pumps.add(new TTSoftPump(this, Integer.parseInt(pump.getAttribute("hwAddr")), Integer.parseInt(pump.getAttribute("logicId"))));
        }
        // Registration is the last step and is reached only once the link is open and every Pump
        // child has been parsed.
        BPDriverBusHolder.getInstance().addBus(this);
    }

    /**
     * Builds a bus for each element with load="true"; one whose port cannot be opened is skipped.
     */
    public static void loadConfiguration(NodeList elements)
    {
        for (int i = 0; i < elements.getLength(); i++)
        {
            Element busConf = (Element) elements.item(i);
            // The comparison is exact and case-sensitive, so only load="true" builds a bus; a
            // missing attribute or "TRUE" does not.
            if (busConf.getAttribute("load").equals(Boolean.toString(true)))
            {
                try
                {
                    new TTSoftDriver(busConf);
                }
                catch (BartException e)
                {
                }
            }
        }
    }

    /**
     * The line settings are NVG's.
     */
    public static SerialPort initSerialPort(String portName) throws BartException
    {
        return NvgDriver.initSerialPort(portName);
    }

    private InputStream getInputStream() throws IOException
    {
        // The socket is checked first, matching the constructors, which set the socket only when
        // no serial port is configured.
        return socket != null ? socket.getInputStream() : serialPort.getInputStream();
    }

    private OutputStream getOutputStream() throws IOException
    {
        return socket != null ? socket.getOutputStream() : serialPort.getOutputStream();
    }

    /**
     * Reads the status of every address 1..247 once; each one that answers becomes a Pump
     * element, logicId counted from 0.
     */
    private void discoverDevices(Element busElement) throws Exception
    {
        // Counts only addresses that answer, so logicIds run without gaps: replies from addresses
        // 3 and 17 give logicId 0 with hwAddr 3 and logicId 1 with hwAddr 17.
        int pumpIndex = 0;
        for (int i = 1; i <= 247; i++)
        {
            TxFrameTTSoft tx = new TxFrameTTSoft(i, ModbusCommand.GetSingleWordRegister);
            tx.GetSingleWordReg(RegisterAdress.Status.getCommand());
            // The CRC is computed after the register has been set, the same order that exchange
            // keeps.
            tx.calculateCRC();
            // Sending is outside the try, so an IOException while sending ends the whole scan and
            // propagates out of main.
            tx.send(getOutputStream(), getInputStream());
            try
            {
                RxFrameTTSoft rx = RxFrameTTSoft.readFrame(getInputStream(), OczekiwanaOdpowiedz.GetSingleWordReg);
                System.out.println("Znaleziono dystrybutor o adresie: " + rx.getDispenserAddr() + " / " + rx);
                Element pump = (Element) busElement.appendChild(Configuration.getInstance().createElement("Pump"));
                pump.setAttribute("logicId", "" + pumpIndex++);
                // The stored hwAddr is the address carried in the reply, not the loop counter.
                pump.setAttribute("hwAddr", "" + rx.getDispenserAddr());
            }
            catch (IOException e)
            {
                // A missing or unreadable reply only prints the request and moves on to the next
                // address.
                System.out.println("Rx error: " + tx + " " + e.getMessage());
            }
        }
    }

    public void terminate()
    {
        pleaseTerminate = true;
    }

    public void run()
    {
        // Pumps that miss this price test are still polled in every pass and show Error until
        // their status reads succeed.
        testControllers();
        while (!pleaseTerminate)
        {
            try
            {
                // Sleeps 10 ms between passes; each pass polls the status of every pump before any
                // orders are written.
                Thread.sleep(10);
                queryControllers();
                execOrders();
            }
            catch (Exception e)
            {
                // Any exception ends only the current pass; the loop carries on with the next one.
                logger.warning("Wyjatek petli glownej !!!: blad: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Cleanup runs before terminated is set, so isTerminated returning true means the link is
        // closed and the drop events are posted.
        cleanUp();
        terminated = true;
    }

    private void cleanUp()
    {
        if (serialPort != null)
        {
            serialPort.close();
        }
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        // A drop event is posted for every configured pump, including pumps that never produced a
        // detection event.
        for (TTSoftPump p : pumps)
        {
            BPDriverBusHolder.getInstance().postEvent(DeviceDropEvent.generate(p));
        }
    }

    /**
     * One exchange, tried up to RETRY_COUNT times.
     *
     * @return the reply, null when every try failed
     */
    private RxFrameTTSoft exchange(TTSoftPump pump, TxFrameTTSoft tx, OczekiwanaOdpowiedz expected)
    {
        // The CRC is computed once, so every retry resends the same frame.
        tx.calculateCRC();
        for (int i = 0; i < RETRY_COUNT; i++)
        {
            try
            {
                tx.send(getOutputStream(), getInputStream());
                // Returns the first reply that reads without an IOException; a failed try is
                // logged with the pump address.
                return RxFrameTTSoft.readFrame(getInputStream(), expected);
            }
            catch (IOException e)
            {
                logger.warning("Dystrybutor: " + pump.getHwAddr() + " blad: " + e.getMessage());
            }
        }
        // null means all RETRY_COUNT tries failed; callers treat null as no answer.
        return null;
    }

    private RxFrameTTSoft readRegister(TTSoftPump pump, RegisterAdress register, boolean floatValue)
    {
        // floatValue chooses both the command and the expected reply, which must match, or the
        // reply is read in the wrong shape.
        TxFrameTTSoft tx = new TxFrameTTSoft(pump.getHwAddr(), floatValue ? ModbusCommand.GetSingleFloatRegister : ModbusCommand.GetSingleWordRegister);
        if (floatValue)
        {
            tx.GetSingleFloatReg(register.getCommand());
            return exchange(pump, tx, OczekiwanaOdpowiedz.GetSingleFloatReg);
        }
        tx.GetSingleWordReg(register.getCommand());
        return exchange(pump, tx, OczekiwanaOdpowiedz.GetSingleWordReg);
    }

    /**
     * Writes an order to RejestrSterujacy; the reply is only printed.
     */
    private void control(TTSoftPump pump, int order)
    {
        TxFrameTTSoft tx = new TxFrameTTSoft(pump.getHwAddr(), ModbusCommand.SetSingleWordRegister);
        tx.SetSingleWordReg(RegisterAdress.RejestrSterujacy.getCommand(), order);
        // The reply is only printed, as "null" when every try failed; the caller is not told
        // whether the order arrived.
        System.out.println("Rozkaz " + order + " dla " + pump.getHwAddr() + " / " + exchange(pump, tx, OczekiwanaOdpowiedz.SetSingleWordReg));
    }

    /**
     * Reads each pump's price once: the pumps that answer are announced.
     */
    private void testControllers()
    {
        for (TTSoftPump pump : pumps)
        {
            RxFrameTTSoft rx = readRegister(pump, RegisterAdress.CenaJednostkowa, true);
            if (rx != null)
            {
                // The price read here seeds hosePrice, which execOrders overwrites only after a
                // successful price write.
                pump.hosePrice = rx.getFloatValue();
                System.out.println("Pompa nr: " + pump.getHwAddr() + " (hwd) OK. Cena: " + pump.hosePrice);
                // Only pumps that answered are set to Idle and announced with a
                // DeviceDetectedEvent.
                pump.setPumpState(GasPumpState.Idle, "Pompa OK");
                BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(pump));
            }
        }
    }

    private void queryControllers()
    {
        for (TTSoftPump pump : pumps)
        {
            RxFrameTTSoft rx = readRegister(pump, RegisterAdress.Status, false);
            // status is null when exchange gave no reply or getStatus returned null for the word.
            Status status = rx == null ? null : rx.getStatus(rx.getWordValue());
            if (status == null)
            {
                // currentState and previousState are left as they were, so a missed read does not
                // count as a transition: Tankowanie, then a failed read, then Tankowanie again
                // posts no second hose-up event.
                pump.setPumpState(GasPumpState.Error, "ERR: " + rx);
                continue;
            }
            // currentState is set before decodeStatus and previousState after it, so decodeStatus
            // can compare the new status with the last good one.
            pump.currentState = status;
            decodeStatus(pump);
            pump.previousState = status;
        }
    }

    private void decodeStatus(TTSoftPump pump)
    {
        pump.setPumpStateDescription(pump.currentState.toString());
        switch (pump.currentState)
        {
            case Tankowanie:
                // Only the transition into Tankowanie resets the volume and posts the hose-up
                // event; later passes just refresh the volume.
                if (pump.previousState != Status.Tankowanie)
                {
                    pump.setPumpState(GasPumpState.Fueling, "Tankowanie");
                    pump.setDeliveredVolume(0.0);
                    BPDriverBusHolder.getInstance().postEvent(new GasPumpHoseUpEvent(pump));
                }
                // MassTotal is read on every pass while Tankowanie lasts; a failed read keeps the
                // volume from the previous pass.
                RxFrameTTSoft rx = readRegister(pump, RegisterAdress.MassTotal, true);
                pump.setDeliveredVolume(rx == null ? pump.getDeliveredVolume() : rx.getFloatValue());
                break;
            case Idle:
                pump.setPumpState(GasPumpState.Idle, "Gotowy");
                break;
            case TankowanieZakonczone:
                // Order 3 is written on every pass while this status lasts, but the hose-down
                // event is posted only when the status is first entered.
                control(pump, 3);
                pump.setPumpState(GasPumpState.Idle, "Tankowanie Zakonczone");
                if (pump.previousState != Status.TankowanieZakonczone)
                {
                    BPDriverBusHolder.getInstance().postEvent(new GasPumpHoseDownEvent(pump));
                }
                break;
            case TimeoutPrzycisk:
            case TimeoutTankowanie:
                // Both timeout statuses get order 7, and the pump is shown as Idle straight away.
                control(pump, 7);
                pump.setPumpState(GasPumpState.Idle, "Gotowy");
                break;
            case Stop:
                // A Stop status gets order 9 on each pass while it lasts.
                control(pump, 9);
                pump.setPumpState(GasPumpState.Idle, "Gotowy");
                break;
            case Awaria:
                // Awaria stays Error until a recovery request in execOrders writes order 8.
                pump.setPumpState(GasPumpState.Error, "Awaria");
                break;
            default:
                // Other statuses change only the description set above.
                break;
        }
    }

    /**
     * Prices and authorisation wait for Idle; a refusal only changes the state shown.
     */
    private void execOrders()
    {
        for (TTSoftPump pump : pumps)
        {
            // Uses the status read earlier in this same pass.
            boolean idle = pump.currentState == Status.Idle;
            // A newPrice above 0 means a price is waiting to be written; it is reset to 0 after
            // one attempt, and hosePrice changes only when a reply came back.
            if (pump.newPrice > 0 && idle)
            {
                TxFrameTTSoft tx = new TxFrameTTSoft(pump.getHwAddr(), ModbusCommand.SetSingleFloatRegister);
                tx.SetSingleFloatReg(RegisterAdress.CenaJednostkowa.getCommand(), (float) pump.newPrice);
                if (exchange(pump, tx, OczekiwanaOdpowiedz.SetSingleFloatReg) != null)
                {
                    pump.hosePrice = pump.newPrice;
                }
                pump.newPrice = 0;
            }
            if (pump.flagReturnFromAwaria)
            {
                // The recovery request is consumed even when the pump is not in Awaria, and then
                // nothing is written.
                if (pump.currentState == Status.Awaria)
                {
                    control(pump, 8);
                }
                pump.flagReturnFromAwaria = false;
            }
            if (pump.flagParameters)
            {
                // Each property is updated only when its read succeeded; the properties event is
                // posted even if both reads failed.
                RxFrameTTSoft rx = readRegister(pump, RegisterAdress.Cisnienie, true);
                if (rx != null)
                {
                    pump.getProperties().setProperty("Cisnienie", "" + rx.getFloatValue());
                }
                rx = readRegister(pump, RegisterAdress.CenaJednostkowa, true);
                if (rx != null)
                {
                    pump.getProperties().setProperty("Price", "" + rx.getFloatValue());
                }
                BPDriverBusHolder.getInstance().postEvent(new GasPumpPropertiesEvent(pump));
                pump.flagParameters = false;
            }
            if (pump.flagGetPrice)
            {
                // The price event is posted whether or not the read succeeded, and the flag is
                // cleared either way.
                RxFrameTTSoft rx = readRegister(pump, RegisterAdress.CenaJednostkowa, true);
                if (rx != null)
                {
                    pump.setDispenserPrice(rx.getFloatValue());
                }
                BPDriverBusHolder.getInstance().postEvent(new GasPumpGetPriceEvent(pump));
                pump.flagGetPrice = false;
            }
            // Authorisation waits for Idle: the flag stays set through passes in other statuses
            // and is acted on by the first pass that sees Idle.
            if (pump.flagAuthorizeOK && idle)
            {
                control(pump, 1);
                pump.flagAuthorizeOK = false;
            }
            // A refusal also waits for Idle and only changes the state shown; nothing is sent to
            // the controller.
            if (pump.flagAuthorizeFALSE && idle)
            {
                pump.setPumpState(GasPumpState.Idle, "Zabroniono");
                pump.flagAuthorizeFALSE = false;
            }
        }
    }

    public boolean isTerminated()
    {
        return terminated;
    }

    public String getBusName()
    {
        return busName;
    }

    public String getBusInfo()
    {
        // Reports how many pumps were configured, not how many answered.
        return "TTSoft: " + pumps.size() + " pomp";
    }
}
