package name.quarovo.bart.hardware.bpdriver.gaspump;

/** Zdarzenie informujące, że zmieniły się parametry pompy takie jak cena złotówkowa na danym wężu
 * czy zmieniona objętość dostarczona po ostatnim pobraniu
 */
public class GasPumpUpdateEvent extends GasPumpEvent {
	
	public GasPumpUpdateEvent(GasPump source) {
		super(source);
	}
}
