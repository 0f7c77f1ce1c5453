/*
 * Drives MultiServerDaemon twice against the same home. The first pass goes through the daemon
 * lifecycle calls init, start, stop and destroy. The second runs main in the foreground until a
 * second main call with STOP ends it. Both paths bring up the control port, checked with ping, and
 * the foreground run leaves its trace in daemon.log.
 */
package name.quarovo.bart.util.multiserver;

import name.quarovo.bart.util.ScratchHome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The commons-daemon calls, then main in the foreground ended by main STOP.
 */
public class MultiServerDaemonTest {

  /**
   * Sends up to 100 pings 200 ms apart and fails with the last answer if no pong arrives.
   */
  private static void awaitPong() throws Exception {
    String answer = "";
    for (int i = 0; i < 100 && !answer.contains("<pong/>"); i++) {
      Thread.sleep(200);
      answer = RecordingService.sendCommand("ping");
    }
    assertTrue(answer.contains("<pong/>"), answer);
  }

  @Test
  public void daemonCallsThenForegroundMainAndStop() throws Exception {
    File home = ScratchHome.home("<configuration><MultiServer>"
        + "<On load=\"true\" class=\"name.quarovo.bart.util.multiserver.RecordingService\"/>"
        + "</MultiServer></configuration>");
    MultiServerDaemon daemon = new MultiServerDaemon();
    daemon.init(null);
    daemon.start();
    awaitPong();
    daemon.stop();
    // The service's stop has already run by the time daemon.stop returns.
    assertEquals(1, RecordingService.count("stop"));
    daemon.destroy();

    Thread main = new Thread(new Runnable() {
      public void run() {
        MultiServerDaemon.main(new String[0]);
      }
    });
    main.start();
    awaitPong();
    // Called from the test thread while the first main is still running, this call makes that run
    // end.
    MultiServerDaemon.main(new String[] { "STOP" });
    main.join(60000);
    assertFalse(main.isAlive());
    String log = new String(Files.readAllBytes(new File(home, "daemon.log").toPath()), "UTF-8");
    // The entries must appear in this order: main with no argument, the start, main STOP, then
    // termination and stop, with (?s) letting .* span lines and timestamps.
    assertTrue(log.matches("(?s)main \nService started on .*main STOP\nService terminated .*Service stopped on .*"), log);
    // The foreground run also fills console.out.txt.
    assertTrue(new File(home, "console.out.txt").length() > 0);
  }
}
