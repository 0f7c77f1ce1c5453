/*
 * Registers the ARH passport reader through its main and starts it with BPDriver and the socket
 * broker. The reader takes the document's MRZ lines from a file named by the pr.document system
 * property. Writing that file stands for putting a document on the reader. The test then checks
 * the ArhReaderDocumentDetected event fields, the console print and the DocumentScanned line on
 * the socket. Finally "-ARH" removes the reader's configuration again.
 */
package name.quarovo.bart.hardware.bpdriver.id.arh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.util.conf.Configuration;

import org.junit.jupiter.api.Test;

/**
 * The passport reader, configured by its main and started by BPDriver,
 * with the SDK stand-in reading an ID card's MRZ from the document file; the event, console and
 * socket brokers pass the document on.
 */
class ArhCrd121Test {

	@Test
	void documentOnTheReader() throws Exception {
		File home = TestHome.create("<Broker type=\"SocketServer\" active=\"true\"/>");
		File document = new File(home, "document.mrz");
		// The property is set before main and BPDriver start the reader, so the reader is given
		// the file's path.
		System.setProperty("pr.document", document.getPath());
		ArhCrd121.main(new String[] { "+ARH" });
		EventLog events = new EventLog(true);
		new BPDriver().startServerService();
		TestHome.Client client = new TestHome.Client();
		// The file is written only after the socket client is connected, so the DocumentScanned
		// line is sent while the client is listening.
		Files.write(document.toPath(), ("I<UTOD231458907<<<<<<<<<<<<<<<\n" + "7408122F1204159UTO<<<<<<<<<<<6\n"
				+ "ERIKSSON<<ANNA<MARIA<<<<<<<<<<\n").getBytes("US-ASCII"));
		ArhReaderDocumentDetected doc = events.await(ArhReaderDocumentDetected.class);
		assertEquals("D23145890", doc.getSerialNumber());
		assertEquals("ERIKSSON ANNA MARIA", doc.getLastName() + " " + doc.getFirstName() + " " + doc.getMiddleName());
		// The birth date is formatted in the JVM's default time zone to compare it as a calendar
		// date.
		assertEquals("1974-08-12", new java.text.SimpleDateFormat("yyyy-MM-dd").format(doc.getBirthDateAsDate()));
		assertEquals("UTO F 1204159", doc.getNationality() + " " + doc.getSex() + " " + doc.getExpdate());
		assertTrue(events.printed("ANNA,MARIA,ERIKSSON"));
		// The socket line carries the serial number, the names joined by commas and the birth date
		// as six digits, separated by "|".
		assertTrue(client.awaitLine(" ARH DocumentScanned ", 5000).endsWith(" ARH DocumentScanned D23145890|ERIKSSON,ANNA,MARIA|740812"));

		ArhCrd121.main(new String[] { "-ARH" });
		// After "-ARH", no CONFIG_KEY element is left under BPDriver.
		assertEquals(0, Configuration.getInstance().getElement("BPDriver").getElementsByTagName(ArhCrd121.CONFIG_KEY).getLength());
	}
}
