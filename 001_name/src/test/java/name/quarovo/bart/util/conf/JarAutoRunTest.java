/*
 * Runs JarAutoRun over a configuration that lists two programs, then checks BartException's
 * stack-trace printing and the per-logger HTML log files. Program.main hands its arguments over
 * the shared queue, so the test learns that each program really started and with which arguments.
 * The default local.properties of the fresh home decides whether BartException prints and logs.
 */
package name.quarovo.bart.util.conf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import name.quarovo.bart.util.ScratchHome;
import name.quarovo.bart.util.lang.BartException;

import org.junit.jupiter.api.Test;

/**
 * JarAutoRun starts each listed program; BartLogger.configure writes log/&lt;logger&gt;.html;
 * BartException logs and prints its stack trace as local.properties says.
 */
public class JarAutoRunTest {

  /**
   * A SynchronousQueue has no capacity: put in Program.main blocks until the test thread polls, so
   * the starts are handed over one at a time.
   */
  static final SynchronousQueue<String[]> started = new SynchronousQueue<String[]>();

  public static class Program {
    public static void main(String[] args) throws InterruptedException {
      started.put(args);
    }
  }

  @Test
  public void startsProgramsLogsAndReportsExceptions() throws Exception {
    File home = ScratchHome.home(null);
    Configuration.getInstance();
    // Echo passes "one two", which arrives as two arguments, while Plain has no args attribute and
    // arrives with an empty array.
    Files.write(ConfigurationDirectory.getConfigurationFile().toPath(), ("<configuration><JarAutoRun>"
        + "<Echo class=\"" + Program.class.getName() + "\" args=\"one two\"/>"
        + "<Plain class=\"" + Program.class.getName() + "\"/>"
        + "</JarAutoRun></configuration>").getBytes("UTF-8"));
    // The file is overwritten behind the already loaded configuration, so reInit makes the
    // configuration read it again before JarAutoRun runs.
    Configuration.reInit();

    JarAutoRun.main(new String[0]);
    String[] a = started.poll(10, TimeUnit.SECONDS);
    String[] b = started.poll(10, TimeUnit.SECONDS);
    // The programs may start in either order, so the one with two arguments is picked out by array
    // length.
    assertArrayEquals(new String[] { "one", "two" }, a.length == 2 ? a : b);
    assertArrayEquals(new String[0], a.length == 2 ? b : a);

    PrintStream old = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));
    try {
      // Constructing the exception alone, without throwing it, prints its stack trace to
      // System.err, which is captured here.
      new BartException("boom in test");
    } finally {
      System.setErr(old);
    }
    assertTrue(err.toString().contains("BartException: boom in test\n\tat "), err.toString());

    Logger.getLogger("test.logger").info("logged line");
    // Flushing makes the handler write the record before the file is read.
    MultiFileLogHandler.getInstance().flush();
    assertTrue(new String(Files.readAllBytes(new File(home, "log/test.logger.html").toPath()), "UTF-8")
        .contains("<td>logged line</td>"));
    // BartException's own log file appears under its class name.
    assertTrue(new File(home, "log/" + BartException.class.getName() + ".html").exists());
  }
}
