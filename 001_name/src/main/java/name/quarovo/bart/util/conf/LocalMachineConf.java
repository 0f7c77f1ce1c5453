/*
 * Keeps machine-specific settings in local.properties inside the configuration directory.
 * getProperties and storeProperties both go through getLocalMachineConfFile, which regenerates the
 * file from a bundled template when it is missing, so a deleted file comes back with default
 * contents. I/O errors are printed and swallowed, so a read returns whatever was loaded, possibly
 * an empty Properties, and a failed write goes unreported to the caller.
 */
package name.quarovo.bart.util.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Dane konfiguracyjne maszyny, na której pracujemy, przechowywane w pliku
 * <code>local.properties</code> w katalogu konfiguracyjnym.
 * 
 */
public class LocalMachineConf {

  private static String FILE_NAME = "local.properties";

  private static File getLocalMachineConfFile() {
    File retVal = new File(ConfigurationDirectory.getConfigurationDirectory(), FILE_NAME);
    if (!retVal.exists())
      createDefault();
    return retVal;
  }

  /**
   * Loads the template and stores it again instead of copying bytes, so the written file has a
   * fresh Properties header with the comment and a timestamp. ConfigurationDirectory also calls
   * this when it first creates the directory.
   */
  static void createDefault() {
    System.err.println("Generating: " + FILE_NAME);
    try {
      File configFile = new File(ConfigurationDirectory.getConfigurationDirectory(), FILE_NAME);
      Properties myProperties = new Properties();
      InputStream templateStream = LocalMachineConf.class.getResourceAsStream("local.properties");
      try {
        myProperties.load(templateStream);
      } finally {
        templateStream.close();
      }
      FileOutputStream configFileStream = new FileOutputStream(configFile);
      try {
        myProperties.store(configFileStream, "Local configuration");
      } finally {
        configFileStream.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only this method is synchronized, so concurrent reads are serialized but a concurrent
   * storeProperties is not.
   */
  public static synchronized Properties getProperties() {
    Properties configProps = new Properties();
    try {
      File configFile = getLocalMachineConfFile();
      FileInputStream configFileStream = new FileInputStream(configFile);
      try {
        configProps.load(configFileStream);
      } finally {
        configFileStream.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return configProps;
  }

  public static void storeProperties(Properties configProps) {
    try {
      File configFile = getLocalMachineConfFile();
      FileOutputStream configFileStream = new FileOutputStream(configFile);
      try {
        configProps.store(configFileStream, "Local Machine Configuration");
      } finally {
        configFileStream.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
