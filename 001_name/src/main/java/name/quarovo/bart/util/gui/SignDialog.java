/*
 * Collects a PKCS#11 library file path, a smart card PIN and a slot number in a modal dialog. run
 * loads the last library path and slot index from a properties file in the configuration
 * directory. It then shows the dialog and blocks until Sign, Cancel or the window close disposes
 * it. Only if Sign was pressed are the path and slot written back. The PIN stays in the password
 * field and is never saved. Callers check the boolean from run, then read the values through the
 * three getters.
 */
package name.quarovo.bart.util.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import name.quarovo.bart.util.conf.ConfigurationDirectory;

public class SignDialog extends JDialog {
   //
   private static final String CONFIG_FILE_NAME =".smart_card_signer_applet.config";
   /**
    * Keys in the saved properties file; the slot is stored as the combo index written as decimal
    * text.
    */
   private static final String PKCS11_LIBRARY_FILE_NAME_KEY="last-PKCS11-file-name";
   private static final String PKCS11_LIBRARY_SLOT_NUMBER_KEY="last-PKCS11-slot-number";
   //
   private JButton mBrowseForLibraryFileButton = new JButton();
   private JTextField mLibraryFileNameTextField = new JTextField();
   private JLabel mChooseLibraryFileLabel = new JLabel();
   /**
    * Declared as JTextField so getSmartCardPINCode can call getText, which returns the typed PIN
    * as a plain String.
    */
   private JTextField mPINCodeTextField=new JPasswordField();
   private JLabel mEnterPINCodeLabel=new JLabel();
   private JLabel mSlotNumberLabel=new JLabel();
   private JButton mSignButton = new JButton();
   private JButton mCancelButton = new JButton();
   /**
    * Each entry's index equals its slot number, 0 to 3, and getSmartCardSlotNo returns that index.
    */
   private JComboBox mSlotCombo=new JComboBox(new String[] {"Slot 0","Slot 1","Slot 2","Slot 3"});

   /**
    * Only Sign sets this to true. Cancel and the window close button both leave it false, so run
    * skips saving.
    */
   private boolean mResult=false;

   public SignDialog() {
      init();
   }

   public SignDialog(Frame parent) {
      super(parent);
      init();
   }

   public boolean getResult() {
      return mResult;
   }

