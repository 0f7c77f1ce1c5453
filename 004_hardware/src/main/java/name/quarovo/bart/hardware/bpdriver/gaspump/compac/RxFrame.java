package name.quarovo.bart.hardware.bpdriver.gaspump.compac;

import java.io.IOException;
import java.io.InputStream;

import name.quarovo.bart.util.ToString;

/**
 * Odpowiedz ze strony dystrybutora
 */
public class RxFrame {

    byte[] frame;
    byte readCRC;

    /**
     * Reads one reply: waits for '*', then collects bytes up to CR LF and checks the trailing CRC.
     * Each phase polls about 800 times with a 1 ms sleep, so a reply gets roughly 0.8 s to start
     * and 0.8 s more to finish. Throws IOException on timeout, a wrong first byte or a CRC
     * mismatch.
     */
    static RxFrame readFrame(InputStream is) throws IOException {

        byte[] frame;
        int counter;
        int timeout;

        // READ *
        frame = new byte[50];

        timeout = 800;
        while (--timeout > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }

            if (is.available() > 0) {
                int b = is.read();
                // Byte 127 before the '*' is skipped and waiting goes on; any other byte except
                // '*' aborts the read.
                if (b == 127) {
                    // TODO obsluz & potwierdz blad dystrubutora
                    continue;
                }
                if (b != '*') {
                    throw new IOException("Answer doesn't start with *");
                }
                break;
            }
        }
        // pierwszy znak timeout lub jest * stop
        if (timeout == 0) {
            throw new IOException("No answer - timeout");
        }

        // Read rest
        RxFrame retVal = new RxFrame();
        counter = 0;
        timeout = 800;
        while (--timeout > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }

