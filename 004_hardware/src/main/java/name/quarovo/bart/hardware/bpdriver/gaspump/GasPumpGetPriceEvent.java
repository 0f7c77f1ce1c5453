/*
 * Pump event that also records the dispenser price the pump reports at the moment the event is
 * created.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

public class GasPumpGetPriceEvent extends GasPumpEvent {
        private final double price;

    public double getPrice() {
        return price;
    }

        public GasPumpGetPriceEvent(GasPump source) {
            super(source);
            
            price = source.getDispenserPrice();
        }
    
}
