/*
 * Sets up java.util.logging once for the whole program. configure lowers the root logger to CONFIG
 * and attaches the shared MultiFileLogHandler, and getLogger returns loggers named after a class.
 */
package name.quarovo.bart.util.conf;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Konfiguracja logowania: kazdy logger pisze do log/&lt;logger&gt;.html ({@link MultiFileLogHandler}).
 */
public class BartLogger {

  private static boolean configured = false;

  /**
   * Installs the MultiFileLogHandler on the root logger; a second call does nothing.
   */
  public static synchronized void configure() {
    if (configured) {
      return;
    }
    // The flag is set before the handler is added, inside a synchronized method, so repeated or
    // concurrent calls never attach the handler twice.
    configured = true;
    Logger root = Logger.getLogger("");
    root.setLevel(Level.CONFIG);
    root.addHandler(MultiFileLogHandler.getInstance());
  }

  public static Logger getLogger(Class cl) {
    return Logger.getLogger(cl.getName());
  }
}
