/*
 * Scrambles 32-bit values with keys derived from a card serial number, one key for each page
 * address from 0 to 15. encrypt runs a key-dependent number of rounds of rotations, bit or byte
 * reversals and XORs, and decrypt undoes each step in reverse order, so decrypt(encrypt(b, k), k)
 * gives back b. encryptPage and decryptPage take the precomputed page key from the map.
 */
package name.quarovo.bart.util.security.unicard;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import name.quarovo.bart.util.lang.BitsAndBytes;

public class Ultralight {
    private Map<Byte, byte[]> keys = new HashMap<Byte, byte[]>();

    public Ultralight(byte[] serialNumber) {
        keys.put((byte) 0x01, serialNumber);
        // Page addresses outside 0 to 15 get no key, so encryptPage and decryptPage fail on the
        // resulting null key.
        for (byte b = 0; b <= 0x0f; b++) {
            keys.put(b, generateKey(b, serialNumber));
        }
    }

    // key = serial number followed by the page address XOR-ed with every serial byte
    private byte[] generateKey(byte pageAddr, byte[] serialNumber) {
        byte[] key = new byte[serialNumber.length + 1];
        for (int i = 0; i < serialNumber.length; i++) {
            // pageAddr builds up the XOR of all the serial bytes; for example page 3 with serial
            // bytes 1 and 2 ends as 3^1^2 = 0.
            pageAddr ^= serialNumber[i];
            key[i] = serialNumber[i];
        }
        key[serialNumber.length] = pageAddr;
        return key;
    }

    public int encryptPage(int b, byte pageAddr) {
        return encrypt(b, keys.get(pageAddr));
    }

    public int decryptPage(int b, byte pageAddr) {
        return decrypt(b, keys.get(pageAddr));
    }


    public static final int SECTOR15 = BitsAndBytes.buildInt((byte) 0x54, (byte) 0x74,
            (byte) 0x53, (byte) 0x01);


    public static int encrypt(int b, byte[] key) {
        int rounds = calcRounds(key);


        for (int i = 0; i < rounds; i++) {
            // The loop reads up to key[j + 3], so it stops three short of the end. A key shorter
            // than four bytes skips it entirely and leaves b unchanged.
            for (int j = 0; j < key.length - 3; j++) {
                b = Integer.rotateLeft(b, key[j] | Integer.bitCount(key[j + 2]));
                b ^= key[j + 1] << (i % 24) | key[j + 2] << Integer.bitCount(key[j + 3]);
                // Each reversal is its own inverse, which lets decrypt make the same choice to
                // undo it.
                b = i % (j + 1) == 2 ?
                        Integer.reverse(b) :
                        Integer.reverseBytes(b);
                b = Integer.rotateRight(b, Integer.bitCount(key[i % key.length]));
                b = key[j + 2] % 2 == 1 ?
                        Integer.reverse(b) :
                        Integer.reverseBytes(b);
                b ^= key[i % key.length] << (8+j+Integer.bitCount(key[j + 1])) |
                        key[j + 3] << j;
                // A negative key byte can make this distance negative; rotating right by a
                // negative amount rotates left, and decrypt mirrors that.
                b = Integer.rotateRight(b, key[i%key.length] % (j+i+1));
                b = key[j % key.length] % 2 == 1 ?
                        Integer.reverse(b) :
                        Integer.reverseBytes(b);
            }
        }

        return b;
    }


    // inverse of encrypt: same steps in reverse order
    public static int decrypt(int b, byte[] key) {
        int rounds = calcRounds(key);

        for (int i = rounds-1; i >= 0; i--) {
            // Both loops run backwards, so each step meets the exact state that encrypt left at
            // that point.
            for (int j = key.length - 4; j >= 0; j--) {
                b = key[j % key.length] % 2 == 1 ?
                        Integer.reverse(b) :
                        Integer.reverseBytes(b);
                b = Integer.rotateLeft(b, key[i % key.length] % (j+i+1));
                b ^= key[i % key.length] << (8+j+Integer.bitCount(key[j + 1])) |
                        key[j + 3] << j;
                b = key[j + 2] % 2 == 1 ?
                        Integer.reverse(b) :
                        Integer.reverseBytes(b);
                b = Integer.rotateLeft(b, Integer.bitCount(key[i % key.length]));
                b = i % (j + 1) == 2 ?
                        Integer.reverse(b) :
                        Integer.reverseBytes(b);
                b ^= key[j + 1] << (i % 24) | key[j + 2] << Integer.bitCount(key[j + 3]);
                b = Integer.rotateRight(b, key[j] | Integer.bitCount(key[j + 2]));
            }
        }
        return b;
    }




    /**
     * Starts at 0xAA, XORs in every key byte and keeps the low eight bits. The value is then moved
     * into the range 33 to 77: below it rises in steps of 3, above it falls in steps of 7. For
     * example, 200 falls to 74 after eighteen steps.
     */
    private static int calcRounds(byte[] key) {
        int retVal = 0xAA;
        for (byte b : key) {
            retVal ^= b;
        }
        retVal &= 0xff;
        while (retVal < 33) {
            retVal += 3;
        }
        while (retVal > 77) {
            retVal -= 7;
        }
        return retVal;
    }

    public static void main(String[] args) {
        Random r = new Random();
        for (int j = 0; j < 1000; j++) {
            byte[] key = new byte[7];
            r.nextBytes(key);
            Ultralight u = new Ultralight(key);
            for (int i = 0; i < 10000; i++) {
                int block = r.nextInt();
                if (block != (decrypt(encrypt(block, key), key))) System.err.println("DUPA1");
                if (block != (u.decryptPage(u.encryptPage(block, (byte)(i%16)), (byte)(i%16)))) System.err.println("DUPA2");
            }
            System.out.println(u.encryptPage(0, (byte)0));
            System.out.println(u.encryptPage(0, (byte)1));
            System.out.println(u.decryptPage(u.encryptPage(0, (byte)2), (byte)1));
        }
    }

}
