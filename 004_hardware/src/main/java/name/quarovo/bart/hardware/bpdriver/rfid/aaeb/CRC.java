package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.util.security.CRC8;

/**
 * CRC-8 v1 of the Acate frames, one byte at a time ({@link CRC8}).
 */
public class CRC {

  /**
   * @return the CRC after the byte, given the CRC before it
   */
  public static byte getCRC8v1(byte data, byte crc) {
    // one step of the reflected CRC from crc equals the CRC from 0 of the single byte data^crc
    return CRC8.calculateCRC8v1(new byte[] { (byte) (data ^ crc) });
  }
}
