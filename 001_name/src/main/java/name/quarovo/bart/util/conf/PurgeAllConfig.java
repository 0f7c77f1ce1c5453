package name.quarovo.bart.util.conf;

import java.io.IOException;

import javax.swing.JOptionPane;

import name.quarovo.bart.util.file.FileToolbox;

/** Uninstalacja systemu.
 * 
 * Ta klasa usuwa cały katalog konfiguracyjny łącznie z bazami danych,
 * a następnie tworzy go ponownie z ustawieniami domyślnymi.
 *
 */
public class PurgeAllConfig {

  public static void main(String[] args) throws Exception {
    // Any argument skips the confirmation, for unattended use.
    if (args.length > 0) {
      purgeAllConfig();
      return;
    }
    int answer = JOptionPane.showConfirmDialog(null, "Really delete all configuration?");
    // Only YES purges; NO, CANCEL and closing the dialog do nothing.
    if (answer == JOptionPane.YES_OPTION)
      try {
        purgeAllConfig();
      } catch (Exception e) {
        JOptionPane.showMessageDialog(null, e);
      }
  }

  public static void purgeAllConfig() throws IOException {
    // init is called explicitly because the static initializer has already run. Configuration.xml
    // returns only when a Configuration is next constructed.
    FileToolbox.purge(ConfigurationDirectory.getConfigurationDirectory());
    ConfigurationDirectory.init();
  }
}
