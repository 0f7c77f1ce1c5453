/*
 * Opens a 9600-baud serial port and builds pump objects from either an XML element or a
 * multiserver configuration. At start, run() line-tests each pump and drops those that fail,
 * resets the rest and reads their four hose prices, and only then reports ready. It then loops
 * over the pumps: polling state, selecting a lifted hose, reading volume while a hose is up and
 * executing one queued order each, until terminate() is called and the port is closed. Each
 * exchange sends a TxFrame and blocks in RxFrame.readFrame for the reply, so commands to all pumps
 * are serialized.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.ehlx4;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpOrder;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;
import name.quarovo.bart.hardware.bpdriver.gaspump.PreparePumpForMultiserwer;
import name.quarovo.bart.hardware.bpdriver.gaspump.PumpConfiguration;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Owns the serial port and up to 32 pump computers. All bus traffic goes through run(), on the
 * thread started by startThread().
 *
 * Replies have the frame layout of TxFrame with order code 0x1E and these data: line test 0x55
 * 0xAA; state, unblock and block the status byte; price four ASCII digits of hundredths and volume
 * five or six, the last digit first; reset, select hose and set price none.
 */
public class EHLx4Driver implements Runnable {

    /**
     * Slots are filled from 0 in configuration order; run() sets a slot to null when its line test
     * fails, and every loop skips null slots.
     */
    private EHLx4Computer pumpComputers[] = new EHLx4Computer[32];
    /**
     * Komunikacja poprzez port szeregowy
     *
     * @param conf konfiguracja z portem szeregowym i lista pomp
     */

    public EHLx4Driver(Element conf) throws BartException {
        // The port is opened before any pump is built, so a bad port name throws BartException
        // first; more than 32 Pump elements would overflow the array with
        // ArrayIndexOutOfBoundsException.
        String portName = conf.getAttribute("serialPort");
        initSerialPort(portName);
        for (int i = 0; i < 32; i++) {
            pumpComputers[i] = null;
        }
        NodeList pumps = conf.getElementsByTagName("Pump");
        int j = 0;
        for (int i = 0; i < pumps.getLength(); i++) {
            Element pump = (Element) pumps.item(i);
            // logicId and hwAddr must be decimal integers, otherwise Integer.parseInt throws
            // NumberFormatException.
            int logicId = Integer.parseInt(pump.getAttribute("logicId"));
            int hwAddr = Integer.parseInt(pump.getAttribute("hwAddr"));
            pumpComputers[j++] = new EHLx4Computer(this, hwAddr, logicId);
        }
    }
    
    /**
     * Becomes true only after run() has line-tested, reset and read prices for all pumps.
     */
    private boolean driverReady = false;

    public EHLx4Driver(PreparePumpForMultiserwer pptm) throws BartException {
        String portName = pptm.getSerialPort();
        initSerialPort(portName);
        for (int i = 0; i < 32; i++) {
            pumpComputers[i] = null;
        }
        int j = 0;
        for (PumpConfiguration pc:pptm.getPumpConfigurations()) {
            int logicId = pc.getLogicalId();
            int hwAddr = Integer.parseInt(pc.getHwAdr());
            pumpComputers[j++] = new EHLx4Computer(this, hwAddr, logicId);
        }
    }

    public boolean isReady(){
        return driverReady;
    }

    /**
     * Written by EHLx4Computer.analizeState with the lifted hose number 1..4; run() sends the
     * select command to the same pump and resets it to 0 before moving on.
     */
    int hoseToSelect = 0;
    private SerialPort serialPort;

    /**
     * Flaga zakonczenia watku obslugujacego pompy
     */
    private volatile boolean terminate;

