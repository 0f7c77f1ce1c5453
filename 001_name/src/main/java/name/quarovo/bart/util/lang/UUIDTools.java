/*
 * Converts a UUID to and from a 22-character Base64 string. The encoder writes its 128 bits as 16
 * big-endian bytes, encodes them and trims the two padding characters that standard Base64 adds to
 * 16 bytes. The decoder restores the padding and rebuilds both halves in the same byte order, so
 * the two methods round-trip.
 */
package name.quarovo.bart.util.lang;

import java.util.UUID;

import name.quarovo.bart.util.Base64;

/**
 * Narzędzia do konwersji UUID.
 *
 */
public class UUIDTools {

  /**
   * konwersja UUID na najkrótsze możliwe stringowe przedstawienie
   */
  public static String encodeAsShortestString(UUID uuid) {
    byte[] bytes = new byte[16]; // w sumie 128 bitów UUID
    long mostSigBits = uuid.getMostSignificantBits();
    long leastSigBits = uuid.getLeastSignificantBits();
    // Byte 0 takes the top eight bits of the most significant half; each cast keeps only the low
    // eight bits of its shift.
    bytes[0] = (byte) (mostSigBits >> 56);
    bytes[1] = (byte) (mostSigBits >> 48);
    bytes[2] = (byte) (mostSigBits >> 40);
    bytes[3] = (byte) (mostSigBits >> 32);
    bytes[4] = (byte) (mostSigBits >> 24);
    bytes[5] = (byte) (mostSigBits >> 16);
    bytes[6] = (byte) (mostSigBits >> 8);
    bytes[7] = (byte) (mostSigBits >> 0);
    bytes[8] = (byte) (leastSigBits >> 56);
    bytes[9] = (byte) (leastSigBits >> 48);
    bytes[10] = (byte) (leastSigBits >> 40);
    bytes[11] = (byte) (leastSigBits >> 32);
    bytes[12] = (byte) (leastSigBits >> 24);
    bytes[13] = (byte) (leastSigBits >> 16);
    bytes[14] = (byte) (leastSigBits >> 8);
    bytes[15] = (byte) (leastSigBits >> 0);
    String base64 = Base64.encode(bytes);
    // 16 bytes form five full three-byte groups plus one byte, which gives 22 characters and "==";
    // cutting two characters relies on Base64.encode returning exactly that padded form.
    return base64.substring(0, base64.length() - 2);
  }

  /**
   * konwersja stringa base64 na UUID
   */
  public static UUID decodeShortestString(String encodedUUID) {
    encodedUUID += "=="; // dla dekodowania potrzebne są 2 bytes
    byte[] bytes = Base64.decode(encodedUUID);
    long[] longs = new long[16];
    for (int i = 0; i < 16; i++) {
      // Maps signed bytes into 0..255, so -1 becomes 255. Without this, widening a negative byte
      // would fill the upper bits with ones, and the ORs below would overwrite the neighbouring
      // bytes.
      longs[i] = (bytes[i] >= 0) ? bytes[i] : (256 + bytes[i]);
    }
    long mostSigBits = longs[0] << 56 | longs[1] << 48 | longs[2] << 40 | longs[3] << 32 | longs[4] << 24 | longs[5] << 16 | longs[6] << 8 | longs[7] << 0;
    long leastSigBits = longs[8] << 56 | longs[9] << 48 | longs[10] << 40 | longs[11] << 32 | longs[12] << 24 | longs[13] << 16 | longs[14] << 8 | longs[15] << 0;

    return new UUID(mostSigBits, leastSigBits);
  }

  public static void main(String[] args) {
    // Round-trips 10000 random UUIDs and prints each decoded value.
    for (int c = 0; c < 10000; c++) {
      UUID uuid = UUID.randomUUID();
      String encoded = UUIDTools.encodeAsShortestString(uuid);
      System.out.println(decodeShortestString(encoded));
    }
    System.err.println(UUID.randomUUID().toString().length());
    System.err.println(UUID.randomUUID());
    System.err.println(UUID.randomUUID());
    System.err.println(UUID.randomUUID());


    System.out.println("SPP: " + UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
  }
}
