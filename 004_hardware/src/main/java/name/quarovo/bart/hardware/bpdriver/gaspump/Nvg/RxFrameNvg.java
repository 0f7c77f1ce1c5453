/*
 * Reads one Modbus RTU reply byte by byte from a stream, polling about once a millisecond. It
 * sizes the buffer from the expected reply kind and shrinks it when the function byte shows an
 * exception. It checks the CRC with TxFrameNvg.crc16, turns exception replies into IOExceptions,
 * and afterwards decodes a word or a float from the kept bytes. It has to be called right after
 * TxFrameNvg.send for the same request.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.Nvg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.lang.BitsAndBytes;

/**
 * Reply of an NVG (or TTSoft) pump controller to a TxFrameNvg: a Modbus RTU frame, see the
 * register map and status values in TxFrameNvg.
 */
public class RxFrameNvg {

    /**
     * Waiting time for a whole reply, in 1 ms steps.
     */
    private static final int TIMEOUT = 150;

    /**
     * The reply expected for each request, with its length: address, function, byte count and
     * data for a read; the echo of address, function, register and value (or count) for a write;
     * each with a CRC-16.
     */
    public enum OczekiwanaOdpowiedz {
        GetSingleWordReg(7),
        GetSingleFloatReg(9),
        SetSingleWordReg(8),
        SetSingleFloatReg(8);
        private final int length;

        OczekiwanaOdpowiedz(int length) {
            this.length = length;
        }
    }

    /**
     * Status register values 0..8, in this order.
     */
    public enum Status {
        Stop,
        Idle,
        OczekiwanieNaPzycisk,
        OczekiwanieNaTankowanie,
        Tankowanie,
        TankowanieZakonczone,
        TimeoutPrzycisk,
        TimeoutTankowanie,
        Awaria
    }

    private byte[] frame;

    protected RxFrameNvg() {
    }

    public static RxFrameNvg readFrame(InputStream is, OczekiwanaOdpowiedz expected) throws IOException {
        RxFrameNvg retVal = new RxFrameNvg();
        retVal.read(is, expected);
        return retVal;
    }

    /**
     * Reads the expected reply, or the 5-byte exception reply, and checks its CRC.
     */
    protected void read(InputStream is, OczekiwanaOdpowiedz expected) throws IOException {
        int length = expected.length;
        frame = new byte[length];
        int counter = 0;
        // The budget drops by one on every pass whether or not bytes arrived, so the whole reply
        // must arrive within about 150 passes of at least 1 ms each.
        for (int timeout = TIMEOUT; counter < length; timeout--) {
            if (timeout == 0) {
                throw new IOException(counter == 0 ? "No answer - timeout" : "Timeout after " + counter + " bytes");
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
            while (counter < length && is.available() > 0) {
                frame[counter++] = (byte) is.read();
                // A set high bit in the function byte marks an exception reply of address,
                // function, code and CRC. The target length is then cut to 5 even if more was
                // expected.
                if (counter == 2 && (frame[1] & 0x80) != 0) {
                    length = 5;
                }
            }
        }
        // This trims the buffer when an exception reply shortened it, so CRC and length checks see
        // only the received bytes.
        frame = Arrays.copyOf(frame, length);
        int crc = TxFrameNvg.crc16(frame, length - 2);
        // The CRC is stored low byte first. A CRC of 0x1234 must arrive as 0x34 followed by 0x12.
        if (frame[length - 2] != (byte) crc || frame[length - 1] != (byte) (crc >> 8)) {
            throw new IOException("Bad CRC");
        }
        // A correct exception frame is still an error for the caller. The exception code is in
        // byte 2.
        if (length == 5) {
            throw new IOException("Exception reply " + frame[2]);
        }
        NvgDriver.logger.finest(" <- Dystrybutor  : " + ToString.byteArrayToString(frame));
    }

    public int getDispenserAddr() {
        return frame[0] & 0xFF;
    }

    public int getWordValue() {
        // In a read reply, bytes 3 and 4 are the register's high and low data bytes. Bytes 0x01
        // 0x2C give 300.
        return BitsAndBytes.buildInt((byte) 0, (byte) 0, frame[3], frame[4]);
    }

    /**
     * The float as its shortest decimal, so a price of 5.29 reads 5.29.
     */
    public double getFloatValue() {
        // Going through Float.toString drops the float's binary noise: 5.29f widened straight to
        // double would be 5.2899999618…
        return Double.parseDouble(Float.toString(Float.intBitsToFloat(BitsAndBytes.buildInt(frame[3], frame[4], frame[5], frame[6]))));
    }

    /**
     * @return the status of that value, null for a value outside 0..8
     */
    public Status getStatus(int value) {
        // Values outside the enum's range give null rather than an exception.
        if (value < 0 || value >= Status.values().length) {
            return null;
        }
        return Status.values()[value];
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + ToString.byteArrayToString(frame);
    }
}
