package name.quarovo.bart.hardware.bpdriver.disp.cametwister;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.util.conf.Configuration;

import org.junit.jupiter.api.Test;

import stubs.Tor100Clock;

/**
 * A TOR100 bus added by its main on a serial port, then loaded as BPDriver loads it: the clock
 * display shows the time.
 */
class TwisterTOR100Test {

	@Test
	void busAddedByMainShowsTheTimeOnItsPort() throws Exception {
		Tor100Clock clock = (Tor100Clock) new Tor100Clock(14401).start();
		TestHome.create("");
		String pty = TestHome.pty("i4tor", 14401);
		TwisterTOR100.main(new String[] { "+TOR", pty });
		Configuration.reInit();
		String before = new SimpleDateFormat("HH:mm").format(new Date());
		TwisterTOR100.loadConfiguration(Configuration.getInstance().getElement("BPDriver")
				.getElementsByTagName(TwisterTOR100.CONFIG_KEY));
		String shown = clock.awaitOrder("display ", 5000);
		String after = new SimpleDateFormat("HH:mm").format(new Date());
		assertTrue(("display " + before).equals(shown) || ("display " + after).equals(shown), shown);
		BPDriverBusHolder.getInstance().askForTermination();
		Thread.sleep(500);
		clock.close();
	}
}
