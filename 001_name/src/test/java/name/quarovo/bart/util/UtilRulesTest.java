/*
 * Pins down, by worked example, the low-level helpers the drivers depend on: byte assembly and
 * splitting, BCD and hex text, CRC-8, DOM child lookups, and date parsing that rejects invalid
 * input. Each test calls static helpers directly and needs no configuration home.
 */
package name.quarovo.bart.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import name.quarovo.bart.util.lang.BitsAndBytes;
import name.quarovo.bart.util.security.CRC8;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Rules the drivers rest on: byte order and sign handling, hex and CRC-8, DOM lookups, dates.
 */
public class UtilRulesTest {

  @Test
  public void bytesAreUnsignedAndBigEndian() {
    // The 0x80 and 0xFF bytes reach the result unchanged rather than sign-extended, and the first
    // argument becomes the most significant byte.
    assertEquals(0x8001FF7F, BitsAndBytes.buildInt((byte) 0x80, (byte) 0x01, (byte) 0xFF, (byte) 0x7F));
    // A two-element array fills only the low 16 bits, giving the positive value 0xFFFE.
    assertEquals(0xFFFE, BitsAndBytes.buildInt(new byte[] { (byte) 0xFF, (byte) 0xFE }));
    byte[] four = new byte[4];
    BitsAndBytes.fillBigEndian(four, 0x12345678);
    assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, four);
    // Bytes are indexed from the low end, so 0x78 is byte 0, 0x56 is byte 1 and 0x34 is byte 2.
    assertEquals(0x34, BitsAndBytes.extractByte(0x12345678, 2));
    // (byte) 200 is -56 as a signed byte, yet promotion gives 200, so the byte is read as
    // unsigned.
    assertEquals(200L, BitsAndBytes.promoteByteToLong((byte) 200));
    // The first digit goes in the high nibble, so 9 and 5 make 0x95.
    assertEquals((byte) 0x95, BitsAndBytes.encodeAsBCD(9, 5));
    // byteToAscii gives two uppercase hex digits as ASCII bytes, so 10 becomes "0A"; ToString
    // separates bytes with single spaces and shows -1 as FF.
    assertArrayEquals("0A".getBytes(), BitsAndBytes.byteToAscii((byte) 10));
    assertEquals("00 AB FF", ToString.byteArrayToString(new byte[] { 0, (byte) 0xAB, -1 }));
  }

  @Test
  public void crc8IsDallasMaxim() {
    // The expected CRC of the ASCII digits 123456789 is 0xA1.
    assertEquals((byte) 0xA1, CRC8.calculateCRC8v1("123456789".getBytes()));
  }

  @Test
  public void domLookupsAndBadFiles() throws Exception {
    File f = File.createTempFile("dom", ".xml");
    Files.write(f.toPath(), "<a><b><c/></b><c id='1'/><c id='2'/></a>".getBytes());
    Document d = DOMUtil.parse(f);
    // Only direct children are searched: the c nested in b is skipped, and the first direct c,
    // with id 1, is returned.
    assertEquals("1", DOMUtil.getChildElement(d.getDocumentElement(), "c").getAttribute("id"));
    assertEquals(2, DOMUtil.getChildElements(d.getDocumentElement(), "c").size());
    assertNull(DOMUtil.getChildElement(d.getDocumentElement(), "x"));
    Files.write(f.toPath(), "<a><b></a>".getBytes());
    // A file that is not well-formed XML makes parse return null instead of throwing.
    assertNull(DOMUtil.parse(f));
  }

  @Test
  public void datesAreChecked() {
    // GregorianCalendar counts months from zero, so 5 is June and matches the 06 in 20210620.
    assertEquals(new java.util.GregorianCalendar(2021, 5, 20).getTime(), BartDate.encodeDate("20210620"));
    // Month 13 and day 32 are out of range, so the checked parse returns null rather than rolling
    // the date over; an empty string also gives null.
    assertNull(BartDate.parseDateChecked("yyMMdd", "851332"));
    assertNull(BartDate.parseDateChecked("yyMMdd", ""));
  }
}
