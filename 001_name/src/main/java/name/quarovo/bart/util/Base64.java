/*
 * Thin wrappers over the JDK's standard Base64 encoder and decoder, with no line breaks.
 */
package name.quarovo.bart.util;

/**
 * Base64 (java.util.Base64).
 */
public class Base64 {

  public static String encode(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(String text) {
    return java.util.Base64.getDecoder().decode(text);
  }
}
