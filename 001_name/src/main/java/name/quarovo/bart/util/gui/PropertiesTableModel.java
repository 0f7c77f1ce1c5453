package name.quarovo.bart.util.gui;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

/**
 * Tee table model wykorzystuje wewnetrznie wlasna liste kluczy, zeby zachowywal kolejnosc wsadu
 */
public class PropertiesTableModel extends AbstractTableModel {
   //
   //przekazanie bez tworzenia collekcji
   public PropertiesTableModel(Properties properties) {
      // Rows follow the order the Properties enumerates its keys at construction; keys added to
      // the Properties directly later get no row.
      this.properties=properties;
      //
      Enumeration e=properties.keys();
      while(e.hasMoreElements()) {
         keys.add(e.nextElement());
      }
   }
   private Properties properties=null;
   public Properties getProperties() {
      return properties;
   }
   //
   private List<Object> keys=new ArrayList<Object>();
   //
   public int getColumnCount() {
      return 2;
   }
   public int getRowCount() {
      return keys.size();
   }
   public String getColumnName(int column) {
      switch (column) {
         case 0:return "Nazwa";
         case 1:return "Wartość";
         default:
            throw new IllegalStateException("Kolumna nie moze byc inna niz 0 lub 1");
      }
   }
   public boolean isCellEditable(int row,int column) {
      //dowolna komorka edytowalna
      switch (column) {
         case 0:
         case 1:
            return true;
         default:
            throw new IllegalStateException("Kolumna nie moze byc inna niz 0 lub 1");
      }
   }
   //
   public void setValueAt(Object value,int row, int column) {
      switch (column) {
         case 0: {
            //klucz sie zmienil, ale wartosc pozostala taka sama
            if(properties.get(value)!=null && !value.equals(keys.get(row))) {
               //juz istnieje
               throw new IllegalArgumentException("Klucz już istnieje !!!");
            }
            //
            {
               //tracimy wartosc klucza, zachowajmy ja
               Object oldKey=keys.remove(row);
               Object oldValue=properties.get(oldKey);
               //
               {
                  //usuwanie
                  properties.remove(oldKey);                  
               }
               {
                  //dolaczamy nowy klucz
                  keys.add(row,value);
                  properties.put(value,oldValue);
               }
            }
            break;
         }
         case 1: {
            //wartosc sie zmienila, a klucz pozostal taki sam
            properties.put(keys.get(row),value);
            break;
         }
         default:
            throw new IllegalStateException("Kolumna nie moze byc inna niz 0 lub 1");
      }
   }
   /** Returns value for cell. Works in constant time.
    */
   public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
         case 0:
            // Constant time: list index plus a hash lookup.
            return keys.get(rowIndex);
         case 1:
            return properties.get(keys.get(rowIndex));
         default:
            throw new IllegalStateException("Kolumna nie moze byc inna niz 0 lub 1");
      }
   }
   /** <ul>
    *   <li>new key appended to the end of the key list
    *   <li>rows inserted event fired (listener notified)
    *  </ul>
    */
   public void add(String key,String value) {
      //
      //dodanie elementu zawsze na koniec kolekcji bedacej narzedziem
      Object prev=properties.put(key,value);
      // For an existing key the value is replaced, but no row is added and no event is fired.
      if(prev==null) {
         //nie bylo wczesniej, teraz jest na koniec
         keys.add(key);
         fireTableRowsInserted(keys.size()-1,keys.size()-1);
      }
   }
   //
   public void delete(Object key) {
      //
      keys.remove(key);
      properties.remove(key);
      this.fireTableDataChanged();
   }

}
