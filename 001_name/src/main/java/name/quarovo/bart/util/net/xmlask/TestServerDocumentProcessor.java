/*
 * Stands in as a ServerDocumentProcessor that only logs. A question is printed, edited in place by
 * removing its nazwisko attribute and setting status, then printed again.
 */
package name.quarovo.bart.util.net.xmlask;

import name.quarovo.bart.util.DOMUtil;

import org.w3c.dom.Document;

public class TestServerDocumentProcessor implements ServerDocumentProcessor {

    /**
     * Only processQuestion increments this, so a confirmation prints the number of the latest
     * question.
     */
    private int counter = 0;

    public void processAnswerConfirmation(Document answerConfirmation) {
        System.out.println("3. SERVER processAnswerConfirmation (" + counter + ") : " + DOMUtil.toString(answerConfirmation));
    }

    public void processQuestion(Document question) {
        System.out.println("1. SERVER processQuestion (" + ++counter + ")           : " + DOMUtil.toString(question));
        question.getDocumentElement().removeAttribute("nazwisko");
        question.getDocumentElement().setAttribute("status", "przetworzono");

        System.out.println("2. SERVER processQuestion (" + counter + ")           : " + DOMUtil.toString(question));

    }
}
