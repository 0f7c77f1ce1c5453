/*
 * Scans addresses 1 to 20 on COM1 for TTSoft dispensers. For each address it sends a request to
 * read the Status register and prints the address from the reply. If no valid frame arrives, it
 * prints the request and the error. If the port cannot be opened, the stack trace is printed and
 * the scan does not start.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.ttsoft;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TestFrameTTSoft
{
    public static void main(String[] args)
    {
        System.out.println("Rozpoczynam autodetekcje... ");

        InputStream is = null;
        OutputStream os = null;
        SerialPort serialPort=null;

        try
        {
            serialPort = TTSoftDriver.initSerialPort("COM1");
            is = serialPort.getInputStream();
            os = serialPort.getOutputStream();
        }
        catch(Exception e){e.printStackTrace(); return;}

        for (int i=1;i<=20;i++)
        {
            TxFrameTTSoft tx = new TxFrameTTSoft(i, TxFrameTTSoft.ModbusCommand.GetSingleWordRegister);
            tx.GetSingleWordReg(TxFrameTTSoft.RegisterAdress.Status.getCommand());
            // The CRC covers the finished request, so it must be computed after the register is
            // set and before send.
            tx.calculateCRC();

                try
                {
                    tx.send(os,is);
                    RxFrameTTSoft rx = RxFrameTTSoft.readFrame(is, RxFrameTTSoft.OczekiwanaOdpowiedz.GetSingleWordReg);
                    System.out.println("Znaleziono dystrybutor o adresie: " + rx.getDispenserAddr() +"  / " +rx.toString());

                }
                catch(IOException e)
                {
                    // A failed address is only reported, and the scan goes on with the next one.
                    System.out.println("Rx error: "+tx.toString() +" " + e.getMessage());
                }
        }
        serialPort.close();
        System.out.println("Zakonczylem autodetekcje... ");
    }
}
