/*
 * Builds and sends notices to a fixed service address. The SMTP settings and both addresses come
 * from LocalMachineConf, and the subject is prefixed with the source in brackets, so source "A"
 * and subject "error" give "[A] error".
 */
package name.quarovo.bart.util.net.mail;

import java.util.Properties;

import javax.mail.MessagingException;

import name.quarovo.bart.util.conf.LocalMachineConf;

/**
 * Poczta do serwisu: serwer i adresy z local.properties (mail.smtp.host, mail.smtp.port,
 * mail.from, mail.service.to).
 */
public class ServiceMailMessage {

  public static SMTPMailMessage createServiceMailMessage(String source, String subject, String body)
      throws MessagingException {
    Properties settings = LocalMachineConf.getProperties();
    return new SMTPMailMessage(settings, settings.getProperty("mail.from"),
        settings.getProperty("mail.service.to"), "[" + source + "] " + subject, body);
  }

  public static void sendServiceMail(String source, String subject, String body) throws MessagingException {
    createServiceMailMessage(source, subject, body).send();
  }
}
