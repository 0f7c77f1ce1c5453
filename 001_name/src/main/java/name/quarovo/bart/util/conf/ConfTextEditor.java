/*
 * Dialog for editing the configuration file as raw text. The constructor loads the file as UTF-8
 * into a text area. Save hands the text to save, which writes it back only if it parses as XML and
 * then makes Configuration reload; the dialog closes only when that succeeds. On any failure the
 * dialog stays open and shows the message, so unsaved edits are kept.
 */
package name.quarovo.bart.util.conf;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Edytor tekstowy pliku Configuration.xml. Zapisuje tylko tekst, ktory jest poprawnym XML, i
 * wczytuje konfiguracje ponownie.
 */
public class ConfTextEditor extends JDialog {

  private final JTextArea textArea = new JTextArea();

  public ConfTextEditor(Frame owner, boolean modal) {
    super(owner, "Configuration.xml", modal);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    JButton saveButton = new JButton("Zapisz");
    JButton closeButton = new JButton("Zamknij");
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(saveButton);
    buttons.add(closeButton);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    try {
      // If the read fails, the error is shown and the area is left empty. Saving empty text then
      // fails the XML check, so the file is not overwritten with nothing.
      textArea.setText(new String(Files.readAllBytes(ConfigurationDirectory.getConfigurationFile().toPath()), "UTF-8"));
      // Puts the caret, and so the view, at the top of the loaded text.
      textArea.setCaretPosition(0);
    } catch (IOException e) {
      textArea.setText("");
      JOptionPane.showMessageDialog(owner, e);
    }
    saveButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        try {
          save(textArea.getText());
          dispose();
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(ConfTextEditor.this, "Nie zapisano: " + ex.getMessage());
        }
      }
    });
    closeButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
  }

  /**
   * Writes the text to Configuration.xml and reloads the configuration, only when the text parses.
   */
  static void save(String text) throws Exception {
    // The text is encoded once, so the bytes that pass the check are exactly the bytes written.
    byte[] bytes = text.getBytes("UTF-8");
    // The parsed document is thrown away; this only checks that the text is well-formed, and a
    // throw here stops save before the file is opened. This builder is not namespace-aware, unlike
    // the one from DOMUtil.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    File file = ConfigurationDirectory.getConfigurationFile();
    FileOutputStream fos = new FileOutputStream(file);
    try {
      fos.write(bytes);
    } finally {
      fos.close();
    }
    // The reload runs only after the stream is closed, so it sees the new content; if writing
    // throws, no reload happens.
    Configuration.reInit();
  }
}
