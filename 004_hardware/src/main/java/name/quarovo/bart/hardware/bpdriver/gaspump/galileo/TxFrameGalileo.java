package name.quarovo.bart.hardware.bpdriver.gaspump.galileo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import name.quarovo.bart.util.ToString;

/**
 * Wiadomosc w komunikacji driver - dystrybutor. 
 */
public class TxFrameGalileo {

    /** 
    Nasz obraz ramki


    0                   - start 0xAA  informacja ze zaczyna sie nowa ramka
    
    1                   - adres dystrybutora
    
    2                   - liczba danych  (liczba dodatkowych bajtow + 2)
    
    3                   - komenda  bit 6 numer dyspensera, bit 7 odczyt/zapis   
    
    3+              - Nadlna ilosc danych
    
    ostatni             - Crc  XOR wszystkich poprzednich bajtow ramki.

    */
    private byte[] frame;

    //ustawiamy czytanie i pisanie
    enum Mode {

        Write, Read
    }

    //nazwy rejestrow
    enum GalileoCommand {

        /**
         * rejestr autoryzacji
         */
        Authorization(0x01),
        State(0x02),
        DispatchData(0x03),
        UnitPrice(0x04),
        Volume(0x05),
        Amount(0x06),
        Totals(0x07),
        PreviousVolume(0x08),
        PreviousAmount(0x09),
        ErrorCode(0x0A),
        Density(0x0B),
        DecimalPoint(0x0C),
        Version(0x0D);
        private final byte command;

        GalileoCommand(int cmd) {
            command = (byte) cmd;
        }

        public byte getCommand() {
            return command;
        }
    }

    /**
     * Total size is 5 + extra: start, address, length, command, the extra bytes and the check
     * byte. The length byte counts the command, the extra bytes and the check byte, so 2 extra
     * bytes give 7 bytes with length 4.
     */
    TxFrameGalileo(int dispenserNumber, int hosenumber, int numberOfExtraBytes, GalileoCommand cmd) {
        // robimy nasza ramke
        frame = new byte[5 + numberOfExtraBytes];
        //dolaczamy adres startu +poczatek ramki
        frame[0] = (byte) 0xAA;
        //dolaczamy adres dystrybutora
        frame[1] = (byte) dispenserNumber;
        //dolaczamy liczbe bajtow na dane
        frame[2] = (byte) (numberOfExtraBytes + 2);
        //dolaczamy komende i numer dyspensera
        frame[3] = cmd.getCommand();
        // Any non-zero hose sets bit 6, so hose 1 and hose 5 give the same byte.
        if (hosenumber != 0) {
            frame[3] |= 0x40;
        }
    }

    /**
     * Changes byte 3, so call it before calculateCRC.
     */
    void setMode(Mode mode) {
        if (mode == Mode.Write) {
            frame[3] &= ~0x80;   //zakladamy zapis
        } else {
            frame[3] |= 0x80;        //nie no czytamy.
        }

    }

    /** 
    Obliczenie sumy kotrolnej wysylanego pakietu .
     */
    public void calculateCRC() {
        // Run this last. It overwrites the final byte with the XOR of all earlier bytes.
        byte crc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            crc ^= frame[i];
        }
        frame[frame.length - 1] = (crc);
    }

    public void setPrice(double price, byte decPoint) {
        // Multiplied by 1000 and rounded, low byte first: 1.85 becomes 1850 = 0x073A, giving 3A
        // 07. Needs at least 2 extra bytes. Values above 65.535 lose their upper bits.
        int p = (int) Math.round(price * 1000);
        frame[4] = (byte) (p & 0x00FF);
        frame[5] = (byte) ((p >> 8) & 0x00FF);
    }

    public void setDens(double dens, byte decPoint) {
        int p = (int) Math.round(dens * 1000);
        frame[4] = (byte) (p & 0x00FF);
        frame[5] = (byte) ((p >> 8) & 0x00FF);
    }

    /**
     * true writes 0x01 and false writes 0x02. Needs at least 1 extra byte.
     */
    public void setTypAuthoriz(boolean type) {
        if (type) {
            frame[4] = (byte) 0x01;
        } else {
            frame[4] = (byte) 0x02;
        }
    }

    /**
     * Wyslij ramke do sterownika
     * @throws IOException 
     */
    public void send(
            OutputStream os, InputStream is)
            throws IOException {
        try {
            // Pauses 50 ms, then drops any unread input so the next readFrame sees only the reply
            // to this frame.
            Thread.sleep(50);
        } catch (InterruptedException e) { }

        //czyscimy bufor odbiorczy
        while (is.available() > 0) {
            is.read();
        }

        os.write(frame);
        GalileoDriver.logger.finest(" -> Dystrybutor: " +
                frame[1] + " : " + ToString.byteArrayToString(frame));
    }

    @Override
    public String toString() {
        return "TxFrameGalileo: " + ToString.byteArrayToString(frame);
    }

}
