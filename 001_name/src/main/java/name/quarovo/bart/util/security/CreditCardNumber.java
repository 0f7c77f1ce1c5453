/*
 * Builds 16-digit card numbers from a fixed six-digit issuer prefix, a nine-digit account number
 * left-padded with zeros, and a check digit from Luhn.generateLuhnDigit. generateType0 and
 * generateType4 pack smaller fields into the nine-digit number before calling generate. pretty and
 * compress convert between the grouped and the plain digit forms.
 */
package name.quarovo.bart.util.security;

import java.util.Random;

/**
 * Plastikowa karta z PAN:
 */
public class CreditCardNumber {

    private static final String MII = "9"; // Major Industry Indicator
    private static final String PL_ISO3166_1_PL = "616";
    private static final String IIS = "961699";


    /**
     * @param number [0..999 999 999]
     */
    public static String generate(int number) {
        String retVal = IIS;
        if (number < 0 || number > 999999999) {
            throw new IllegalArgumentException("number < 0 || number > 999999999");
        }

        String n = number + "";
        // Pads to exactly nine digits, so every result has the same length; for example 42 becomes
        // 000000042.
        while (n.length() < 9) {
            n = "0" + n;
        }

        retVal += n;
        // The check digit is computed over all fifteen preceding digits, issuer prefix included.
        retVal += Luhn.generateLuhnDigit(retVal);
        return retVal;
    }

    /**
     * @param prefix [0..9999]
     * @param number [0..9999]
     */
    public static String generateType0(int prefix, int number) {
        if (number < 0 || number > 9999) {
            throw new IllegalArgumentException("number < 0 || number > 9999");
        }
        if (prefix < 0 || prefix > 9999) {
            throw new IllegalArgumentException("prefix < 0 || prefix > 9999");
        }

        // prefix fills the upper four digits and number the lower four; for example prefix 2154
        // and number 7 give 21540007, padded to 021540007 by generate.
        return generate(prefix * 10000 + number);
    }

    /**
     * @param prefix   [0..999]
     * @param division [0..9]
     * @param number   [0..9999]
     */
    public static String generateType4(int prefix, int division, int number) {
        if (number < 0 || number > 9999) {
            throw new IllegalArgumentException("number < 0 || number > 9999");
        }
        if (division < 0 || division > 9) {
            throw new IllegalArgumentException("division < 0 || division > 9");
        }
        if (prefix < 0 || prefix > 999) {
            throw new IllegalArgumentException("prefix < 0 || prefix > 999");
        }

        // The nine digits read 4, three prefix digits, one division digit and four number digits;
        // for example 296, 0, 4 gives 429600004.
        return generate(400000000 + prefix * 100000 + division * 10000 + number);
    }



    public static String pretty(String ccn) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ccn.length(); i++) {
            sb.append(ccn.charAt(i));
            // A space follows every fourth character, so 16 digits become four groups; trim drops
            // the space after the last group.
            if (i % 4 == 3) {
                sb.append(" ");
            }
        }
        return sb.toString().trim();
    }

    public static String compress(String ccn) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ccn.length(); i++) {
            if (Character.isDigit(ccn.charAt(i))) {
                sb.append(ccn.charAt(i));
            }
        }
        return sb.toString();
    }




    public static void main(String... args) {
        String s = generate(100010001);
        System.out.println(s);
        System.out.println(pretty(s));
        System.out.println(compress(pretty(s)).equals(s));

        System.out.println(new Random().nextInt());

        System.out.println();
        for (int i = 1; i <= 150; i++) {
            System.out.println(pretty(generateType0(2154, i)));
        }
        System.out.println(new Random().nextInt());

        System.out.println(pretty(generateType4(296, 0, 4)));
        System.out.println(pretty(generateType4(296, 0, 5)));
        System.out.println(pretty(generateType4(296, 0, 6)));


    }

}
