package name.quarovo.bart.util.multiserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A ServerService for the tests that records what MultiServer calls, and test support for a
 * scratch TTSOFT_HOME.
 */
public class RecordingService implements ServerService {

  static final List<String> calls = new ArrayList<String>();

  public RecordingService() {
    record("created");
  }

  static synchronized void record(String call) {
    calls.add(call);
  }

  static synchronized int count(String call) {
    int n = 0;
    for (String c : calls) {
      if (c.equals(call)) {
        n++;
      }
    }
    return n;
  }

  public void startServerService() {
    record("start");
  }

  public void stopServerService() {
    record("stop");
  }

  public void cyclicServerServiceCall() {
    record("cyclic");
  }

  /**
   * A scratch configuration directory; with a configuration body the file is written, else the
   * directory does not exist yet, so the first start makes it with the defaults.
   */
  static File home(String configuration) throws Exception {
    File home = new File(Files.createTempDirectory("ttsoft").toFile(), "home");
    System.setProperty("TTSOFT_HOME", home.getPath());
    if (configuration != null) {
      new File(home, "log").mkdirs();
      Files.write(new File(home, "Configuration.xml").toPath(), configuration.getBytes("UTF-8"));
    }
    return home;
  }

  /**
   * @return what SendCommand printed
   */
  static String sendCommand(String verb) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      SendCommand.main(new String[] { "127.0.0.1", "2006", verb });
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }
}
