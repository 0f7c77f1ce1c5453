/*
 * Groups pump configurations so that all pumps sharing a driver type and serial port end up in one
 * group. prepareElements walks the input once and uses haveSameTypeAndPort to find an existing
 * group by linear search. It appends to that group or starts a new one that takes its type and
 * port from that configuration. Groups keep the order in which their first member appeared, and
 * members keep input order.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

import java.util.ArrayList;
import java.util.List;

public class PreparePumpForMultiserwer{

    private List<PumpConfiguration> pumpConfigurations = new ArrayList<>();
    private String type = "";
    private String serialPort = "";

    public List<PumpConfiguration> getPumpConfigurations() {
        return pumpConfigurations;
    }

    public void setPumpConfigurations(List<PumpConfiguration> pumpConfigurations) {
        this.pumpConfigurations = pumpConfigurations;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerialPort() {
        return serialPort;
    }

    public void setSerialPort(String serialPort) {
        this.serialPort = serialPort;
    }
        
    
    // grupuje konfiguracje pomp wg typu i portu szeregowego
    public static List<PreparePumpForMultiserwer> prepareElements(List<PumpConfiguration> elements){
        List<PreparePumpForMultiserwer> wynik = new ArrayList<>();
        
        for (PumpConfiguration pc : elements){
            int numer = 0;
            // E.g. (A, COM1), (B, COM1), (A, COM1) give two groups: A on COM1 holding the first
            // and third configurations, B on COM1 holding the second.
            if ((numer = haveSameTypeAndPort(wynik,pc)) >= 0){
                wynik.get(numer).getPumpConfigurations().add(pc);
            }
            else{
                PreparePumpForMultiserwer pptm = new PreparePumpForMultiserwer();
                pptm.getPumpConfigurations().add(pc);
                pptm.setSerialPort(pc.getSerialPort());
                pptm.setType(pc.getType());
                wynik.add(pptm);
            }
        }
        
        return wynik;
    }
    
    /** sprawdza czy w liscie obiektow PPTM znajduje sie typ i port taki sam jak PumpConfiguration 
     *  jesli sa podane jakes zwraca numer indeksu na liscie wyniku, w przeciwnym razie -1
     */
    public static int haveSameTypeAndPort(List<PreparePumpForMultiserwer> pumpToMultiserwers, PumpConfiguration pc){
        for (int licz = 0; licz < pumpToMultiserwers.size(); licz++){
            PreparePumpForMultiserwer pptm = pumpToMultiserwers.get(licz);
            // Both type and port must be equal by equals, so letter case and whitespace count; the
            // first matching group wins.
            if (pptm.getType().equals(pc.getType()) && pptm.getSerialPort().equals(pc.getSerialPort())){
                return licz;
            }
        }
        
        return -1;
    }    
}
