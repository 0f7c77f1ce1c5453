/*
 * Holds the platform's main XML configuration as one in-memory DOM document, built lazily by
 * getInstance. The first build copies the bundled Configuration.xml template into the
 * configuration directory when no file exists there, then parses that file. Readers query the
 * document by XPath through xPathEvaluation, for which getClassProperty builds paths, or walk
 * top-level sections with getElement, which creates a missing section on demand. Changes stay in
 * memory until saveConfiguration writes the whole document back to the same file, and reInit drops
 * the in-memory copy by parsing the file again.
 */
package name.quarovo.bart.util.conf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/** Glowna konfiguracja subsystemu.
 * 
 * Klasa przypomina {@link java.util.prefs.Preferences}, jednak rozszerzona o obsługę klas.
 * Plik konfiguracyjny tworzony jest z szablonu Configuration.xml.
 * Lokalizacja pliku konfiguracyjnego jest ustalana przez {@link ConfigurationDirectory}.
 * 
 */
@SuppressWarnings("unchecked")
public class Configuration {
  private Document configuration;

  public static void main(String[] argv) throws Exception {
    Configuration.getInstance();
    System.out.println("Creating Configuration - ok.");
  }

  /**
   * Copies the template byte by byte, and the outer finally closes the resource stream even when
   * opening the output file fails. Calling ConfigurationDirectory first triggers its static
   * initialiser, which creates the directory if it is missing, so the output file can be opened.
   */
  private void createDefaultConfiguration() throws IOException {
    File confDir = ConfigurationDirectory.getConfigurationDirectory();

    InputStream confStream = getClass().getResourceAsStream("Configuration.xml");
    try {
      FileOutputStream fos = new FileOutputStream(new File(confDir, "Configuration.xml"));
      try {
        for (int b; (b = confStream.read()) != -1;) {
          fos.write(b);
        }
      } finally {
        fos.close();
      }
    } finally {
      confStream.close();
    }
  }

  /**
   * The file must exist before DOMUtil.parse reads it. An IOException while copying and a null
   * result from the parse both end in a BartException logged at SEVERE.
   */
  private Configuration() throws BartException {
    try {
      if (!ConfigurationDirectory.getConfigurationFile().exists())
        createDefaultConfiguration();
    } catch (IOException e) {
      throw new BartException("Can't initialize configuration", e, logger, Level.SEVERE);
    }
    configuration = DOMUtil.parse(ConfigurationDirectory.getConfigurationFile());

    if (configuration == null)
      throw new BartException("Can't initialize configuration", logger, Level.SEVERE);
  }

  public void saveConfiguration() {
    DOMUtil.writeXmlToFile(ConfigurationDirectory.getConfigurationFile(), configuration);
  }

  private static Configuration instance = null;

  /**
   * The first call pays for file creation and parsing, and later calls return the same object
   * until reInit replaces it.
   */
  public static Configuration getInstance() throws BartException {
    if (instance == null)
      instance = new Configuration();
    return instance;
  }

  /**
   * Replaces the instance unconditionally, so unsaved DOM changes in the old instance are lost,
   * and code still holding the old reference keeps working on the old document.
   */
  public static void reInit() throws BartException {
    instance = new Configuration();
  }

  private XPath xPath = null;

  /**
   * Evaluates the expression as a string against the whole document, building the XPath object
   * once and reusing it. A malformed expression gives null, while a path that matches nothing
   * gives the empty string under XPath string conversion.
   */
  public String xPathEvaluation(String expression) {
    if (xPath == null) {
      XPathFactory factory = XPathFactory.newInstance();
      xPath = factory.newXPath();
    }
    try {
      return xPath.evaluate(expression, configuration);
    } catch (XPathExpressionException e) {
      return null;
    }
  }

  /**
   * Searches only the direct children of the root. When the name is absent, a new empty element is
   * appended to the in-memory document, so even a read changes what saveConfiguration would write.
   */
  public Element getElement(String name) {
    Element retVal = configuration.getDocumentElement();
    retVal = DOMUtil.getChildElement(retVal, name);
    if (retVal != null)
      return retVal;
    else
      return (Element) configuration.getDocumentElement().appendChild(configuration.createElement(name));
  }

  public Element createElement(String name) {
    return configuration.createElement(name);
  }

  public Text createTextNode(String name) {
    return configuration.createTextNode(name);
  }

  public String getClassProperty(Class cl, String param, String key) {
    return xPathEvaluation("/configuration/ClassProperty/" + cl.getName() + "/" + param + "/@" + key);
  }

  /**
   * Falls back to defaultValue on null, which means a bad expression, or on blank text, which
   * includes the empty string returned for a missing attribute.
   */
  public String getClassProperty(Class cl, String param, String key, String defaultValue) {
    String retVal = xPathEvaluation("/configuration/ClassProperty/" + cl.getName() + "/" + param + "/@" + key);
    if (retVal == null || retVal.trim().isEmpty())
      retVal = defaultValue;
    return retVal;

  }

  /**
   * Takes the first LegacyRegistry child whose key attribute matches, and the element name picks
   * the result type. String returns val unchanged, Integer parses it and throws
   * NumberFormatException on non-numeric text, and any other name returns null without checking
   * later children.
   */
  public Object getLegacy(String key) {
    List<Element> childElements = DOMUtil.getChildElements(getElement("LegacyRegistry"));
    for (Element e : childElements)
      if (e.getAttribute("key").equals(key)) {
        if (e.getNodeName().equals("String"))
          return e.getAttribute("val");
        if (e.getNodeName().equals("Integer"))
          return Integer.parseInt(e.getAttribute("val"));
        return null;
      }
    return null;
  }

  private static Logger logger = Logger.getLogger(Configuration.class.getName());

}
