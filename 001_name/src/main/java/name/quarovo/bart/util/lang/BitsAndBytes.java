/*
 * Byte-level conversions built on ByteBits and CharBits: narrowing to a byte, picking one byte out
 * of an int or long, promoting a byte to its unsigned value, and assembling or splitting
 * big-endian ints. The build methods depend on unsigned promotion, so that negative bytes do not
 * spread sign bits into the higher positions.
 */
package name.quarovo.bart.util.lang;

import name.quarovo.bart.commons.bits.ByteBits;
import name.quarovo.bart.commons.bits.CharBits;
import name.quarovo.bart.util.ToString;

/**
 * Operacje na bitach i bajtach. Zawezanie, wycinanie i promocja sa w {@link ByteBits} i
 * {@link CharBits}.
 */
public class BitsAndBytes {

  public static byte castIntToByte(int value) {
    return ByteBits.narrow(value);
  }

  public static byte castCharToByte(char c) {
    return ByteBits.narrow(c);
  }

  /**
   * @param idx 0 = least significant byte
   */
  public static byte extractByte(int value, int idx) {
    return ByteBits.extract(value, idx);
  }

  /**
   * @param idx 0 = least significant byte
   */
  public static byte extractByte(long value, int idx) {
    return ByteBits.extract(value, idx);
  }

  /**
   * @return the byte as unsigned int (0..255)
   */
  public static int promoteByteToInt(byte b) {
    return CharBits.promote(b);
  }

  /**
   * @return the byte as unsigned long (0..255)
   */
  public static long promoteByteToLong(byte b) {
    return CharBits.promote(b);
  }

  /**
   * @param b3 most significant byte
   * @param b0 least significant byte
   */
  public static int buildInt(byte b3, byte b2, byte b1, byte b0) {
    // Bytes 0x12, 0x34, 0x56, 0x78 give 0x12345678; 0xFF as b0 adds 255, not -1.
    return promoteByteToInt(b3) << 24 | promoteByteToInt(b2) << 16 | promoteByteToInt(b1) << 8
        | promoteByteToInt(b0);
  }

  /**
   * @param bytes 2 to 4 bytes, big-endian
   */
  public static int buildInt(byte[] bytes) {
    int retVal = 0;
    for (byte b : bytes) {
      // Each step shifts the earlier bytes up by 8 bits, so {0x01, 0x02} gives 0x0102 = 258; with
      // more than four bytes, the first ones shift out of the int.
      retVal = retVal << 8 | promoteByteToInt(b);
    }
    return retVal;
  }

  /**
   * Writes the value big-endian into the whole array (its last byte is the least significant).
   */
  public static void fillBigEndian(byte[] bytes, int value) {
    for (int i = 0; i < bytes.length; i++) {
      // Position i takes byte index length-1-i. For a 2-byte array and 0x1234 this gives
      // bytes[0]=0x12 and bytes[1]=0x34; higher bytes that do not fit are dropped.
      bytes[i] = extractByte(value, bytes.length - 1 - i);
    }
  }

  /**
   * @return hi&lt;&lt;4|lo
   */
  public static byte encodeAsBCD(int hi, int lo) {
    // For example, hi 4 and lo 2 give 0x42.
    return castIntToByte(hi << 4 | lo);
  }

  /**
   * @return two ASCII hex digits (upper case) of the byte
   */
  public static byte[] byteToAscii(byte b) {
    String hex = ToString.byteToHexString(b);
    // Hex digits are ASCII, so narrowing each char keeps its code; 0x3A gives the bytes of '3' and
    // 'A'.
    return new byte[] { castCharToByte(hex.charAt(0)), castCharToByte(hex.charAt(1)) };
  }
}
