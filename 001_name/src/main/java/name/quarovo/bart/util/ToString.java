/*
 * Formats bytes as upper-case hexadecimal, two digits per byte and a single space between bytes in
 * a dump; a null array prints as the word null.
 */
package name.quarovo.bart.util;

/**
 * Zamiana danych binarnych na tekst.
 */
public class ToString {

  /**
   * @return hex dump, e.g. "AA 01 FF"
   */
  public static String byteArrayToString(byte[] data) {
    if (data == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < data.length; i++) {
      if (i > 0) {
        sb.append(' ');
      }
      sb.append(byteToHexString(data[i]));
    }
    return sb.toString();
  }

  /**
   * @return two upper-case hex digits
   */
  public static String byteToHexString(byte b) {
    // The 0xFF mask gives the unsigned value 0..255, so -1 prints as FF and 10 as 0A.
    return String.format("%02X", b & 0xFF);
  }
}
