/*
 * Pump event that also carries a caller-supplied price text, copied into a new String at
 * construction.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

public class GasPumpGetPricesInSystemEvent extends GasPumpEvent {
        private final String ceny;

    public String getPrices() {
        return ceny;
    }

        public GasPumpGetPricesInSystemEvent(GasPump source, String cen) {
            super(source);
            
            ceny = new String(cen);
        }
    
}
