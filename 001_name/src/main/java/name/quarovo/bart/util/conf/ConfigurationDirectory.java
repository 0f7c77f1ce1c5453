package name.quarovo.bart.util.conf;

import java.io.File;

import name.quarovo.bart.util.lang.SystemInformation;

/** Wykrywacz właściwych ścieżek do plików i katalogów konfiguracyjnych platformy.
 * 
 * Oprócz ustawienia domyślnej lokalizacji katalogu (~/.appconf) poprzez
 * paramter systemowy TTSOFT_HOME można nadać wartość w zmiennej środowiskowej TTSOFT_HOME.
 * 
 */
public class ConfigurationDirectory {

  /**
   * The same name is read first as a system property and then as an environment variable.
   */
  private static final String HOME_SYS_VAR = "TTSOFT_HOME";

  static {
    // Runs once, when the class is loaded, so touching any member of this class creates a missing
    // directory.
    init();
  }

  /**
   * Acts only when the whole directory is missing: it creates the directory, db, log,
   * persistence.properties and local.properties. Configuration.xml is written later by the
   * Configuration constructor. Files missing from an existing directory are created lazily by
   * their own getters.
   */
  static void init() {
    File confDir = getConfigurationDirectory();
    if (!confDir.exists()) {
      confDir.mkdirs();
      getDbDirectory().mkdir();
      getLogDirectory().mkdir();
      PersistenceConf.createDefault();
      LocalMachineConf.createDefault();

    }
  }

  /** Zwraca obiekt reprezentyjący plik główny z konfiguracją platformy.
   * 
   * @return Plik konfiguracyjny Configuration.xml w katalogu konfiguracyjnym (plik nie musi istnieć).
   */
  public static File getConfigurationFile() {
    return new File(getConfigurationDirectory(), "Configuration.xml");
  }

  /** Zwraca obiekt reprezentyjący katalog konfiguracyjny platformy.
   * <ul>
   * <li>Jeżeli istnieje parametr systemowy TTSOFT_HOME użyj jego wartości jako ścieżki katalogu.</li>
   * <li>Jeżeli zmienna środowiskowa TTSOFT_HOME istnieje, zwróc jej wartość.</li>
   * <li>W przeciwnym razie zwróź ścieżkę katalogu ".appconf" zlokalizowanego w katalogu domowym usera.
   * </ul>
   * 
   * Zwrócona referencja może być:
   * <ul>
   * <li>referencją do katalogu istniejącego</li>
   * <li>referencją do katalogu nie istniejącego (należy go utworzyć z użyciem metody mkdir() )</li>
   * <li>referencją do istniejącego pliku (gdy źle skonfigurowano zmienną systemową lub zmienną środowiskową)</li>
   * </ul>
   * 
   * @return Referencja do katalogu konfiguracyjnego.
   */
  public static File getConfigurationDirectory() {
    // Order is system property, then environment variable, then home/.appconf. It is resolved on
    // every call, so changing the property later moves every derived path.
    if (System.getProperty(HOME_SYS_VAR) != null)
      return new File(System.getProperty(HOME_SYS_VAR));
    if (System.getenv(HOME_SYS_VAR) != null)
      return new File(System.getenv(HOME_SYS_VAR));
    return new File(SystemInformation.getUserHome(), ".appconf");
  }

  /** Zwraca obiekt reprezentyjący katalog do generowania logów.
   * 
   * @return Referencja do katalogu "log" w katalogu konfiguracyjnym.
   */
  public static File getLogDirectory() {
    return new File(getConfigurationDirectory(), "log");
  }

  /** Zwraca obiekt reprezentyjący katalog do przechowywania bazy danych.
   * 
   * @return Referencja do katalogu "db" w katalogu konfiguracyjnym.
   */
  public static File getDbDirectory() {
    return new File(getConfigurationDirectory(), "db");
  }

  public static File getConsoleOutFile() {
    return new File(getConfigurationDirectory(), "console.out.txt");
  }

  public static File getConsoleErrFile() {
    return new File(getConfigurationDirectory(), "console.err.txt");
  }

  public static void main(String[] args) {
    System.out.println("TTSOFT_HOME (property): " + System.getProperty("TTSOFT_HOME"));
    System.out.println("TTSOFT_HOME (env var) : " + System.getenv("TTSOFT_HOME"));
    System.out.println("Configuration dir     : " + getConfigurationDirectory());
    System.out.println("Main config. file     : " + getConfigurationFile());
    System.out.println("Log directory         : " + getLogDirectory());
    System.out.println("Database directory    : " + getDbDirectory());
    System.out.println("console.out redir     : " + getConsoleOutFile());
    System.out.println("console.err redir     : " + getConsoleErrFile());
  }

}
