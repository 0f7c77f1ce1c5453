/*
 * A manual launcher: it purges all configuration, enables the driver and pump master services,
 * registers gas pump emulators and a reader on COM1, then calls the multi-server's runInBackground
 * with false.
 */
package name.quarovo.bart.hardware.pumpmaster;

import name.quarovo.bart.hardware.bpdriver.gaspump.emulator.GasPumpEmulator;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0002.TTDevice0002;
import name.quarovo.bart.util.conf.PurgeAllConfig;
import name.quarovo.bart.util.multiserver.MultiServer;

public class PumpMasterTest {

    public static void main(String... args) throws Exception {
        PurgeAllConfig.main(new String[]{""});
        MultiServer.main(new String[]{"enable","BPDriver"});
        MultiServer.main(new String[]{"enable","PumpMaster"});
        GasPumpEmulator.main(new String[]{"+GPE"});


        TTDevice0002.main(new String[]{"+DR","COM1"});


        MultiServer.runInBackground(false);
        new PumpMasterTest();
    }

}
