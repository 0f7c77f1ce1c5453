/*
 * Runs three diagnostic main methods with System.out captured, and checks that the printed values
 * come from the scratch home and the running JVM. The home starts absent, so Configuration.main is
 * what creates Configuration.xml.
 */
package name.quarovo.bart.util.lang;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import name.quarovo.bart.util.ScratchHome;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.conf.ConfigurationDirectory;

import org.junit.jupiter.api.Test;

/**
 * ConfigurationDirectory.main, Configuration.main and SystemInformation.main print real values.
 */
public class MainsTest {

  @Test
  public void mainsPrintRealValues() throws Exception {
    File home = ScratchHome.home(null);
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The stream autoflushes, and the finally block restores System.out so a failing main cannot
    // leave it redirected for later tests.
    System.setOut(new PrintStream(out, true));
    try {
      ConfigurationDirectory.main(new String[0]);
      Configuration.main(new String[0]);
      SystemInformation.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    String text = out.toString();
    // The labels are padded to a fixed width, and the expected strings must keep that padding
    // exactly.
    assertTrue(text.contains("Configuration dir     : " + home + "\n"), text);
    assertTrue(text.contains("Log directory         : " + new File(home, "log") + "\n"), text);
    assertTrue(text.contains("Creating Configuration - ok."), text);
    assertTrue(new File(home, "Configuration.xml").exists());
    // one class path entry a line
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      // Each entry is framed by newlines, so it has to be printed on a line of its own, not merely
      // as part of the full class path.
      assertTrue(text.contains("\n" + entry + "\n"), entry);
    }
  }
}
