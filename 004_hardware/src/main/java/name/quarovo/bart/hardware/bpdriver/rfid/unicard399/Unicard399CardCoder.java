/*
 * Drives a Unicard 399 card coder on a serial port and implements the framed serial protocol its
 * commands use. A constructor opens the port at 9600 8N1 and registers the object with
 * BPDriverBusHolder. run then polls for a card under the serialPort lock, posts events when a card
 * appears or leaves, and keeps its 4-byte UID in currentCardBytes. The public card methods need
 * that UID, take the same lock, build a frame with createTxFrame and setDataByte, send it, read
 * the reply with readFrame, wait longer on SO_CZEKAJ, and turn the status in data byte 0 into a
 * result or an IOException.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;
import name.quarovo.bart.hardware.comm.PortEnumerator;
import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Koder kart Unicard 399 podlaczony przez port szeregowy. Its frame layer (createTxFrame, send,
 * readFrame and the data byte accessors) also serves the other Unicard devices through
 * Unicard399PolledBus.
 */
public class Unicard399CardCoder implements BPDriverBus, BPDriverDevice 
{

	/**
	 * Taken from the configuration or constructor argument; getDeviceAddress appends ":1" to it
	 * and compareTo orders devices by that address.
	 */
	private String busName;
	/**
	 * Opened in a constructor and closed at the end of run; it is also the lock that keeps polling
	 * and each command/response exchange from interleaving on the line.
	 */
	private final SerialPort serialPort;
	
	/**
	 * Order codes are placed in frame byte 9 by createTxFrame.
	 */
	private final static int READ_SERIAL_NUMBER = 	0x30; // Odczytuje numer karty (inaczej UID)
	private final static int READ_CARD_FUNCTION = 	0x40; // Odczytuje stan inicjalizacji i ustawionego profilu
	private final static int SET_CARD_FUNCTION = 	0x41; // Programuje pola związane z funkcjonalnością na karcie

	private final static int READ_FIRMWARE_VERSION=	0x4B; // Odczytuje wersję oprogramowania czytnika
	private final static int READ_GENERAL_DATA = 	0x82; // Odczytuje dane organizacyjne w strukturze danych ogólnych na karcie
	private final static int WRITE_GENERAL_DATA	= 	0x83; // Zapisuje dane organizacyjne w strukturze danych ogólnych na karcie
	private final static int READ_TICKET = 			0x84; // Odczytuje n-te dane biletowe w strukturze danych biletowych
	private final static int WRITE_TICKET = 		0x85; // Zapisuje n-te dane biletowe w strukturze danych biletowych
	private final static int READ_WALLET = 			0x86; // Odczytuje n-te dane portmonetki w strukturze danych portmonetki
	private final static int WRITE_WALLET = 		0x87; // Zapisuje n-te dane portmonetki w strukturze danych portmonetki
	
	/**
	 * Status codes arrive in data byte 0 of a reply (frame index 10) and are read with
	 * getDataByte(frame,0).
	 */
	private final static int SO_OK =						0x00; // rozkaz wykonany
	private final static int SO_BRAK_KARTY = 				0x01; // nie odnaleziono karty o podanym UID
	private final static int SO_ZA_DUZO_KART =			 	0x02; // w polu czytnika jest więcej niż 1 karta
	private final static int SO_BLAD_ODCZYTU =				0x03; // błąd odczytu danych z karty
	private final static int SO_BRAK_ROZKAZU =				0x04; // nieznany (a może raczej nieobsługiwany) rozkaz
	private final static int SO_BLEDNA_LPARAM =				0x05; // błędna liczba parametrów rozkazu
	private final static int SO_BLEDNE_PARAM =				0x06; // co najmniej jeden nieprawidłowy parametr rozkazu
	private final static int SO_BLAD_DANYCH =				0x08; // błędne dane na karcie
	private final static int SO_BRAK_FNLSCI =				0x10; // podstruktura danych o żądanej funkcjonalności jest nadal niewypełniona
	private final static int SO_BLAD_ZAPIS_USZK =			0x11; // dane docelowe uszkodzone przy próbie zapisu
	private final static int SO_BLAD_ZAPIS_NIEZNANE =		0x12; // dane docelowe w nieznanym stanie
	private final static int SO_BLAD_ZAPIS_COF =			0x13; // zapisywane dane zgodne z danymi zapisanymi wcześniej na karcie
	private final static int SO_BLAD_ZAPIS_DOK =			0x14; // dane docelowe nieuszkodzone – zapis udany
	private final static int SO_DANE_FALSZYWE =				0x15; // data bezpieczeństwa nieprawidłowa - weryfikacja jej przez czytnik nie powiodła się
	private final static int SO_PKT_LIMIT =					0x16; // przekroczony dopuszczalny limit punktów dla portmonetki

	/**
	 * When this status comes back, data bytes 1 and 2 give a high-byte-first count that is
	 * multiplied by 1000 and used as the timeout for a second readFrame.
	 */
	private final static int SO_CZEKAJ =					0x20; // przetworzenie rozkazu się wydłuża, uruchomiono mechanizm podtrzymywania połączenia RS

	private Thread thread;

	/**
	 * Opens the named port and sets 9600 baud, 8 data bits, 1 stop bit, no parity and no flow
	 * control; failure to get or configure the port becomes a BartException, and the object is
	 * registered as a bus only after setup succeeds.
	 */
	Unicard399CardCoder(String busName, String serialPortName) throws BartException {

		this.busName = busName;
		try {
			serialPort = PortEnumerator.getSerialPort(serialPortName);
		} 
		catch (Exception e) {
			throw new BartException("Nie moge zainicjowac portu szeregowego: "+serialPortName);
		}
		try {
			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		} catch (UnsupportedCommOperationException e) {
			// Closing before the throw keeps a failed setup from holding the port open.
			serialPort.close();
			throw new BartException("Nie moge zainicjowac portu szeregowego: "+serialPortName);
		}
		
		BPDriverBusHolder.getInstance().addBus(this);
	}

