/*
 * Callback used by AskClient.send: it first asks for the question, then passes in the parsed
 * answer.
 */
package name.quarovo.bart.util.net.xmlask;

import org.w3c.dom.Document;

/**
 * Strona klienta rozmowy XML: daje pytanie i dostaje odpowiedz.
 */
public interface ClientDocumentProcessor {

  public Document getQuestion();

  public void processAnswer(Document answer);
}