   private void init() {
      setModal(true);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      // With a null layout, each component is placed by the absolute bounds set below. These fit
      // the fixed 426 by 165 size, since resizing is turned off.
      getContentPane().setLayout(null);
      setSize(new Dimension(426, 165));
      setBackground(SystemColor.control);
      setTitle("Wybor biblioteki PKCS#11 oraz podanie kodu PIN do karty");
      setResizable(false);

      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dialogSize = getSize();
      // Centers on the screen by integer halving: on a 1920 by 1080 screen the 426 by 165 dialog
      // lands at 747, 457.
      int centerPosX = (screenSize.width - dialogSize.width) / 2;
      int centerPosY = (screenSize.height - dialogSize.height) / 2;
      setLocation(centerPosX,centerPosY);

      //
      mChooseLibraryFileLabel.setText("Wybierz plik z implementacja biblioteki PKCS#11 (.dll / .so):");
      mChooseLibraryFileLabel.setBounds(new Rectangle(10, 5, 400, 15));
      mChooseLibraryFileLabel.setFont(new Font("Dialog", Font.PLAIN, 12));

      //
      mLibraryFileNameTextField.setBounds(new Rectangle(10, 25, 295, 20));
      mLibraryFileNameTextField.setFont(new Font("DialogInput", Font.PLAIN, 12));
      mLibraryFileNameTextField.setEditable(false);
      mLibraryFileNameTextField.setBackground(SystemColor.control);

      mBrowseForLibraryFileButton.setText("Przeglądaj");
      mBrowseForLibraryFileButton.setBounds(new Rectangle(310, 25, 100, 20));
      mBrowseForLibraryFileButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            browseForLibraryButton_actionPerformed();
         }
      });

      mEnterPINCodeLabel.setText("Podaj kod PIN dostępu do karty kryptograficznej:");
      mEnterPINCodeLabel.setBounds(new Rectangle(10, 55, 350, 15));
      mEnterPINCodeLabel.setFont(new Font("Dialog", Font.PLAIN, 12));

      mSlotNumberLabel.setText("Nr slotu:");
      mSlotNumberLabel.setBounds(new Rectangle(310, 55, 100, 15));
      mSlotNumberLabel.setFont(new Font("Dialog", Font.PLAIN, 12));

      //
      mPINCodeTextField.setBounds(new Rectangle(10, 75, 295, 20));
      mPINCodeTextField.setFont(new Font("DialogInput", Font.PLAIN, 12));

      mSlotCombo.setBounds(new Rectangle(310, 75, 100, 20));
      mSlotCombo.setFont(new Font("DialogInput", Font.PLAIN, 12));
      // Slot 3 is the default when the config file is missing or has no slot key.
      mSlotCombo.setSelectedIndex(3);

      mSignButton.setText("Podpisz");
      mSignButton.setBounds(new Rectangle(110, 105, 95, 25));
      mSignButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            signButton_actionPerformed();
         }
      });
      mCancelButton.setText("Poniechaj");
      mCancelButton.setBounds(new Rectangle(220, 105, 95, 25));
      mCancelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            cancelButton_actionPerformed();
         }
      });
      //
      getContentPane().add(mChooseLibraryFileLabel, null);
      getContentPane().add(mLibraryFileNameTextField, null);
      getContentPane().add(mBrowseForLibraryFileButton, null);
      getContentPane().add(mEnterPINCodeLabel,null);
      getContentPane().add(mSlotNumberLabel,null);
      getContentPane().add(mPINCodeTextField, null);
      getContentPane().add(mSlotCombo,null);
      getContentPane().add(mSignButton, null);
      getContentPane().add(mCancelButton, null);

      // Pressing Enter, even in the PIN field, triggers Sign.
      this.getRootPane().setDefaultButton(mSignButton);

      addWindowListener(new WindowAdapter() {
         // Runs after loadSettings has filled in the path. With a remembered library the cursor
         // goes straight to the PIN; otherwise it goes to the browse button.
         public void windowOpened(WindowEvent windowEvent) {
            String libraryFileName = mLibraryFileNameTextField.getText();
            if(libraryFileName==null || libraryFileName.length()==0) {
               mBrowseForLibraryFileButton.requestFocus();
            } else {
               mPINCodeTextField.requestFocus();
            }
         }
      });
   }

   private void browseForLibraryButton_actionPerformed() {
      final JFileChooser fileChooser = new JFileChooser();

      // Add filters
      LibraryFileFilter libraryFileFilter = new LibraryFileFilter();
      fileChooser.addChoosableFileFilter(libraryFileFilter);

      //szukamy w ostatnim miejscu
      String libraryFileName = mLibraryFileNameTextField.getText();
      // An empty path has no parent, so null is passed and the chooser opens in the user's default
      // directory.
      File directory=new File(libraryFileName).getParentFile();
      fileChooser.setCurrentDirectory(directory);

      // Only an approved choice replaces the path; cancelling the chooser keeps the previous one.
      if ( fileChooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION ) {
         String selectedLibFile = fileChooser.getSelectedFile().getAbsolutePath();
         //
         mLibraryFileNameTextField.setText(selectedLibFile);
      }
   }

   private void signButton_actionPerformed()
   {
      mResult=true;
      // Disposing hides the modal dialog, which lets setVisible inside run return.
      dispose();
   }

   private void cancelButton_actionPerformed()
   {
      mResult=false;
      dispose();
   }

   private File getConfigFile() {
      File confDir= ConfigurationDirectory.getConfigurationDirectory();
      //
      return new File(confDir,CONFIG_FILE_NAME);
   }

   private void loadSettings() throws IOException {
      // Throws FileNotFoundException when no config file exists yet; run ignores it and the
      // defaults stay.
      FileInputStream configFileStream=new FileInputStream(getConfigFile());
      try {
         Properties configProps=new Properties();
         configProps.load(configFileStream);
         String lastLibraryFileName=configProps.getProperty(PKCS11_LIBRARY_FILE_NAME_KEY);
         if(lastLibraryFileName!=null) {
            mLibraryFileNameTextField.setText(lastLibraryFileName);
         } else {
            mLibraryFileNameTextField.setText("");
         }
         if(configProps.getProperty(PKCS11_LIBRARY_SLOT_NUMBER_KEY)!=null) {
            // A non-numeric value throws NumberFormatException, and an index above 3 or below -1
            // is rejected by setSelectedIndex. Neither is an IOException, so the catch in run does
            // not handle them.
            int slotNo=Integer.parseInt(configProps.getProperty(PKCS11_LIBRARY_SLOT_NUMBER_KEY));
            mSlotCombo.setSelectedIndex(slotNo);
         }
      } finally {
         // Closed in finally, so a read or parse error does not leave the file open.
         configFileStream.close();
      }
   }

   /**
    * Writes a fresh Properties holding only the two keys and replaces the whole file; the PIN is
    * never written.
    */
   private void saveSettings() throws IOException {
      Properties  configProps=new Properties();
      String currentLibraryFileName=mLibraryFileNameTextField.getText();
      configProps.setProperty(PKCS11_LIBRARY_FILE_NAME_KEY,currentLibraryFileName);
      configProps.setProperty(PKCS11_LIBRARY_SLOT_NUMBER_KEY,mSlotCombo.getSelectedIndex()+"");
      //
      FileOutputStream  configFileStream=new FileOutputStream(getConfigFile());
      try {
         configProps.store(configFileStream,"");
      } finally {
         configFileStream.close();
      }
   }

   public String getLibraryFileName() {
      return mLibraryFileNameTextField.getText();
   }

   public String getSmartCardPINCode() {
      return mPINCodeTextField.getText();
   }

   public int getSmartCardSlotNo() {
      return mSlotCombo.getSelectedIndex();
   }

   /**
    * Settings load before the dialog is shown, so the window-opened focus logic sees the path.
    * Saving happens only after the modal setVisible returns with Sign pressed.
    */
   public boolean run() {
      try {
         loadSettings();
      } catch(IOException ioex) {
         //ignorujemy, domyslne ustawiljemy w open dialogu
      }
      setModal(true);
      setVisible(true);
      try {
         if(mResult) {
            saveSettings();
         }
      } catch(IOException ioex) {
         //ignorujemy, domyslne ustawiljemy w open dialogu
      }
      return mResult;
   }


   private static class LibraryFileFilter extends FileFilter {

      //Accept only .dll and .so files.
      public boolean accept(File aFile)
      {
         // Directories are accepted so the user can navigate into them.
         if (aFile.isDirectory())
         {
            return true;
         }
         // The name is lowercased first, so a file such as PKCS.DLL also matches.
         String fileName = aFile.getName().toLowerCase();
         return (fileName.endsWith(".dll") || fileName.endsWith(".so"));
      }

      //The description of this filter
      public String getDescription()
      {
         return "PKCS#11 v2.0 ot later implementation library (.dll, .so)";
      }
   }


   public static void main(String[] argv) {
      SignDialog p=new SignDialog();
      // Blocks until the dialog closes. The result is ignored, so the path is printed even after
      // Cancel.
      p.run();
      System.out.println("LFN: "+p.getLibraryFileName());
      //PIN nie jest wypisywany jawnie
      System.out.println("PIN: ****");
   }
}
