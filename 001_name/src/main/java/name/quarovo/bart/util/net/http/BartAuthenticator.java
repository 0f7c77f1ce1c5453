/*
 * JVM-wide authenticator that answers HTTP credential requests from a table of per-URL user and
 * password pairs. Credentials registered through add are served back when a connection to that URL
 * asks for them.
 */
package name.quarovo.bart.util.net.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class BartAuthenticator extends Authenticator
{
    static private BartAuthenticator instance = null;
    
    private Map<URL, PasswordAuthentication> cache = new HashMap<URL, PasswordAuthentication>();
    
    /**
     * The first call installs the instance as the default authenticator for the whole JVM.
     */
    static public synchronized BartAuthenticator getInstance()
    {
        if (instance == null) {
            instance = new BartAuthenticator();
            setDefault(instance);
        }
        return instance;
    }
    
    private BartAuthenticator()
    {
        super();
    }
    
    /**
     * Keyed by URL equality; a later add for the same URL replaces the earlier credentials, and a
     * null password throws.
     */
    public void add(URL url, String user, String password)
    {
        cache.put(url, new PasswordAuthentication(user, password.toCharArray()));
    }
    
    @Override
    protected PasswordAuthentication getPasswordAuthentication() 
    {
        // Returns null when the requesting URL has no exact entry, so no credentials are supplied.
        return cache.get(getRequestingURL());        
    }

}
