/*
 * Pairs a display name with one gas pump device and reports the pump idle whenever no current task
 * is held; the state description is always empty.
 */
package name.quarovo.bart.hardware.pumpmaster;

import name.quarovo.bart.hardware.bpdriver.gaspump.GasPump;

public class Pump {

    private final GasPump gasPump;
    private final String name;
    private PumpTask currentPumpTask = null;



    public Pump(String pumpName,GasPump gasPump) {
        this.name = pumpName;
        this.gasPump = gasPump;

        // Logs the name next to the device's string form, which prints as null if no device was
        // passed in.
        System.out.println("**** " + pumpName + " -> " + gasPump);
    }

    public boolean isIddle() {return currentPumpTask == null;}

    public String getStateDescription() {
        return "";
    }
}
