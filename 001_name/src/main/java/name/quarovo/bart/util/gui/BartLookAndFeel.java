/*
 * Maps the display names of installed Swing look-and-feels to their class names once, when the
 * class loads, and switches the UIManager by display name. Loading failures are logged at SEVERE
 * instead of being thrown to the caller.
 */
package name.quarovo.bart.util.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class BartLookAndFeel {
    private static Map<String,String> lookAndFeels = new HashMap<String,String>();
    
    static {
        UIManager.LookAndFeelInfo[] installedLookAndFeels = UIManager.getInstalledLookAndFeels();
        for (UIManager.LookAndFeelInfo lfi : installedLookAndFeels) {
            // When two installed entries share a display name, the later one's class wins.
            lookAndFeels.put(lfi.getName(), lfi.getClassName());
        }        
    }
    
    public static String[] getLookAndFeels(){
        // Names come back in HashMap order, which carries no meaning.
        return lookAndFeels.keySet().toArray(new String[lookAndFeels.size()]);
    }
    
    public static void setLookAndFeel(String name){
        String className= lookAndFeels.get(name);
        try {
            // This sets the look for components created from now on. Windows already built keep
            // theirs until their component trees are updated.
            UIManager.setLookAndFeel(className);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(BartLookAndFeel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(BartLookAndFeel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(BartLookAndFeel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(BartLookAndFeel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
