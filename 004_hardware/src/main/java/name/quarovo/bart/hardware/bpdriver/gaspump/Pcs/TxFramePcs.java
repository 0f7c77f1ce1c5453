/*
 * Holds one command text with CR LF appended. send waits 20 ms, drains any input already waiting,
 * then writes the frame and logs it through PcsDriver's logger.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.Pcs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TxFramePcs
{

    private String frame_send;

    TxFramePcs(String cmd)
    {
        frame_send = cmd + "\r\n";
    }

    public void send(OutputStream os, InputStream is) throws IOException
    {
        try
        {
            Thread.sleep(20);
        }
        catch (InterruptedException ex)
        {
        }

        // discard any stale input before sending
        while (is.available() > 0)
            is.read();

        // getBytes encodes the frame with the platform default charset.
        os.write(frame_send.getBytes());         
    PcsDriver.logger.finest(" -> Dystrybutor: "+" : " + frame_send);

    }

    public String toString()
    {
        return "TxFramePcs: " + frame_send;
    }
}
