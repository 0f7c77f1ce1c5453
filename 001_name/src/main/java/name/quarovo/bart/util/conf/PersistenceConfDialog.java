/*
 * Modal Swing dialog for editing persistence.properties as a table whose first column holds the
 * property key. Each constructor first builds the widgets, then replaces the placeholder table
 * model with a PropertiesTableModel loaded from PersistenceConf.getProperties, so the file is read
 * once per dialog. Add and delete act only on that model, and nothing reaches disk until Save
 * passes the model's properties to PersistenceConf.storeProperties. Closing the window disposes it
 * without saving, and Help opens a web page in the system browser.
 */
package name.quarovo.bart.util.conf;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import name.quarovo.bart.util.gui.PropertiesTableModel;
import name.quarovo.bart.util.gui.SwingUtil;

public class PersistenceConfDialog extends JDialog {

  /**
   * Set by both constructors and used by every button handler.
   */
  PropertiesTableModel ptm;
  
  //Variables declaration
  private JButton jButtonAddProperty;
  private JButton jButtonDeleteProperty;
  private JButton jButtonHelp;
  private JButton jButtonSave;
  private JScrollPane jScrollPane;
  private JTable jTableProperties;
  private JToolBar jToolBar1;
  //End of variables declaration//GEN-END:variables

  /** Creates new form PersistenceConfDialog */
  public PersistenceConfDialog(java.awt.Frame parent) {
    super(parent);
    initComponents();
    // Must come after initComponents, which creates jTableProperties.
    ptm = new PropertiesTableModel(PersistenceConf.getProperties());
    jTableProperties.setModel(ptm);
  }

  /** Creates new form PersistenceConfDialog */
  public PersistenceConfDialog(java.awt.Dialog parent) {
    super(parent);
    initComponents();
    ptm = new PropertiesTableModel(PersistenceConf.getProperties());
    jTableProperties.setModel(ptm);
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    jScrollPane = new JScrollPane();
    jTableProperties = new JTable();
    jToolBar1 = new JToolBar();
    jButtonAddProperty = new JButton();
    jButtonDeleteProperty = new JButton();
    jButtonSave = new JButton();
    jButtonHelp = new JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Baza danych dla JPA - unit ExampleSoft");
    // Being modal, setVisible(true) blocks the caller until the dialog is closed.
    setModal(true);
    // A 4x4 placeholder with empty cells that the constructors replace, so it never shows at run
    // time.
    jTableProperties.setModel(new DefaultTableModel(
      new Object [][] {
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null}
      },
      new String [] {
        "Title 1", "Title 2", "Title 3", "Title 4"
      }
    ));
    jScrollPane.setViewportView(jTableProperties);

    getContentPane().add(jScrollPane, BorderLayout.CENTER);

    jToolBar1.setRollover(true);

    jButtonAddProperty.setText("Dodaj");
    // Non-focusable toolbar buttons leave keyboard focus in the table when clicked.
    jButtonAddProperty.setFocusable(false);
    jButtonAddProperty.setHorizontalTextPosition(SwingConstants.CENTER);
    jButtonAddProperty.setVerticalTextPosition(SwingConstants.BOTTOM);
    jButtonAddProperty.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonAddPropertyActionPerformed(evt);
      }
    });
    jToolBar1.add(jButtonAddProperty);

    jButtonDeleteProperty.setText("Usuń");
    jButtonDeleteProperty.setFocusable(false);
    jButtonDeleteProperty.setHorizontalTextPosition(SwingConstants.CENTER);
    jButtonDeleteProperty.setVerticalTextPosition(SwingConstants.BOTTOM);
    jButtonDeleteProperty.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonDeletePropertyActionPerformed(evt);
      }
    });
    jToolBar1.add(jButtonDeleteProperty);

    jButtonSave.setText("Zapisz");
    jButtonSave.setFocusable(false);
    jButtonSave.setHorizontalTextPosition(SwingConstants.CENTER);
    jButtonSave.setVerticalTextPosition(SwingConstants.BOTTOM);
    jButtonSave.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonSaveActionPerformed(evt);
      }
    });
    jToolBar1.add(jButtonSave);

    jButtonHelp.setText("Pomoc");
    jButtonHelp.setFocusable(false);
    jButtonHelp.setHorizontalTextPosition(SwingConstants.CENTER);
    jButtonHelp.setVerticalTextPosition(SwingConstants.BOTTOM);
    jButtonHelp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonHelpActionPerformed(evt);
      }
    });
    jToolBar1.add(jButtonHelp);

    getContentPane().add(jToolBar1, BorderLayout.PAGE_START);

    pack();
  }//GEN-END:initComponents

  private void jButtonAddPropertyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAddPropertyActionPerformed
    // Adds a placeholder row that the user is expected to rename and edit in the table.
    ptm.add("new key", "Popraw tę wartość");
  }//GEN-LAST:event_jButtonAddPropertyActionPerformed

  private void jButtonDeletePropertyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDeletePropertyActionPerformed
    // getSelectedRow gives -1 when no row is selected, and the handler then does nothing. Deletion
    // goes by the key read from column 0, not by row index.
    int r = jTableProperties.getSelectedRow();
    if (r==-1) return;
    Object key = ptm.getValueAt(r, 0);
    ptm.delete(key);
  }//GEN-LAST:event_jButtonDeletePropertyActionPerformed

  private void jButtonSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSaveActionPerformed
    // Writes the whole property set from the model over the file, and this is the only path from
    // the dialog to disk.
    PersistenceConf.storeProperties(ptm.getProperties());
  }//GEN-LAST:event_jButtonSaveActionPerformed

  private void jButtonHelpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonHelpActionPerformed
    SwingUtil.openBrowser("http://forum.example/viewtopic.php?f=16&t=104");
  }//GEN-LAST:event_jButtonHelpActionPerformed

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    // The cast picks the Frame constructor, because a bare null would match both constructors and
    // not compile.
    PersistenceConfDialog dialog = new PersistenceConfDialog((java.awt.Frame)null);
    dialog.setVisible(true);
  }
}
