/*
 * Manages the JPA connection settings kept as persistence.properties in the configuration
 * directory. When the file is missing, createDefault writes Hibernate settings for an embedded H2
 * database under the db directory with a c3p0 connection pool. getProperties, storeProperties and
 * getPropertiesMap all go through getPersistenceConfFile, which triggers that default creation.
 * Read and write failures are printed to standard error and not rethrown, so getProperties can
 * return an empty set.
 */
package name.quarovo.bart.util.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Konfiguracja połączeń JPA.
 *
 *
 */
public class PersistenceConf {

  private static String FILE_NAME = "persistence.properties";

  /**
   * True only when the db directory lists at least one entry; listFiles returns null for a missing
   * directory, which counts as no database.
   */
  public static boolean localSampleDatabaseExists() {
    File dbDir = ConfigurationDirectory.getDbDirectory();
    File[] files = dbDir.listFiles();
    return files != null && files.length != 0;
  }

  public static File getPersistenceConfFile() {
    File retVal = new File(ConfigurationDirectory.getConfigurationDirectory(), FILE_NAME);
    if (!retVal.exists())
      createDefault();
    return retVal;
  }

  public static void createDefault() {
    System.err.println("Generating: " + FILE_NAME);
    try {
      Properties myProperties = new Properties();
      myProperties.put("hibernate.connection.driver_class", "org.h2.Driver");
      myProperties.put("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
      // The directory path is written into the URL, e.g. jdbc:h2:/home/u/.appconf/db/ttsystem, so
      // the stored URL keeps the old location if the configuration directory later moves.
      myProperties.put("hibernate.connection.url", "jdbc:h2:"+ ConfigurationDirectory.getDbDirectory()+ "/ttsystem");
      myProperties.put("hibernate.connection.username", "sa");
      myProperties.put("hibernate.connection.password", "sa");
      myProperties.put("connection.provider_class", "org.hibernate.connection.C3P0ConnectionProvider");
      // The pool starts at 5 connections and grows 4 at a time up to 25. The timeout of 14400
      // seconds is four hours, and idle connections are tested every 900 seconds.
      myProperties.put("hibernate.c3p0.min_size", "5");
      myProperties.put("hibernate.c3p0.acquire_increment", "4");
      myProperties.put("hibernate.c3p0.max_size", "25");
      myProperties.put("hibernate.c3p0.max_statements", "500");
      myProperties.put("hibernate.c3p0.timeout", "14400");
      // The condition 1=0 makes the query return no rows, so it checks only that the connection
      // answers.
      myProperties.put("hibernate.c3p0.preferredTestQuery",
              "select 1 as x from information_schema.tables where 1=0");
      myProperties.put("hibernate.c3p0.testConnectionOnCheckin", "true");
      myProperties.put("hibernate.c3p0.testConnectionOnCheckout", "true");
      myProperties.put("hibernate.c3p0.idle_test_period", "900");
      File configFile = new File(ConfigurationDirectory.getConfigurationDirectory(), FILE_NAME);
      FileOutputStream configFileStream = new FileOutputStream(configFile);
      try {
        myProperties.store(configFileStream, "JPA configuration");
      } finally {
        configFileStream.close();
      }
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }
  }

  public static Properties getProperties() {
    Properties configProps = new Properties();
    try {
      File configFile = getPersistenceConfFile();
      FileInputStream configFileStream = new FileInputStream(configFile);
      try {
        configProps.load(configFileStream);
      } finally {
        configFileStream.close();
      }
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }
    return configProps;
  }

  public static void storeProperties(Properties configProps) {
    try {
      File configFile = getPersistenceConfFile();
      FileOutputStream configFileStream = new FileOutputStream(configFile);
      try {
        configProps.store(configFileStream, "ExampleSoft JPA Persistence");
      } finally {
        configFileStream.close();
      }
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }
  }

  /**
   * Copies every key and value into a plain HashMap for callers that want a Map instead of
   * Properties.
   */
  public static Map<Object, Object> getPropertiesMap() {
    Properties configProps = getProperties();
    Map<Object, Object> myProperties = new HashMap<Object, Object>();
    Enumeration<Object> e = configProps.keys();
    while (e.hasMoreElements()) {
      Object k = e.nextElement();
      myProperties.put(k, configProps.get(k));
    }
    return myProperties;
  }

  public static void main(String[] args) {
    Map<Object, Object> propertiesMap = getPropertiesMap();
    Set<Object> keySet = propertiesMap.keySet();
    for (Object key : keySet) {
      System.err.println(key + " = " + propertiesMap.get(key));
    }
  }
}
