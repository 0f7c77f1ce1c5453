/*
 * Registers a SunPKCS11 security provider for a given native library and slot, then opens the
 * smart card's key store with a PIN. The constructor must run first, because
 * loadKeyStoreFromSmartCard asks the registered providers for a PKCS11 key store. The provider's
 * name is kept so that unregisterPKCS11Provider, or finalize, can remove it later.
 */
package name.quarovo.bart.util.security;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

public class PKCS11Provider {

    public PKCS11Provider(String aPKCS11LibraryFileName, int slotNo)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {

        String pkcs11ConfigSettings = "";
        pkcs11ConfigSettings += "name = SmartCard\n";
        pkcs11ConfigSettings += "library = " + aPKCS11LibraryFileName + "\n";
        pkcs11ConfigSettings += "slot = "+slotNo+"\n";     // numer slotu w ktorym wlozona jest karta


        // Create and register the PKCS#11 security provider.
        Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

        Security.addProvider(pkcs11Provider);
        pkcs11ProviderName = pkcs11Provider.getName();  // zapamietuje nazwe providera do usuniecia przy wychodzeniu


        System.out.println("SC Provider info: ");
        System.out.println("Name: "+pkcs11Provider.getName());
        System.out.println("Info: "+pkcs11Provider.getInfo());
        System.out.println("Version: "+pkcs11Provider.getVersion());
    }


    public KeyStore loadKeyStoreFromSmartCard(String aSmartCardPIN)
            throws GeneralSecurityException, IOException {

        char pin[] = aSmartCardPIN.toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS11");
        // PKCS#11 key stores are loaded from a null stream; the PIN logs in to the token.
        keyStore.load(null, pin);

        return keyStore;
    }

    /**
     * Stays null until the constructor registers a provider, so unregistering before then does
     * nothing.
     */
    private String pkcs11ProviderName = null;

    public void unregisterPKCS11Provider() {
        if (pkcs11ProviderName != null) {
            Security.removeProvider(pkcs11ProviderName);
        }
    }


    @Override
    protected void finalize() throws Throwable {
        unregisterPKCS11Provider();
        super.finalize();
    }

    public static void main(String[] args) throws Exception {
        PKCS11Provider provider = new PKCS11Provider("C:\\Program Files\\CryptoTech\\CryptoCard\\CCPkiP11.dll", 3);
        provider.loadKeyStoreFromSmartCard("****");

    }

}
