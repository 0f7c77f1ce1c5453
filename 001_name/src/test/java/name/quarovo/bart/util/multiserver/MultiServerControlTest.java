package name.quarovo.bart.util.multiserver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * First start in an empty TTSOFT_HOME, then control over TCP 2006 with SendCommand.
 */
public class MultiServerControlTest {

  @Test
  public void firstStartWritesDefaultsAndAnswersPingThenTerminates() throws Exception {
    File home = RecordingService.home(null);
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
    for (int i = 0; i < 100 && !answer.contains("<pong/>"); i++) {
      Thread.sleep(200);
      answer = RecordingService.sendCommand("ping");
    }
    assertTrue(answer.contains("<pong/>"), answer);
    String conf = new String(Files.readAllBytes(new File(home, "Configuration.xml").toPath()), "UTF-8");
    assertTrue(conf.contains("name.quarovo.bart.hardware.bpdriver.BPDriver"), conf);
    assertTrue(new File(home, "local.properties").exists());
    assertTrue(new File(home, "log").isDirectory());

    RecordingService.sendCommand("terminate");
    main.join(60000);
    assertFalse(main.isAlive());
  }
}
