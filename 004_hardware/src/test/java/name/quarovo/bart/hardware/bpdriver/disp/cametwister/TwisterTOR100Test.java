/*
 * Runs TwisterTest.main as a user would, against a Tor100Clock stub on TCP port 14401 that is
 * reached through a pty. It checks that the clock is ordered to display the current time. COM12 is
 * a symbolic link in the working directory to that pty, and the RXTX SerialPorts property lists it
 * by name.
 */
package name.quarovo.bart.hardware.bpdriver.disp.cametwister;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.util.multiserver.MultiServer;

import org.junit.jupiter.api.Test;

import stubs.Tor100Clock;

/**
 * TwisterTest as a user runs it: it purges the configuration, adds a TOR100 bus on COM12 (a link in
 * the working directory) by the bus's main and runs the configured driver; the clock shows the time.
 */
class TwisterTOR100Test {

	@Test
	void twisterTestShowsTheTimeOnCom12() throws Exception {
		Tor100Clock clock = (Tor100Clock) new Tor100Clock(14401).start();
		TestHome.create("");
		File com12 = new File("COM12");
		Files.deleteIfExists(com12.toPath());
		// the purge deletes socat's link in the scratch home: COM12 points at the pty itself
		Files.createSymbolicLink(com12.toPath(), new File(TestHome.pty("i10atwister", 14401)).getCanonicalFile().toPath());
		System.setProperty("gnu.io.rxtx.SerialPorts", "COM12");
		try {
			// Both the minute before and the minute after the run are accepted, since the clock
			// may turn over while the driver starts, e.g. "12:59" before and "13:00" after.
			String before = new SimpleDateFormat("HH:mm").format(new Date());
			TwisterTest.main(new String[0]);
			String shown = clock.awaitOrder("display ", 10000);
			String after = new SimpleDateFormat("HH:mm").format(new Date());
			assertTrue(("display " + before).equals(shown) || ("display " + after).equals(shown), shown);
		} finally {
			// The finally block always shuts the MultiServer down and waits 3 s before deleting
			// the link and closing the clock.
			MultiServer.terminate();
			Thread.sleep(3000);
			Files.delete(com12.toPath());
			clock.close();
		}
	}
}
