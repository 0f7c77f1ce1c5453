/*
 * Text helpers. The one method appends text to a file through FileWriter in the platform default
 * encoding, opening and closing the file on every call.
 */
package name.quarovo.bart.util.lang;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Operacje na tekstach.
 */
public class StringUtil {

  /**
   * Appends the text to the file, creating it when missing. Errors are only printed.
   */
  public static void appendToFile(String path, String text) {
    try {
      FileWriter fw = new FileWriter(path, true);
      try {
        fw.write(text);
      } finally {
        fw.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
