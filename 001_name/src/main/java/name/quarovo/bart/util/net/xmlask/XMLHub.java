/*
 * Routes each incoming XML document to a handler class chosen by the name of its root element.
 * Classes are registered per root name. Every question or confirmation gets a fresh handler
 * instance, built through the class's public no-argument constructor and given the same document,
 * so handlers keep no state between calls. getXMLHubDocument builds an empty document whose root
 * name picks the route.
 */
package name.quarovo.bart.util.net.xmlask;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import name.quarovo.bart.util.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLHub implements ServerDocumentProcessor {

    /**
     * Each class must implement ServerDocumentProcessor and have a public no-argument constructor,
     * or dispatch fails at run time.
     */
    private HashMap<String, Class> dispatchMap = new HashMap<String, Class>();


    /**
     * Registering a root name a second time replaces the earlier class.
     */
    public synchronized void register(String rootName, Class dispatchClass) {
        dispatchMap.put(rootName, dispatchClass);
    }

    public void processAnswerConfirmation(Document answerConfirmation) {
        Element rootE = answerConfirmation.getDocumentElement();
        String dispatchName = rootE.getNodeName();
        Class dispatchClass = dispatchMap.get(dispatchName);
        if (dispatchClass == null) {
            System.err.println("No dispathClass for request: " + dispatchName);
            return;
        }

        // A failed constructor lookup, instantiation or cast, and any exception the handler
        // throws, all end in this catch and are only printed, so the caller never sees them.
        try {
            Constructor constructor = dispatchClass.getConstructor();
            ServerDocumentProcessor processor = (ServerDocumentProcessor) constructor.newInstance();
            processor.processAnswerConfirmation(answerConfirmation);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void processQuestion(Document question) {
        Element rootE = question.getDocumentElement();
        String dispatchName = rootE.getNodeName();
        Class dispatchClass = dispatchMap.get(dispatchName);
        if (dispatchClass == null) {
            System.err.println("No dispathClass for request: " + dispatchName);
            return;
        }

        try {
            Constructor constructor = dispatchClass.getConstructor();
            ServerDocumentProcessor processor = (ServerDocumentProcessor) constructor.newInstance();
            processor.processQuestion(question);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Document getXMLHubDocument(String serviceType) {
        Document document = DOMUtil.createNew();
        document.appendChild(document.createElement(serviceType.toString()));
        return document;
    }


}
