/*
 * Adds nothing to the GasPumpEvent snapshot; only its type differs.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

public class GasPumpHoseDownEvent extends GasPumpEvent {
	
	public GasPumpHoseDownEvent(GasPump source) {
		super(source);
	}
}
