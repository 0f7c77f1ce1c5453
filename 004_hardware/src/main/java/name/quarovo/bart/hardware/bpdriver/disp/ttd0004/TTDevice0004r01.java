/*
 * Static frame writers with the same layout as TTDevice0004's methods but taking any OutputStream,
 * plus a main that drives two displays over TCP as a test loop. main reads the host from the
 * ttd0004.host system property and the port from ttd0004.port, which defaults to 4002, and runs
 * until the process is stopped.
 */
package name.quarovo.bart.hardware.bpdriver.disp.ttd0004;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import name.quarovo.bart.util.lang.BitsAndBytes;
import name.quarovo.bart.util.security.CRC8;

public class TTDevice0004r01 {
   public static void displayByte(OutputStream os, int addr, int val) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(addr);
      baos.write(0x50);
      baos.write(val);
      // The 0xaa lead byte is written outside the checksummed buffer, so the CRC covers only the
      // address, command and value.
      os.write(0xaa);
      os.write(baos.toByteArray());
      os.write(CRC8.calculateCRC8v1(baos.toByteArray()));
      try {
         Thread.sleep(10);
      }
      catch (InterruptedException ie) {
      }
   }

   public static void displayWord(OutputStream os, int addr, int val) throws IOException {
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

   public static void displayTime(OutputStream os, int addr, int h, int m) throws IOException {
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


   public static void main(String[] args) throws Exception {
      String serialPortName = args.length == 0 ? "COM1" : args[0];

      Socket s = new Socket(System.getProperty("ttd0004.host", "192.168.0.27"), Integer.getInteger("ttd0004.port", 4002));
      OutputStream os = s.getOutputStream();

      while (true) {
         // Shows every value from 0 to 255 on display 1 and then on display 2, each followed by
         // 500 ms plus the 10 ms frame pause, so one sweep takes about 512 × 510 ms ≈ 261 s.
         for (int i = 0x00; i <= 0xFF; i++) {
            displayByte(os, 1, i);
            Thread.sleep(500);
            displayByte(os, 2, i);
            Thread.sleep(500);
         }
         // After the sweep, both displays hold fixed values for 9 s before the cycle repeats.
         displayByte(os, 1, 100);
         displayByte(os, 2, 200);
         Thread.sleep(9000);
         System.out.println("Cykl OK");
      }
   }

}
