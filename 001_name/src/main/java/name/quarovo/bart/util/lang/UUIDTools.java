package name.quarovo.bart.util.lang;

import java.util.UUID;

import name.quarovo.bart.util.Base64;

/**
 * Narzêdzia do konwersji UUID.
 *
 */
public class UUIDTools {

  /**
   * konwersja UUID na najkrótsze mo¿liwe stringowe przedstawienie
   */
  public static String encodeAsShortestString(UUID uuid) {
    byte[] bytes = new byte[16]; // w sumie 128 bitów UUID
    long l1 = uuid.getMostSignificantBits();
    long l2 = uuid.getLeastSignificantBits();
    bytes[0] = (byte) (l1 >> 56);
    bytes[1] = (byte) (l1 >> 48);
    bytes[2] = (byte) (l1 >> 40);
    bytes[3] = (byte) (l1 >> 32);
    bytes[4] = (byte) (l1 >> 24);
    bytes[5] = (byte) (l1 >> 16);
    bytes[6] = (byte) (l1 >> 8);
    bytes[7] = (byte) (l1 >> 0);
    bytes[8] = (byte) (l2 >> 56);
    bytes[9] = (byte) (l2 >> 48);
    bytes[10] = (byte) (l2 >> 40);
    bytes[11] = (byte) (l2 >> 32);
    bytes[12] = (byte) (l2 >> 24);
    bytes[13] = (byte) (l2 >> 16);
    bytes[14] = (byte) (l2 >> 8);
    bytes[15] = (byte) (l2 >> 0);
    String base64 = Base64.encode(bytes);
    return base64.substring(0, base64.length() - 2);
  }

  /**
   * konwersja stringa base64 na UUID
   */
  public static UUID decodeShortestString(String encodedUUID) {
    encodedUUID += "=="; // dla dekodowania potrzebne s± 2 bytes
    byte[] bytes = Base64.decode(encodedUUID);
    long[] longs = new long[16];
    for (int i = 0; i < 16; i++) {
      longs[i] = (bytes[i] >= 0) ? bytes[i] : (256 + bytes[i]);
    }
    long l1 = longs[0] << 56 | longs[1] << 48 | longs[2] << 40 | longs[3] << 32 | longs[4] << 24 | longs[5] << 16 | longs[6] << 8 | longs[7] << 0;
    long l2 = longs[8] << 56 | longs[9] << 48 | longs[10] << 40 | longs[11] << 32 | longs[12] << 24 | longs[13] << 16 | longs[14] << 8 | longs[15] << 0;

    return new UUID(l1, l2);
  }

  public static void main(String[] args) {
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
