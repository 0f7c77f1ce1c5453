/*
 * Takes persistence.properties from its defaults to an edited file, then checks that
 * PurgeAllConfig restores everything. PersistenceConf serves built-in defaults until a file is
 * stored, and PropertiesTableModel edits a copy that storeProperties writes back. The purge then
 * deletes the configuration and the sample database, and the defaults return, including the
 * local.properties values.
 */
package name.quarovo.bart.util.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Properties;

import name.quarovo.bart.util.ScratchHome;
import name.quarovo.bart.util.gui.PropertiesTableModel;

import org.junit.jupiter.api.Test;

/**
 * persistence.properties as PersistenceConf writes it and PersistenceConfDialog's table edits it,
 * then PurgeAllConfig without its confirmation.
 */
public class ConfToolsTest {

  @Test
  void persistenceEditedThenEverythingPurged() throws Exception {
    File home = ScratchHome.create("<MultiServer/>", "mail.from=ktos@localhost");
    File persistence = new File(home, "persistence.properties");
    // No file exists yet, so getProperties below returns the built-in defaults.
    assertFalse(persistence.exists());
    Properties defaults = PersistenceConf.getProperties();
    // The default URL points the H2 database at db/ttsystem inside the home.
    assertEquals("jdbc:h2:" + new File(home, "db") + "/ttsystem", defaults.getProperty("hibernate.connection.url"));
    assertEquals("25", defaults.getProperty("hibernate.c3p0.max_size"));
    // The sample database counts as present only once db/ttsystem.mv.db exists, and that file is
    // made further down.
    assertFalse(PersistenceConf.localSampleDatabaseExists());

    // the dialog's Dodaj, a key renamed and a value edited in the table, Usuń on a row, Zapisz
    PropertiesTableModel table = new PropertiesTableModel(PersistenceConf.getProperties());
    int rows = table.getRowCount();
    table.add("new key", "Popraw tę wartość");
    // The added row sits at index rows, so this renames its key, and "new key" is no longer there
    // when saved.
    table.setValueAt("hibernate.default_schema", rows, 0);
    table.setValueAt("KASA", rows, 1);
    table.delete("hibernate.dialect");
    PersistenceConf.storeProperties(table.getProperties());
    Properties saved = PersistenceConf.getProperties();
    assertEquals("KASA", saved.getProperty("hibernate.default_schema"));
    assertNull(saved.getProperty("new key"));
    assertNull(saved.getProperty("hibernate.dialect"));
    // One row is added and one is deleted, so the count equals the original row count.
    assertEquals(rows, saved.size());

    new File(home, "db").mkdir();
    new File(home, "db/ttsystem.mv.db").createNewFile();
    assertTrue(PersistenceConf.localSampleDatabaseExists());
    // The tak argument runs the purge without asking for confirmation.
    PurgeAllConfig.main(new String[] { "tak" });
    assertFalse(new File(home, "Configuration.xml").exists());
    assertFalse(PersistenceConf.localSampleDatabaseExists());
    // The log directory survives the purge.
    assertTrue(new File(home, "log").isDirectory());
    assertEquals(defaults, PersistenceConf.getProperties());
    // mail.from reverts from the ktos@localhost that ScratchHome.create wrote to the default, so
    // local.properties is reset as well.
    assertEquals("multiserver@localhost", LocalMachineConf.getProperties().getProperty("mail.from"));
  }
}
