/*
 * A manual check of the Galileo frames. It first computes a two-byte value the way TxFrameGalileo
 * lays out a price. It then opens COM2 at 4800 baud, 8N1, without flow control. It writes one byte
 * and prints the two response frames read back.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.galileo;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.lang.BartException;

/**
 * Testy Galileo
 */
public class TestFrameGalileo {

        /**
         * Returns null on either failure, so main's first write then throws a
         * NullPointerException, which its generic catch prints.
         */
        private static SerialPort initSerialPort(String portName) throws BartException {
        try {
            SerialPort serialPort = PortEnumerator.getSerialPort(portName);
            serialPort.setSerialPortParams(4800, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            return serialPort;
        } catch (BartException e) {
            return null;
        } catch (UnsupportedCommOperationException e) {
            return null;
        }
    }

    public static void main(String[] args) {

        byte[] frame = new byte[100];

        frame[3] = (byte)0x3A;
        frame[4] = 0x07;

        // Low byte first: 58 + (7 << 8) = 58 + 1792 = 1850, the value setPrice writes for a price
        // of 1.85.
        int pr = (frame[3] & 0x00ff) + ((frame[4]<<8)& 0xffff);



        System.out.println("\nPr =  " + pr + "\n");


        SerialPort serialPort = null;

        try {
            serialPort = initSerialPort("COM2");

            byte b = (byte)0x5A;
            serialPort.getOutputStream().write(b);



            // Two separate frames are read in turn. Any IOException, such as a timeout or a bad
            // CRC, skips to the catch, which prints it and closes the port.
            RxFrameGalileo rx = RxFrameGalileo.readFrame(serialPort.getInputStream());
            System.out.println("\nwynik= " + rx + "\n");

            rx = RxFrameGalileo.readFrame(serialPort.getInputStream());
            System.out.println("\nwynik= " + rx + "\n");

            serialPort.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());

            if (serialPort != null) {
                serialPort.close();
            }
        }



    }
}
