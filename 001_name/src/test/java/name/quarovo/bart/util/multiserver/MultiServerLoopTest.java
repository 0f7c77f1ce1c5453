/*
 * Runs MultiServer.main on the test thread over a configuration with a startdelay of 1 and a
 * loopcounter of 3, and main returns by itself once the loop ends. RecordingService counts the
 * lifecycle calls, and the elapsed time bounds the waits.
 */
package name.quarovo.bart.util.multiserver;

import name.quarovo.bart.util.ScratchHome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Services with load="true" are created, started, called each second and stopped; startdelay and
 * loopcounter are honoured.
 */
public class MultiServerLoopTest {

  @Test
  public void loadsEnabledServicesAndRunsLoopcounterSeconds() throws Exception {
    ScratchHome.home("<configuration><MultiServer startdelay=\"1\" loopcounter=\"3\">"
        + "<On load=\"true\" class=\"name.quarovo.bart.util.multiserver.RecordingService\"/>"
        + "<Off load=\"false\" class=\"no.such.Service\"/>"
        + "</MultiServer></configuration>");
    long start = System.currentTimeMillis();
    MultiServer.main(new String[0]);
    long took = System.currentTimeMillis() - start;

    assertEquals(1, RecordingService.count("created"));
    assertEquals(1, RecordingService.count("start"));
    // A loopcounter of 3 yields two cyclic calls, one per loop second.
    assertEquals(2, RecordingService.count("cyclic"));
    assertEquals(1, RecordingService.count("stop"));
    // console pause 2 s, start delay 1 s, two loop seconds
    assertTrue(took >= 5000 && took < 15000, "took " + took);
  }
}
