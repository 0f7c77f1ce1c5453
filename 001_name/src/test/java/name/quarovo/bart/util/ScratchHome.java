package name.quarovo.bart.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test support: a scratch TTSOFT_HOME holding the given Configuration.xml children and
 * local.properties lines, made before the first configuration class is loaded.
 */
public class ScratchHome {

  public static File create(String configurationXml, String... localProperties) throws IOException {
    File home = Files.createTempDirectory("ttsoft").toFile();
    System.setProperty("TTSOFT_HOME", home.getPath());
    new File(home, "log").mkdir();
    Files.write(new File(home, "Configuration.xml").toPath(),
        ("<configuration>" + configurationXml + "</configuration>").getBytes("UTF-8"));
    Files.write(new File(home, "local.properties").toPath(), String.join("\n", localProperties).getBytes("UTF-8"));
    return home;
  }
}