    public void run() {
        for (int i = 0; i < 32; i++) {
            if (pumpComputers[i] != null) {
                // A pump that fails the line test is removed for the life of this thread; one that
                // only fails reset is kept but stays Offline with its constructor description.
                if (!lineTest(pumpComputers[i])) {
                    logger.warning("Pump " + pumpComputers[i] + "h not line test failed");
                    pumpComputers[i] = null;
                }
            }
        }


        for (int i = 0; i < 32; i++) {
            if (pumpComputers[i] != null) {
                if (reset(pumpComputers[i]))
                pumpComputers[i].setPumpState(GasPumpState.Idle, "Gotowa");
            }
        }

        for (int i = 0; i < 32; i++) {
            if (pumpComputers[i] != null) {
                // The select byte is 0x30 + hose - 1, and the price reply belongs to whichever
                // hose was selected last, so select and read must stay paired.
                selectHose(pumpComputers[i], (byte) 0x30);
                pumpComputers[i].setHosePrice(1, readHosePrice(pumpComputers[i]));

                selectHose(pumpComputers[i], (byte) 0x31);
                pumpComputers[i].setHosePrice(2, readHosePrice(pumpComputers[i]));

                selectHose(pumpComputers[i], (byte) 0x32);
                pumpComputers[i].setHosePrice(3, readHosePrice(pumpComputers[i]));

                selectHose(pumpComputers[i], (byte) 0x33);
                pumpComputers[i].setHosePrice(4, readHosePrice(pumpComputers[i]));
            }
        }
        driverReady = true;

        // Each cycle polls every pump once in slot order, then pauses about 50 ms.
        while (!terminate) {
            for (int i = 0; i < 32 && !terminate; i++) {
                if (pumpComputers[i] != null) {
                    // A failed state read yields 0, which analizeState treats as all hoses down,
                    // posting a hose-down event if a hose was up.
                    pumpComputers[i].analizeState(getState(pumpComputers[i]));

                    if (hoseToSelect != 0) {
                        // Hose 3, for example, is selected with 0x32.
                        selectHose(pumpComputers[i], (byte) (0x30 + hoseToSelect - 1));
                        hoseToSelect = 0;
                    }

                    if (pumpComputers[i].readVolume) {
                        pumpComputers[i].setDeliveredVolume(readDeliveredVolume(pumpComputers[i]));
                        pumpComputers[i].readVolume = false;
                    }

                    // At most one order per pump per cycle; further orders wait for later cycles.
                    GasPumpOrder gpo = pumpComputers[i].getOrder();
                    if (gpo != null) {
                        if (gpo.getOrder().equalsIgnoreCase("Authorize")) {
                            // The unblock reply carries the status byte, so it goes through
                            // analizeState first; markAsFueling runs after so Fueling wins even if
                            // that reply showed a fresh lift.
                            pumpComputers[i].analizeState(unblock(pumpComputers[i]));
                            pumpComputers[i].markAsFueling();
                        }
                        if (gpo.getOrder().equalsIgnoreCase("Revoke")) {
                            // Likewise Idle is set after the block reply has been analysed.
                            pumpComputers[i].analizeState(block(pumpComputers[i]));
                            pumpComputers[i].markAsIddle();
                        }
                        if (gpo.getOrder().equalsIgnoreCase("SetPrice")) {
                            // Selecting first makes the price apply to that hose; only ids 1..4
                            // reach the cache, which keeps other ids out of the five-slot array.
                            selectHose(pumpComputers[i], (byte) (gpo.getHoseId() - 1 + 0x30));
                            setHosePrice(pumpComputers[i], gpo.getDoubleValue1());
                            switch (gpo.getHoseId()) {
                                case 1:
                                    pumpComputers[i].setHosePrice(1, gpo.getDoubleValue1());
                                    break;
                                case 2:
                                    pumpComputers[i].setHosePrice(2, gpo.getDoubleValue1());
                                    break;
                                case 3:
                                    pumpComputers[i].setHosePrice(3, gpo.getDoubleValue1());
                                    break;
                                case 4:
                                    pumpComputers[i].setHosePrice(4, gpo.getDoubleValue1());
                                    break;
                            }
                        }

                    }

                    // The unblock or block reply may have reported a hose lifted as well.
                    if (hoseToSelect != 0) {
                        selectHose(pumpComputers[i], (byte) (0x30 + hoseToSelect - 1));
                        hoseToSelect = 0;
                    }

                }
            }

            // Five 10 ms sleeps instead of one, so terminate() is noticed within about 10 ms;
            // interrupts are ignored.
            for (int i = 0; i < 5; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException iex) {
                }
                if (terminate) {
                    break;
                }
            }
        }
        // The poll thread itself closes the port once terminate is seen.
        serialPort.close();
    }

    /**
     * Order 0x45 with no data. The reply digits come last first, so data bytes 4..0 (and 5 if
     * present) are reversed: '5','4','3','2','1' gives "12345", read as hundredths, 123.45. IO or
     * parse errors return 0, which then overwrites the stored volume.
     */
    private double readDeliveredVolume(EHLx4Computer c) {
        try {
            TxFrame txFrame = new TxFrame(6);
            txFrame.setAddr(c.addr);
            txFrame.setOrder((byte) 0x45);
            txFrame.send(serialPort);

            RxFrame rxFrame = RxFrame.readFrame(serialPort);

            String sVolume = "";

            if (rxFrame.getDataSize() == 6) {
                sVolume += (char) rxFrame.getDataByte(5);
            }
            sVolume += (char) rxFrame.getDataByte(4);
            sVolume += (char) rxFrame.getDataByte(3);
            sVolume += (char) rxFrame.getDataByte(2);
            sVolume += (char) rxFrame.getDataByte(1);
            sVolume += (char) rxFrame.getDataByte(0);

            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumIntegerDigits(6);
            nf.setMinimumIntegerDigits(5);
            nf.setMaximumFractionDigits(0);
            nf.setMinimumFractionDigits(0);

            return (double) nf.parse(sVolume).intValue() / 100;
        } catch (IOException ioex) {
            logger.warning("Communication problem: " + ioex.getMessage());
            return 0;
        } catch (ParseException pex) {
            return 0;
        }
    }

    /**
     * Order 0xA9 with four ASCII digits, last digit first: 5.49 formats as "05.49" and params 3..0
     * get '0','5','4','9', skipping the separator at index 2. The two-integer-digit limit keeps
     * prices to 0.00–99.99; larger values lose their leading digits.
     */
    private void setHosePrice(EHLx4Computer c, double price) {
        try {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumIntegerDigits(2);
            nf.setMinimumIntegerDigits(2);
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            String sPrice = nf.format(price);

            TxFrame txFrame = new TxFrame(10);
            txFrame.setAddr(c.addr);
            txFrame.setOrder((byte) 0xA9);
            txFrame.setParam(3, (byte) sPrice.charAt(0));
            txFrame.setParam(2, (byte) sPrice.charAt(1));
            txFrame.setParam(1, (byte) sPrice.charAt(3));
            txFrame.setParam(0, (byte) sPrice.charAt(4));

            txFrame.send(serialPort);

            // The reply is read and discarded so it is not taken as the answer to the next
            // command.
            RxFrame.readFrame(serialPort);

        } catch (IOException ioex) {
            logger.warning("Communication problem: " + ioex.getMessage());
        }
    }

    /**
     * Order 0x5C reads the price of the currently selected hose. Data bytes 3,2 give the whole
     * part and 1,0 the hundredths: '9','4','5','0' at indices 0..3 gives "05" and "49", so 5.49;
     * any failure returns 0.
     */
    private double readHosePrice(EHLx4Computer c) {
        try {
            TxFrame txFrame = new TxFrame(6);
            txFrame.setAddr(c.addr);
            txFrame.setOrder((byte) 0x5C);
            txFrame.send(serialPort);

            RxFrame rxFrame = RxFrame.readFrame(serialPort);

            String sPrice1 = "";
            String sPrice2 = "";

            sPrice1 += (char) rxFrame.getDataByte(3);
            sPrice1 += (char) rxFrame.getDataByte(2);

            sPrice2 += (char) rxFrame.getDataByte(1);
            sPrice2 += (char) rxFrame.getDataByte(0);

            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumIntegerDigits(2);
            nf.setMinimumIntegerDigits(2);
            nf.setMaximumFractionDigits(0);
            nf.setMinimumFractionDigits(0);

            double price = nf.parse(sPrice1).intValue();
            price += (double) nf.parse(sPrice2).intValue() / 100;
            return price;
        } catch (IOException ioex) {
            logger.warning("Communication problem: " + ioex.getMessage());
            return 0;
        } catch (ParseException pex) {
            return 0;
        }
    }

    /**
     * Order 0x69; returns the reply's status byte, or 0 when the exchange fails.
     */
    private byte block(EHLx4Computer c) {
        try {
            TxFrame txFrame = new TxFrame(6);
            txFrame.setAddr(c.addr);
            txFrame.setOrder((byte) 0x69);
            txFrame.send(serialPort);

            RxFrame rxFrame = RxFrame.readFrame(serialPort);

            return rxFrame.getDataByte(0);
        } catch (IOException ioex) {
            logger.warning("Communication problem: " + ioex.getMessage());
            return 0;
        }
    }


    /**
     * Order 0x77, with the same reply handling as block.
     */
    private byte unblock(EHLx4Computer c) {
        try {
            TxFrame txFrame = new TxFrame(6);
            txFrame.setAddr(c.addr);
            txFrame.setOrder((byte) 0x77);
            txFrame.send(serialPort);

            RxFrame rxFrame = RxFrame.readFrame(serialPort);

            return rxFrame.getDataByte(0);
        } catch (IOException ioex) {
            logger.warning("Communication problem: " + ioex.getMessage());
            return 0;
        }
    }


    /**
     * Order 0xC3 with one data byte, 0x30..0x33 for hoses 1..4, in a 7-byte frame.
     */
    private void selectHose(EHLx4Computer c, byte hose) {
        try {
            TxFrame txFrame = new TxFrame(7);
            txFrame.setAddr(c.addr);
            txFrame.setOrder((byte) 0xC3);
            txFrame.setSingleParam(hose);

            txFrame.send(serialPort);

            RxFrame.readFrame(serialPort);

        } catch (IOException ioex) {
            logger.warning("Communication problem: " + ioex.getMessage());
        }
    }

    /**
     * Order 0x4B; the single status byte is meant for analizeState.
     */
    private byte getState(EHLx4Computer c) {
        try {
            TxFrame txFrame = new TxFrame(6);
            txFrame.setAddr(c.addr);
            txFrame.setOrder((byte) 0x4B);
            txFrame.send(serialPort);

            RxFrame rxFrame = RxFrame.readFrame(serialPort);

            return rxFrame.getDataByte(0);
        } catch (IOException ioex) {
            logger.warning("Communication problem: " + ioex.getMessage());
            return 0;
        }
    }

    /**
     * Order 0x81; success means the reply carries order code 0x1E.
     */
    private boolean reset(EHLx4Computer c) {
        try {
            TxFrame txFrame = new TxFrame(6);
            txFrame.setAddr(c.addr);
            txFrame.setOrder((byte) 0x81);
            txFrame.send(serialPort);

            RxFrame rxFrame = RxFrame.readFrame(serialPort);

            return rxFrame.getOrderCode() == 0x1E;
        } catch (IOException ioex) {
            logger.warning("Communication problem: " + ioex.getMessage());
            return false;
        }
    }

    /**
     * Order 0x6A; passes when the reply data are 0x55 0xAA.
     */
    private boolean lineTest(EHLx4Computer c) {
        try {
            TxFrame txFrame = new TxFrame(6);
            txFrame.setAddr(c.addr);
            txFrame.setOrder((byte) 0x6A);
            txFrame.send(serialPort);

            RxFrame rxFrame = RxFrame.readFrame(serialPort);
            logger.fine("received: " + rxFrame);
            return rxFrame.lineTestOK();
        } catch (IOException ioex) {
            logger.warning("Communication problem: " + ioex.getMessage());
            return false;
        }
    }

    /**
     * Diagnostic path: opens the port, probes every address, prints the replies and closes the
     * port, without creating pump objects or starting a thread.
     */
    private EHLx4Driver(String commPortName) throws BartException, IOException {
        initSerialPort(commPortName);
        discoverDevices();
        serialPort.close();
    }

    private void discoverDevices() throws IOException {
        System.out.println("Szukam urzadzen");
        // Probes 0x21..0x3F; a silent address shows the readFrame timeout message.
        for (byte i = 1; i <= 31; i++) {
            System.out.print(i + ": ");
            TxFrame txFrame = new TxFrame(6);
            txFrame.setAddr((byte) (0x20 + i));
            txFrame.setOrder((byte) 0x6A);
            txFrame.send(serialPort);
            System.out.print("Sent : " + txFrame + " ");
            try {
                System.out.println("received: " + RxFrame.readFrame(serialPort));
            } catch (IOException ioex) {
                System.out.println(ioex.getMessage() + " ");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Replaces any command-line arguments with COM1.
        args = new String[1];
        args[0] = "COM1";
        new EHLx4Driver(args[0]);
    }

    private void initSerialPort(String portName) throws BartException {
        try {
            serialPort = PortEnumerator.getSerialPort(portName);
            // 9600 baud, 8 data bits, 1 stop bit, no parity, no flow control.
            serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        } catch (BartException ex) {
            logger.log(Level.WARNING, "Inicjalizacja portu szeregowego", ex);
            throw ex;
        } catch (UnsupportedCommOperationException ex) {
            // The unsupported-parameter error is wrapped so callers handle only BartException.
            throw new BartException("Inicjalizacja portu szeregowego", ex, logger, Level.WARNING);
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void terminate() {
        // Only sets the flag; the poll thread finishes its current pump, skips the rest and closes
        // the port, while the start-up phases check it only after they finish.
        terminate = true;
    }

    static Logger logger = Logger.getLogger(EHLx4Driver.class.getName());
}
