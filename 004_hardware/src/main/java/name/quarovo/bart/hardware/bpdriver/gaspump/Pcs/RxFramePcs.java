/*
 * Reads one reply line from the PCS server and splits it for the driver. A reply is accepted only
 * when its first ';' field is OK, in any letter case. Its fields are then read by position through
 * IndeksyOdpowiedzi_StatusStan, its '|' blocks are split by ParserLineforBlock, and its status
 * code is turned into a Status by getStatus.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.Pcs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** ramka odpowiedzi odebrana z serwera PCS
 */

public class RxFramePcs {
	String frame;
       
        /**
         * Position of each field in a status reply split on ';', with the leading OK at 0.
         * getCommand returns that position.
         */
        enum IndeksyOdpowiedzi_StatusStan {

        NumerStanow(1),
        Status(2),
        NumerWeza(4),
        IndexProduktu(6),
        CenaProduktu(7),
        KwotaWydania(8),   
        ObjetoscWydania(9),        
        StatusRezerwacji(12),
        NazwaPcRezerwujacego(13),
        AutoryzacjaStanowiska(14),
        DataCzas(18);
        private final int val;
            private IndeksyOdpowiedzi_StatusStan(int val){
                this.val = val;
            }
            public int getCommand(){
            
                return val;
            }                 
        }
         
public String getFrame() {
		return frame;
	}

/* metoda statyczna ktora odbiera ramke z socketa;
Odebrana ramka musi zaczynac sie od OK, inaczej jest traktowana jako blad.
*/   
	static RxFramePcs readFrame(InputStream is) throws IOException {
		// Checks available() about once per millisecond. The counter starts at 3000, so there are
		// 2999 checks, about three seconds, before the timeout IOException. Once bytes arrive, one
		// line is read and trimmed. A reader that is not ready gives the frame-end IOException,
		// and a first field other than OK gives a third one.
		String s = null;

		int timeout = 3000; // liczba prob co 1 ms

		boolean er = false;
		while (--timeout > 0)  {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			if (is.available() > 0) {
				BufferedReader input = new BufferedReader(
						new InputStreamReader(is));
				if (input.ready()) {
					s = input.readLine().trim();
					if (s == null) {
						er = true;
					}

				} else
					er = true;
				break;
			}
		}

		if (timeout == 0)
			throw new IOException("Timeout occured");
		if (er)
			throw new IOException("Frame End Error");

		String res = s.split(";")[0];
		if (!res.equalsIgnoreCase("OK")) {
			throw new IOException("ER in frame");
		}

		RxFramePcs retVal = new RxFramePcs();
		retVal.frame = s;

		PcsDriver.logger.finest(" <- Dystrybutor  : " + s);

		return retVal;
	}
        

public String[] ParserLine(String s) {
      return s.split(";");
}                

/**
 * Drops one trailing '|' and splits the rest at every '|', keeping at most 20 blocks. For example,
 * "a|b|" gives {"a","b"}. Text after the twentieth block is not returned.
 */
public String[] ParserLineforBlock() {
     String body;
     if (frame.charAt(frame.length() - 1) == '|')
        	body = frame.substring(0, frame.length() - 1);
      else
               body=frame;
  // podzial na bloki rozdzielone znakiem '|', najwyzej 20 blokow
    int k; 
    int b = 0;
    int ip = 0;
    String [] blok = new String[20];
    while (b < 20) {     
         k=body.indexOf('|',ip);
         if (k==-1) {
              blok[b++]=body.substring(ip);   // czyli pobranie do konca
              break;
            }
         else { 
             blok[b++]=body.substring(ip,k); // pobranie bloku do separatora
             ip=k+1;
           }
        } 
     String [] blok_wyn = new String[b];
         for (int i = 0; i < b; i++) {
            blok_wyn[i] = blok[i];
        }
         
      return blok_wyn;
       }    


public RxFramePcs() {
}

  @Override
public String toString() {
		return "RxFrame: " + frame;
	}
    
enum Status {
    Zablokowane,Zablokowane_Up,Zautoryzowano,StartTankowania,Tankowanie,TankowanieZakonczone
     }

/**
 * Maps the status code text to a Status. Any code not listed here returns null.
 */
public Status getStatus(String s) {
      if (s.equals("3")) {
            return Status.Zablokowane;
        }
    else if (s.equals("4")) {   	        // podniesiono waz
            return Status.Zablokowane_Up;
        }
    else if (s.equals("5")) {               // zautoryzowano
            return Status.Zautoryzowano;
        }
    else if (s.equals("6")) {               //  start
            return Status.StartTankowania;
        }
    else if (s.equals("7")) {               //  tankowanie
            return Status.Tankowanie;
        }    
    else if (s.equals("11")) {               //  tankowanie zakonczone
            return Status.TankowanieZakonczone;
        }                
    else {
        return null;
    }
}
}
