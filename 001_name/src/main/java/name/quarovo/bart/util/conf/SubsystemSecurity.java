/*
 * Registers the Bouncy Castle JCE provider once per JVM through a static flag, then prints every
 * registered security provider to standard error.
 */
package name.quarovo.bart.util.conf;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SubsystemSecurity {

  private static boolean securityInitialised = false;
  
  /**
   * Dodaje providera bouncy castle i wypisuje listę zarejestrowanych providerów
   */
  public static void initSecurity() {
    if (securityInitialised) return;
    // Security.addProvider places the provider after all providers already registered in the
    // preference order.
    Security.addProvider(new BouncyCastleProvider());
    securityInitialised = true;
    Provider[] providers = Security.getProviders();
    for(Provider provider : providers) {
      System.err.println(provider);
    }
  }
}
