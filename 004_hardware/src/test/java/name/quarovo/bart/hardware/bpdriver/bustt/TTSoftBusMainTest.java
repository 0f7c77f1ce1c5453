/*
 * Calls TTSoftBus.main the way a command line would. +NAME with an address and port, or with a
 * serial port, scans the bus and saves it in Configuration.xml; -NAME deletes it. The two stubs,
 * with device ids 7/200 and 1/2, let the saved XML be compared literally.
 */
package name.quarovo.bart.hardware.bpdriver.bustt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.Configuration;
import stubs.TTBusStub;

/**
 * TTSoftBus.main finds the devices of a TT bus over TCP and over a serial pty and writes the
 * bus to the configuration; -NAME removes it.
 */
public class TTSoftBusMainTest {

	@Test
	void mainAddsAndRemovesBusses() throws Exception {
		TTBusStub tcp = (TTBusStub)new TTBusStub(5631, 7, 200).start();
		TTBusStub serial = (TTBusStub)new TTBusStub(5632, 1, 2).start();
		File home = TestHome.create("");
		String pty = TestHome.pty("i6ttmain", 5632);

		TTSoftBus.main(new String[] { "+NET", "127.0.0.1", "5631" });
		TTSoftBus.main(new String[] { "+SER", pty });
		String saved = new String(Files.readAllBytes(new File(home, "Configuration.xml").toPath()), "UTF-8");
		// The expected text has its attributes in alphabetical order and lists TTDevice0001v01
		// before TTDevice0005, whatever order the ids were found in.
		assertTrue(saved.contains("<TTSoftBus ipAddress=\"127.0.0.1\" ipPort=\"5631\" load=\"true\" name=\"NET\">"
				+ "<TTDevice0001v01 id=\"200\"/><TTDevice0005 id=\"7\"/></TTSoftBus>"), saved);
		assertTrue(saved.contains("<TTSoftBus load=\"true\" name=\"SER\" serialPort=\"" + pty + "\">"
				+ "<TTDevice0001v01 id=\"2\"/><TTDevice0005 id=\"1\"/></TTSoftBus>"), saved);

		TTSoftBus.main(new String[] { "-NET" });
		// Checked through the in-memory configuration, not the file. If the count is wrong, the
		// message prints the BPDriver element.
		assertEquals(1, Configuration.getInstance().getElement("BPDriver").getElementsByTagName("TTSoftBus").getLength(),
				DOMUtil.printDOM(Configuration.getInstance().getElement("BPDriver")));
		tcp.close();
		serial.close();
	}
}
