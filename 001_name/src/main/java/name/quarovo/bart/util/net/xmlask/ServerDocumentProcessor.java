/*
 * Callback driven by AskServer sessions: processQuestion for each incoming document, then
 * processAnswerConfirmation with the document the client sends back.
 */
package name.quarovo.bart.util.net.xmlask;

import org.w3c.dom.Document;

/**
 * Strona serwera rozmowy XML: odpowiada na pytanie w miejscu i dostaje potwierdzenie odpowiedzi.
 */
public interface ServerDocumentProcessor {

  /**
   * Turns the question into the answer by changing it in place.
   */
  public void processQuestion(Document question);

  public void processAnswerConfirmation(Document answerConfirmation);
}
