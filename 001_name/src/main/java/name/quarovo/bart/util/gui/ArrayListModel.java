package name.quarovo.bart.util.gui;

import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Read-only Swing list model over a fixed array. The List constructor snapshots the list via
 * toArray, while the array constructor keeps the caller's array; later changes to it appear
 * without firing any events.
 */
public class ArrayListModel extends AbstractListModel{
    private final Object[] objects;
    
    public ArrayListModel(Object[] objects) {
        this.objects = objects;
    }
    
    public ArrayListModel(List list) {
        objects = list.toArray();
    }        

    @Override
    public int getSize() {
        return objects.length;
    }

    @Override
    public Object getElementAt(int index) {
        return objects[index];
    }
}
