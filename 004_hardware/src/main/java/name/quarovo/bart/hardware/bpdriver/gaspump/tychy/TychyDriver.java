/*
 * Drives one Tychy pump over a serial port and mirrors it in a VirtualGasPump. After construction,
 * startThread executes run on its own thread. It tests the line, copies the pump's price into the
 * virtual pump, blocks the pump and then marks the driver ready. The loop then polls the pump
 * state about every 10 ms, reports hose lifts and hang-ups, and reads the delivered volume while
 * the pump is unblocked. It also carries out Authorize, Revoke and SetPrice orders taken from the
 * virtual pump.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.tychy;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpOrder;
import name.quarovo.bart.hardware.bpdriver.gaspump.PreparePumpForMultiserwer;
import name.quarovo.bart.hardware.bpdriver.gaspump.emulator.VirtualGasPump;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;

/**
 * Each request is one command byte followed by the stop byte 0x36. The answer is a fixed-length
 * frame read by readFrame: 0x1E, data, the XOR of the bytes before it, 0x36 (state, unblock and
 * block: the status byte; price: four digit values, volume: five, hundredths with the last digit
 * first); the line test answers 0x1E 0x55 0xAA 0x36 and a price change 0x1E 0x36.
 */
public class TychyDriver implements Runnable
{

    private VirtualGasPump virtualPump;


    
    
    public static void main(String[] args) throws Exception
    {
        // Any arguments are replaced, so this entry point always uses COM1.
        args = new String[] { "COM1" };
        new TychyDriver(args[0]);
    }

    /**
     * Reads the port and logical id from the serialPort and logicId attributes; a non-numeric
     * logicId makes parseInt throw NumberFormatException.
     */
    public TychyDriver(Element conf) throws BartException
    {
        String port = conf.getAttribute("serialPort");
        initSerialPort(port);
        int logicId = Integer.parseInt(conf.getAttribute("logicId"));
        virtualPump = new VirtualGasPump("Tychy:" + logicId, 1);
    }

    /**
     * One-shot line test: sends the test command, waits 500 ms, prints whatever bytes have arrived
     * and closes the port without starting the polling loop.
     */
    public TychyDriver(String portName) throws Exception
    {
        initSerialPort(portName);
        System.out.println("Proba nawiazania komunikacji.");
        System.out.println("Sending LINETEST ");
        serialPort.getOutputStream().write(0x6a);
        serialPort.getOutputStream().write(0x36); // stop
        Thread.sleep(500);
        byte[] answer = new byte[serialPort.getInputStream().available()];
        serialPort.getInputStream().read(answer);
        System.out.println("Answer: " + ToString.byteArrayToString(answer));
        serialPort.close();
    }

    /**
     * Only the first pump configuration's logical id is used.
     */
    public TychyDriver(PreparePumpForMultiserwer pptm) throws BartException
    {
        String port = pptm.getSerialPort();
        initSerialPort(port);
        int logicId = pptm.getPumpConfigurations().get(0).getLogicalId();
        virtualPump = new VirtualGasPump("Tychy:" + logicId, 1);
    }
    /**
     * Volatile so that a terminate call from another thread is seen by the loop in run.
     */
    private volatile boolean terminate = false;

    public void terminate()
    {
        terminate = true;
    }
    
    /**
     * The thread name uses the port, so a constructor must have opened it first.
     */
    public void startThread()
    {
        new Thread(this, "Tychy TTY" + serialPort.getName()).start();
    }
    
    private boolean driverReady = false;

    public boolean isReady()
    {
        return driverReady;
    }
    
    public void run()
    {

        // A failed line test is only logged; startup continues.
        if (!lineTest())
        {
            logger.warning("Pump line test failed");
        }

        virtualPump.setHosePrice(1, readHosePrice());

        // The pump starts blocked before driverReady is set, and only an Authorize order unblocks
        // it.
        block();
        driverReady = true;

        while (!terminate)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
            }
            analizeState(getState());
            // Volume is polled only between an unblock and the next block.
            if (unlocked)
            {
                virtualPump.setDeliveredVolume(readDeliveredVolume());
            }

