/*
 * Pump event holding a clone of the pump's Properties taken at construction, so later changes to
 * the pump's table do not show in the event.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

import java.util.Properties;

public class GasPumpPropertiesEvent extends GasPumpEvent {

	private final Properties properties;

	public GasPumpPropertiesEvent(GasPump source) {
		super(source);
		properties = (Properties)source.getProperties().clone();
	}

	public Properties getProperties() {
		return properties;
	}
		
}
