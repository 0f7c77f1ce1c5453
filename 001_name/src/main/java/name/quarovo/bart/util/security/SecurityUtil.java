/*
 * Static helpers that load a key store from bytes and read an alias, certificate or private key
 * from it. Each one catches the checked key store exceptions and returns null, so callers must
 * check for null. Unchecked ones, such as a failed cast, still propagate.
 */
package name.quarovo.bart.util.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class SecurityUtil {


    public static KeyStore byteArrayToKeyStore(byte[] bytes, String password) {
        try {
            // Uses the platform's default key store type; bytes in any other format make load
            // fail, and null is returned.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            keyStore.load(bais, password.toCharArray());
            return keyStore;
        } catch (IOException ex) {
            return null;
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } catch (CertificateException ex) {
            return null;
        } catch (KeyStoreException ex) {
            return null;
        }

    }

    public static String getAlias(KeyStore keyStore) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            String alias = null;
            // Keeps only the last alias in the store's enumeration order. An empty store gives
            // null.
            while (aliases.hasMoreElements()) {
                alias = aliases.nextElement();
            }
            return alias;
        } catch (KeyStoreException ex) {
            return null;
        }
    }

    public static X509Certificate getX509Certificate(KeyStore keyStore, String alias) {
        try {
            Certificate certificate = keyStore.getCertificate(alias);
            return (X509Certificate) certificate;
        } catch (KeyStoreException ex) {
            return null;
        }
    }

    public static PrivateKey getPrivateKey(KeyStore keyStore, String alias, String keyPassword) {
        try {
            // getKey returns null for an unknown alias; that null passes the cast and is returned
            // as is.
            Key key = keyStore.getKey(alias, keyPassword.toCharArray());
            return (PrivateKey) key;
        } catch (KeyStoreException ex) {
            return null;
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } catch (UnrecoverableKeyException ex) {
            return null;
        }
    }
}
