/*
 * Builds and checks 24-digit bar codes made of the digit 2, a 14-digit code and a 9-digit check
 * value taken from Triple DES encryption of the code under a fixed static key. decodeBarCode
 * verifies a code by re-encoding its 14 inner digits and comparing the whole string. Any change to
 * the encoding therefore changes which codes decode.
 */
package name.quarovo.bart.util.security.unicard;

import java.util.Formatter;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

public class UnicardBarCode {
    public static void main(String[] args) throws Exception {
        System.out.println("00000000000123".length());


        System.out.println(encodeBarCode("00000000000123"));
        System.out.println("200000000000123153288379");
        System.out.println(decodeBarCode("200000000000123153288379"));

    }

    /**
     * Filled once by the static block below and shared by every call.
     */
    private static byte[] key = new byte[24];

    static {
        for (int i = 0; i < 8; i++) {
            key[i] = (byte) 0x11;
        }
        for (int i = 8; i < 16; i++) {
            key[i] = (byte) 0x22;
        }
        for (int i = 16; i < 24; i++) {
            key[i] = (byte) 0x11;
        }

    }

    /**
     * Kod ma format: 2, 14 cyfr kodu, 9 cyfr sumy kontrolnej
     * @param barCode
     * @return
     */
    public static String encodeBarCode(String barCode) {
        if (barCode.length() != 14) throw new IllegalArgumentException("barCode.length() != 14");

        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "DESede");

            Cipher nCipher = Cipher.getInstance("DESede/ECB/NoPadding");
            nCipher.init(Cipher.ENCRYPT_MODE, keySpec);


            byte[] msg = new byte[8];
            // ECB without padding needs exactly this one 8-byte block. Byte 0 is constant, and
            // bytes 1 to 7 each pack two digits through encodeAsBCD.
            msg[0] = (byte) 0x02;

            msg[1] = BitsAndBytes.encodeAsBCD(
                    Integer.parseInt(barCode.substring(0, 1)),
                    Integer.parseInt(barCode.substring(1, 2))
            );

            msg[2] = BitsAndBytes.encodeAsBCD(
                    Integer.parseInt(barCode.substring(2, 3)),
                    Integer.parseInt(barCode.substring(3, 4))
            );

            msg[3] = BitsAndBytes.encodeAsBCD(
                    Integer.parseInt(barCode.substring(4, 5)),
                    Integer.parseInt(barCode.substring(5, 6))
            );

            msg[4] = BitsAndBytes.encodeAsBCD(
                    Integer.parseInt(barCode.substring(6, 7)),
                    Integer.parseInt(barCode.substring(7, 8))
            );

            msg[5] = BitsAndBytes.encodeAsBCD(
                    Integer.parseInt(barCode.substring(8, 9)),
                    Integer.parseInt(barCode.substring(9, 10))
            );

            msg[6] = BitsAndBytes.encodeAsBCD(
                    Integer.parseInt(barCode.substring(10, 11)),
                    Integer.parseInt(barCode.substring(11, 12))
            );

            msg[7] = BitsAndBytes.encodeAsBCD(
                    Integer.parseInt(barCode.substring(12, 13)),
                    Integer.parseInt(barCode.substring(13, 14))
            );


            byte[] cipherbyte = nCipher.doFinal(msg);
            // Only ciphertext bytes 0, 2, 4 and 6 are kept. They are joined most significant
            // first, reduced modulo 10^9 and padded by %09d to nine places.
            byte[] crc = new byte[]{cipherbyte[0], cipherbyte[2], cipherbyte[4], cipherbyte[6]};

            long sum = BitsAndBytes.promoteByteToLong(crc[0]) << 24 |
                    BitsAndBytes.promoteByteToLong(crc[1]) << 16 |
                    BitsAndBytes.promoteByteToLong(crc[2]) << 8 |
                    BitsAndBytes.promoteByteToLong(crc[3]) << 0;
            sum = sum % 1000000000L;


            barCode = "2" + barCode + new Formatter().format("%09d", sum);

        } catch (Exception e) {
            // On any failure, including a non-digit in the input, the 14-digit input is returned
            // unchanged if handleException returns.
            BartException.handleException(e);
        }
        return barCode;
    }

    public static String decodeBarCode(String barCode) {
        if (barCode.length() != 24) throw new IllegalArgumentException("barCode.length() != 24");

        // Characters 1 to 14 form the code; the leading digit is checked only by the re-encoded
        // comparison.
        String decoded = barCode.substring(1, 15);

        // A re-encoding failure returns the 14-digit input, which can never equal a 24-digit code,
        // so the result is null.
        if (encodeBarCode(decoded).equals(barCode)) {
            return decoded;
        } else return null;
    }
}
