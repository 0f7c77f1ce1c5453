/*
 * Puts the VIVO desktop reader on a pty tied to VivoReaderStub port 5016, registers it through its
 * main and starts it with BPDriver. A card input must arrive as a VivoCardDetected event and as a
 * console print. The process behind the pty is then killed, and the test counts the reader's log
 * records over 3 s to check that failed polls repeat at a bounded rate.
 */
package name.quarovo.bart.hardware.bpdriver.id.vivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;

import org.junit.jupiter.api.Test;

import stubs.VivoReaderStub;

/**
 * The VIVO reader on a pty, configured by its main and started by BPDriver: a card put on it
 * reaches the event and console brokers.
 */
class VivoDesktopReaderTest {

	@Test
	void cardOnTheReader() throws Exception {
		TestHome.create("");
		VivoReaderStub reader = new VivoReaderStub(5016);
		reader.start();
		// The pty name i5vivo is also what the test later looks for in the child processes'
		// command lines to find the process to kill.
		VivoDesktopReader.main(new String[] { "+DESK", TestHome.pty("i5vivo", 5016) });
		EventLog events = new EventLog(true);
		new BPDriver().startServerService();
		reader.input("card 04A1B2C3D4E5F607");
		VivoCardDetected card = events.await(VivoCardDetected.class);
		// The hex card number comes out as dash-separated byte pairs.
		assertEquals("04-A1-B2-C3-D4-E5-F6-07", card.getSerialNumber());
		assertEquals("DESK", card.getSourceDevice().getDeviceAddress());
		assertTrue(events.printed("VivoCardDetected @ DESK"));

		// the reader is unplugged (its pty ends): the failing polls go on about once a second
		final int[] failures = new int[1];
		// The handler counts every record published on the logger named after VivoDesktopReader's
		// class, whatever its level.
		Logger.getLogger(VivoDesktopReader.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord r) {
				failures[0]++;
			}
			public void flush() {
			}
			public void close() {
			}
		});
		// Destroys each child process whose command line contains i5vivo. When that process ends,
		// the reader's pty ends.
		for (Object child : ProcessHandle.current().children().toArray()) {
			if (((ProcessHandle) child).info().commandLine().orElse("").contains("i5vivo")) {
				((ProcessHandle) child).destroy();
			}
		}
		Thread.sleep(3000);
		// Over 3 s at about one poll a second, 1 to 5 records are accepted. None, or 6 or more,
		// fails.
		assertTrue(failures[0] > 0 && failures[0] < 6, failures[0] + " failed polls");
	}
}
