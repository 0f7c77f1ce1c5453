/*
 * Small AWT and Swing helpers: centring a window on the screen, opening a link in the desktop
 * browser, and loading images through ImageIO from bytes or a file.
 */
package name.quarovo.bart.util.gui;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;

/**
 * Pomocnicze operacje Swing.
 */
public class SwingUtil {

  /**
   * Centres the window on the screen.
   * @return the window
   */
  public static <T extends Window> T center(T window) {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // Uses the window's current size, so call it after the size is set or packed; returning the
    // window lets calls chain, as in center(frame).setVisible(true).
    window.setLocation((screen.width - window.getWidth()) / 2, (screen.height - window.getHeight()) / 2);
    return window;
  }

  public static void openBrowser(String url) {
    try {
      Desktop.getDesktop().browse(new URI(url));
    } catch (Exception e) {
      // Failures, including a malformed URI or a desktop without browse support, are printed
      // rather than thrown.
      System.err.println("Cannot open browser for " + url + ": " + e);
    }
  }

  /**
   * @return the fully loaded image
   */
  public static Image getImage(byte[] data) {
    try {
      return ImageIO.read(new ByteArrayInputStream(data));
    } catch (IOException e) {
      // I/O errors become unchecked, so callers need no try block.
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * @return the fully loaded image
   */
  public static Image getImage(File file) throws IOException {
    Image image = ImageIO.read(file);
    // ImageIO.read returns null when no reader recognises the file; turning that into an
    // IOException means this method never returns null.
    if (image == null) {
      throw new IOException("Not an image: " + file);
    }
    return image;
  }
}
