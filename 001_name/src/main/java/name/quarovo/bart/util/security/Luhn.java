/*
 * Computes the Luhn check digit for a string of decimal digits.
 */
package name.quarovo.bart.util.security;

/**
 * Cyfra kontrolna Luhna.
 */
public class Luhn {

  /**
   * @param number digits without the check digit
   * @return the check digit to append
   */
  public static String generateLuhnDigit(String number) {
    int sum = 0;
    // Starts true because, once the check digit is appended, the rightmost given digit is in a
    // doubled position.
    boolean twice = true;
    for (int i = number.length() - 1; i >= 0; i--) {
      int d = number.charAt(i) - '0';
      if (twice) {
        d *= 2;
        if (d > 9) {
          d -= 9;
        }
      }
      sum += d;
      twice = !twice;
    }
    // For "7992739871" the sum is 67, giving (10-7)%10 = 3; the outer %10 turns a sum that ends in
    // 0 into digit 0 instead of 10.
    return Integer.toString((10 - sum % 10) % 10);
  }
}
