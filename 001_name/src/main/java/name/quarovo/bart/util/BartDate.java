/*
 * Converts date text into Date objects by strict parsing. encodeDate fixes the pattern and hands
 * the text to parseDateChecked, which returns null on any mismatch instead of throwing.
 */
package name.quarovo.bart.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Konwersje dat.
 */
public class BartDate {

  /**
   * @param date "yyyyMMdd"
   * @return the date, or null when the text is not one
   */
  public static Date encodeDate(String date) {
    return parseDateChecked("yyyyMMdd", date);
  }

  /**
   * Parses strictly: the whole text must be a real date in the pattern.
   * @return the date, or null when the text is not one
   */
  public static Date parseDateChecked(String pattern, String text) {
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    // Non-lenient parsing rejects out-of-range fields, so day 30 of February gives null instead of
    // rolling over into March.
    format.setLenient(false);
    try {
      // parse reads only a prefix of the text, so this length check is what rejects trailing
      // characters and short input.
      if (text == null || text.length() != pattern.length()) {
        return null;
      }
      return format.parse(text);
    } catch (ParseException e) {
      return null;
    }
  }
}
