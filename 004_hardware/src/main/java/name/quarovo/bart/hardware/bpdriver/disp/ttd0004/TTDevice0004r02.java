/*
 * The same static frame writers as TTDevice0004r01, with a main that connects to the host and port
 * given as the first two arguments and counts up on display 1 forever.
 */
package name.quarovo.bart.hardware.bpdriver.disp.ttd0004;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import name.quarovo.bart.util.lang.BitsAndBytes;
import name.quarovo.bart.util.security.CRC8;

public class TTDevice0004r02 {
   /**
    * Frame: 0xaa, addr, 0x50, val, then the CRC8 of the three middle bytes.
    */
   public static void displayByte(OutputStream os, int addr, int val) throws IOException {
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
      // Both arguments are required; a missing one throws ArrayIndexOutOfBoundsException, and a
      // non-numeric port throws NumberFormatException before any connection is made.
      Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
      int i = 0;
      while (true) {
         // i keeps growing past 255, but only its low 8 bits reach the frame, so i = 256 shows 0
         // and the display wraps every 256 steps, about 131 s at 510 ms per step.
         displayByte(socket.getOutputStream(), 1, i++);
         Thread.sleep(500);
      }
   }
}
