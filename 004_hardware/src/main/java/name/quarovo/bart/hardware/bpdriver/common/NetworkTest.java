/*
 * Test client that connects to the broker socket on localhost port 1977, sends one order line and
 * exits without reading any reply.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class NetworkTest {

	public static void main(String[] args) {

		try {
			Socket socket = new Socket("127.0.0.1",1977);
			InputStreamReader inputReader = new InputStreamReader(socket.getInputStream());
			OutputStreamWriter outputWriter = new OutputStreamWriter(socket.getOutputStream());
			// The trailing newline ends the line that the session reads with readLine.
			outputWriter.write("192.168.4.1@BUS12:3 0 NIT_SB ResetStatus\n");
			// The writer buffers its output, and without flush nothing might be sent before the
			// program ends.
			outputWriter.flush();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		
		
	}

}
