/*
 * Builds a command frame for the pump and writes it to a byte stream. The constructor sizes a
 * buffer of four header bytes plus the requested payload and sets the address byte at index 0. The
 * setters fill the mode, lock/release and poll-type bytes at indexes 1 to 3, and one payload
 * encoder fills bytes from index 4. send then writes '*', 'T', the buffer, a check character and
 * CR LF. Header bytes that no setter touched stay zero, and they are sent and summed as zero.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.compac;

import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;

import name.quarovo.bart.util.ToString;

/**
 * Zamkniete polecenie, nie mozna wyslac jako parametr null
 */
public class TxFrame {

    /**
     * Pole danych ramki
     */
    private byte[] frame;

    /**
     * The chosen constant's byte is written to header index 1 by setMode.
     */
    enum Mode {
        Prepay((byte) 'H'),
        Postpay((byte) 'A');
        private final byte command;

        Mode(byte command) {
            this.command = command;
        }

        public byte getCommand() {
            return command;
        }
    }

    /**
     * The chosen constant's byte is written to header index 2 by setLockuotReleaseCommand.
     */
    enum LockuotReleaseCommand {
        ReleaseForOneDelivery((byte) '1'),
        NotUsed((byte) '2'),
        AbortLockImmediate((byte) '3'),
        TemporaryStop((byte) '4'),
        ClearTemporaryStop((byte) '5'),
        ClearEndDelivery((byte) '6'),
        AllowPriceChange1minute((byte) '7'),
        AllowPriceChangeImmediate((byte) '8'),
        ClearStartup((byte) '9');
        private final byte command;

        LockuotReleaseCommand(byte cmd) {
            this.command = cmd;
        }

        public byte getCommand() {
            return command;
        }
    }

    /**
     * Pole Poll-type message id
     */
    enum PollTypeMessageId {

        /**
         * Each constant's character is written to header index 3 by setPollTypeMessageId.
         */
        CommandOnlyDoNotRelay((byte) 'X'),
        RequestStatus((byte) 'Q'),
        SendPrepayAmount((byte) '$'),
        SendPrepayQuantity((byte) 'V'),
        RequestDeliveryQuantityandAmount((byte) 'D'),
        SendPice((byte) 'G'),
        RequestPumpPrice((byte) 'C'),
        RequestDeliveryTotals((byte) 'T'),
        SendPriceMultiGrade((byte) 'P'),
        SendAllowedGrade((byte) 'A'),
        RequestPumpPriceMultiGrade((byte) 'U'),
        SendFloorLimit((byte) 'F'),
        RequestElectronicTotals7digit((byte) 'R'),
        SendPriceSpecial((byte) 'g'),
        GetTemperature((byte) 'm'),
        RequestElectronicTotals10digit((byte) 'a'),
        GetError((byte) 'E'),
        GetKFactor((byte) 'k'),
        Digit5PrepayAmountOrLitres((byte) 'q'),
        RequestSoftwareVersion((byte) 'j'),
        GetDensityFactor((byte) 'y');
        private final byte command;

        PollTypeMessageId(byte command) {
            this.command = command;
        }

        public byte getCommand() {
            return command;
        }
    }

    /**
     * The payload size must fit the encoder used later: encodeSingleGradePrice writes up to index
     * 8, so it needs at least 5 extra bytes, and addHoseNumber needs at least 3. An address
     * outside 0..16 throws IllegalArgumentException here, before any setter runs.
     */
    TxFrame(int dispenserNumber, int numberOfExtraBytes) {
        frame = new byte[numberOfExtraBytes + 4];
        setDispenserNumber(dispenserNumber);
    }

    void setMode(Mode mode) {
        frame[1] = mode.getCommand();
    }

    void setLockuotReleaseCommand(LockuotReleaseCommand command) {
        frame[2] = command.getCommand();
    }

    void setPollTypeMessageId(PollTypeMessageId id) {
        frame[3] = id.getCommand();
    }

