/*
 * Reads one reply frame from a stream into a new RxFrameTTSoft, using RxFrameNvg's parsing and the
 * kind of reply the caller expects.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.ttsoft;

import java.io.IOException;
import java.io.InputStream;

import name.quarovo.bart.hardware.bpdriver.gaspump.Nvg.RxFrameNvg;

/**
 * Reply of a TTSoft pump controller: the same frames and status values as NVG (see TxFrameNvg).
 */
public class RxFrameTTSoft extends RxFrameNvg
{
    public static RxFrameTTSoft readFrame(InputStream is, OczekiwanaOdpowiedz expected) throws IOException
    {
        RxFrameTTSoft retVal = new RxFrameTTSoft();
        // An IOException from read is not caught here, so the caller never gets a half-read frame
        // back.
        retVal.read(is, expected);
        return retVal;
    }
}
