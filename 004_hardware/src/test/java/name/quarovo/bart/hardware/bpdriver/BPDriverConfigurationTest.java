/*
 * Checks MultiServer against a partial configuration. It starts the child JVM and waits for
 * startup, then exercises the one working bus (a Tibbo server) through a client and a reader stub.
 * Finally it reads the child's output to see which brokers and busses were built. The finally
 * block stops the reader stub, kills the process, and only then frees the silent port.
 */
package name.quarovo.bart.hardware.bpdriver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.util.multiserver.MultiServer;

import org.junit.jupiter.api.Test;

import stubs.TibboReaders;

/**
 * MultiServer with BPDriver and a configuration that leaves parts out: brokers whose active is not
 * exactly "true" are not started, a bus with load="false" is not built, and a TT bus and a pump bus
 * whose port accepts but never answers leave the other bus running.
 */
public class BPDriverConfigurationTest {

	@Test
	public void inactiveBrokersUnloadedAndSilentBusses() throws Exception {
		// Both the TT bus MUTE and the pump bus C connect to this port, and nothing ever reads
		// from it.
		ServerSocket silent = new ServerSocket(15112);// connections wait in its backlog, unanswered
		File home = TestHome.createForMultiServer("<Broker type=\"SocketServer\" active=\"true\"/>"
				+ "<Broker type=\"Console\" active=\"TRUE\"/><Broker type=\"RMI\"/>"
				+ "<TTSoftBus load=\"true\" name=\"MUTE\" ipAddress=\"127.0.0.1\" ipPort=\"15112\"><TTDevice0001v01 id=\"2\"/></TTSoftBus>"
				+ "<TTDevice0006Server load=\"true\" name=\"Tibbo\" port=\"15110\"/>"
				+ "<TTDevice0006Server load=\"false\" name=\"OFF\" port=\"15111\"/>"
				+ "<CompacC4000Driver load=\"true\" name=\"C\" ipAddress=\"127.0.0.1\" ipPort=\"15112\"><Pump logicId=\"0\" hwAddr=\"12\"/></CompacC4000Driver>", "");
		Process multiServer = TestHome.program(MultiServer.class.getName());
		TibboReaders readers = new TibboReaders("127.0.0.1", 15110, 1);
		try {
			assertTrue(TestHome.awaitOutput("All services started.", 60000));
			TestHome.Client client = new TestHome.Client();
			// The reader stub dials the driver, so it starts after startup and after the client,
			// whose session must exist before the card event is posted.
			readers.start();
			assertTrue(TestHome.awaitOutput("No answer - timeout", 10000));// the pump bus polls its silent port
			readers.input("card 1 M1 0A1B2C3D");
			String line = client.awaitLine("Tibbo:1 ", 10000);
			// String.valueOf turns a null line into "null", which fails the match with a message
			// instead of throwing a NullPointerException. \d+ accepts any number in that position.
			assertTrue(String.valueOf(line).matches("Tibbo:1 \\d+ AAEB_CAAL CardDetected M10A1B2C3D"), line);
			client.send("Tibbo:1 0 AAEB_CAAL OpenRelay 3");
			// OpenRelay 3 is expected to reach the stub as "relay 1 30".
			assertNotNull(readers.awaitOrder("Tibbo 1 relay 1 30", 5000));
			client.close();

			String out = new String(Files.readAllBytes(new File(home.getPath() + ".out").toPath()), "UTF-8");
			// Objects print as class@hash, so these checks show which objects were built. Console
			// with active="TRUE" and RMI with no active attribute must not appear.
			assertTrue(out.contains("bustt.TTSoftBus@") && out.contains("compac.CompacC4000Driver@"), out);
			assertTrue(out.contains("brokers.BrokerSocketServer@"), out);
			assertFalse(out.contains("brokers.BrokerConsole@"), out);
			assertFalse(out.contains("brokers.BrokerRMI@"), out);
			try {
				// Nothing may listen on the port of the load="false" server; a ConnectException
				// means the check passed.
				new Socket("127.0.0.1", 15111).close();
				fail("the bus with load=\"false\" listens");
			} catch (ConnectException e) {
			}
		} finally {
			readers.close();
			multiServer.destroy();
			multiServer.waitFor(10, TimeUnit.SECONDS);
			silent.close();
		}
	}
}
