package name.quarovo.bart.util.multiserver;

/**
 * Interfejs uslugi serwera Multiserver
 *
 */
public interface ServerService {

    /**
     * Startuje usługę.
     * Usługa zinterpretuje swoją konfigurację i zainicializuje się.
     */
    public void startServerService();

    /**
     * Stopuje usługę.
     * Dostępne dla innych usług, więc trzeba przewidzieć, że usluga już nie działa.
     */
    public void stopServerService();

    /**
     * Wywowywane cyklicznie w czasie pracy serwera.
     * Usługa sama zadecyduje co daejst potrzebne.
     */
    public void cyclicServerServiceCall();
}
