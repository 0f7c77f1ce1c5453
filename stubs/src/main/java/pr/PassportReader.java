package pr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Stands in for the passport reader SDK's PassportReader (the vendor's binding over its native
 * libraries jgx and jpr, which the build makes empty in stubs/target/native), with only the
 * members ArhCrd121 calls. The document lying on the reader is a text file holding its MRZ lines,
 * named by the setting -Dpr.document=FILE: a document lies there while the file exists.
 */
public class PassportReader {

	/** TestDocument: a document lies still on the reader, ready to be captured. */
	static final int DOCUMENT_PRESENT = 4;

	private boolean deviceOpen = false;
	private List<String> captured;

	public boolean IsValid() {
		return true;
	}

	public void UseDevice(int device, int mode) {
		System.out.println("PassportReader: device " + device + " in use, document " + document());
		deviceOpen = true;
	}

	public void SetProperty(String name, int value) {
	}

	public boolean IsCalibrated() {
		return deviceOpen;
	}

	public int TestDocument() {
		return deviceOpen && document().isFile() ? DOCUMENT_PRESENT : 0;
	}

	public void Capture() {
		try {
			captured = Files.readAllLines(document().toPath());
		} catch (IOException e) {
			captured = null;
		}
	}

	public prDoc GetMrz(int page, int light, int type) {
		return new prDoc(captured);
	}

	public void CloseDevice() {
		deviceOpen = false;
	}

	private static File document() {
		return new File(System.getProperty("pr.document", "document.mrz"));
	}
}
