/*
 * Runs MultiServer.main with list, enable and disable arguments, captures what it prints, and
 * checks Configuration.xml on disk after each change. The home starts empty, so the first call
 * creates the default configuration, in which PumpMaster is disabled.
 */
package name.quarovo.bart.util.multiserver;

import name.quarovo.bart.util.ScratchHome;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * MultiServer list, enable and disable change and save the configuration.
 */
public class MultiServerArgsTest {

  /**
   * Captures System.out around one call and restores it in finally.
   */
  private String run(String... args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      MultiServer.main(args);
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }

  @Test
  public void listEnableDisable() throws Exception {
    File home = ScratchHome.home(null);
    File conf = new File(home, "Configuration.xml");

    // list prints each service as load:, its flag, a tab, its name and then a dash.
    assertTrue(run("list").contains("load:false\tPumpMaster - "));

    assertTrue(run("enable", "PumpMaster").contains("Enabling PumpMaster"));
    // (?s) lets the dot span lines, and [^>]* keeps the match inside PumpMaster's own start tag.
    assertTrue(new String(Files.readAllBytes(conf.toPath()), "UTF-8").matches("(?s).*<PumpMaster[^>]*load=\"true\".*"));

    run("disable", "PumpMaster");
    assertTrue(new String(Files.readAllBytes(conf.toPath()), "UTF-8").matches("(?s).*<PumpMaster[^>]*load=\"false\".*"));

    assertTrue(run("enable", "NoSuchService").contains("Cannot find service: NoSuchService"));
    // Only enable and disable are accepted as per-service commands.
    assertTrue(run("start", "PumpMaster").contains("Valid commands are enable or disable"));
  }
}
