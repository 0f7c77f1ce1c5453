package name.quarovo.bart.hardware.bpdriver.rfid.ttd0015;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.id.ReaderEvents;
import name.quarovo.bart.util.conf.Configuration;

import org.junit.jupiter.api.Test;

import stubs.UhfReaderStub;

/**
 * The UHF reader on a pty, configured by its main and started by loadConfiguration as BPDriver
 * does, with tags coming into range and leaving.
 */
class TTDevice0015Test {
	private static final String BUS_634 = "E2003411B802011618119103";
	private static final String BUS_636 = "E2003411B802011618121591";

	@Test
	void tagsInAndOutOfRange() throws Exception {
		TestHome.create("");
		UhfReaderStub reader = new UhfReaderStub(5015);
		reader.start();
		TTDevice0015.main(new String[] { "+UHF", TestHome.pty("i5uhf", 5015) });
		ReaderEvents events = new ReaderEvents();
		TTDevice0015.loadConfiguration(Configuration.getInstance().getElement("BPDriver").getElementsByTagName(TTDevice0015.CONFIG_KEY));
		reader.input("tag " + BUS_634);
		assertEquals("G2" + BUS_634, events.await(TTDevice0015CardDetected.class).getSerialNumber());
		reader.input("tag " + BUS_636);
		assertEquals("G2" + BUS_636, events.await(TTDevice0015CardDetected.class).getSerialNumber());
		// one of two tags leaves: only that one is removed
		reader.input("untag " + BUS_634);
		assertEquals("G2" + BUS_634, events.await(TTDevice0015CardRemoved.class).getSerialNumber());
		// the last one leaves: the reader finds none
		reader.input("untag " + BUS_636);
		assertEquals("G2" + BUS_636, events.await(TTDevice0015CardRemoved.class).getSerialNumber());
		assertNull(events.await(TTDevice0015CardDetected.class));
		assertTrue(events.printed("TTDevice0015CardRemoved @ UHF:0"));

		TTDevice0015.main(new String[] { "-UHF" });
		assertEquals(0, Configuration.getInstance().getElement("BPDriver").getElementsByTagName(TTDevice0015.CONFIG_KEY).getLength());
	}
}
