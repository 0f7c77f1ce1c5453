/*
 * Builds a label of package name and version. The version is the package's Implementation-Version,
 * which the class loader reads from the jar manifest.
 */
package name.quarovo.bart.util.lang;

/**
 * Informacja o wersji pakietu.
 */
public class VersionInfo {

  /**
   * @return the version from the jar manifest of the class's package, or "development version"
   *         when the class is not loaded from a jar with one
   */
  public static String retrieveVersionInfo(Class cl) {
    String version = cl.getPackage().getImplementationVersion();
    if (version == null) {
      version = "development version";
    }
    return cl.getPackage().getName() + " " + version;
  }
}
