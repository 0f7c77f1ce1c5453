/*
 * Builds a throwaway configuration home for a test and points the TTSOFT_HOME system property at
 * it, so configuration classes loaded afterwards read and write there. home writes
 * Configuration.xml only when it is given text, while create wraps child elements in a
 * configuration element and also writes local.properties.
 */
package name.quarovo.bart.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test support: a scratch TTSOFT_HOME holding the given Configuration.xml children and
 * local.properties lines, made before the first configuration class is loaded.
 */
public class ScratchHome {

  /**
   * A scratch configuration directory; with a configuration the file is written, else the
   * directory does not exist yet, so the first start makes it with the defaults.
   */
  public static File home(String configuration) throws IOException {
    // The home directory sits one level under a fresh temp directory and is not created here, so a
    // null configuration leaves it missing.
    File home = new File(Files.createTempDirectory("ttsoft").toFile(), "home");
    System.setProperty("TTSOFT_HOME", home.getPath());
    if (configuration != null) {
      // mkdirs on log also creates home itself, which Files.write needs because it does not create
      // parent directories.
      new File(home, "log").mkdirs();
      Files.write(new File(home, "Configuration.xml").toPath(), configuration.getBytes("UTF-8"));
    }
    return home;
  }

  public static File create(String configurationXml, String... localProperties) throws IOException {
    File home = home("<configuration>" + configurationXml + "</configuration>");
    // The lines are joined with newlines, and with no lines the file is written empty.
    Files.write(new File(home, "local.properties").toPath(), String.join("\n", localProperties).getBytes("UTF-8"));
    return home;
  }
}
