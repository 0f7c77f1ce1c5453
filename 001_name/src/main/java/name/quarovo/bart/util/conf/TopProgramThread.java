/*
 * Runnable that starts a program listed under JarAutoRun. It finds the element when run executes
 * rather than when the object is built, so the configuration in force at that moment applies. Any
 * failure, including a missing element or class, is logged as severe and does not escape the
 * thread.
 */
package name.quarovo.bart.util.conf;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import name.quarovo.bart.util.DOMUtil;

/**
 * Runs the program named by the child of &lt;JarAutoRun&gt; with this tag:
 * <code>&lt;Tag class="main.Class" args="a b"/&gt;</code> calls <code>main.Class.main({"a", "b"})</code>.
 */
public class TopProgramThread implements Runnable {

  private final String tag;

  public TopProgramThread(String tag) {
    this.tag = tag;
  }

  public void run() {
    try {
      Element element = DOMUtil.getChildElement(Configuration.getInstance().getElement("JarAutoRun"), tag);
      String args = element.getAttribute("args").trim();
      System.out.println("JarAutoRun: " + tag + " -> " + element.getAttribute("class") + " " + args);
      Method main = Class.forName(element.getAttribute("class")).getMethod("main", String[].class);
      // The cast to Object passes the array as main's single argument instead of spreading it as
      // varargs. Blank args give an empty array rather than one empty string.
      main.invoke(null, (Object) (args.length() == 0 ? new String[0] : args.split("\\s+")));
    } catch (Exception e) {
      logger.log(Level.SEVERE, "JarAutoRun " + tag + " failed", e);
    }
  }

  private static Logger logger = Logger.getLogger(TopProgramThread.class.getName());
}
