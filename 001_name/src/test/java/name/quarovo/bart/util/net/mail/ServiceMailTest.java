/*
 * Starts a GreenMail SMTP server on a free port and writes a scratch home whose properties send
 * mail there, then checks two kinds of mail to the service address. The first part creates
 * BartException objects and expects one report mail, then no mail for a second exception right
 * after it. The second part sends a console mail with the zipped configuration attached and reads
 * the zip back entry by entry. The received-message indexes follow that order, so the console mail
 * is the second message.
 */
package name.quarovo.bart.util.net.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.activation.FileDataSource;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import name.quarovo.bart.util.ScratchHome;
import name.quarovo.bart.util.conf.ZipAllConf;
import name.quarovo.bart.util.lang.BartException;

import org.junit.jupiter.api.Test;

/**
 * Mail to the service desk through GreenMail: a BartException with
 * exceptions.report.via.email=true, and the console's "send to service" with the zipped
 * configuration directory.
 */
public class ServiceMailTest {

  @Test
  void exceptionMailAndConfigurationZip() throws Exception {
    GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    greenMail.start();
    // The home directory returned here is the one whose Configuration.xml serves below as the
    // expected content of the zip entry.
    File home = ScratchHome.create("<MultiServer/>", "exceptions.report.via.email=true", "mail.smtp.host=127.0.0.1",
        "mail.smtp.port=" + greenMail.getSmtp().getPort(), "mail.from=multiserver@localhost",
        "mail.service.to=serwis@localhost");
    BartException.setAdditionalInformation("Operator: Nowak");
    // Constructing the exception is enough to send the mail, without throwing it; the text must
    // carry the information set above and a stack frame of this test class.
    new BartException("Błąd krytyczny");
    assertTrue(greenMail.waitForIncomingEmail(10000, 1));
    MimeMessage mail = greenMail.getReceivedMessages()[0];
    assertEquals("[BartException] #1", mail.getSubject());
    assertEquals("serwis@localhost", mail.getAllRecipients()[0].toString());
    String text = (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
    assertTrue(text.startsWith("Message: Błąd krytyczny"), text);
    assertTrue(text.contains("Operator: Nowak") && text.contains("at " + getClass().getName()), text);
    // at most one mail in ten minutes
    new BartException("Drugi błąd");
    // Waiting 1.5 s for a total of two messages must time out, because the second report falls
    // inside the limit.
    assertFalse(greenMail.waitForIncomingEmail(1500, 2));

    SMTPMailMessage consoleMail = ServiceMailMessage.createServiceMailMessage("Java Console", "Zawartość konsoli",
        "Wyslano z konsoli JAVA");
    File zip = ZipAllConf.prepareZipFile();
    consoleMail.addAttachment(new FileDataSource(zip));
    consoleMail.send();
    assertTrue(greenMail.waitForIncomingEmail(10000, 2));
    mail = greenMail.getReceivedMessages()[1];
    assertEquals("[Java Console] Zawartość konsoli", mail.getSubject());
    // Part 0 holds the text and part 1 the attachment.
    BodyPart attachment = ((MimeMultipart) mail.getContent()).getBodyPart(1);
    assertEquals(zip.getName(), attachment.getFileName());
    ZipInputStream in = new ZipInputStream(attachment.getInputStream());
    List<String> names = new ArrayList<String>();
    for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
      names.add(e.getName());
      if (e.getName().equals("Configuration.xml")) {
        // The configuration must arrive unchanged, compared as UTF-8 text.
        assertEquals(new String(Files.readAllBytes(new File(home, "Configuration.xml").toPath()), "UTF-8"),
            new String(in.readAllBytes(), "UTF-8"));
      }
    }
    assertTrue(names.contains("Configuration.xml") && names.contains("local.properties"), names.toString());
    greenMail.stop();
  }
}
