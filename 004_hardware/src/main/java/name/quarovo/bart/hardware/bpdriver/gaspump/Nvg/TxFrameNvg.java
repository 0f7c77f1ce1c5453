/*
 * Builds one Modbus RTU request in a byte array and then sends it. A caller constructs it with the
 * pump address and function, calls exactly one of the Get/Set builders, then calculateCRC, then
 * send, and reads the answer with RxFrameNvg.readFrame. The builder it picks must match the
 * function given to the constructor, because the builders only lay out bytes 2 onward. crc16 is
 * shared with RxFrameNvg for checking replies.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.Nvg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import name.quarovo.bart.util.ToString;

/**
 * Request to an NVG pump controller (the TTSoft controller speaks the same, see TxFrameTTSoft):
 * Modbus RTU, 19200 8N1 or the same bytes over TCP.
 *
 * Frame: address (1..247), function, data, CRC-16 (reflected polynomial 0xA001, start 0xFFFF, low
 * byte first). Functions: 0x03 read holding registers (a word is 1 register, a float 2), 0x06
 * write one word, 0x10 write a float as 2 registers. A float is IEEE 754, high word first, every
 * word big-endian. A controller that does not answer (timeout) is an IOException; so is an
 * exception reply (function | 0x80, code).
 *
 * Register map (holding registers):
 *   0 Status            word  read        status values below
 *   1 RejestrSterujacy  word  write       control orders below
 *   2 CenaJednostkowa   float read/write  unit price
 *   4 Density           float read/write  density (NVG only; TTSoft answers exception 2)
 *   6 Cisnienie         float read        pressure
 *   8 MassTotal         float read        quantity delivered in the current fill
 *
 * Status: 0 Stop, 1 Idle, 2 OczekiwanieNaPzycisk (authorised, waits for the start button),
 * 3 OczekiwanieNaTankowanie (started, waits for flow), 4 Tankowanie, 5 TankowanieZakonczone
 * (waits for confirmation), 6 TimeoutPrzycisk, 7 TimeoutTankowanie, 8 Awaria.
 *
 * RejestrSterujacy: 1 authorise (Idle to 2), 3 confirm the ended fill (5 to Idle), 5 leave Stop,
 * 7 leave a timeout (6 or 7 to Idle), 8 leave Awaria, 9 RUN (leave Stop, as 5).
 */
public class TxFrameNvg {

    public enum ModbusCommand {
        GetSingleWordRegister(0x03),
        /**
         * Both reads use function 0x03 and differ only in the register count the builder writes: 1
         * for a word, 2 for a float.
         */
        GetSingleFloatRegister(0x03),
        SetSingleWordRegister(0x06),
        SetSingleFloatRegister(0x10);
        private final byte command;

        ModbusCommand(int command) {
            this.command = (byte) command;
        }

        public byte getCommand() {
            return command;
        }
    }

    /**
     * getCommand returns the register number, which is the value the builders take.
     */
    public enum RegisterAdress {
        Status(0),
        RejestrSterujacy(1),
        CenaJednostkowa(2),
        Density(4),
        Cisnienie(6),
        MassTotal(8);
        private final int adress;

        RegisterAdress(int adress) {
            this.adress = adress;
        }

        public int getCommand() {
            return adress;
        }
    }

    private final int dispenserAddr;
    private final ModbusCommand command;
    /**
     * The array stays null until a builder runs, so calculateCRC and send need one to have run
     * first.
     */
    private byte[] frame;

    public TxFrameNvg(int dispenserAddr, ModbusCommand command) {
        this.dispenserAddr = dispenserAddr;
        this.command = command;
    }

    /**
     * Address, function and register; the last two bytes are left for calculateCRC.
     */
    private void start(int length, int register) {
        // A fresh array per call leaves unset bytes at zero, and the builders rely on that for the
        // high bytes of counts.
        frame = new byte[length];
        frame[0] = (byte) dispenserAddr;
        frame[1] = command.getCommand();
        // The register is big-endian, so register 8 becomes 0x00 0x08.
        frame[2] = (byte) (register >> 8);
        frame[3] = (byte) register;
    }

    public void GetSingleWordReg(int register) {
        start(8, register);
        // The register count 1 sits in bytes 4 and 5, with byte 4 left at zero.
        frame[5] = 1;
    }

    public void GetSingleFloatReg(int register) {
        start(8, register);
        frame[5] = 2;
    }

    public void SetSingleWordReg(int register, int value) {
        start(8, register);
        frame[4] = (byte) (value >> 8);
        // For a value of 3 this writes 0x00 0x03, the code RejestrSterujacy takes to confirm an
        // ended fill.
        frame[5] = (byte) value;
    }

    public void SetSingleFloatReg(int register, float value) {
        // The 13 bytes are address, function, register (2), register count (2), byte count, four
        // data bytes and the CRC (2).
        start(13, register);
        frame[5] = 2;
        frame[6] = 4;
        int bits = Float.floatToIntBits(value);
        for (int i = 0; i < 4; i++) {
            // i = 0 takes the top byte, so 1.0f (bits 0x3F800000) goes out as 3F 80 00 00, the
            // high word first.
            frame[7 + i] = (byte) (bits >> (24 - 8 * i));
        }
    }

    /**
     * Run last: writes the CRC-16 of the frame into its last two bytes.
     */
    public void calculateCRC() {
        // The CRC covers every byte except its own two slots.
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
    }

    /**
     * Modbus CRC-16 of the first length bytes.
     */
    static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // Each byte is folded into the low end and then shifted out bit by bit. A 1 falling
            // off the bottom brings in the reflected polynomial.
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * Pauses 50 ms (the gap between frames), drops unread input, then sends the frame.
     */
    public void send(OutputStream os, InputStream is) throws IOException {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
        // Stale bytes from an earlier reply or line noise are dropped, so the next read sees only
        // the answer to this frame.
        while (is.available() > 0) {
            is.read();
        }
        os.write(frame);
        NvgDriver.logger.finest(" -> Dystrybutor: " + dispenserAddr + " : " + ToString.byteArrayToString(frame));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + ToString.byteArrayToString(frame);
    }
}
