/*
 * Reads one response frame from a dispenser's InputStream and checks it, then decodes fields from
 * the stored bytes. readFrame polls in three phases, each allowing about 800 one-millisecond
 * sleeps. It first waits for the 0xAA header, then reads the address and length bytes, then reads
 * length more bytes. The last byte must equal the XOR of all earlier bytes, or the read fails. The
 * status, ACK, decimal-point, price, density and volume accessors each read from byte 3 onward.
 * The frame itself does not record which command it answers, so choosing the right accessor is up
 * to the caller.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.galileo;

import java.io.IOException;
import java.io.InputStream;

import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.lang.BitsAndBytes;

public class RxFrameGalileo {

    /**
     * Holds exactly the received bytes, from the 0xAA header through the checksum.
     */
    byte[] frame;

    byte readCRC;

    /** 
     * Pobierz wiadomosc od dystrybutora i stwórz z niej obiekt 
     * Metoda wykrywa  poprawnosc ramki
     */
    static RxFrameGalileo readFrame(InputStream is) throws IOException {
        // length + 3 bytes must fit in this 100-byte buffer.
        byte frame[] = new byte[100];
        int timeout = 800;
        // A first byte other than 0xAA fails at once rather than being skipped.
        while (--timeout > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) { }
            if (is.available() > 0) {
                int header = is.read();
                if (header == 0xAA) {
                    break;
                } else {
                    throw new IOException("Answer doesn't start with 0xAA");
                }
            }
        }
        if (timeout == 0) {
            throw new IOException("No answer - timeout");
        }

        RxFrameGalileo retVal = new RxFrameGalileo();

        int counter = 0;
        frame[counter++] = (byte) 0xAA;
        timeout = 800;
        // Ends once the header, address and length bytes are in, with counter equal to 3.
        while (--timeout > 0) {

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) { }
            if (is.available() > 0) {
                frame[counter++] = (byte) is.read();
            }
            if (counter >= 3) {
                break;
            }
        }
        if (timeout == 0) {
            throw new IOException("Timeout on secod step");
        }
        // The length counts every byte after itself, including the checksum. A length of 3 gives a
        // 6-byte frame: header, address, length, two data bytes and the checksum.
        int length = frame[2];

        timeout = 800;
        while (--timeout > 0) {

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) { }
            if (is.available() > 0) {
                frame[counter++] = (byte) is.read();
            }
            if (counter >= length + 3) {
                break;
            }
        }
        if (timeout == 0) {
            throw new IOException("Timeout on third step");
        }


        retVal.readCRC = frame[counter - 1];

        retVal.frame = new byte[counter];
        // Copies the counter bytes from back to front.
        while (counter-- > 0) {
            retVal.frame[counter] = frame[counter];
        }

        // The header 0xAA is part of the XOR, as in TxFrameGalileo.calculateCRC.
        if (retVal.readCRC != retVal.getCRC()) {
            throw new IOException("Bad CRC");
        }
        GalileoDriver.logger.finest(" <- Dystrybutor  : " + ToString.byteArrayToString(retVal.frame));
        return retVal;
    }

    @Override
    public String toString() {
        return "RxFrame: " + ToString.byteArrayToString(frame);
    }

    /**
    Obliczenie sumy kontrolnej (XOR wszystkich bajtow poza ostatnim).
     */
    private byte getCRC() {
        byte crc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            crc ^= frame[i];
        }
        return (crc);
    }

    /**
     * Read as a signed byte, so addresses above 0x7F come back negative.
     */
    public int getDispenserAddr() {
        return frame[1];
    }

    static enum Status {

        Idle, Fueling, Collect,
        Programming, Error, DoTest, Customer, InitialFueling,
        Presetting, WaitingFlowEnd, ErrorTransmision
    };


    /**
     * getStatusByte, GetDecimalPoint and getACK all read the same byte 3.
     */
    private byte getStatusByte() {
        return frame[3];
    }

    public byte GetDecimalPoint() {
        return frame[3];
    }


    /**
     * Unlisted codes, including 0x01, return null rather than throwing.
     */
    public Status getStatus() {

        switch (getStatusByte()) {
            case 0x00:
                return Status.ErrorTransmision;
            case 0x02:
                return Status.Idle;
            case 0x03:
                return Status.Fueling;
            case 0x04:
                return Status.Collect;
            case 0x05:
                return Status.Programming;
            case 0x06:
                return Status.Error;
            case 0x07:
                return Status.DoTest;
            case 0x08:
                return Status.Customer;
            case 0x09:
                return Status.InitialFueling;
            case 0x0A:
                return Status.Presetting;
            case 0x0B:
                return Status.WaitingFlowEnd;
            default:
                return null;
        }
    }

    /**
     * Builds an int from bytes 4 and 3 behind two zero bytes and divides it by 1000, the same
     * scale TxFrameGalileo.setPrice writes.
     */
    public double getDens() {
        int pr = BitsAndBytes.buildInt((byte) 0x00, (byte) 0x00, frame[4], frame[3]);
        return pr / 1000D;
    }

    public byte getACK() {
        return frame[3];
    }

    /**
     * Bytes 3 to 6 scaled by 1/100; this decode is the same as getVol.
     */
    public double getVolumeTotal() {
        int w = BitsAndBytes.buildInt(frame[6], frame[5], frame[4], frame[3]);
        return w / 100D;
    }

    /**
     * decPoint is ignored. The frame must reach byte 10, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    public double getAmountTotal(byte decPoint) {
        int w = BitsAndBytes.buildInt(frame[10], frame[9], frame[8], frame[7]);
        return w / 100D;
    }

    public double getVol() {
        int w = BitsAndBytes.buildInt(frame[6], frame[5], frame[4], frame[3]);
        return w / 100D;
    }

    /**
     * decPoint is ignored; the decode is the same as getDens.
     */
    public double getPrice(byte decPoint) {
        int pr = BitsAndBytes.buildInt((byte) 0x00, (byte) 0x00, frame[4], frame[3]);
        return pr / 1000D;
    }
}
