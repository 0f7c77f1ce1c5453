/*
 * Reads JVM system properties and formats them, either as an HTML fragment of bold labels and line
 * breaks or as plain strings for the classpath and the home directories.
 */
package name.quarovo.bart.util.lang;

/**
 * Pobiranie informacji o systemie
 *
 */
public class SystemInformation {

  /**
   * informacje o systemie w HTML
   * @return Informacje o systemie
   */
 public static String getHTMLSystemInfo() {
   String retVal = "";
   retVal += "<b>Java vendor-specific string:</b> " + System.getProperty("java.vendor") + "<br>";
   retVal += "<b>Java vendor URL:</b> " + System.getProperty("java.vendor.url") + "<br>";
   retVal += "<b>Java version number:</b> " + System.getProperty("java.version") + "<br>";
   retVal += "<b>Operating system architecture:</b> " + System.getProperty("os.arch") + "<br>";
   retVal += "<b>Operating system name:</b> " + System.getProperty("os.name") + "<br>";
   retVal += "<b>Operating system version:</b> " + System.getProperty("os.version") + "<br>";
   retVal += "<b>User's current working directory:</b> " + System.getProperty("user.dir") + "<br>";
   retVal += "<b>User home directory:</b> " + System.getProperty("user.home") + "<br>";
   retVal += "<b>User account name:</b> " + System.getProperty("user.name") + "<br>";
   retVal += "<b>Java installation directory (java.home):</b> " + System.getProperty("java.home") + "<br>";
   retVal += "<b>Java library path (java.library.path):</b><ol>";
   // Splits the path on the platform's path.separator and writes one list item per entry; an empty
   // entry between two separators still yields an empty item.
   String libraryPath[] = System.getProperty("java.library.path").split(System.getProperty ("path.separator"));
   for(String p : libraryPath) {
   retVal += "<li>" + p + "<br>";
   }
   retVal += "</ol>";
   retVal += "<b>Java classpath (java.class.path):</b><ol>";
   String classPath[] = System.getProperty("java.class.path").split(System.getProperty ("path.separator"));
   for(String p : classPath) {
   retVal += "<li>" + p + "<br>";
   }
   retVal += "</ol>";
   return retVal;
 }

  /**
   * Prints a console summary in which the classpath appears one entry per line, through
   * getClassPathAsArray.
   */
  public static void main(String[] args) {
    System.out.println("INFORMACJA O SYSTEMIE:");
    System.out.println("ENV:");
    System.out.println("Java classpath (java.class.path):\n"+ getClassPathAsArray());
    System.out.println("Java installation directory (java.home):\n" + System.getProperty("java.home"));
    System.out.println("Java library path (java.library.path):\n" + System.getProperty("java.library.path"));
    System.out.println();
  }

  public static String getClassPath() {
    return System.getProperty("java.class.path");
  }

  /**
   * Returns a single string, not an array. The separator is replaced literally with newlines, so
   * "a.jar:b.jar" on a system whose separator is ':' becomes "a.jar" and "b.jar" on two lines.
   */
  public static String getClassPathAsArray() {
    return getClassPath().replace(System.getProperty("path.separator"), "\n");
  }

  public static String getJavaHome() {
    return System.getProperty("java.home");
  }

  public static String getUserHome() {
    return System.getProperty("user.home");
  }
}
