/*
 * Checks ImagePanel sizing. A panel built from an image file takes the image's size as both its
 * preferred and its current size, while a panel set to fit the image keeps its own 640 by 480
 * preferred size. A missing file surfaces as an IOException from the constructor.
 */
package name.quarovo.bart.util.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** ImagePanel's sizing, which runs without a screen. */
public class ImagePanelTest {

  @Test
  void panelTakesTheImageSizeUnlessFitted() throws Exception {
    File dir = Files.createTempDirectory("img").toFile();
    File bmp = new File(dir, "TEST.BMP");
    // A 160 by 90 BMP is written to disk so that the file constructor can load it.
    ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "bmp", bmp);
    ImagePanel panel = new ImagePanel(bmp);
    assertEquals(new Dimension(160, 90), panel.getPreferredSize());
    assertEquals(new Dimension(160, 90), panel.getSize());

    ImagePanel fitted = new ImagePanel();
    fitted.setFitImageToSize(true);
    fitted.setImage(ImageIO.read(bmp));
    // Fitting leaves the preferred size at 640 by 480 instead of the image's 160 by 90.
    assertEquals(new Dimension(640, 480), fitted.getPreferredSize());
    try {
      new ImagePanel(new File(dir, "brak.bmp"));
      fail("no such image");
    } catch (IOException expected) {
    }
  }
}
