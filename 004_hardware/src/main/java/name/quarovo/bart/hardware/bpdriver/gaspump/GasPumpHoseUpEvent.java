/*
 * Adds nothing to the GasPumpEvent snapshot; only its type differs.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

public class GasPumpHoseUpEvent extends GasPumpEvent {
	
	public GasPumpHoseUpEvent(GasPump source) {
		super(source);
	}
}
