/*
 * Composes a multipart e-mail with javax.mail. The constructor sets sender, recipients, subject
 * and a UTF-8 text part; addAttachment appends more parts; send puts the collected parts into the
 * message and hands it to Transport. Parts keep the order in which they were added, with the text
 * first.
 */
package name.quarovo.bart.util.net.mail;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Wiadomosc e-mail wysylana przez SMTP (javax.mail), z zalacznikami.
 */
public class SMTPMailMessage {

  private final MimeMessage message;
  private final Multipart multipart = new MimeMultipart();

  /**
   * @param settings mail.smtp.host, mail.smtp.port and the other javax.mail session properties
   */
  public SMTPMailMessage(Properties settings, String from, String to, String subject, String body)
      throws MessagingException {
    message = new MimeMessage(Session.getInstance(settings));
    message.setFrom(new InternetAddress(from));
    // InternetAddress.parse accepts a comma-separated list, so to may name several recipients.
    message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(to));
    message.setSubject(subject, "UTF-8");
    MimeBodyPart text = new MimeBodyPart();
    text.setText(body, "UTF-8");
    multipart.addBodyPart(text);
  }

  public void addAttachment(DataSource dataSource) throws MessagingException {
    MimeBodyPart part = new MimeBodyPart();
    part.setDataHandler(new DataHandler(dataSource));
    // The data source's name becomes the file name the recipient sees.
    part.setFileName(dataSource.getName());
    multipart.addBodyPart(part);
  }

  public void send() throws MessagingException {
    // The multipart is set only here, so every attachment added before send is included.
    message.setContent(multipart);
    Transport.send(message);
  }
}
