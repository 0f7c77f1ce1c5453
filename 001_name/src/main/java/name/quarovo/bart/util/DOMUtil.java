/*
 * Builds, parses, serialises and walks JAXP DOM trees. Every parsed or new document comes from
 * newBuilder, so all trees are namespace-aware and fully expanded. All output goes through the
 * private transform in UTF-8, and only printDOM indents it. Failures are printed and become null,
 * an empty string or a skipped write, except in createNew, which throws. Child lookups look only
 * at direct children and skip text, comments and other non-element nodes.
 */
package name.quarovo.bart.util;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Narzedzia do pracy z drzewem DOM (JAXP).
 */
public class DOMUtil {

  /**
   * @return a namespace-aware document builder whose documents are built in full at parse time, so
   *         that threads reading one document do not expand its nodes at the same time
   */
  public static DocumentBuilder newBuilder() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // This is a parser-specific feature; a factory that does not support it makes setFeature
    // throw, and newBuilder then throws too.
    factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
    return factory.newDocumentBuilder();
  }

  /**
   * @return parsed document or null on failure
   */
  public static Document parse(File file) {
    try {
      return newBuilder().parse(file);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static Document createNew() {
    try {
      return newBuilder().newDocument();
    } catch (Exception e) {
      // Unlike parse, this does not swallow the failure, so callers never receive a null document.
      throw new IllegalStateException(e);
    }
  }

  private static void transform(Node node, Result result, boolean indent) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    if (indent) {
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // Sets two spaces per nesting level through the extension property that the JDK's built-in
      // transformer reads.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    }
    transformer.transform(new DOMSource(node), result);
  }

  public static void writeXmlToFile(File file, Document document) {
    try {
      // The error is only printed, so the caller cannot tell a failed write from a successful one.
      transform(document, new StreamResult(file), false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * @return the node as one line of XML
   */
  public static String toString(Node node) {
    StringWriter sw = new StringWriter();
    try {
      transform(node, new StreamResult(sw), false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Returns whatever was written before any failure, which may be empty.
    return sw.toString();
  }

  /**
   * @return the node as indented XML
   */
  public static String printDOM(Node node) {
    StringWriter sw = new StringWriter();
    try {
      transform(node, new StreamResult(sw), true);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return sw.toString();
  }

  /**
   * @return first direct child element of that tag, or null
   */
  public static Element getChildElement(Element parent, String tagName) {
    // Returns the first match in document order and ignores later siblings with the same tag;
    // getTagName gives the qualified name, so the comparison is case-sensitive and includes any
    // prefix.
    for (Element e : getChildElements(parent)) {
      if (e.getTagName().equals(tagName)) {
        return e;
      }
    }
    return null;
  }

  public static List<Element> getChildElements(Element parent) {
    List<Element> retVal = new ArrayList<Element>();
    // Walking the sibling chain keeps the result to direct children, whereas getElementsByTagName
    // would also return deeper descendants.
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        retVal.add((Element) node);
      }
    }
    return retVal;
  }

  public static List<Element> getChildElements(Element parent, String tagName) {
    List<Element> retVal = new ArrayList<Element>();
    for (Element e : getChildElements(parent)) {
      if (e.getTagName().equals(tagName)) {
        retVal.add(e);
      }
    }
    return retVal;
  }
}