    /**
     * Sums the signed bytes of the buffer only, then inverts the sum, keeps the low 6 bits and
     * adds 0x30, so the result is always in '0'..'o'. For example, header "1A1Q" sums to 0xF4,
     * inverting gives low bits 0x0B, and 0x0B + 0x30 is ';'. RxFrame.readFrame checks replies with
     * the same formula.
     */
    public byte getCRC() {
        int crc = 0;
        for (int i = 0; i < frame.length; i++) {
            crc += frame[i];
        }
        crc = crc ^ 0xFFFFFFFF;
        crc = crc & 0x3F;
        crc = crc + 0x30;

        return (byte) crc;
    }

    /**
     * Used only in the log line written by send.
     */
    private int dispenserNumber = -1;

    /**
     * Adres dystrybutora 0-10 hex, najpierw ciagnij operacje dla dyst. 0 hex, [0x], co oznacza adres broadcast i kiedy
     * dystrybutor odbierze
     * to wywola operacje dla dystybutora n>0 niskie wartosci maja pierwszenstwo
     */
    private void setDispenserNumber(int dispenserNumber) {
        this.dispenserNumber = dispenserNumber;
        // Address 0 becomes '!', and 1..16 become 0x30 + n; for example, 10 becomes 0x3A, which is
        // ':'.
        switch (dispenserNumber) {
            case 0x00:
                frame[0] = 0x21;
                break; // '!'
            case 0x01:
                frame[0] = 0x31;
                break; // '1'
            case 0x02:
                frame[0] = 0x32;
                break; // '2'
            case 0x03:
                frame[0] = 0x33;
                break; // '3'
            case 0x04:
                frame[0] = 0x34;
                break; // '4'
            case 0x05:
                frame[0] = 0x35;
                break; // '5'
            case 0x06:
                frame[0] = 0x36;
                break; // '6'
            case 0x07:
                frame[0] = 0x37;
                break; // '7'
            case 0x08:
                frame[0] = 0x38;
                break; // '8'
            case 0x09:
                frame[0] = 0x39;
                break; // '9'
            case 0x0A:
                frame[0] = 0x3A;
                break; // ':'
            case 0x0B:
                frame[0] = 0x3B;
                break; // ';'
            case 0x0C:
                frame[0] = 0x3C;
                break; // '<'
            case 0x0D:
                frame[0] = 0x3D;
                break; // '='
            case 0x0E:
                frame[0] = 0x3E;
                break; // '>'
            case 0x0F:
                frame[0] = 0x3F;
                break; // '?'
            case 0x10:
                frame[0] = 0x40;
                break; // '@'
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * The price is formatted with one integer digit and three fraction digits, for example 5.234
     * as "5.234". The fraction digits go first and the integer digit goes last, giving G,2,3,4,5,
     * which is the order RxFrame.getPrice reverses. Index 1 of the formatted string is the decimal
     * separator, so the locale's separator does not matter. Only one integer digit is kept, so
     * prices must be below 10.
     */
    public void encodeSingleGradePrice(double price) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumIntegerDigits(1);
        nf.setMinimumIntegerDigits(1);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);
        String sPrice = nf.format(price);
        frame[4] = (byte) 'G';
        frame[5] = (byte) sPrice.charAt(2);
        frame[6] = (byte) sPrice.charAt(3);
        frame[7] = (byte) sPrice.charAt(4);
        frame[8] = (byte) sPrice.charAt(0);
    }

    /**
     * Both encoders start writing at index 4, so a frame can carry only one payload.
     */
    public void addHoseNumber() {
        frame[4] = (byte) 'H';
        frame[5] = (byte) '1';
        frame[6] = (byte) '%';// TODO wyslij % za tobo czy zrobic W szablonie
    }

    public void send(OutputStream out) throws IOException {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }  // need some save time

        // The '*' and 'T' prefix and the CR LF suffix are outside the summed bytes.
        out.write('*');
        out.write('T');
        out.write(frame);
        out.write(getCRC());
        out.write(13);
        out.write(10);

        CompacC4000Driver.logger.finest(" -> Dystrybutor: " + dispenserNumber + " : " + ToString.byteArrayToString(frame));
    }

    @Override
    public String toString() {
        return "TxFrame: "
                + ToString.byteArrayToString(frame)
                + '('
                + new String(frame)
                + ')';
    }
}