	/**
	 * Same setup as the package constructor, but the bus name comes from the element's name
	 * attribute and the port from its serialPort attribute; loadConfiguration is its caller.
	 */
	private Unicard399CardCoder(Element busConf) throws BartException {
		this.busName = busConf.getAttribute("name");
		try {
			serialPort = PortEnumerator.getSerialPort(busConf.getAttribute("serialPort"));
		} 
		catch (Exception e) {
			throw new BartException("Nie moge zainicjowac portu szeregowego: "+busConf.getAttribute("serialPort"));
		}
		try {
			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

		} catch (UnsupportedCommOperationException e) {
			serialPort.close();
			throw new BartException("Nie moge zainicjowac portu szeregowego: "+busConf.getAttribute("serialPort"));
		}
		
		BPDriverBusHolder.getInstance().addBus(this);
	}

	/**
	 * Command-line editor for the configuration: with no arguments it prints usage and the current
	 * configuration and returns; "+NAME port" replaces any bus entry of that name with a new one
	 * that loads on start, "-NAME" removes it, and the configuration is then saved.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length==0)
		{
			System.out.println("Unicard399CardCoder +NAME ComPort");
			System.out.println("Unicard399CardCoder -NAME");
			ConfHelper.showConfig();
			return;
		}
		Element bpDriver = ConfHelper.getBPDriverConfiguration();
		if (args[0].startsWith("+"))
		{
			String name = args[0].substring(1);
			// Removes an entry of the same name before adding, so repeating +NAME does not leave
			// two entries behind.
			ConfHelper.confDeleteBus(bpDriver,"Unicard399CardCoder",name);
			System.out.println("Dodaje nowa magistrale do konfiguracji.");
			Element busElement = (Element)bpDriver.appendChild(Configuration.getInstance().createElement("Unicard399CardCoder"));
			// "true" here is the exact string loadConfiguration compares before building the bus.
			busElement.setAttribute("load",Boolean.toString(true));
			busElement.setAttribute("name",args[0].substring(1));
			busElement.setAttribute("serialPort",args[1]);
		}
		if (args[0].startsWith("-"))
		{
			ConfHelper.confDeleteBus(bpDriver,"Unicard399CardCoder",args[0].substring(1));
		}
		Configuration.getInstance().saveConfiguration();
		
	}

	/**
	 * Builds a bus for each element whose load attribute equals "true"; each constructor registers
	 * itself with BPDriverBusHolder, so nothing is kept here, and a bus whose port cannot be set
	 * up is skipped without stopping the rest.
	 */
	public static void loadConfiguration(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element busConf = (Element) elements.item(i);
			if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
				try {
					new Unicard399CardCoder(busConf);
				} catch (BartException e) {
					// wadliwe magistrale sa ignorowane
				}
			}
		}
	}

    /**
     * Writes four point bytes into wallet numerPortmonetki of the card seen by run. The frame has
     * room for 15 data bytes; 0–3 carry the UID, 4 the wallet number, 5–8 the points, and the rest
     * stay zero. After an optional SO_CZEKAJ wait, any status but SO_OK becomes an IOException.
     */
    public void writeWalletData(Unicard399WalletData walletData, int numerPortmonetki) throws IOException {
    	// Zapisuje n-te dane portmonetki w strukturze danych portmonetki
    	if (currentCard==null) throw new IOException("Karta poza czytnikiem");
		// Holding the port lock stops run from slipping a poll between this command and its reply.
		synchronized (serialPort) {
			
			byte[] frame=createTxFrame(15,WRITE_WALLET);
			// Data bytes 0–3 carry the UID stored by checkForCard, so the reader acts on that
			// card.
			setDataByte(frame,0,currentCardBytes[0]);
			setDataByte(frame,1,currentCardBytes[1]);
			setDataByte(frame,2,currentCardBytes[2]);
			setDataByte(frame,3,currentCardBytes[3]);
			setDataByte(frame,4,BitsAndBytes.castIntToByte(numerPortmonetki));
			setDataByte(frame,5,walletData.punkty[0]);
			setDataByte(frame,6,walletData.punkty[1]);
			setDataByte(frame,7,walletData.punkty[2]);
			setDataByte(frame,8,walletData.punkty[3]);
			
			send(serialPort, frame);
			System.out.println("-> "+ToString.byteArrayToString(frame));
			frame=readFrame(serialPort);
			// Example: a reply with data bytes 20 00 05 waits up to 5*1000 = 5000 polling steps of
			// about 1 ms for the real reply.
			if (getDataByte(frame,0)==SO_CZEKAJ)
			{
				// czytnik przedluza przetwarzanie - czekamy na wlasciwa odpowiedz
				frame=readFrame(serialPort,(getDataByte(frame,1)*256+getDataByte(frame,2))*1000);
			}
			// SO_BLAD_DANYCH and SO_BLEDNA_LPARAM get their own messages; every other non-OK
			// status is reported as unknown.
			if (getDataByte(frame,0)==SO_BLAD_DANYCH){
				throw new IOException("Blad danych na karcie");
			}
			else
			if (getDataByte(frame,0)==SO_BLEDNA_LPARAM){
				throw new IOException("Bledna liczba parametrow rozkazu");
			}
			else
			if (getDataByte(frame,0)!=SO_OK){
				throw new IOException("Nieznany blad");
			}
		} // synch
	}

	/**
	 * Writes ticket slot numerBiletu: after the UID and slot number come event id (4 bytes),
	 * passage id (2), sector, row, seat and ticket type in data bytes 5–14, the same order
	 * readTicketData reads them back in.
	 */
	public void writeTicketData(Unicard399TicketData ticketData, int numerBiletu) throws IOException {
    	// Zapisuje n-te dane biletowe w strukturze danych biletowych
    	if (currentCard==null) throw new IOException("Karta poza czytnikiem");
		synchronized (serialPort) {
			
			byte[] frame=createTxFrame(17,WRITE_TICKET);
			setDataByte(frame,0,currentCardBytes[0]);
			setDataByte(frame,1,currentCardBytes[1]);
			setDataByte(frame,2,currentCardBytes[2]);
			setDataByte(frame,3,currentCardBytes[3]);
			setDataByte(frame,4,BitsAndBytes.castIntToByte(numerBiletu));
			setDataByte(frame,5,ticketData.idImprezy[0]);
			setDataByte(frame,6,ticketData.idImprezy[1]);
			setDataByte(frame,7,ticketData.idImprezy[2]);
			setDataByte(frame,8,ticketData.idImprezy[3]);
			setDataByte(frame,9,ticketData.idPrzejscia[0]);
			setDataByte(frame,10,ticketData.idPrzejscia[1]);
			setDataByte(frame,11,ticketData.sektor);
			setDataByte(frame,12,ticketData.rzad);
			setDataByte(frame,13,ticketData.nrMiejsca);
			setDataByte(frame,14,ticketData.typBiletu); 
			
			send(serialPort, frame);
			System.out.println("-> "+ToString.byteArrayToString(frame));
			frame=readFrame(serialPort);
			if (getDataByte(frame,0)==SO_CZEKAJ)
			{
				// czytnik przedluza przetwarzanie - czekamy na wlasciwa odpowiedz
				frame=readFrame(serialPort,(getDataByte(frame,1)*256+getDataByte(frame,2))*1000);
			}
			if (getDataByte(frame,0)==SO_BLAD_DANYCH){
				throw new IOException("Blad danych na karcie");
			}
			else
			if (getDataByte(frame,0)==SO_BLEDNA_LPARAM){
				throw new IOException("Bledna liczba parametrow rozkazu");
			}
			else
			if (getDataByte(frame,0)!=SO_OK){
				throw new IOException("Nieznany blad");
			}
		} // synch
	}

	/**
	 * Writes the general block: holder card number (7 bytes), holder kind (1), expiry date (7) and
	 * issue date (7) in data bytes 4–25, in the order readGeneralData reads them back from data
	 * bytes 1–22.
	 */
	public void writeGeneralData(Unicard399GeneralData generalData) throws IOException {
    	// Zapisuje dane organizacyjne w strukturze danych ogólnych na karcie
    	if (currentCard==null) throw new IOException("Karta poza czytnikiem");
		synchronized (serialPort) {
			
			byte[] frame=createTxFrame(36,WRITE_GENERAL_DATA);
			setDataByte(frame,0,currentCardBytes[0]);
			setDataByte(frame,1,currentCardBytes[1]);
			setDataByte(frame,2,currentCardBytes[2]);
			setDataByte(frame,3,currentCardBytes[3]);
			setDataByte(frame,4,generalData.nrKartyKibica[0]);
			setDataByte(frame,5,generalData.nrKartyKibica[1]);
			setDataByte(frame,6,generalData.nrKartyKibica[2]);
			setDataByte(frame,7,generalData.nrKartyKibica[3]);
			setDataByte(frame,8,generalData.nrKartyKibica[4]);
			setDataByte(frame,9,generalData.nrKartyKibica[5]);
			setDataByte(frame,10,generalData.nrKartyKibica[6]);
			setDataByte(frame,11,generalData.rodzajKibica);
			setDataByte(frame,12,generalData.dataWaznosci[0]);
			setDataByte(frame,13,generalData.dataWaznosci[1]);
			setDataByte(frame,14,generalData.dataWaznosci[2]);
			setDataByte(frame,15,generalData.dataWaznosci[3]);
			setDataByte(frame,16,generalData.dataWaznosci[4]);
			setDataByte(frame,17,generalData.dataWaznosci[5]);
			setDataByte(frame,18,generalData.dataWaznosci[6]);
			setDataByte(frame,19,generalData.dataWydania[0]);
			setDataByte(frame,20,generalData.dataWydania[1]);
			setDataByte(frame,21,generalData.dataWydania[2]);
			setDataByte(frame,22,generalData.dataWydania[3]);
			setDataByte(frame,23,generalData.dataWydania[4]);
			setDataByte(frame,24,generalData.dataWydania[5]);
			setDataByte(frame,25,generalData.dataWydania[6]);
			send(serialPort, frame);
			System.out.println("-> "+ToString.byteArrayToString(frame));
			frame=readFrame(serialPort);
			if (getDataByte(frame,0)==SO_CZEKAJ)
			{
				// czytnik przedluza przetwarzanie - czekamy na wlasciwa odpowiedz
				frame=readFrame(serialPort,(getDataByte(frame,1)*256+getDataByte(frame,2))*1000);
			}
			if (getDataByte(frame,0)==SO_BLAD_DANYCH){
				throw new IOException("Blad danych na karcie");
			}
			else
			if (getDataByte(frame,0)==SO_BLEDNA_LPARAM){
				throw new IOException("Bledna liczba parametrow rozkazu");
			}
			else
			if (getDataByte(frame,0)!=SO_OK){
				throw new IOException("Nieznany blad");
			}
		} // synch
	}

    /**
     * Reads wallet walletNumber of the current card; on SO_OK the four point bytes follow the
     * status in data bytes 1–4. Unlike the writes, it reports SO_BRAK_FNLSCI separately, for a
     * card whose wallet structure has not been filled yet.
     */
    public Unicard399WalletData readWalletData(int walletNumber) throws IOException {
    	// Odczytuje n-te dane portmonetki w strukturze danych portmonetki
    	if (currentCard==null) throw new IOException("Karta poza czytnikiem");
		synchronized (serialPort) {
			
			byte[] frame=createTxFrame(5,READ_WALLET);
			setDataByte(frame,0,currentCardBytes[0]);
			setDataByte(frame,1,currentCardBytes[1]);
			setDataByte(frame,2,currentCardBytes[2]);
			setDataByte(frame,3,currentCardBytes[3]);
			setDataByte(frame,4,BitsAndBytes.castIntToByte(walletNumber));
			send(serialPort, frame);
			frame=readFrame(serialPort);
			// Prints how many raw bytes are still buffered after the reply, as a trace of the
			// exchange.
			System.out.println(serialPort.getInputStream().available());
			System.out.println("-< "+ToString.byteArrayToString(frame));
			if (getDataByte(frame,0)==SO_CZEKAJ)
			{
				// czytnik przedluza przetwarzanie - czekamy na wlasciwa odpowiedz
				frame=readFrame(serialPort,(getDataByte(frame,1)*256+getDataByte(frame,2))*1000);
					System.out.println("-< "+ToString.byteArrayToString(frame));
				System.out.println(serialPort.getInputStream().available());
			}
			if (getDataByte(frame,0)==SO_BLAD_DANYCH){
				throw new IOException("Blad danych na karcie");
			}
			else
			if (getDataByte(frame,0)==SO_BRAK_FNLSCI){
				throw new IOException("Karta nie zawiera wskazanej funkcjonalnosci");
			}
			else
			if (getDataByte(frame,0)==SO_BLEDNA_LPARAM){
				throw new IOException("Bledna liczba parametrow rozkazu");
			}
			else
			if (getDataByte(frame,0)!=SO_OK){
				throw new IOException("Nieznany blad");
			}
			else
			{
				// Fields are copied as raw bytes with getData, without int promotion.
				Unicard399WalletData uwd=new Unicard399WalletData();
				uwd.punkty[0] = getData(frame,1);
				uwd.punkty[1] = getData(frame,2);
				uwd.punkty[2] = getData(frame,3);
				uwd.punkty[3] = getData(frame,4);
				return uwd;
			}
		} // synch
	}

    /**
     * Reads ticket slot ticketNumber; the fields come back in data bytes 1–10 after the status, in
     * the order writeTicketData sends them.
     */
    public Unicard399TicketData readTicketData(int ticketNumber) throws IOException {
    	// Odczytuje n-te dane biletowe w strukturze danych biletowych
    	if (currentCard==null) throw new IOException("Karta poza czytnikiem");
		synchronized (serialPort) {
			
			byte[] frame=createTxFrame(5,READ_TICKET);
			setDataByte(frame,0,currentCardBytes[0]);
			setDataByte(frame,1,currentCardBytes[1]);
			setDataByte(frame,2,currentCardBytes[2]);
			setDataByte(frame,3,currentCardBytes[3]);
			setDataByte(frame,4,BitsAndBytes.castIntToByte(ticketNumber));
			send(serialPort, frame);
			frame=readFrame(serialPort);
			System.out.println(serialPort.getInputStream().available());
			System.out.println("-< "+ToString.byteArrayToString(frame));
			if (getDataByte(frame,0)==SO_CZEKAJ)
			{
				// czytnik przedluza przetwarzanie - czekamy na wlasciwa odpowiedz
				frame=readFrame(serialPort,(getDataByte(frame,1)*256+getDataByte(frame,2))*1000);
					System.out.println("-< "+ToString.byteArrayToString(frame));
				System.out.println(serialPort.getInputStream().available());
			}
			if (getDataByte(frame,0)==SO_BLAD_DANYCH){
				throw new IOException("Blad danych na karcie");
			}
			else
			if (getDataByte(frame,0)==SO_BLEDNA_LPARAM){
				throw new IOException("Bledna liczba parametrow rozkazu");
			}
			else
			if (getDataByte(frame,0)!=SO_OK){
				throw new IOException("Nieznany blad");
			}
			else
			{
				Unicard399TicketData utd=new Unicard399TicketData();
				utd.idImprezy[0] = getData(frame,1);
				utd.idImprezy[1] = getData(frame,2);
				utd.idImprezy[2] = getData(frame,3);
				utd.idImprezy[3] = getData(frame,4);
				utd.idPrzejscia[0] = getData(frame,5);
				utd.idPrzejscia[1] = getData(frame,6);
				utd.sektor = getData(frame,7);
				utd.rzad = getData(frame,8);
				utd.nrMiejsca = getData(frame,9);
				utd.typBiletu = getData(frame,10);
				return utd;
			}
		} // synch
	}

	/**
	 * Reads the general block of the current card; only the UID goes out (4 data bytes), and the
	 * 22 data bytes after the status fill the holder number, holder kind and the two 7-byte dates.
	 */
	public Unicard399GeneralData readGeneralData() throws IOException {
    	// Odczytuje dane organizacyjne w strukturze danych ogólnych na karcie
    	if (currentCard==null) throw new IOException("Karta poza czytnikiem");
		synchronized (serialPort) {
			
			byte[] frame=createTxFrame(4,READ_GENERAL_DATA);
			setDataByte(frame,0,currentCardBytes[0]);
			setDataByte(frame,1,currentCardBytes[1]);
			setDataByte(frame,2,currentCardBytes[2]);
			setDataByte(frame,3,currentCardBytes[3]);
			send(serialPort, frame);
			frame=readFrame(serialPort);
			System.out.println(serialPort.getInputStream().available());
			System.out.println("-< "+ToString.byteArrayToString(frame));
			if (getDataByte(frame,0)==SO_CZEKAJ)
			{
				// czytnik przedluza przetwarzanie - czekamy na wlasciwa odpowiedz
				frame=readFrame(serialPort,(getDataByte(frame,1)*256+getDataByte(frame,2))*1000);
					System.out.println("-< "+ToString.byteArrayToString(frame));
				System.out.println(serialPort.getInputStream().available());
			}
			if (getDataByte(frame,0)==SO_BLAD_DANYCH){
				throw new IOException("Blad danych na karcie");
			}
			else
			if (getDataByte(frame,0)==SO_BLEDNA_LPARAM){
				throw new IOException("Bledna liczba parametrow rozkazu");
			}
			else
			if (getDataByte(frame,0)!=SO_OK){
				throw new IOException("Nieznany blad");
			}
			else
			{
				Unicard399GeneralData ugd=new Unicard399GeneralData();
				ugd.nrKartyKibica[0] = getData(frame,1);
				ugd.nrKartyKibica[1] = getData(frame,2);
				ugd.nrKartyKibica[2] = getData(frame,3);
				ugd.nrKartyKibica[3] = getData(frame,4);
				ugd.nrKartyKibica[4] = getData(frame,5);
				ugd.nrKartyKibica[5] = getData(frame,6);
				ugd.nrKartyKibica[6] = getData(frame,7);
				ugd.rodzajKibica = getData(frame,8);
				ugd.dataWaznosci[0] = getData(frame,9);
				ugd.dataWaznosci[1] = getData(frame,10);
				ugd.dataWaznosci[2] = getData(frame,11);
				ugd.dataWaznosci[3] = getData(frame,12);
				ugd.dataWaznosci[4] = getData(frame,13);
				ugd.dataWaznosci[5] = getData(frame,14);
				ugd.dataWaznosci[6] = getData(frame,15);
				ugd.dataWydania[0] = getData(frame,16);
				ugd.dataWydania[1] = getData(frame,17);
				ugd.dataWydania[2] = getData(frame,18);
				ugd.dataWydania[3] = getData(frame,19);
				ugd.dataWydania[4] = getData(frame,20);
				ugd.dataWydania[5] = getData(frame,21);
				ugd.dataWydania[6] = getData(frame,22);
				return ugd;
			}
		} // synch
	}

	/**
	 * Compares address strings, so two coders sort by bus name because both end in ":1".
	 */
	public int compareTo(BPDriverDevice o) {
		return getDeviceAddress().compareTo(o.getDeviceAddress());
    }

	public String getBusInfo() {
		return "Wypełnić danymi";
	}

	public String getDeviceDescription() {
		return "Koder stasionowy";
    }

	public String getDeviceInfo() {
		return "Wypełnić danymi";
	}

	/**
	 * Card profiles: setCardType and getCardType send Full as profile byte 0x01 and Ticket as 0x02
	 * in data byte 5.
	 */
	public enum CardType {
		Full,
		Ticket
	}
	
	/**
	 * Programs the profile of the current card; both branches send the same 6-byte frame (UID,
	 * 0x00, profile) and differ only in the profile byte. SO_OK returns, SO_BRAK_FNLSCI,
	 * SO_BLEDNA_LPARAM and the two failed-write statuses throw, and any other status leaves the
	 * method without an exception.
	 */
	public void setCardType(CardType cardType) throws IOException {
    	if (currentCard==null) throw new IOException("Karta poza czytnikiem");
		synchronized (serialPort) {

			if (cardType==CardType.Full)
			{
				byte[] frame=createTxFrame(6,SET_CARD_FUNCTION);
				setDataByte(frame,0,currentCardBytes[0]);
				setDataByte(frame,1,currentCardBytes[1]);
				setDataByte(frame,2,currentCardBytes[2]);
				setDataByte(frame,3,currentCardBytes[3]);
				setDataByte(frame,4,0x00);
				setDataByte(frame,5,0x01);
				send(serialPort, frame);
				frame=readFrame(serialPort);
				System.out.println(serialPort.getInputStream().available());
				System.out.println("-< "+ToString.byteArrayToString(frame));
				if (getDataByte(frame,0)==SO_CZEKAJ)
				{
					// czytnik przedluza przetwarzanie - czekamy na wlasciwa odpowiedz
					frame=readFrame(serialPort,(getDataByte(frame,1)*256+getDataByte(frame,2))*1000);
						System.out.println("-< "+ToString.byteArrayToString(frame));
					System.out.println(serialPort.getInputStream().available());
				}
				// Statuses are checked after the SO_CZEKAJ wait, so the final reply decides the
				// outcome.
				if (getDataByte(frame,0)==SO_OK){
					return;
				}
				else
				if (getDataByte(frame,0)==SO_BRAK_FNLSCI){
					throw new IOException("Karta nie zawiera wskazanej funkcjonalności");
				}
				else
				if (getDataByte(frame,0)==SO_BLEDNA_LPARAM){
					throw new IOException("Bledna liczba parametrow rozkazu");
				}
				else
				if (getDataByte(frame,0)==SO_BLAD_ZAPIS_USZK){
					throw new IOException("Zapis nieudany – dane docelowe uszkodzone");
				}
				else
				if (getDataByte(frame,0)==SO_BLAD_ZAPIS_NIEZNANE){
					throw new IOException("Zapis nieudany – dane docelowe w nieznanym stanie");
				}
			}
			if (cardType==CardType.Ticket)
			{
				byte[] frame=createTxFrame(6,SET_CARD_FUNCTION);
				setDataByte(frame,0,currentCardBytes[0]);
				setDataByte(frame,1,currentCardBytes[1]);
				setDataByte(frame,2,currentCardBytes[2]);
				setDataByte(frame,3,currentCardBytes[3]);
				setDataByte(frame,4,0x00);
				setDataByte(frame,5,0x02);
				send(serialPort, frame);
				frame=readFrame(serialPort);
				System.out.println(serialPort.getInputStream().available());
				System.out.println("-< "+ToString.byteArrayToString(frame));
				if (getDataByte(frame,0)==SO_CZEKAJ)
				{
					// czytnik przedluza przetwarzanie - czekamy na wlasciwa odpowiedz
					frame=readFrame(serialPort,(getDataByte(frame,1)*256+getDataByte(frame,2))*1000);
						System.out.println("-< "+ToString.byteArrayToString(frame));
					System.out.println(serialPort.getInputStream().available());
				}
				if (getDataByte(frame,0)==SO_OK){
					return;
				}
				else
				if (getDataByte(frame,0)==SO_BRAK_FNLSCI){
					throw new IOException("Karta nie zawiera wskazanej funkcjonalności");
				}
				else
				if (getDataByte(frame,0)==SO_BLEDNA_LPARAM){
					throw new IOException("Bledna liczba parametrow rozkazu");
				}
				else
				if (getDataByte(frame,0)==SO_BLAD_ZAPIS_USZK){
					throw new IOException("Zapis nieudany – dane docelowe uszkodzone");
				}
				else
				if (getDataByte(frame,0)==SO_BLAD_ZAPIS_NIEZNANE){
					throw new IOException("Zapis nieudany – dane docelowe w nieznanym stanie");
				}
			}
		} // synch
	}

	/**
	 * Asks for profile 0x01 first and then 0x02, and returns the first that answers SO_OK. A first
	 * reply with a different length or status falls through to the second query, SO_BRAK_KARTY on
	 * either query throws "card out of reader", and this method does not wait on SO_CZEKAJ as the
	 * others do.
	 */
	public CardType getCardType() throws IOException {
    	if (currentCard==null) throw new IOException("Karta poza czytnikiem");
		synchronized (serialPort) {

			// najpierw sprawdzamy profil karty pelnej
			byte[] frame=createTxFrame(6,READ_CARD_FUNCTION);
			setDataByte(frame,0,currentCardBytes[0]);
			setDataByte(frame,1,currentCardBytes[1]);
			setDataByte(frame,2,currentCardBytes[2]);
			setDataByte(frame,3,currentCardBytes[3]);
			setDataByte(frame,4,0x00);
			setDataByte(frame,5,0x01);
			send(serialPort, frame);
			frame=readFrame(serialPort);
			// 12 bytes is 10 header bytes, the status and the CRC; testing the length first keeps
			// getDataByte from indexing a reply too short to hold a status.
			if (frame.length==12 && getDataByte(frame,0)==SO_OK){
		    	return CardType.Full;
		    }
			else if (frame.length==12 && getDataByte(frame,0)==SO_BRAK_KARTY){
		    	throw new IOException("Karta poza czytnikiem");
		    }
		    else if (frame.length==12 && getDataByte(frame,0)==SO_BRAK_FNLSCI){
		    	// karta niezainicjowana lub biletowa
		    }
		    
			// nastepnie profil karty biletowej
			frame=createTxFrame(6,READ_CARD_FUNCTION);
			setDataByte(frame,0,currentCardBytes[0]);
			setDataByte(frame,1,currentCardBytes[1]);
			setDataByte(frame,2,currentCardBytes[2]);
			setDataByte(frame,3,currentCardBytes[3]);
			setDataByte(frame,4,0x00);
			setDataByte(frame,5,0x02);
			send(serialPort, frame);
			frame=readFrame(serialPort);
			if (frame.length==12 && getDataByte(frame,0)==SO_OK){
		    	return CardType.Ticket;
		    }
			else if (frame.length==12 && getDataByte(frame,0)==SO_BRAK_KARTY){
		    	throw new IOException("Karta poza czytnikiem");
		    }
		    else if (frame.length==12 && getDataByte(frame,0)==SO_BRAK_FNLSCI){
		    	// On the second query SO_BRAK_FNLSCI means neither profile is set, so it throws
		    	// instead of trying further.
		    	throw new IOException("Nieznana funkcjonalnosc !!! (niezainicjowana karta .. ?)");
		    }
		    else
		    {
		    	throw new IOException("Nieznany blad");
		    }
		} // synch
	}

	/**
	 * Called from run inside the serialPort lock. Sends READ_SERIAL_NUMBER with no data and, on a
	 * 16-byte SO_OK reply (header, status, 4-byte UID, CRC), copies frame bytes 11–14 into
	 * currentCardBytes. Any other reply, or an IOException from readFrame (timeout, bad start
	 * byte, bad escape, CRC), gives null, which run treats as no card.
	 */
	private byte[] checkForCard() {
		try {
			
			byte[] frame=createTxFrame(0,READ_SERIAL_NUMBER);
			send(serialPort, frame);
			frame=readFrame(serialPort);

			if (frame.length==16 && getDataByte(frame,0)==SO_OK) {
				// copy 4-byte UID
				for (int i=11;i<=14;i++) currentCardBytes[i-11]=frame[i]; 
				// Returning the field itself means currentCard and the UID bytes used by the
				// commands are one array.
				return currentCardBytes;
			} // SO_OK
		} // try
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	} 

	/**
	 * Builds an unescaped frame of 11+dataSize bytes: start byte 0xAA, two origin-address bytes, a
	 * two-byte length, two destination-address bytes, record number, encryption type, the order
	 * code at index 9, the data from index 10, and a final CRC byte that send fills in. Only the
	 * low length byte is set, so the length field holds for frames under 256 bytes; e.g. dataSize
	 * 15 gives length 26 (0x1A).
	 */
	public static byte[] createTxFrame(int dataSize, int order) {
		byte[] frame=new byte[11+dataSize];
		frame[0]= (byte)0xAA; // RNUS
		frame[1]= (byte)0x00; // OADR-O
		frame[2]= (byte)0x00; // OADR-O
		frame[3]= (byte)0x00; // LEN-H
		frame[4]= (byte)frame.length; // LEN-L
		frame[5]= (byte)0x00; // NADR-H
		frame[6]= (byte)0x00; // NADR-L
		frame[7]= (byte)0x00; // RECNO
		frame[8]= (byte)0x00; // ENCR
		frame[9]= (byte)order; // RTCD
		frame[10]= (byte)0x00; // ERRCD - unused in TX frames
		for(int i=10;i<frame.length;i++) frame[i]= (byte)0x00; // DATA
		// CRC calculated later
		return frame;
	}

	/**
	 * Checksum over every byte but the last: the register starts at 0x7846, each byte is XORed in,
	 * and the low eight bits are rotated left by one. Higher bits never reach the result, which is
	 * the low byte stored in the last position. Example: low byte 0x46 with first byte 0xAA gives
	 * 0x46^0xAA = 0xEC, rotated to 0xD9.
	 */
	private static void calcCRC(byte[] frame) {
		int b=0x7846; 	// rejestr CRC
		int i=0;
		while(i<frame.length-1) {
			b=b ^ BitsAndBytes.promoteByteToInt(frame[i]);
			i++;
			b<<=1;
			// After the shift, bit 8 holds the old bit 7; adding it into the now-empty bit 0
			// completes the rotate.
			b+=(b>>8)&1;
		} 								
		b&=0xFF; 										 
		frame[frame.length-1] = BitsAndBytes.castIntToByte(b); // store CRC on last octet of frame 
	}
	
	/**
	 * Computes the CRC into the last byte of the array in place, then writes with byte stuffing:
	 * the first 0xAA goes out as is, and later 0xAA and 0x8A bytes, the CRC included, become 8A EA
	 * and 8A CA, so the only bare 0xAA this writes is the frame start. The CRC covers the
	 * unescaped bytes; e.g. data byte 0x8A is sent as 8A CA.
	 */
	public static void send(OutputStream outputStream, byte[] array) throws IOException {
		calcCRC(array);
		outputStream.write(array[0]);
		for (int i=1;i<array.length;i++) {
			int b=BitsAndBytes.promoteByteToInt(array[i]);
			if (b==0xAA) {
				outputStream.write(0x8A);
				outputStream.write(0xEA);
			} 
			else if (b==0x8A) {
				outputStream.write(0x8A);
				outputStream.write(0xCA);
			} 
			else
			{
				outputStream.write(b);
			}
		}
	}
	
	/**
	 * Writes straight to the port's output stream; the card methods and run call it while holding
	 * the serialPort lock.
	 */
	private static void send(SerialPort serialPort, byte[] array) throws IOException {
		send(serialPort.getOutputStream(), array);
	}

	/**
	 * Default wait of 2000 polling steps of about 1 ms.
	 */
	private static byte[] readFrame(SerialPort serialPort) throws IOException {
		return readFrame(serialPort, 2000);
	}

	private static byte[] readFrame(SerialPort serialPort, int timeout) throws IOException {
		return readFrame(serialPort.getInputStream(), timeout);
	}

	/**
	 * Waits until at least 11 raw bytes are buffered, then reads and unescapes the 10 header
	 * bytes, takes the frame length from bytes 3–4, reads the remaining length−10 bytes (data and
	 * CRC) and checks the CRC over the rebuilt unescaped frame. A start byte other than 0xAA, an
	 * unknown escape, a CRC mismatch or running out of wait throws an IOException.
	 */
	public static byte[] readFrame(InputStream inputStream, int timeout) throws IOException {
		// czekaj az dostepnych bedzie co najmniej 11 bajtow
		int t=timeout;
		// Example: timeout 2000 allows at most 1999 sleeps of 1 ms; if t reaches 0 the bytes never
		// arrived and the method throws below.
		while ((inputStream.available()<11) && (--t>0)){
			sleep(1);
		}
		if (t==0){
			throw new IOException("Timeout in readFrame");
		}
		if (readByte(inputStream)!=0xAA){
			throw new IOException("Frame should start with 0xAA");
		}
		int adr_o_hi=readByte(inputStream);
		int adr_o_lo=readByte(inputStream);
		// Length is high byte then low byte and counts the whole frame, start byte and CRC
		// included; e.g. 00 10 is 16 bytes, the size of a card-number reply.
		int len=(readByte(inputStream)<<8);
		    len+=readByte(inputStream);
		int adr_n_hi=readByte(inputStream);
		int adr_n_lo=readByte(inputStream);
		int nrr=readByte(inputStream);
		int typ_szyfr=readByte(inputStream);
		int rt=readByte(inputStream);
		
		// compose temporary frame for CRC checking
		byte[] frame=new byte[len];
		frame[0]= (byte)0xAA; // RNUS
		frame[1]= BitsAndBytes.castIntToByte(adr_o_hi); // OADR-O
		frame[2]= BitsAndBytes.castIntToByte(adr_o_lo); // OADR-O
		frame[3]= BitsAndBytes.extractByte(len,1); // LEN-H
		frame[4]= BitsAndBytes.extractByte(len,0); // LEN-L
		frame[5]= BitsAndBytes.castIntToByte(adr_n_hi); // NADR-H
		frame[6]= BitsAndBytes.castIntToByte(adr_n_lo); // NADR-L
		frame[7]= BitsAndBytes.castIntToByte(nrr); // RECNO
		frame[8]= BitsAndBytes.castIntToByte(typ_szyfr); // ENCR
		frame[9]= BitsAndBytes.castIntToByte(rt); // RTCD
		
		// Data and CRC bytes go through readByte one by one, so escapes in them are undone just as
		// in the header.
		for(int i=10;i<len;i++) frame[i]= BitsAndBytes.castIntToByte(readByte(inputStream)); // DATA
		// now received CRC
		byte crc=frame[frame.length-1];
		// calc CRC
		calcCRC(frame);
		// The CRC is recomputed into the last slot and compared with the byte saved above, so a
		// frame that is returned ends with a CRC that matches.
		if (crc!=frame[frame.length-1])
		{
			throw new IOException("Invalid CRC");
		}
		return frame;
	}

	private static void setDataByte(byte[] frame, int index, int b){
		// dane zaczynaja sie od 10. bajtu ramki
		frame[10+index]= BitsAndBytes.castIntToByte(b);
	}

	/**
	 * Public byte overload used for UID and card field bytes; the private int overload above takes
	 * numbers and constants.
	 */
	public static void setDataByte(byte[] frame, int index, byte b){
		// dane zaczynaja sie od 10. bajtu ramki
		frame[10+index]= b;
	}
	
	/**
	 * Raw byte at a data index, used to copy card fields unchanged.
	 */
	private static byte getData(byte[] frame, int index){
		return frame[10+index];
	}
	
	/**
	 * Status checks and the SO_CZEKAJ wait use this int form, built with the same promoteByteToInt
	 * call that send uses to spot 0xAA.
	 */
	public static int getDataByte(byte[] frame, int index){
		return BitsAndBytes.promoteByteToInt(frame[10+index]);
	}

    /**
     * Reads one byte and reverses the stuffing done by send: the octal literals are 0x8A, 0xEA and
     * 0xCA, so 8A EA yields 0xAA and 8A CA yields 0x8A, and any other byte after 0x8A throws. A 2
     * ms pause comes before reading the second byte of a pair.
     */
    private static int readByte(InputStream inputStream) throws IOException {	
		int b=inputStream.read();
	    if (b=='\212')
		{
				// znak DLE - nastepny bajt koduje wartosc
				sleep(2);
				b=inputStream.read();
				if (b=='\352'){
					return 0xAA;
				}
				if (b=='\312'){
					return 0x8A;
				}
				throw new IOException("inexpected value after DLE");
		}
	    // Any other value is returned as read, including -1 from read at end of stream.
	    return b;
	}

	/**
	 * An interruption ends the sleep early and is swallowed, so the caller just carries on.
	 */
	private static void sleep(int t) {
		// blokuje watek na t ms
		try {
			Thread.sleep(t);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * All events go through the shared BPDriverBusHolder instance.
	 */
	private void postEvent(BPDriverEvent event) {
		BPDriverBusHolder.getInstance().postEvent(event);
	}
	
	public String getBusName() {
		return busName;
	}
	/**
	 * Example: bus name "koder" gives address "koder:1".
	 */
	public String getDeviceAddress() {
		return getBusName()+":1";
	}
	
	/**
	 * Asks run to stop, then checks every 10 ms until run has closed the port and posted the drop
	 * event; if run was never started, or this is called from the run thread, it never returns.
	 */
	public void terminate() {
		pleaseTerminate=true;
		while(terminated==false) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				
			}
		}
	}
	public boolean isTerminated() {
		return terminated;
	}
	
	/**
	 * Set by terminate and read by run's loop; run sets terminated as its very last step.
	 */
	private boolean pleaseTerminate=false;
	private boolean terminated=false;
	
	/**
	 * UID array from the previous poll, or null; non-null is the precondition for every card
	 * command.
	 */
	private byte[] currentCard = null;
	/**
	 * Filled by checkForCard from frame bytes 11–14 and sent as data bytes 0–3 of each card
	 * command.
	 */
	private byte[] currentCardBytes = new byte[4];

	/**
	 * Posts a detected event, then loops until terminate is requested: under the port lock it
	 * polls for a card and compares with the previous poll, posting Unicard399CardDetected on null
	 * to card and Unicard399CardRemoved on card to null, then sleeps about 1 ms outside the lock
	 * so the card methods can take it. A changed UID with no empty poll in between posts no event.
	 */
	public void run() {
		postEvent(DeviceDetectedEvent.generate(this));
		while (pleaseTerminate == false) {
			
			synchronized(serialPort) {
				byte[] card = checkForCard(); // UID karty w polu czytnika lub null
				
				// Wyślij event ze znaleziona karta
				if (currentCard == null && card != null) {
					postEvent(new Unicard399CardDetected(this,card));
				}
				// Wyślij event z usunieciem karty (jesli nie ma karty ale tam byla)
				if (currentCard != null && card == null) {
					// currentCard still holds the old array here; it is set to null just below.
					postEvent(new Unicard399CardRemoved(this,currentCard));
				}
				currentCard = card;
			}
			
			// aby nie zapchac event queue usypiam na 1ms 
			sleep(1);
		}
		serialPort.close();
		
		postEvent(DeviceDropEvent.generate(this));
		// Set last, so terminate returns only after the port is closed and the drop event posted.
		terminated=true;
    }

	
}
