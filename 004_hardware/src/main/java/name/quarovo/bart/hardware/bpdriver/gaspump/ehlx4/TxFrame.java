/*
 * Builds and sends one command frame: start byte 0x10, total length, bus address, order code,
 * optional data, an XOR check byte and end byte 0x36.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.ehlx4;

import gnu.io.SerialPort;

import java.io.IOException;

import name.quarovo.bart.util.ToString;

class TxFrame {

    private byte[] frame;

    TxFrame(int size) {
        frame = new byte[size];
        frame[0] = 0x10;
        frame[1] = (byte) (size);
        frame[frame.length - 1] = 0x36;
    }

    void setAddr(byte addr) {
        frame[2] = addr;
    }

    void setOrder(byte order) {
        frame[3] = order;
    }

    void setSingleParam(byte param) {
        frame[4] = param;
    }
    
    void setParam(int i, byte param) {
        frame[4 + i] = param;
    }
    
    /**
     * XOR of every byte before the check byte: 0x10, 0x06, 0x23, 0x4B gives 0x7E.
     */
    private void calcCRC() {
        byte crc = 0x00;
        for (int i = 0; i < frame.length - 2; i++) {
            crc ^= frame[i];
        }
        frame[frame.length - 2] = crc;
    }

    void send(SerialPort serialPort) throws IOException {
        // Computed at send time so it covers data set after construction.
        calcCRC();
        serialPort.getOutputStream().write(frame);
    }

    @Override
    public String toString() {
        return ToString.byteArrayToString(frame);
    }
}
