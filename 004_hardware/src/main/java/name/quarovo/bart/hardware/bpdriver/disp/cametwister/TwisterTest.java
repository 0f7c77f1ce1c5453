package name.quarovo.bart.hardware.bpdriver.disp.cametwister;

import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.util.conf.PurgeAllConfig;

/**
 * Purges the configuration, registers a TOR100 bus on COM12 and runs the driver.
 */
public class TwisterTest {
    
    public static void main(String[] args) throws Exception {
    
        PurgeAllConfig.main(new String[]{""});
        // This is the same as running the tool with +TOR COM12, which adds the bus and saves the
        // configuration.
        TwisterTOR100.main(new String[]{"+TOR", "COM12"});
        BPDriver.runInBackground(false);
    }
    
}
