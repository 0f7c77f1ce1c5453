/*
 * Runs two phases in one test. First it runs PumpMasterTest as its own process, polls for the
 * Configuration.xml that process writes, stops it and checks the elements. Then, in this JVM, it
 * tees System.out into printed, registers GPE and DR, adds BPDriver and PumpMaster as MultiServer
 * services, and waits for the marker lines printed for the pumps, the card and the lifted pump.
 */
package name.quarovo.bart.hardware.pumpmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.gaspump.emulator.GasPumpEmulator;
import name.quarovo.bart.hardware.bpdriver.gaspump.emulator.VirtualGasPump;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0002.TTDevice0002;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.multiserver.MultiServer;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import stubs.MifareDeskReader;

/**
 * PumpMasterTest in a scratch TTSOFT_HOME, and PumpMaster as a MultiServer service beside
 * the emulator GPE (needs a display: Xvfb) and the TTD-0002 reader DR:4370, its busses built by
 * BPDriver, the second MultiServer service.
 */
public class PumpMasterServiceTest {

	/**
	 * This buffer is filled by the tee on System.out under its own lock and read by awaitPrinted.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/**
	 * Polls up to 100 times at 100 ms, about 10 s, before asserting.
	 */
	private static void awaitPrinted(String text) throws InterruptedException {
		for (int i = 0; i < 100 && !printed.toString().contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(printed.toString().contains(text), text);
	}

	@Test
	void pumpMasterWithEmulatorAndReader() throws Exception {
		// The reader on 5331 serves the COM1 pty of the first phase.
		new MifareDeskReader(5331, 4370).start();
		MifareDeskReader reader = new MifareDeskReader(5332, 4370);
		reader.start();

		// PumpMasterTest itself, in a directory holding COM1: it purges its home and writes the
		// configuration, then runs MultiServer until stopped
		File cwd = TestHome.create("");
		TestHome.pty("COM1", 5331);
		// The process writes its configuration into this second home, not into cwd.
		File pmtConf = new File(TestHome.create(""), "Configuration.xml");
		Process p = TestHome.program(cwd, PumpMasterTest.class.getName());
		String conf = "";
		// Polls up to 600 times at 100 ms, about 60 s, until the file mentions TTDevice0002; reads
		// made before the file exists throw and are ignored.
		for (int i = 0; i < 600 && !conf.contains("TTDevice0002"); i++) {
			Thread.sleep(100);
			try {
				conf = new String(Files.readAllBytes(pmtConf.toPath()), "UTF-8");
			} catch (IOException e) {
				// not written yet
			}
		}
		p.destroy();
		p.waitFor();
		// The file is read again after the process has ended, so the checks see its final
		// contents.
		conf = new String(Files.readAllBytes(pmtConf.toPath()), "UTF-8");
		assertTrue(conf.matches("(?s).*<PumpMaster [^>]*load=\"true\".*"), conf);
		assertTrue(conf.matches("(?s).*<BPDriver [^>]*load=\"true\".*"), conf);
		assertTrue(conf.contains("<GasPumpEmulator load=\"true\" name=\"GPE\"/>"), conf);
		assertTrue(conf.contains("<TTDevice0002 load=\"true\" name=\"DR\" serialPort=\"COM1\"/>"), conf);

		// the same set-up with PumpMaster as the one service
		TestHome.create("");
		final PrintStream out = System.out;
		// Each byte goes both to the real standard output and into printed.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) throws IOException {
				out.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
		String tty = TestHome.pty("i9b-dr", 5332);
		Configuration configuration = Configuration.getInstance();
		GasPumpEmulator.main(new String[] { "+GPE" });
		TTDevice0002.main(new String[] { "+DR", tty });
		// Each service becomes an element named by its simple class name, with load and class
		// attributes, and BPDriver is appended first.
		for (Class<?> service : new Class<?>[] { BPDriver.class, PumpMaster.class }) {
			Element element = configuration.createElement(service.getSimpleName());
			element.setAttribute("load", "true");
			element.setAttribute("class", service.getName());
			configuration.getElement("MultiServer").appendChild(element);
		}
		MultiServer.runInBackground(true);

		awaitPrinted("**** 5 -> ");
		assertTrue(printed.toString().contains("**** 3 -> VirtualGasPump GPE:3"), printed.toString());
		PumpMaster service = (PumpMaster) MultiServer.findService("PumpMaster");
		assertEquals(5, service.getPumps().size());
		// Pumps are keyed by their number as text.
		assertTrue(service.getPumps().get("3").isIddle());

		reader.input("card 0A1B2C3D");
		awaitPrinted("*************** name.quarovo.bart.hardware.pumpmaster.Pump@");
		((VirtualGasPump) BPDriverBusHolder.getInstance().getDevice("GPE:3")).lift(1);
		// Lifting GPE:3 with argument 1 should print this marker.
		awaitPrinted("!!!!!!!!!!!!!!! VirtualGasPump GPE:3");
		MultiServer.terminate();
	}
}
