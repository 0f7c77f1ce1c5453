package name.quarovo.bart.hardware.pumpmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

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
 * Job 6: PumpMasterTest in a scratch TTSOFT_HOME, and PumpMaster as a MultiServer service beside
 * the emulator GPE (needs a display: Xvfb) and the TTD-0002 reader DR:4370, its busses built by
 * BPDriver, the second MultiServer service.
 */
public class PumpMasterServiceTest {

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private static void awaitPrinted(String text) throws InterruptedException {
		for (int i = 0; i < 100 && !printed.toString().contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(printed.toString().contains(text), text);
	}

	@Test
	void pumpMasterWithEmulatorAndReader() throws Exception {
		File home = TestHome.create("");
		new MifareDeskReader(5331, 4370).start();
		MifareDeskReader reader = new MifareDeskReader(5332, 4370);
		reader.start();

		// PumpMasterTest itself: it purges its home and writes the configuration, then starts MultiServer
		File cwd = new File(home, "pmt");
		cwd.mkdir();
		TestHome.pty("pmt/COM1", 5331);
		File pmtHome = new File(home, "pmt-home");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-DTTSOFT_HOME=" + pmtHome,
				"-Dgnu.io.rxtx.SerialPorts=COM1", "-cp", System.getProperty("java.class.path"), PumpMasterTest.class.getName())
				.directory(cwd).redirectErrorStream(true).redirectOutput(new File(cwd, "out.txt")).start();
		p.waitFor(20, TimeUnit.SECONDS);
		p.destroy();
		String conf = new String(Files.readAllBytes(new File(pmtHome, "Configuration.xml").toPath()), "UTF-8");
		assertTrue(conf.matches("(?s).*<PumpMaster [^>]*load=\"true\".*"), conf);
		assertTrue(conf.matches("(?s).*<BPDriver [^>]*load=\"true\".*"), conf);
		assertTrue(conf.contains("<GasPumpEmulator load=\"true\" name=\"GPE\"/>"), conf);
		assertTrue(conf.contains("<TTDevice0002 load=\"true\" name=\"DR\" serialPort=\"COM1\"/>"), conf);

		// the same set-up with PumpMaster as the one service
		final PrintStream out = System.out;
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
		assertTrue(service.getPumps().get("3").isIddle());

		reader.input("card 0A1B2C3D");
		awaitPrinted("*************** name.quarovo.bart.hardware.pumpmaster.Pump@");
		((VirtualGasPump) BPDriverBusHolder.getInstance().getDevice("GPE:3")).lift(1);
		awaitPrinted("!!!!!!!!!!!!!!! VirtualGasPump GPE:3");
		MultiServer.terminate();
	}
}
