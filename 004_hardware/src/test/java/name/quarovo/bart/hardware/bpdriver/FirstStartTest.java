/*
 * Starts MultiServer with TTSOFT_HOME set to a directory that does not exist yet. It checks that
 * the RMI and socket brokers answer and that the configuration written at first start enables
 * BPDriver, then stops the process with the terminate command.
 */
package name.quarovo.bart.hardware.bpdriver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.TimeUnit;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.util.multiserver.SendCommand;
import name.quarovo.bart.util.multiserver.rmi.BPDriverRemoteService;

import org.junit.jupiter.api.Test;

/**
 * MultiServer's first start in an empty TTSOFT_HOME: the default configuration loads BPDriver with
 * its four brokers and the control service; terminate over 2006 ends the process.
 */
public class FirstStartTest {

	@Test
	public void defaultConfigurationRunsBPDriverUntilTerminated() throws Exception {
		// The home is a child of a fresh temporary directory and is not created here, so
		// MultiServer finds no configuration.
		File home = new File(Files.createTempDirectory("ttsoft").toFile(), "home");
		System.setProperty("TTSOFT_HOME", home.getPath());
		Process multiServer = TestHome.program("name.quarovo.bart.util.multiserver.MultiServer");

		assertTrue(TestHome.awaitOutput("All services started.", 60000));
		assertTrue(TestHome.awaitOutput("BrokerRMI Server ready", 10000));
		// Only the connection matters here; Client retries for about 10 s until port 1977 accepts.
		new TestHome.Client().close();
		// Looks the name up in the default registry on this host. A missing binding throws
		// NotBoundException and fails the test.
		LocateRegistry.getRegistry().lookup(BPDriverRemoteService.RMI_NAME);
		String conf = new String(Files.readAllBytes(new File(home, "Configuration.xml").toPath()), "UTF-8");
		// (?s) lets .* span the line breaks in the written XML.
		assertTrue(conf.matches("(?s).*<BPDriver load=\"true\" class=\"name.quarovo.bart.hardware.bpdriver.BPDriver\".*"), conf);

		SendCommand.main(new String[] { "127.0.0.1", "2006", "terminate" });
		assertTrue(multiServer.waitFor(60, TimeUnit.SECONDS), "MultiServer still running");
		assertTrue(TestHome.awaitOutput("All services stopped.", 1000));
	}
}
