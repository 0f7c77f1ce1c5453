/*
 * Polls the dispenser at address 1 on COM1 10000 times, about every 50 ms, reading its Status
 * register. Whenever the status word is 0, it writes 9 to the RejestrSterujacy register and reads
 * the write confirmation. A failure in either exchange prints a message, and the loop goes on with
 * the next poll, so one lost frame does not end the run.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.ttsoft;

import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;

public class TestFrameTTSoft1
{
    public static void main(String[] args)
    {
        System.out.println("Rozpoczynam petle... ");

        InputStream is = null;
        OutputStream os = null;
        SerialPort serialPort=null;

        try
        {
            serialPort = TTSoftDriver.initSerialPort("COM1");
            is = serialPort.getInputStream();
            os = serialPort.getOutputStream();
        }
        catch(Exception e){}
        int adr=1;
        // 10000 polls with at least 50 ms of sleep each take more than eight minutes.
        for (int i=0;i<10000;i++)
        {
            try
            {
                TxFrameTTSoft tx = new TxFrameTTSoft(adr, TxFrameTTSoft.ModbusCommand.GetSingleWordRegister);
                tx.GetSingleWordReg(TxFrameTTSoft.RegisterAdress.Status.getCommand());
                tx.calculateCRC();

                    tx.send(os,is);
                    RxFrameTTSoft rx = RxFrameTTSoft.readFrame(is, RxFrameTTSoft.OczekiwanaOdpowiedz.GetSingleWordReg);
                    int s = rx.getWordValue();
                    System.out.println("status = "+s);
                    if (s==0)
                    {
                        System.out.println("robie RUN");
                        // The write needs a new frame because its command, payload and CRC differ
                        // from the status read.
                        tx = new TxFrameTTSoft(adr, TxFrameTTSoft.ModbusCommand.SetSingleWordRegister);
                        tx.SetSingleWordReg(TxFrameTTSoft.RegisterAdress.RejestrSterujacy.getCommand(),9);
                        tx.calculateCRC();
                        tx.send(os,is);
                        rx = RxFrameTTSoft.readFrame(is, RxFrameTTSoft.OczekiwanaOdpowiedz.SetSingleWordReg);
                        System.out.println("zakonzylem RUN");
                    }
            }
            catch(Exception e)
            {
                System.out.println("blad odczytu");
            }
            try
                {
                    Thread.sleep(50);
                }
                catch(Exception e){}
        }
        serialPort.close();
        System.out.println("Zakonczylem petle... ");
    }
}
