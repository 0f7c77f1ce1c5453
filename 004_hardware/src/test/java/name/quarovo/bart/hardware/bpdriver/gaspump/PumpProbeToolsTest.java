package name.quarovo.bart.hardware.bpdriver.gaspump;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.gaspump.ttsoft.TestFrameTTSoft;

import org.junit.jupiter.api.Test;

import stubs.ModbusPumpStub;

/**
 * Job 2 of the pump busses: a probe tool with its hard-coded COM1, run in a directory where COM1
 * is a pty joined to the TTSoft stand-in.
 */
public class PumpProbeToolsTest {

	@Test
	void ttsoftProbeFindsTheControllersOnCom1() throws Exception {
		ModbusPumpStub stub = (ModbusPumpStub) new ModbusPumpStub(5111, "ttsoft", "2", "7").start();
		File dir = TestHome.create("");
		TestHome.pty("COM1", 5111);
		Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dgnu.io.rxtx.SerialPorts=COM1", "-cp", System.getProperty("java.class.path"), TestFrameTTSoft.class.getName())
				.directory(dir).redirectErrorStream(true).start();
		String out = new String(tool.getInputStream().readAllBytes(), "UTF-8");
		tool.waitFor();
		stub.close();
		assertTrue(out.contains("Znaleziono dystrybutor o adresie: 2 "), out);
		assertTrue(out.contains("Znaleziono dystrybutor o adresie: 7 "), out);
		assertTrue(out.contains("Rx error: TxFrameTTSoft: 03 03 00 00 00 01"), out);
		assertTrue(out.contains("Zakonczylem autodetekcje"), out);
	}
}
