/*
 * Opens a Unicard399CardCoder on COM4, listens for ten seconds and writes general data to any card
 * detected in that window. The listener ignores all but Unicard399CardDetected, prints the current
 * card type, switches the source coder to the Ticket type and then writes a filled
 * Unicard399GeneralData. An IOException from the coder is printed, not rethrown. terminate is
 * called once the sleep ends.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import java.io.IOException;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.util.BartDate;

public class CardCoderTest implements BPDriverEventListener
{
	public static void main(String[] args) throws Exception
	{
		Unicard399CardCoder unicard399 = new Unicard399CardCoder("UNCR399", "COM4");

        BrokerEvent.getInstance().addListener(new CardCoderTest());
        System.out.println("Masz 10 sek");
        Thread.sleep(10000);
        unicard399.terminate();
        System.out.println("TERMINATE");
	}

	public void bpdriverEventOccured(BPDriverEvent e)
	{
		if (!(e instanceof Unicard399CardDetected))
			return;

		try
		{
			Unicard399CardCoder unicard399 = (Unicard399CardCoder) e.getSourceDevice();
			System.out.println(unicard399.getCardType());
			unicard399.setCardType(Unicard399CardCoder.CardType.Ticket);

			Unicard399GeneralData generalData = new Unicard399GeneralData();

			// Exactly 14 digits are required, or setNrKartyKibica throws IllegalArgumentException.
			generalData.setNrKartyKibica(new int[] { 1, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 1 });
			generalData.setDataWaznosci(BartDate.encodeDate("20210620"));
			generalData.setDataWydania(BartDate.encodeDate("20090401"));

			unicard399.writeGeneralData(generalData);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
}
