/*
 * Serves XML commands as an AskServer on port 2006 with one JVM-wide XMLHub, on which
 * CommandProcessor is registered for documents named "MultiServer".
 */
package name.quarovo.bart.util.multiserver;

import name.quarovo.bart.util.net.xmlask.AskServer;
import name.quarovo.bart.util.net.xmlask.XMLHub;

/**
 * Klasa startująca XML hub na MultiServerze
 *
 */
public class MultiserverXMLService extends AskServer {

  private static XMLHub xmlHub = new XMLHub();

  MultiserverXMLService() {
    super(2006, xmlHub);
    xmlHub.register("MultiServer", CommandProcessor.class);
  }

  public static XMLHub getXMLHub() {
    return xmlHub;
  }
}
