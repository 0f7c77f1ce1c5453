/*
 * Starts MultiServer in the background with its console window and drives it the way a user and
 * the control port would. The console takes over System.out and System.err, so the test waits for
 * its frame before sending commands, and SendCommand also swaps System.out briefly. Menu items are
 * found by their text in the frame's menu bar and clicked on the Swing event thread. The console
 * text is polled because output reaches it asynchronously.
 */
package name.quarovo.bart.util.multiserver;

import name.quarovo.bart.util.ScratchHome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import name.quarovo.bart.util.gui.BartConsole;

import org.junit.jupiter.api.Test;

/**
 * MultiServer with its console window (run under Xvfb): showConsole over 2006, output in the
 * window and in console.out.txt/console.err.txt, and the menu items that need no dialog.
 */
public class ConsoleTest {

  /**
   * Depth-first search for the first component of the given type whose menu text equals text, or
   * for any component of that type when text is null. A non-null text casts to JMenuItem, so it
   * works only with menu item types.
   */
  private static <T extends Component> T find(Component c, Class<T> type, String text) {
    if (type.isInstance(c) && (text == null || text.equals(((JMenuItem) c).getText()))) {
      return type.cast(c);
    }
    // A JMenu keeps its items in a popup, so they come from getMenuComponents rather than
    // getComponents; components that are not containers have no children.
    Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
        : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
    for (Component child : children) {
      T t = find(child, type, text);
      if (t != null) {
        return t;
      }
    }
    return null;
  }

  private static void click(final JFrame frame, final String item) throws Exception {
    // invokeAndWait runs the click on the event dispatch thread and returns only after the item's
    // action has run.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        find(frame.getJMenuBar(), JMenuItem.class, item).doClick();
      }
    });
  }

  /**
   * @return the console's text once it contains the expected text (or is empty when expected is
   *         ""), waiting up to 30 s
   */
  private static String text(JFrame frame, String expected) throws Exception {
    String text = "";
    // 300 tries of 100 ms make the 30 s limit. The last text is returned even when the expected
    // text never appeared, so that the caller's assertion fails.
    for (int i = 0; i < 300; i++) {
      text = find(frame.getContentPane(), JTextArea.class, null).getText();
      if (expected.length() == 0 ? text.length() == 0 : text.contains(expected)) {
        break;
      }
      Thread.sleep(100);
    }
    return text;
  }

  @Test
  public void consoleShowsAndWritesOutputAndMenuWorks() throws Exception {
    File home = ScratchHome.home("<configuration><Console gui=\"true\" visible=\"false\"/>"
        + "<MultiServer><BPDriver load=\"false\" class=\"x\" description=\"BPDriver service\"/></MultiServer></configuration>");
    MultiServer.runInBackground(true);
    // the console takes System.out over when it is made: wait for it before SendCommand swaps it
    for (int i = 0; i < 300 && BartConsole.getFrame() == null; i++) {
      Thread.sleep(100);
    }
    // Ping is sent every 200 ms, up to 100 times, until the control port on 2006 answers.
    for (int i = 0; i < 100 && !RecordingService.sendCommand("ping").contains("<pong/>"); i++) {
      Thread.sleep(200);
    }
    JFrame frame = BartConsole.getFrame();
    // visible="false" keeps the frame hidden until showConsole is sent.
    assertTrue(!frame.isVisible());
    RecordingService.sendCommand("showConsole");
    assertTrue(frame.isVisible());

    System.out.println("hello console");
    System.err.println("oops on err");
    // Both streams end up in the same text area.
    assertTrue(text(frame, "hello console").contains("hello console"));
    assertTrue(text(frame, "oops on err").contains("oops on err"));
    // Each stream is also copied to its own file in the home.
    assertTrue(new String(Files.readAllBytes(new File(home, "console.out.txt").toPath())).contains("hello console"));
    assertTrue(new String(Files.readAllBytes(new File(home, "console.err.txt").toPath())).contains("oops on err"));

    click(frame, "Czyść konsolę");
    assertEquals("", text(frame, ""));
    click(frame, "Informacja o systemie");
    // The Java home is printed after "(java.home):" on a line of its own.
    String javaHome = "(java.home):\n" + System.getProperty("java.home");
    assertTrue(text(frame, javaHome).contains(javaHome));
    click(frame, "Usługi MultiServera");
    JTable table = null;
    // The services window opens separately, so every 100 ms the frames are scanned for a visible
    // one titled MultiServer.
    for (int i = 0; i < 100 && table == null; i++) {
      Thread.sleep(100);
      for (Frame f : Frame.getFrames()) {
        if (f.isVisible() && f.getTitle().equals("MultiServer")) {
          table = find(f, JTable.class, null);
        }
      }
    }
    // Column 3 carries the service's description attribute.
    assertEquals("BPDriver service", table.getValueAt(0, 3));
    click(frame, "Ukryj konsolę");
    assertTrue(!frame.isVisible());
  }
}