            if (is.available() > 0 && counter < frame.length) {
                frame[counter++] = (byte) is.read();
            }
            // Stops at the first CR LF. The last byte before it is taken as the CRC.
            if (counter >= 2 // min wielkosc ramki: CRC + CR LF
                    && (frame[counter - 1] == 10)
                    && (frame[counter - 2] == 13)) {
                break;
            }
        }
        if (timeout == 0) {
            throw new IOException("Timeout on secod step");
        }

        // After this, frame[counter] is the CRC byte and everything before it is the payload
        // stored in retVal.frame.
        counter -= 2; // ignore CR LF

        // read CRC
        counter--;
        retVal.readCRC = frame[counter];
        // removeCRC
        retVal.frame = new byte[counter];
        while (counter-- > 0) {
            retVal.frame[counter] = frame[counter];
        }
        if (retVal.readCRC != retVal.getCRC()) {
            throw new IOException("BAD CRC");
        }

        CompacC4000Driver.logger.finest(" <- Dystrybutor  : " + ToString.byteArrayToString(retVal.frame));
        return retVal;
    }

    @Override
    public String toString() {
        return "RxFrame: "
                + ToString.byteArrayToString(frame)
                + '('
                + new String(frame)
                + ')';
    }

    /**
     * Adds the payload bytes from index 1 up, skipping frame[0], inverts the sum and keeps the low
     * 6 bits, so the result is always 0x30..0x6F. For example, a sum of 0x10 becomes 0x2F after
     * inverting and masking, then 0x5F. Bytes are signed, but 256 is a multiple of 64, so the low
     * 6 bits match an unsigned sum.
     */
    private byte getCRC() {
        int crc = 0;

        for (int i = 1; i < frame.length; i++) {
            crc += frame[i];
        }

        crc = crc ^ 0xFFFFFFFF;
        crc = crc & 0x3F;
        crc = crc + 0x30;

        return (byte) crc;
    }

    /**
     * podaj liczbe jako string
     */
    public int getDispenserAddr() {
        // Sent as 0x30 + n, like TxFrame: '1'..'9' and ':'..'@' for 10..16.
        return frame[1] - 0x30;
    }

    private byte getNozzleStatusByte() {
        // The status character is offset by ';' (59). For example, '>' gives 3, which means idle
        // and stowed.
        return (byte) (frame[2] - 59);
    }

    /**
     * @return true jesli jest stop
     */
    public boolean isPumpIddle() {
        return (getNozzleStatusByte() & 0x01) == 1;
    }

    /**
     * @return true w koncowce => gotowosc do tankowania
     */
    public boolean isNozzleStowed() {
        return (getNozzleStatusByte() & 0x02) == 2;
    }

    /**
     * @return true Pokazuje cyfrowy licznik na zerze
     */
    public boolean isDisplayZero() {
        return (getNozzleStatusByte() & 0x04) == 4;
    }

    /**
     * koncowka
     */
    public int getHoseNumber() {
        // Bits 3-4 count down: 0x18 is hose 1 and 0x00 is hose 4. After the mask only these four
        // values are possible.
        switch (getNozzleStatusByte() & 0x18) {
            case 0x00:
                return 4;
            case 0x08:
                return 3;
            case 0x010:
                return 2;
            case 0x018:
                return 1;
        }
        throw new IllegalArgumentException();
    }

    public byte getModeEchoByte() {
        return frame[4];
        // we are just interested in the 0-1 bits
    }

    public byte getLockEchoByte() {
        return frame[5];
    }

    /**
     * W polach jest czesto uzywana, koncowka % <br>
     * Nie dziala dla tablicy ostatnich cen. <br>
     * indeksy pol od 0 => suma crc nie jest wliczana.
     */
    private String getField(int no) {
        // Field 0 starts at index 6 and fields are split by '%'. The closing '%' of the requested
        // field is included in the result. If there are fewer fields, the result is empty.
        String retVal = "";
        for (int i = 6; i < frame.length && i != frame.length; i++) {

            if (no == 0) {// TODO usune warunek jesli nie bede uzywal innych pol>0
                retVal += (char) frame[i];
            }
            if (frame[i] == '%') {
                no--;
            }
        }
        return retVal;
    }

    /**
     * @param no kolejny index 0,1,2,3...
     */
    private String getPriceField(int no) {
        // Group 0 is the five bytes at indices 6-10 (grade letter plus four characters); each
        // later group is four bytes, 11-14 and so on.
        String retVal = "";
        int j = 0;
        for (int i = 6; i < frame.length && i != frame.length; i++) {
            if (j == no) {
                retVal += (char) frame[i];
            }
            if (i - 6 > 0 && (i - 6) % 4 == 0) {
                j++; // kolejna cena
            }
        }
        return retVal;
    }

    public String getSoftwareVersion() {
        String f = getField(0);
        // An empty field throws StringIndexOutOfBoundsException here. For example, "j010203%"
        // gives "01.02.03", so at least seven characters are needed.
        if (f.charAt(0) != 'j') {
            throw new IllegalArgumentException();
        }

        return f.substring(1, 3) + '.' + f.substring(3, 5) + '.' + f.substring(5, 7);
    }

    enum Status {
        Hold,
        Idle,
        PreDelivery,
        Delivering,
        SlowFlow,
        PresetShutdown,
        NozzleShutdown,
        ZeroDelivery,
        ShortPrepay,
        PriceChange,
        EndOfDelivery,
        Startup,
        Error;
    }

    private byte getStatusByte() {
        return frame[3];
    }

    /**
     * Stan dystrybutora w/g Status poll, pot: wysylaj pytanie o status co 200ms
     */
    public Status getStatus() {
        // A status character not listed here returns null.
        switch ((char) getStatusByte()) {
            case '0':
                return Status.Hold;
            case '1':
                return Status.Idle;
            case '2':
                return Status.PreDelivery;
            case '3':
                return Status.Delivering;
            case '4':
                return Status.SlowFlow;
            case '5':
                return Status.PresetShutdown;
            case '6':
                return Status.NozzleShutdown;
            case '7':
                return Status.ZeroDelivery;
            case '8':
                return Status.ShortPrepay;
            case '9':
                return Status.PriceChange;
            case ':':
                return Status.EndOfDelivery;
            case '?':
                return Status.Startup;
            case 'e':
                return Status.Error;
        }
        return null;
    }

    /**
     * The cena za obecna tankowanie
     */
    public double getDeliveryPrice() {
        // Five ASCII digits with two implied decimals, for example "01234" gives 12.34.
        // Non-numeric bytes throw NumberFormatException.
        byte[] digits = new byte[5];
        digits[0] = frame[7];
        digits[1] = frame[8];
        digits[2] = frame[9];
        digits[3] = frame[10];
        digits[4] = frame[11];

        return Double.parseDouble(new String(digits)) / 100;
    }

    /**
     * The Ilosc za obecna tankowanie (zawsze 2 cyfry po przecinka)
     */
    public double getQuantity() {
        byte[] digits = new byte[5];
        digits[0] = frame[14];
        digits[1] = frame[15];
        digits[2] = frame[16];
        digits[3] = frame[17];
        digits[4] = frame[18];

        return Double.parseDouble(new String(digits)) / 100;
    }

    /**
     * The DENS QUantity in Litres for the current fuelling. g/ml
     */
    public double getDens() {
        // Six digits with four implied decimals, for example "008350" gives 0.835.
        byte[] digits = new byte[6];
        digits[0] = frame[10];
        digits[1] = frame[11];
        digits[2] = frame[12];
        digits[3] = frame[13];
        digits[4] = frame[14];
        digits[5] = frame[15];

        return Double.parseDouble(new String(digits)) / 10000;
    }

    /**
     * The Doll total CENA po tankowaniu
     */
    public double getDollTotal() {
        byte[] digits = new byte[10];
        digits[0] = frame[10];
        digits[1] = frame[11];
        digits[2] = frame[12];
        digits[3] = frame[13];
        digits[4] = frame[14];
        digits[5] = frame[15];
        digits[6] = frame[16];
        digits[7] = frame[17];
        digits[8] = frame[18];
        digits[9] = frame[19];

        return Double.parseDouble(new String(digits)) / 100;
    }

    /**
     * The Quantity total
     */
    public double getQuantTotal() {
        byte[] digits = new byte[10];
        digits[0] = frame[22];
        digits[1] = frame[23];
        digits[2] = frame[24];
        digits[3] = frame[25];
        digits[4] = frame[26];
        digits[5] = frame[27];
        digits[6] = frame[28];
        digits[7] = frame[29];
        digits[8] = frame[30];
        digits[9] = frame[31];

        return Double.parseDouble(new String(digits)) / 100;
    }

    /**
     * Zwraca cene lub aktualna w zal od frame. <br>
     * mozliwe odpowiedzi:CYYY% || GYYY% <br>
     * Cena to 3 cyfry po przecinku
     */
    public double getPrice() {
        String p = getPriceField(0);
        if (p.charAt(0) != 'C' && p.charAt(0) != 'G') {
            throw new IllegalArgumentException();
        }
        // The four characters after the letter hold the three fraction digits first and then the
        // integer digit. For example, "G2345" gives "5234", which is 5.234. If the fourth
        // character is '%', the integer digit is absent and "123%" is read as 0.123.
        p = p.substring(1, p.length());
        if (p.length() != 4) {
            throw new IllegalArgumentException();
        }
        if (p.charAt(3) == '%') {
            p = "0" + p.substring(0, 3);
        } else {
            p = p.charAt(3) + p.substring(0, 3);
        }

        return Double.parseDouble(p) / 1000;
    }
}
