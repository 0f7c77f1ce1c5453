/*
 * Starts one thread per child element of the JarAutoRun configuration section. Each element's tag
 * name goes to TopProgramThread and also names the thread. Logging is configured first, all
 * threads share one ThreadGroup, and a failure while reading the configuration is printed rather
 * than propagated.
 */
package name.quarovo.bart.util.conf;

import java.util.List;
import java.util.logging.Logger;

import name.quarovo.bart.util.DOMUtil;

import org.w3c.dom.Element;

/** Loader programów wymienionych w sekcji JarAutoRun konfiguracji.
 * 
 */
public class JarAutoRun {
  public static void main(String[] args) {
    BartLogger.configure();
    System.out.println("JarAutoRun loader...");
    try {
      ThreadGroup threadGroup = new ThreadGroup(JarAutoRun.class.getSimpleName());
      Element startPoints = Configuration.getInstance().getElement("JarAutoRun");
      List<Element> startPointList = DOMUtil.getChildElements(startPoints);
      for (int i = 0; i < startPointList.size(); i++) {
        new Thread(threadGroup, new TopProgramThread(startPointList.get(i).getTagName()),
                startPointList.get(i).getTagName()).start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private static Logger logger = Logger.getLogger(JarAutoRun.class.getName());

}
