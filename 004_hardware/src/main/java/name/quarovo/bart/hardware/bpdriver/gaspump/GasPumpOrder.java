/*
 * Mutable request passed to GasPump.addOrder: an order string, a hose id and one numeric value.
 * Unset fields stay null, 0 and 0.0, and no value is checked.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

public class GasPumpOrder{
    private String order;
    private double doubleValue1;
    private int hoseId;

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public double getDoubleValue1() {
        return doubleValue1;
    }

    public void setDoubleValue1(double doubleValue1) {
        this.doubleValue1 = doubleValue1;
    }

    public int getHoseId() {
        return hoseId;
    }

    public void setHoseId(int hoseId) {
        this.hoseId = hoseId;
    }
    
}
