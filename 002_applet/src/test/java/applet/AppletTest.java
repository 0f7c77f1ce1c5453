/*
 * Builds a SoftHSM2 token once for the class, then runs Applet.sign against it through
 * PKCS11Provider, with no dialog or window. makeCard points the SoftHSM2 configuration at a fresh
 * token directory, initialises a token, makes an RSA key pair with keytool and copies it onto the
 * token. The test checks that a wrong PIN fails, captures the form posted to a local HTTP server
 * and verifies the posted signature with the posted certificate.
 */
package applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import name.quarovo.bart.util.Base64;
import name.quarovo.bart.util.security.PKCS11Provider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The applet's signing against a SoftHSM2 token (SOFTHSM2_CONF set by the pom) holding an RSA key
 * and its certificate made by keytool, the signature posted to a local SlipURL.
 */
public class AppletTest {

    /**
     * This path is also written into p11.cfg, so keytool and PKCS11Provider load the same module.
     */
    static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    /**
     * Read from the softhsm2-util output in makeCard and passed to PKCS11Provider in the test.
     */
    static int slot;

    static String run(final String... command) throws Exception {
        final Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot stall the child
        // process. stderr is merged in and shown when the exit code is not zero.
        final String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, p.waitFor(), out);
        return out.trim();
    }

    @BeforeAll
    static void makeCard() throws Exception {
        final File conf = new File(System.getenv("SOFTHSM2_CONF"));
        final File tokens = new File(conf.getParentFile(), "tokens" + System.nanoTime());
        tokens.mkdirs();
        // The configuration file is overwritten with only the new token directory, so tokens from
        // earlier runs are not seen.
        Files.write(conf.toPath(), ("directories.tokendir = " + tokens + "\n").getBytes());
        final String init = run("softhsm2-util", "--init-token", "--free", "--label", "karta", "--pin", "1234",
                "--so-pin", "5678");
        // The slot number is the last space-separated word of the output.
        slot = Integer.parseInt(init.substring(init.lastIndexOf(' ') + 1));
        final File p12 = new File(tokens, "signer.p12");
        final File p11 = new File(tokens, "p11.cfg");
        Files.write(p11.toPath(), ("name = Fixture\nlibrary = " + LIBRARY + "\nslot = " + slot + "\n").getBytes());
        final String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "podpis", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=Jan Kowalski, O=Test", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", "haslo1");
        // Destination NONE with store type PKCS11 writes the key and certificate to the token
        // named in p11.cfg, logging in with the user PIN.
        run(keytool, "-importkeystore", "-srckeystore", p12.getPath(), "-srcstoretype", "PKCS12", "-srcstorepass",
                "haslo1", "-destkeystore", "NONE", "-deststoretype", "PKCS11", "-deststorepass", "1234",
                "-addprovider", "SunPKCS11", "-providerArg", p11.getPath());
    }

    @Test
    void signsWithTheCardAndPostsToSlipURL() throws Exception {
        final PKCS11Provider provider = new PKCS11Provider(LIBRARY, slot);
        assertNotNull(Security.getProvider("SunPKCS11-SmartCard"));
        try {
            provider.loadKeyStoreFromSmartCard("0000");
            fail("a wrong PIN must not open the card");
        } catch (final Exception expected) {
        }

        final Map<String, String> form = new HashMap<String, String>();
        // Port 0 lets the system pick a free port, which is read back for the URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slip", new HttpHandler() {
            public void handle(final HttpExchange exchange) throws java.io.IOException {
                final InputStream in = exchange.getRequestBody();
                for (final String pair : new String(in.readAllBytes(), "UTF-8").split("&")) {
                    // The map is filled before sign returns, because sign waits for the status
                    // code and the handler sends it only after reading the body.
                    final String[] kv = pair.split("=", 2);
                    form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                }
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slip";
        final String shown = Applet.sign(provider, "1234", "FV/2024/17", url, "klucz-api");
        server.stop(0);

        assertTrue(shown.startsWith("Podpisujący: CN=Jan Kowalski, O=Test"), shown);
        assertTrue(shown.endsWith(": HTTP 200"), shown);
        assertEquals("klucz-api", form.get("api-key"));
        assertEquals("FV/2024/17", form.get("documentId"));
        // The posted signature must match the one shown in the applet text.
        assertTrue(shown.contains(form.get("signature")));
        final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(form.get("certificate"))));
        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update("FV/2024/17".getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.decode(form.get("signature"))));

        provider.unregisterPKCS11Provider();
        assertNull(Security.getProvider("SunPKCS11-SmartCard"));
    }
}
