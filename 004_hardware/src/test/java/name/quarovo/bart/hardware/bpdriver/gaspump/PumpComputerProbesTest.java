/*
 * Runs four probe programs as separate processes through TestHome.program and checks what they
 * print. Each runs in its own subdirectory of the scratch home, where a pty named COM1 or COM2 is
 * joined to the stub for its protocol. The stubs answer only at chosen addresses: EHLx4 at 3 and
 * 7, PumaLan at 1 and 3, TTSoft at 2 and 7. The expected lines therefore show the pumps found and
 * a timeout or error where no pump answers.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.gaspump.ehlx4.EHLx4Driver;
import name.quarovo.bart.hardware.bpdriver.gaspump.pumalan.PumaLanDriver;
import name.quarovo.bart.hardware.bpdriver.gaspump.ttsoft.TestFrameTTSoft;
import name.quarovo.bart.hardware.bpdriver.gaspump.tychy.TychyDriver;

import org.junit.jupiter.api.Test;

import stubs.EHLx4Stub;
import stubs.ModbusPumpStub;
import stubs.PumaLanStub;
import stubs.TychyStub;

/**
 * The probe tools EHLx4Driver.main, TychyDriver.main, TestFrameTTSoft (all on the hard-coded COM1)
 * and PumaLanDriver.main COM2, each run as a program in a directory where COMn is a pty joined to the
 * stand-in.
 */
public class PumpComputerProbesTest {

	@Test
	void probesFindThePumps() throws Exception {
		File home = TestHome.create("");
		new TychyStub(5321).start();
		new EHLx4Stub(5322, 3, 7).start();
		new PumaLanStub(5323, 1, 3).start();
		new ModbusPumpStub(5324, "ttsoft", "2", "7").start();

		String out = run(home, "t", 5321, "COM1", TychyDriver.class);
		assertTrue(out.contains("Answer: 1E 55 AA 36"), out);
		// PumaLanDriver gets "COM2" as its argument; pumps 1 and 3 must be found and 2 must not.
		out = run(home, "p", 5323, "COM2", PumaLanDriver.class, "COM2");
		assertTrue(out.contains("Detected PumaLan Pump Controler # 1") && out.contains("Detected PumaLan Pump Controler # 3")
				&& !out.contains("# 2"), out);
		assertTrue(out.contains("Default price is: 5.49"), out);
		out = run(home, "e", 5322, "COM1", EHLx4Driver.class);
		assertTrue(out.contains("3: Sent : 10 06 23 6A 5F 36 received: 10 08 23 1E 55 AA"), out);
		assertTrue(out.contains("7: Sent : 10 06 27 6A 5B 36 received: 10 08 27 1E 55 AA"), out);
		// No EHLx4 pump answers at address 4, so that probe line ends in Timeout.
		assertTrue(out.contains("4: Sent : 10 06 24 6A 58 36 Timeout"), out);
		out = run(home, "s", 5324, "COM1", TestFrameTTSoft.class);
		assertTrue(out.contains("Znaleziono dystrybutor o adresie: 2 "), out);
		assertTrue(out.contains("Znaleziono dystrybutor o adresie: 7 "), out);
		assertTrue(out.contains("Rx error: TxFrameTTSoft: 03 03 00 00 00 01"), out);
		assertTrue(out.contains("Zakonczylem autodetekcje"), out);
	}

	/**
	 * Runs the tool in home/dir, where portName is a pty joined to the stand-in on the TCP port.
	 *
	 * @return what it printed
	 */
	private static String run(File home, String dir, int port, String portName, Class<?> tool, String... args) throws Exception {
		// The tool's working directory is home/dir, and the pty is made at dir/portName under the
		// home, so the tool finds it under its plain port name.
		File wd = new File(home, dir);
		wd.mkdir();
		TestHome.pty(dir + "/" + portName, port);
		Process p = TestHome.program(wd, tool.getName(), args);
		// Waits at most 90 s and destroys a process still running; the output file is read either
		// way.
		if (!p.waitFor(90, TimeUnit.SECONDS)) {
			p.destroy();
		}
		// The output is read from the file whose path is the home's path plus ".out", the same
		// file for every run.
		return new String(Files.readAllBytes(new File(home.getPath() + ".out").toPath()), "UTF-8");
	}
}
