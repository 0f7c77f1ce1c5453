package name.quarovo.bart.util.multiserver;

/**
 * Interfejs uslugi serwera Multiserver
 *
 */
public interface ServerService {

    /**
     * Startuje us³ugë.
     * Us³uga zinterpretuje swoj± konfiguracjê i zainicializuje siê.
     */
    public void startServerService();

    /**
     * Stopuje us³ugë.
     * Dostêpne dla innych us³ug, wiêc trzeba przewidzieæ, ¿e usluga ju¿ nie dzia³a.
     */
    public void stopServerService();

    /**
     * Wywowywane cyklicznie w czasie pracy serwera.
     * Us³uga sama zadecyduje co daejst potrzebne.
     */
    public void cyclicServerServiceCall();
}
