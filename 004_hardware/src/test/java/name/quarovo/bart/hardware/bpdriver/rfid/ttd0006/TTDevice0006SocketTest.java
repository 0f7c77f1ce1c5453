/*
 * Loads BPDriver in the background with the socket broker and two TTDevice0006Server elements. It
 * then plays reader 7 on port 15006 through TibboReaders while a socket client sends commands and
 * reads events. Each command is checked only by the order it leaves at the reader, awaited by its
 * text.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0006;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import stubs.TibboReaders;

/**
 * A Tibbo server started by the configured BPDriver with the socket broker: card and tanning
 * lines on 1977, the orders of a socket client at the reader, and a reader that connects again.
 */
public class TTDevice0006SocketTest {

	private static TibboReaders readers;

	@AfterAll
	public static void stop() throws Exception {
		BPDriverBusHolder.getInstance().askForTermination();
		Thread.sleep(1000);
		readers.close();
	}

	@Test
	public void linesOrdersTanningAndReconnect() throws Exception {
		// An element with a bad port is skipped; the next one still loads.
		TestHome.create("<Broker type=\"SocketServer\" active=\"true\"/><TTDevice0006Server load=\"true\" name=\"Bad\" port=\"x\"/><TTDevice0006Server load=\"true\" port=\"15006\"/>");
		BPDriver.runInBackground(true);
		TestHome.Client client = new TestHome.Client();
		// The readers reach the server through 15006, which is the port of the second element.
		readers = new TibboReaders("127.0.0.1", 15006, 7);
		readers.start();

		readers.input("card 7 M1 0A1B2C3D");
		String line = client.awaitLine("CardDetected", 10000);
		assertTrue(line.matches("Tibbo:7 \\d+ AAEB_CAAL CardDetected M10A1B2C3D"), line);
		client.send("Tibbo:7 0 AAEB_CAAL OpenRelay 3");
		client.send("Tibbo:7 0 AAEB_CAAL Message Karnet wazny");
		client.send("Tibbo:7 0 AAEB_CAAL LogoOverride Solarium`Zapraszamy`24h");
		client.send("Tibbo:7 0 AAEB_CAAL LogoOverrideOff");
		// Relay 1 is opened for ten times the argument, so OpenRelay 3 gives 30.
		assertNotNull(readers.awaitOrder("Tibbo 7 relay 1 30", 5000));
		assertNotNull(readers.awaitOrder("Tibbo 7 message Karnet wazny", 5000));
		// Backquotes in the LogoOverride text become pipes between the logo's lines.
		assertNotNull(readers.awaitOrder("Tibbo 7 logo Solarium|Zapraszamy|24h", 5000));
		assertNotNull(readers.awaitOrder("Tibbo 7 logo off", 5000));
		// an empty third line, and a single line
		client.send("Tibbo:7 0 AAEB_CAAL LogoOverride Solarium`Zamkniete`");
		client.send("Tibbo:7 0 AAEB_CAAL LogoOverride Nieczynne");
		assertNotNull(readers.awaitOrder("Tibbo 7 logo Solarium|Zamkniete|", 5000));
		// Missing lines are padded with empty ones, so the order always holds three lines:
		// Nieczynne gives Nieczynne||.
		assertNotNull(readers.awaitOrder("Tibbo 7 logo Nieczynne||", 5000));

		// The keypad takes a time only once tanning is allowed; it comes with the last card.
		readers.input("time 7 20");
		client.send("Tibbo:7 0 AAEB_CAAL AllowTannig");
		assertNotNull(readers.awaitOrder("Tibbo 7 tanning allowed", 5000));
		readers.input("time 7 15");
		line = client.awaitLine("TanTime", 5000);
		// TanTime carries the serial of the last card read and the keyed time.
		assertTrue(line.matches("Tibbo:7 \\d+ AAEB_CAAL TanTime M10A1B2C3D 15"), line);

		// The reader falls silent and connects again before its old link is found lost: the new
		// link takes over the address.
		readers.input("reboot 7");
		// The pause lets the rebooted reader connect again before the next command goes out.
		Thread.sleep(1500);
		client.send("Tibbo:7 0 AAEB_CAAL OpenRelay 5");
		// OpenRelay 5 gives 50, and the order reaches the reader over its new link.
		assertNotNull(readers.awaitOrder("Tibbo 7 relay 1 50", 5000));
		client.close();
	}
}
