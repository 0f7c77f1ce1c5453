/*
 * Scans addresses 1 to 255 on serial port COM5. For each address it builds a frame that reads the
 * single-word Status register, adds its CRC, sends it, and waits for a GetSingleWordReg reply. It
 * then prints either the responding dispenser's address or the read error. If the port cannot be
 * opened, the stack trace is printed and the scan ends before the loop.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.Nvg;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TestFrameNvg {
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        System.out.println("Rozpoczynam autodetekcje... ");

        InputStream is=null;
        OutputStream os = null;
        SerialPort serialPort=null;

        //utworzenie strumieni do komunikacji
        try {
            serialPort = NvgDriver.initSerialPort("COM5");
            is = serialPort.getInputStream();
            os = serialPort.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int i;
        for ( i=1;i<=255;i++) {

            TxFrameNvg tx = new TxFrameNvg(i,TxFrameNvg.ModbusCommand.GetSingleWordRegister);
            tx.GetSingleWordReg(TxFrameNvg.RegisterAdress.Status.getCommand());
            // Runs after GetSingleWordReg, so the CRC is calculated on a frame whose register is
            // already set.
            tx.calculateCRC();

            try {
                tx.send(os, is);
                RxFrameNvg rx = RxFrameNvg.readFrame(is, RxFrameNvg.OczekiwanaOdpowiedz.GetSingleWordReg);
                System.out.println("Znaleziono dystrybutor o adresie: " + rx.getDispenserAddr() + "  / " +  rx.toString());

            } catch (IOException e) {

            // An IOException at one address is only printed, and the loop moves on to the next
            // address.
            System.out.println("Rx error: " + tx.toString() + " " + e.getMessage());
            }
        }

        // Reached after all 255 attempts; an exception other than IOException inside the loop
        // would leave the method before this close.
        serialPort.close();
        System.out.println("Zakonczylem autodetekcje... ");

    }
}
