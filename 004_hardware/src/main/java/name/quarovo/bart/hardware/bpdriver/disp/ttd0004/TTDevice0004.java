/*
 * Sends display commands over the bus output stream as framed bytes: 0xaa, then the target
 * address, a command byte, the payload, and a CRC8 computed over the address, command and payload
 * only. Each call sleeps 10 ms after writing, so back-to-back calls are spaced out.
 */
package name.quarovo.bart.hardware.bpdriver.disp.ttd0004;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import name.quarovo.bart.util.lang.BitsAndBytes;
import name.quarovo.bart.util.security.CRC8;

public class TTDevice0004 extends DisplayDevice {

   public TTDevice0004(AADisplayBus bus, int addr) {
      super(bus, addr);
   }


   /**
    * The addr argument, not this device's own address, goes into the frame; ByteArrayOutputStream
    * keeps only the low 8 bits of each int written.
    */
   public void displayByte(int addr, int val) throws IOException {
      OutputStream os = getBus().getOutputStream();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(addr);
      baos.write(0x50);
      baos.write(val);
      os.write(0xaa);
      os.write(baos.toByteArray());
      os.write(CRC8.calculateCRC8v1(baos.toByteArray()));
      try {
         Thread.sleep(10);
      }
      catch (InterruptedException ie) {
      }
   }


   public void displayWord(int addr, int val) throws IOException {
      OutputStream os = getBus().getOutputStream();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(addr);
      baos.write(0x51);
      baos.write(BitsAndBytes.extractByte(val, 1));
      baos.write(BitsAndBytes.extractByte(val, 0));
      os.write(0xaa);
      os.write(baos.toByteArray());
      os.write(CRC8.calculateCRC8v1(baos.toByteArray()));
      try {
         Thread.sleep(10);
      }
      catch (InterruptedException ie) {
      }
   }

   /**
    * Example: displayTime(3, 12, 30) sends 0xaa, 3, 0x52, 12, 30, followed by the CRC8 of the four
    * bytes 3, 0x52, 12, 30.
    */
   public void displayTime(int addr, int h, int m) throws IOException {
      OutputStream os = getBus().getOutputStream();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(addr);
      baos.write(0x52);
      baos.write(h);
      baos.write(m);
      os.write(0xaa);
      os.write(baos.toByteArray());
      os.write(CRC8.calculateCRC8v1(baos.toByteArray()));
      try {
         Thread.sleep(10);
      }
      catch (InterruptedException ie) {
      }
   }
}
