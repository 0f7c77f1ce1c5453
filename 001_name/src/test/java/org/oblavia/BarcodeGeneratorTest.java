/*
 * Drives BarcodeGenerator.main with an output path, a format name, the content and a height, then
 * decodes the written image with ZXing to check the format, text and height. A format name that
 * main does not know must leave no file and raise no exception.
 */
package org.oblavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.jupiter.api.Test;

public class BarcodeGeneratorTest {

	@Test
	void writesTheCodeThatReadsBack() throws Exception {
		File dir = Files.createTempDirectory("barcode").toFile();
		File jpg = new File(dir, "TEST.JPG");
		BarcodeGenerator.main(new String[] { jpg.getPath(), "CODE128", "200000000000123153288379", "200" });
		BufferedImage image = ImageIO.read(jpg);
		assertEquals(200, image.getHeight());
		// The image is turned into black and white before MultiFormatReader searches it for any
		// supported format, so the format is checked separately.
		Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))));
		assertEquals(BarcodeFormat.CODE_128, read.getBarcodeFormat());
		assertEquals("200000000000123153288379", read.getText());

		File unknown = new File(dir, "x.png");
		BarcodeGenerator.main(new String[] { unknown.getPath(), "CODE999", "1", "200" });
		assertFalse(unknown.exists());
	}
}
