/*
 * Runs as a one-shot command. It resolves the type argument against zxing's formats, encodes the
 * data at the requested height, and saves the result. Every failure, including missing arguments,
 * a bad height or data the format rejects, is printed, and no file is written.
 */
package org.oblavia;

import java.io.File;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

/**
 * Writes one barcode as an image file: main({file, type, data, height}), e.g.
 * {"code.jpg", "CODE128", "200000000000123153288379", "200"}. The type is a zxing format name with
 * or without underscores (CODE128, EAN13, QR_CODE), the height is in pixels, the width is the
 * narrowest the code allows, and the image format follows the file's extension (PNG without one).
 * The drawing is zxing's.
 */
public class BarcodeGenerator {
	public static void main(String[] args) {
		try {
			BarcodeFormat format = null;
			for (BarcodeFormat f : BarcodeFormat.values()) {
				// Ignoring underscores and case means "qrcode", "QR_CODE" and "Qr_Code" all select
				// QR_CODE.
				if (f.name().replace("_", "").equalsIgnoreCase(args[1].replace("_", ""))) {
					format = f;
				}
			}
			if (format == null) {
				throw new IllegalArgumentException("Unknown barcode type: " + args[1]);
			}
			// A width of 0 lets zxing use the narrowest width the data allows.
			BitMatrix matrix = new MultiFormatWriter().encode(args[2], format, 0, Integer.parseInt(args[3]));
			File file = new File(args[0]);
			String name = file.getName();
			// "code.JPG" gives the format "jpg"; a name with no dot gives "png".
			String imageFormat = name.lastIndexOf('.') == -1 ? "png" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			MatrixToImageWriter.writeToPath(matrix, imageFormat, file.toPath());
			System.out.println(format + " " + args[2] + " -> " + file.getAbsolutePath());
		} catch (Exception e) {
			System.err.println("Barcode not written: " + e);
		}
	}
}
