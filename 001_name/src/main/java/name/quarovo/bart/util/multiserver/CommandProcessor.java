/*
 * Handles "MultiServer" questions. It reads the verb attribute of the Command child and, matching
 * case-insensitively, ends the main loop, shows the console or answers a ping.
 */
package name.quarovo.bart.util.multiserver;

import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.gui.BartConsole;
import name.quarovo.bart.util.net.xmlask.ServerDocumentProcessor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Procesor komend dla multiservera
 *
 */
public class CommandProcessor implements ServerDocumentProcessor {

  public void processAnswerConfirmation(Document answerConfirmation) {
    // nothing to do
  }

  public void processQuestion(Document question) {
    Element element = DOMUtil.getChildElement(question.getDocumentElement(), "Command");
    if (element != null) {
      String verb = element.getAttribute("verb");
      if (verb.equalsIgnoreCase("terminate")) {
        MultiServer.terminate();
      }
      if (verb.equalsIgnoreCase("showConsole")) {
        BartConsole.getInstance().show();
      }
      if (verb.equalsIgnoreCase("ping")) {
        // The pong element is written inside the received Command element, so the reply lives in
        // the question document itself.
        element.appendChild(question.createElement("pong"));
      }
    }
  }
}
