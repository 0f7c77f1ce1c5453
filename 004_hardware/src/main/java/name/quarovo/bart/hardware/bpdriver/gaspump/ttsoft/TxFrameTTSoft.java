/*
 * Builds request frames for one controller address and Modbus command; all framing, CRC and
 * sending come from TxFrameNvg.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.ttsoft;

import name.quarovo.bart.hardware.bpdriver.gaspump.Nvg.TxFrameNvg;

/**
 * Request to a TTSoft pump controller: the NVG controller's Modbus RTU frames and register map
 * (see TxFrameNvg), without density.
 */
public class TxFrameTTSoft extends TxFrameNvg
{
    public TxFrameTTSoft(int dispenserAddr, ModbusCommand command)
    {
        super(dispenserAddr, command);
    }
}
