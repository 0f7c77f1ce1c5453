/*
 * Connects over TCP to port 2002 on the local host, then 100 times sends the
 * "Pcs_StatusStan;SP1;1;" command, reads the reply through RxFramePcs, splits it into fields and
 * prints the decoded status next to the date-time field, waiting 550 ms between rounds. If the
 * connection fails, it prints an error, closes any socket already opened and returns. A read error
 * in one round is printed and the loop goes on. The socket is closed once the loop ends.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.Pcs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TestFramePcs1
{


    public static void main(String[] arg)
    {
        System.out.println("Rozpoczynam test... ");

        Socket socket = null;
        OutputStream os = null;
        InputStream is = null;

        try
        {
            socket = new Socket("127.0.0.1", 2002);
            is = socket.getInputStream();
            os = socket.getOutputStream();
        }
        catch (Exception ex)
        {
            System.out.println("error 1");

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return;
        }




        for (int i = 1; i<=100; i++) 
        {                       

          TxFramePcs tx = new TxFramePcs("Pcs_StatusStan;SP1;1;");
          try
          {
              // send drains bytes already waiting on the input before it writes, so the frame read
              // next answers this command.
              tx.send(os, is);

              RxFramePcs rx = RxFramePcs.readFrame(is);
              String[] prs = rx.ParserLine(rx.getFrame());
              // Each enum constant's getCommand value is used as the index of its field in the
              // split reply.
              String str_status = prs[(RxFramePcs.IndeksyOdpowiedzi_StatusStan.Status.getCommand())];
              String str_d = prs[(RxFramePcs.IndeksyOdpowiedzi_StatusStan.DataCzas.getCommand())];


              RxFramePcs.Status st = rx.getStatus(str_status);
              System.out.println(st + " === " + str_d);
          }
          catch (IOException e)
          {
              System.out.println("Rx error: " +tx.toString()+ " "+e.getMessage());
          }
          try
          {
              // An interrupted pause is ignored, and polling continues with the next round.
              Thread.sleep(550);
          }
          catch (InterruptedException ex)
          {
          }
        }
        
        
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }


        System.out.println("Zakonczylem autodetekcje... ");

    }
}
