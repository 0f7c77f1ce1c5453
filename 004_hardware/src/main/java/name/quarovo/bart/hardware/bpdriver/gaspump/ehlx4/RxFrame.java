package name.quarovo.bart.hardware.bpdriver.gaspump.ehlx4;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;

import name.quarovo.bart.util.ToString;

class RxFrame {

    private byte[] frame;

    /**
     * Reads one reply frame. It waits in 1 ms steps for the first two bytes and then, on the same
     * counter, for the rest. If the first two never arrive the counter reaches 0, the second loop
     * is skipped, and an IOException is thrown.
     */
    static RxFrame readFrame(SerialPort serialPort) throws IOException {
        InputStream ins = serialPort.getInputStream();
        RxFrame retVal = new RxFrame();
        int timeout = 1000;
        int inputCount = 0;
        byte[] byteTempArray = new byte[270];

        while (--timeout > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException iex) {
            }
            if (ins.available() >= 2) {
                byteTempArray[inputCount++] = (byte) ins.read();
                byteTempArray[inputCount++] = (byte) ins.read();
                break;
            }
        }

        while (timeout-- > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException iex) {
            }
            // The second byte is the total frame length, so length - 2 bytes remain. For example,
            // length 7 means 5 more bytes.
            int bytesToRead = byteTempArray[inputCount - 1] - 2;
            if (ins.available() < bytesToRead) {
                continue;
            }
            while (ins.available() > 0 && inputCount < byteTempArray.length) {
                byteTempArray[inputCount++] = (byte) ins.read();
            }

            // Without the 0x36 end byte the loop keeps appending whatever arrives, up to the
            // buffer's 270 bytes, until the same counter runs out.
            if (byteTempArray[inputCount - 1] == 0x36) {
                retVal.frame = new byte[inputCount];
                while (inputCount-- > 0) {
                    retVal.frame[inputCount] = byteTempArray[inputCount];
                }

                return retVal;
            }

        }

        throw new IOException("Timeout and no 0x36");

    }

    public boolean lineTestOK() {
        if (frame[4] == (byte) 0x55 && frame[5] == (byte) 0xAA) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return ToString.byteArrayToString(frame);
    }

    public byte getOrderCode() {
        return frame[3];
    }

    /**
     * Data starts after the start, length, address and order bytes, so index 0 is frame[4].
     */
    public byte getDataByte(int index) {
        return frame[4 + index];
    }

    public int getDataSize() {
        // Excludes the 4 header bytes and the trailing check and end bytes.
        return frame.length - 6;
    }
}
