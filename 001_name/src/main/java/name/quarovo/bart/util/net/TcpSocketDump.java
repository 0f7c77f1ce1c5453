/*
 * Debug tool that accepts a single TCP client on port 2006 and prints each received line, trimmed,
 * to standard output. It exits after a fixed polling period.
 */
package name.quarovo.bart.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpSocketDump 
{
    public static void main(String[] args) 
    {
        try {
            // Create a server socket to listen for a client connection
            ServerSocket serverSocket = new ServerSocket(2006);
            // Accept a client connection
            Socket sessionSocket = serverSocket.accept();
            // Create client IstreamReader
            InputStream inputStream = sessionSocket.getInputStream();
            sessionSocket.getOutputStream();

            BufferedReader input;
            // 10000 polls with a 5 ms sleep each give roughly 50 seconds of listening, plus time
            // spent reading.
            int runCount = 10000;

            // Poll the input a fixed number of times
            while (runCount-- != 0) {

                // Checking available() first keeps the loop from blocking when the client sends
                // nothing.
                if (inputStream.available() > 0) {
                    // Wrap IStreamReader for buffering.
                    input = new BufferedReader(new InputStreamReader(inputStream));
                    while (input.ready()) {
                        System.out.println(input.readLine().trim());
                    }
                }

                try {
                    Thread.sleep(5);
                } 
                catch (InterruptedException ie) {
                }
            }

        } 
        catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }
}
