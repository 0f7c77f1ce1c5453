/*
 * Checks that ConfTextEditor.save leaves the configuration file untouched when it is given
 * malformed XML and, for well-formed text, writes it and reloads the configuration. The home
 * starts empty, so getInstance first creates a default Configuration.xml to compare against.
 */
package name.quarovo.bart.util.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import name.quarovo.bart.util.ScratchHome;

import org.junit.jupiter.api.Test;

/**
 * The console's configuration editor saves only text that parses, then reloads the configuration.
 */
public class ConfTextEditorTest {

  @Test
  public void savesOnlyParsableTextAndReloads() throws Exception {
    ScratchHome.home(null);
    Configuration.getInstance();
    File file = ConfigurationDirectory.getConfigurationFile();
    // The default file's bytes are kept to prove that the failed save below writes nothing.
    byte[] before = Files.readAllBytes(file.toPath());

    assertThrows(Exception.class, new org.junit.jupiter.api.function.Executable() {
      public void execute() throws Exception {
        // The Console start tag is never closed, so the text is not well-formed.
        ConfTextEditor.save("<configuration><Console gui=\"true\"></configuration>");
      }
    });
    assertEquals(new String(before, "UTF-8"), new String(Files.readAllBytes(file.toPath()), "UTF-8"));

    ConfTextEditor.save("<configuration><Console gui=\"edited\"/></configuration>");
    // Reading the new attribute through getInstance shows the save reloaded the configuration
    // without an explicit reInit.
    assertEquals("edited", Configuration.getInstance().xPathEvaluation("/configuration/Console/@gui"));
  }
}
