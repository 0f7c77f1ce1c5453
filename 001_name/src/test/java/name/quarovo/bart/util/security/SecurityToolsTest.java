/*
 * Checks helper functions against fixed expected values and round trips, then a real key store
 * file and provider registration. Card numbers and bar codes are compared with literal strings.
 * Ultralight and UUID encodings run forward and back over seeded random data. The key store comes
 * from the running JDK's keytool, so SecurityUtil reads a file it did not write.
 */
package name.quarovo.bart.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.Random;
import java.util.UUID;

import name.quarovo.bart.util.conf.SubsystemSecurity;
import name.quarovo.bart.util.lang.UUIDTools;
import name.quarovo.bart.util.security.unicard.Ultralight;
import name.quarovo.bart.util.security.unicard.UnicardBarCode;

import org.junit.jupiter.api.Test;

/**
 * Card numbers, the Unicard bar code check (its sum worked out with openssl des-ede3), Ultralight
 * page ciphers, short UUIDs, a key store file made by keytool and the BouncyCastle provider.
 */
public class SecurityToolsTest {

  @Test
  void cardNumbersAndBarCodes() {
    assertEquals("9616991000100013", CreditCardNumber.generate(100010001));
    assertEquals("9616 9902 1540 0010", CreditCardNumber.pretty(CreditCardNumber.generateType0(2154, 1)));
    assertEquals("9616994296000046", CreditCardNumber.compress(" 9616 9942 9600 0046"));
    assertEquals("9616994296000046", CreditCardNumber.generateType4(296, 0, 4));
    // Each row puts one argument out of range while the others stay at zero, so every bound is
    // tested on its own.
    int[][] outOfRange = { { -1, 0, 0 }, { 1000, 0, 0 }, { 0, 10, 0 }, { 0, 0, 10000 } };
    for (int[] a : outOfRange) {
      try {
        CreditCardNumber.generateType4(a[0], a[1], a[2]);
        fail(a[0] + " " + a[1] + " " + a[2]);
      } catch (IllegalArgumentException expected) {
      }
    }

    assertEquals("200000000000123153288379", UnicardBarCode.encodeBarCode("00000000000123"));
    assertEquals("00000000000123", UnicardBarCode.decodeBarCode("200000000000123153288379"));
    // One changed digit must make the check fail, which decode reports with null rather than an
    // exception.
    assertNull(UnicardBarCode.decodeBarCode("200000000000124153288379"));
    try {
      UnicardBarCode.encodeBarCode("123");
      fail("14 digits only");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  void ultralightAndUuidRoundTrips() {
    // A fixed seed gives the same serials and blocks on every run, so the inequality checks give
    // the same result each time.
    Random random = new Random(17);
    for (int k = 0; k < 20; k++) {
      byte[] serial = new byte[7];
      random.nextBytes(serial);
      Ultralight card = new Ultralight(serial);
      for (byte page = 0; page < 16; page++) {
        int block = random.nextInt();
        int encrypted = card.encryptPage(block, page);
        assertNotEquals(block, encrypted);
        assertEquals(block, card.decryptPage(encrypted, page));
        // The same block on the next page, wrapping from 15 to 0, must encrypt differently, so the
        // page number takes part in the cipher.
        assertNotEquals(encrypted, card.encryptPage(block, (byte) ((page + 1) % 16)));
        assertEquals(block, Ultralight.decrypt(Ultralight.encrypt(block, serial), serial));
      }
    }
    // All-ones high bits, all-ones low bits and a random value must each fit in 22 characters and
    // decode to the same UUID.
    for (UUID uuid : new UUID[] { new UUID(-1L, 0L), new UUID(0L, -1L), UUID.randomUUID() }) {
      String s = UUIDTools.encodeAsShortestString(uuid);
      assertEquals(22, s.length());
      assertEquals(uuid, UUIDTools.decodeShortestString(s));
    }
  }

  @Test
  void keyStoreFileAndBouncyCastle() throws Exception {
    File p12 = new File(Files.createTempDirectory("ks").toFile(), "signer.p12");
    // The keytool of the JDK running the test makes a PKCS12 store with one RSA key pair under the
    // alias podpis.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "podpis",
        "-keyalg", "RSA", "-dname", "CN=Jan Kowalski", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass",
        "haslo1").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    byte[] bytes = Files.readAllBytes(p12.toPath());
    // A wrong store password gives null rather than an exception, and getPrivateKey does the same
    // for a wrong key password.
    assertNull(SecurityUtil.byteArrayToKeyStore(bytes, "zle"));
    KeyStore keyStore = SecurityUtil.byteArrayToKeyStore(bytes, "haslo1");
    assertEquals("podpis", SecurityUtil.getAlias(keyStore));
    assertEquals("CN=Jan Kowalski", SecurityUtil.getX509Certificate(keyStore, "podpis").getSubjectX500Principal().getName());
    assertEquals("RSA", SecurityUtil.getPrivateKey(keyStore, "podpis", "haslo1").getAlgorithm());
    assertNull(SecurityUtil.getPrivateKey(keyStore, "podpis", "zle"));

    SubsystemSecurity.initSecurity();
    int providers = Security.getProviders().length;
    // A second call must add no provider, so the count taken after the first call stays the same.
    SubsystemSecurity.initSecurity();
    assertNotNull(Security.getProvider("BC"));
    assertEquals(providers, Security.getProviders().length);
  }
}
