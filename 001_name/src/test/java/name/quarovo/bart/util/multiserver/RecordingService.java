/*
 * Stands in for a MultiServer service during tests: it logs each lifecycle call into a shared
 * static list, which tests read through count. A helper runs SendCommand against the local control
 * port and returns its printed answer.
 */
package name.quarovo.bart.util.multiserver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A ServerService for the tests that records what MultiServer calls, and SendCommand as a test
 * calls it.
 */
public class RecordingService implements ServerService {

  /**
   * The list is static so the counts outlive the instance MultiServer creates. Server threads
   * write it while the test reads it, so it is touched only through the synchronized methods.
   */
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
   * @return what SendCommand printed
   */
  static String sendCommand(String verb) {
    // System.out is process-wide, so anything other threads print during the call also lands in
    // the returned text; finally restores the stream.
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
