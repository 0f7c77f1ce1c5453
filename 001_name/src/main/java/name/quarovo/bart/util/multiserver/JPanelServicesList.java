/*
 * Swing panel that shows the child elements of the MultiServer configuration element as a table,
 * one row per service. The table model reads the elements themselves, not copies, so ticking load
 * sets that element's attribute straight away. The Save button then asks the shared Configuration
 * instance to save. Only the load column can be edited; the other columns show the service's tag
 * name and its class and description attributes.
 */
package name.quarovo.bart.util.multiserver;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.gui.SwingUtil;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;

/**
 * Lista uslug MultiServera z konfiguracji: usluga, load, klasa, opis. Przelaczenie load i zapis
 * dzialaja jak "MultiServer enable|disable".
 */
public class JPanelServicesList extends JPanel {

  private final List<Element> services;

  public JPanelServicesList() throws BartException {
    super(new BorderLayout());
    final Configuration configuration = Configuration.getInstance();
    // The children are gathered once, when the panel is built, so the table never changes its
    // number of rows afterwards.
    services = DOMUtil.getChildElements(configuration.getElement("MultiServer"));
    final ServicesTableModel model = new ServicesTableModel();
    add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton saveButton = new JButton("Zapisz");
    saveButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        configuration.saveConfiguration();
        System.out.println("MultiServer services saved.");
      }
    });
    buttons.add(saveButton);
    add(buttons, BorderLayout.SOUTH);
  }

  private class ServicesTableModel extends AbstractTableModel {

    private final String[] columns = { "Us\u0142uga", "load", "class", "description" };

    public int getRowCount() {
      return services.size();
    }

    public int getColumnCount() {
      return columns.length;
    }

    @Override
    public String getColumnName(int column) {
      return columns[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
      // Declaring Boolean for column 1 makes JTable draw and edit that column as a check box.
      return column == 1 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      // Only load is editable, and setValueAt relies on this because it always writes the load
      // attribute, whatever column it is given.
      return column == 1;
    }

    public Object getValueAt(int row, int column) {
      Element service = services.get(row);
      switch (column) {
      case 0:
        return service.getNodeName();
      case 1:
        // Only "true", in any letter case, counts as on; a missing or any other value shows as
        // unticked.
        return Boolean.valueOf(service.getAttribute("load").equalsIgnoreCase(Boolean.TRUE.toString()));
      case 2:
        return service.getAttribute("class");
      default:
        return service.getAttribute("description");
      }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
      // The check box supplies a Boolean, so the attribute becomes "true" or "false".
      services.get(row).setAttribute("load", value.toString());
      fireTableCellUpdated(row, column);
    }
  }

  /**
   * Shows the list in its own window; closing it does not end the program.
   */
  public static void main(String[] args) throws BartException {
    JFrame frame = new JFrame("MultiServer");
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.getContentPane().add(new JPanelServicesList());
    frame.setSize(700, 300);
    // center uses the size set just above, so the order of these calls matters.
    SwingUtil.center(frame).setVisible(true);
  }
}