            GasPumpOrder gpo = virtualPump.getOrder();
            if (gpo!=null)
            {
                if (gpo.getOrder().equalsIgnoreCase("Authorize"))
                {
                    analizeState(unblock());
                }

                if (gpo.getOrder().equalsIgnoreCase("Revoke"))
                {
                    analizeState(block());
                }

                if (gpo.getOrder().equalsIgnoreCase("SetPrice"))
                {
                    setHosePrice(gpo.getDoubleValue1());
                }
            }
        }


        // The port is closed only after terminate ends the loop.
        serialPort.close();
    }

    private double readDeliveredVolume()
    {
        try
        {
            serialPort.getOutputStream().write(0x45);
            serialPort.getOutputStream().write(0x36);
            // The reply is 0x1E, five digits with hundredths first, the XOR and 0x36. For example,
            // digits 5,2,3,1,0 in answer[1..5] give 0.05+0.2+3+10+0 = 13.25.
            byte[] answer = readFrame(8);
            double retVal = 0;
            retVal += answer[5] * 100;
            retVal += answer[4] * 10;
            retVal += answer[3] * 1;
            retVal += answer[2] / 10.0;
            retVal += answer[1] / 100.0;
            return retVal;
        }
        catch (IOException ex)
        {
            logger.warning("Communication problem @ " + serialPort.getName() + " : " + ex.getMessage());
        }
        return 0;
    }
    private boolean prevOffHook = false;

    private void analizeState(byte s)
    {
        // Turns the signed byte into 0..255, e.g. -4 becomes 252, which has bit 0x04 set.
        int state = (s >= 0 ? s : 256 + s);
        boolean busy = (state & 0x02) == 0x02; //1 jesli pompowanie
        boolean offHook = (state & 0x04) == 0x04; //1 jesli podniesiony
        // Only changes count: a lift is reported when bit 0x04 goes from 0 to 1, and a hang-up
        // when it drops back, which also blocks the pump again. Because a failed getState returns
        // 0, a communication error while the hose is lifted is handled as a hang-up.
        if (!prevOffHook && offHook)
        {
            virtualPump.lift(1);
        }

        if (prevOffHook && !offHook)
        {
            virtualPump.hangUp();
            block();
        }
        prevOffHook = offHook;
    }

    private void setHosePrice(double price)
    {
        try
        {
            serialPort.getOutputStream().write(0xA9);
            // The small addend keeps a product that lies just below a whole number from truncating
            // one cent low. For example, 4.59 gives r=459, then d=0, c=4, b=5, a=9, sent lowest
            // digit first as 9,5,4,0 and followed by the XOR of 0xA9 and the four digits.
            int r = (int) ((price + 0.00000001) * 100);
            int d = r / 1000;
            r = r % 1000;
            int c = r / 100;
            r = r % 100;
            int b = r / 10;
            r = r % 10;
            int a = r;

            serialPort.getOutputStream().write(a);
            serialPort.getOutputStream().write(b);
            serialPort.getOutputStream().write(c);
            serialPort.getOutputStream().write(d);
            serialPort.getOutputStream().write(0xA9 ^ a ^ b ^ c ^ d);
            serialPort.getOutputStream().write(0x36);  //STOP BYTE
            byte[] answer = readFrame(2);
            System.out.println("Po ustawieniu ceny: " + ToString.byteArrayToString(answer));

            // The virtual pump's price changes only when the two-byte reply starts with 0x1E.
            if (answer[0] == 0x1E)
            {
                virtualPump.setHosePrice(1, price);
            }
        }
        catch (IOException ex)
        {
            logger.warning("Communication problem @ " + serialPort.getName() + " : " + ex.getMessage());
        }
    }

    private double readHosePrice()
    {
        try
        {
            serialPort.getOutputStream().write(0x5C);
            serialPort.getOutputStream().write(0x36);  //STOP BYTE
            byte[] answer = readFrame(7);
            // Digits come lowest first: bytes 9,5,4,0 give 9+50+400+0 = 459, then 4.59 after
            // division by 100.
            double price = answer[1];
            price += answer[2] * 10;
            price += answer[3] * 100;
            price += answer[4] * 1000;
            price /= 100;
            return price;
        }
        catch (IOException ex)
        {
            logger.warning("Communication problem @ " + serialPort.getName() + " : " + ex.getMessage());
        }
        return 0;
    }

    private byte unblock()
    {
        try
        {
            serialPort.getOutputStream().write(0x77);
            serialPort.getOutputStream().write(0x36);
            // unlocked is set as soon as the command is written, before the reply is read, so it
            // stays true even when readFrame throws.
            unlocked = true;
            byte[] answer = readFrame(4);
            return answer[1];
        }
        catch (IOException ex)
        {
            logger.warning("Communication problem @ " + serialPort.getName() + " : " + ex.getMessage());
        }
        return 0;
    }
    private boolean unlocked = false;
    private SerialPort serialPort;

    private byte block()
    {
        try
        {
            serialPort.getOutputStream().write(0x69);
            serialPort.getOutputStream().write(0x36);
            unlocked = false;
            byte[] answer = readFrame(4);
            return answer[1];
        }
        catch (IOException ex)
        {
            logger.warning("Communication problem @ " + serialPort.getName() + " : " + ex.getMessage());
        }
        return 0;
    }

    private byte getState()
    {
        try
        {
            serialPort.getOutputStream().write(0x4B);
            serialPort.getOutputStream().write(0x36); // stop byte
            byte[] answer = readFrame(4);
            return answer[1];
        }
        catch (IOException ex)
        {
            logger.warning("Communication problem @ " + serialPort.getName() + " : " + ex.getMessage());
        }
        return 0;
    }

    private boolean lineTest()
    {
        try
        {
            serialPort.getOutputStream().write(0x6a);
            serialPort.getOutputStream().write(0x36); // stop
            byte[] answer = readFrame(4);
            // The cast is needed because Java bytes are signed and 0xaa arrives as -86.
            return (answer[1] == 0x55 && answer[2] == (byte) 0xaa);
        }
        catch (IOException ex)
        {
            logger.warning("Communication problem @ " + serialPort.getName() + " : " + ex.getMessage());
        }
        return false;
    }

    private void initSerialPort(String portName) throws BartException
    {
        try
        {
            serialPort = PortEnumerator.getSerialPort(portName);
            // 9600 baud, 8 data bits, 1 stop bit, no parity, no flow control.
            serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        }
        catch (BartException ex)
        {
            logger.log(Level.WARNING, "Inicjalizacja portu szeregowego", ex);
            throw ex;
        }
        catch (UnsupportedCommOperationException ex)
        {
            throw new BartException("Inicjalizacja portu szeregowego", ex, logger, Level.WARNING);
        }
    }
    /**
     * Receive buffer shared by every readFrame call; its 100-byte size is the limit readFrame
     * checks.
     */
    private byte[] byteBuffer = new byte[100];

    /**
     * Waits until at least len bytes are available, then reads everything buffered in one call. It
     * returns a copy of exactly len bytes and throws if the read returned any other count, so
     * extra bytes make the exchange fail rather than being trimmed. The loop runs 750 times with a
     * 1 ms sleep, so the timeout is at least about 750 ms.
     */
    private byte[] readFrame(int len) throws IOException

    {
        if (len > 100)
        {
            throw new IllegalArgumentException("ZA DUZO");
        }
        InputStream is = serialPort.getInputStream();
        int timeout = 75*5*2;
        while (timeout-- > 0)
        {
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
            }
            if (is.available() < len)
            {
                continue;
            }

            int readed = is.read(byteBuffer);
            if (readed == len)
            {
                byte[] retVal = new byte[readed];
                while (readed-- > 0)
                {
                    retVal[readed] = byteBuffer[readed];
                }
                return retVal;
            }
            else
            {
                throw new IOException("readed != len");
            }

        }
        throw new IOException("Timeout");
    }
    static Logger logger = Logger.getLogger(TychyDriver.class.getName());
}
