/*
 * MultiServer.main blocks while serving, so it runs on its own thread while the test talks to it
 * through SendCommand on port 2006. Ping is retried until the server answers, and terminate must
 * then stop every service and let main return.
 */
package name.quarovo.bart.util.multiserver;

import name.quarovo.bart.util.ScratchHome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Control over TCP 2006 with SendCommand: ping, then terminate after every service's stop.
 */
public class MultiServerControlTest {

  @Test
  public void answersPingThenTerminatesAfterStoppingServices() throws Exception {
    ScratchHome.home("<configuration><MultiServer>"
        + "<On load=\"true\" class=\"name.quarovo.bart.util.multiserver.RecordingService\"/>"
        + "</MultiServer></configuration>");
    Thread main = new Thread(new Runnable() {
      public void run() {
        try {
          MultiServer.main(new String[0]);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    main.start();
    String answer = "";
    // 100 tries 200 ms apart give the control port about 20 s to open; a failed try just returns
    // output without a pong.
    for (int i = 0; i < 100 && !answer.contains("<pong/>"); i++) {
      Thread.sleep(200);
      answer = RecordingService.sendCommand("ping");
    }
    assertTrue(answer.contains("<pong/>"), answer);

    RecordingService.sendCommand("terminate");
    // Waits up to 60 s; a thread that is still alive means terminate did not end main.
    main.join(60000);
    assertFalse(main.isAlive());
    // Exactly one stop is recorded, so terminate stops the service once and not twice.
    assertEquals(1, RecordingService.count("stop"));
  }
}
