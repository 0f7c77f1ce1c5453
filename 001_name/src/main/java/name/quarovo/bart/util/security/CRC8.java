package name.quarovo.bart.util.security;

/**
 * CRC-8 "v1": Dallas/Maxim (polynomial x^8+x^5+x^4+1, reflected 0x8C, start 0).
 */
public class CRC8 {

  /**
   * Bitwise CRC-8 without a table. Each byte is XORed into the register, which is then shifted
   * right eight times, XORing 0x8C whenever a 1 bit drops out. Empty input gives 0.
   */
  public static byte calculateCRC8v1(byte[] data) {
    int crc = 0;
    for (byte b : data) {
      crc ^= b & 0xFF;
      for (int i = 0; i < 8; i++) {
        crc = (crc & 0x01) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
      }
    }
    return (byte) crc;
  }
}
