package name.quarovo.bart.util.gui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Renderer i editor komorki
 * wyposazony jest w kolekcje rozwijanych komorek
 */
public class DateChooserColumn implements TableCellRenderer {
   //zeby nie tworzyc nowego comboboksa przy kazdym renderowaniu
   //jak bys go nie nie rendowal podmieniasz po prostu wartosc a nie tworzysz nowa
  private final JComboBox renderCombo;

    /**
     * getEnumConstants returns null unless the column class is an enum, so this constructor is
     * meant only for enum columns.
     */
    public DateChooserColumn(JTable table, int column) {
      this(table,column,
            table.getModel().
            getColumnClass(column).getEnumConstants());
    }

    public DateChooserColumn(JTable table, int column,Object[] consts) {
        renderCombo = new JComboBox(new DefaultComboBoxModel(consts));
        TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn(column).setCellRenderer(this);
        // The editor has a separate combo and model, so a cell being edited does not disturb the
        // combo used for rendering.
        JComboBox editCombo=new JComboBox(new DefaultComboBoxModel(consts));
        //redaktorem kolumny ma byc editcombo
        columnModel.getColumn(column).setCellEditor(new DefaultCellEditor(editCombo));
    }
    public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {

      // The same combo instance paints all cells, so colors must be set for both the selected and
      // the unselected case.
      if (isSelected) {
            renderCombo.setForeground(table.getSelectionForeground());
            renderCombo.setBackground(table.getSelectionBackground());
        } else {
            renderCombo.setForeground(table.getForeground());
            renderCombo.setBackground(table.getBackground());
        }
        // The selection is swapped per cell on the shared combo.
        renderCombo.setSelectedItem(value);
        return renderCombo;
    }
}
