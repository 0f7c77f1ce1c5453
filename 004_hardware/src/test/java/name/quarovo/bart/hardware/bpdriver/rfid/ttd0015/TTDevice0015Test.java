/*
 * Registers reader UHF through TTDevice0015.main on a pty bridged to port 5015 of UhfReaderStub,
 * then runs TTDevice0015Tester with mpk.log in a fresh home as its log. The device's events are
 * awaited in an EventLog created before the tester starts. After the tags come and go, the test
 * checks the log, terminates MultiServer and removes the device with -UHF.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0015;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.multiserver.MultiServer;

import org.junit.jupiter.api.Test;

import stubs.UhfReaderStub;

/**
 * The UHF reader on a pty, configured by its main and started by TTDevice0015Tester as a user runs
 * it, with tags coming into range and leaving; the tester logs each tag with its bus number.
 */
class TTDevice0015Test {
	/**
	 * The tester logs these two tag numbers with bus numbers 634 and 636, as the log check below
	 * expects.
	 */
	private static final String BUS_634 = "E2003411B802011618119103";
	private static final String BUS_636 = "E2003411B802011618121591";

	@Test
	void tagsInAndOutOfRange() throws Exception {
		File log = new File(TestHome.create(""), "mpk.log");
		UhfReaderStub reader = new UhfReaderStub(5015);
		reader.start();
		TTDevice0015.main(new String[] { "+UHF", TestHome.pty("i5uhf", 5015) });
		EventLog events = new EventLog(true);
		TTDevice0015Tester.main(new String[] { log.getPath() });
		reader.input("tag " + BUS_634);
		// Serial numbers are the tag number prefixed with G2.
		assertEquals("G2" + BUS_634, events.await(TTDevice0015CardDetected.class).getSerialNumber());
		reader.input("tag " + BUS_636);
		assertEquals("G2" + BUS_636, events.await(TTDevice0015CardDetected.class).getSerialNumber());
		// one of two tags leaves: only that one is removed
		reader.input("untag " + BUS_634);
		assertEquals("G2" + BUS_634, events.await(TTDevice0015CardRemoved.class).getSerialNumber());
		// the last one leaves: the reader finds none
		reader.input("untag " + BUS_636);
		assertEquals("G2" + BUS_636, events.await(TTDevice0015CardRemoved.class).getSerialNumber());
		// No further detection may follow the removals, so await gives null.
		assertNull(events.await(TTDevice0015CardDetected.class));
		assertTrue(events.printed("TTDevice0015CardRemoved @ UHF:0"));
		String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// The log holds one line per detected tag, in arrival order: the serial, the bus number
		// and further text, separated by pipes.
		assertTrue(logged.matches("G2" + BUS_634 + " \\| 634 \\| .*\nG2" + BUS_636 + " \\| 636 \\| .*\n"), logged);
		MultiServer.terminate();

		TTDevice0015.main(new String[] { "-UHF" });
		assertEquals(0, Configuration.getInstance().getElement("BPDriver").getElementsByTagName(TTDevice0015.CONFIG_KEY).getLength());
	}
}
