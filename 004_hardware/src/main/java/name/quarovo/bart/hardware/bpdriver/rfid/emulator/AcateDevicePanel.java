/*
 * Swing panel that acts as an Acate reader for the bus emulator. Its button and checkbox handlers
 * turn user actions into card, input and relay events posted through the global BPDriverBusHolder.
 * The bytes of the presented card stay in card, so the removal event carries the same serial as
 * the detection. openRelay changes the UI on the event thread, and a one-shot Swing timer sets the
 * relay label back to closed after 3 s.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.emulator;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDDevice;
import name.quarovo.bart.hardware.bpdriver.rfid.RelayOpenAbility;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateCardDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateCardRemovedEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateInput1Event;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateInput2Event;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateRelayOpenedEvent;

/**
 * One emulated Acate lock in the emulator window: a card serial (hex) with buttons that present and
 * take away the card, two input switches, and the relay, shown open for a while when openRelay
 * comes. It posts the same events as a lock on the Acate bus.
 */
public class AcateDevicePanel extends JPanel implements RFIDDevice, RelayOpenAbility {

	private final BPDriverBusEmulator bus;
	/**
	 * Bytes of the card currently presented, or null when none. Present sets it and Remove clears
	 * it.
	 */
	private byte[] card = null;

	private JTextField jTextFieldCard;
	private JButton jButtonPresent;
	private JButton jButtonRemove;
	private JCheckBox jCheckBoxInput1;
	private JCheckBox jCheckBoxInput2;
	private JLabel jLabelRelay;
	private Timer relayTimer;

	public AcateDevicePanel(BPDriverBusEmulator bus) {
		this.bus = bus;
		initComponents();
		// The component name is the device address; for example, a bus named EMU gives "EMU:1".
		setName(getDeviceAddress());
	}

	private void initComponents() {
		jTextFieldCard = new JTextField("0102030405");
		jButtonPresent = new JButton("Przyłóż kartę");
		jButtonRemove = new JButton("Zabierz kartę");
		jCheckBoxInput1 = new JCheckBox("Wejście 1 zwarte");
		jCheckBoxInput2 = new JCheckBox("Wejście 2 zwarte");
		jLabelRelay = new JLabel("Przekaźnik zamknięty");

		setLayout(new GridLayout(4, 2, 4, 4));
		add(new JLabel("Numer karty:"));
		add(jTextFieldCard);
		add(jButtonPresent);
		add(jButtonRemove);
		add(jCheckBoxInput1);
		add(jCheckBoxInput2);
		add(jLabelRelay);

		jButtonPresent.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				String hex = jTextFieldCard.getText().trim();
				// Two hex digits make one byte, so "0102030405" gives the five bytes 01 to 05. An
				// odd trailing digit is ignored, and a pair that is not hex makes parseInt throw
				// before any event is posted.
				card = new byte[hex.length() / 2];
				for (int i = 0; i < card.length; i++) {
					card[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
				}
				// Pressing again without Remove posts another detection and replaces card, so the
				// removal reports only the latest bytes.
				BPDriverBusHolder.getInstance().postEvent(new AcateCardDetectedEvent(AcateDevicePanel.this, card));
			}
		});
		jButtonRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Only a card that was presented can be taken away.
				if (card != null) {
					BPDriverBusHolder.getInstance().postEvent(new AcateCardRemovedEvent(AcateDevicePanel.this, card));
					// Cleared after posting, so the removal event still holds the bytes.
					card = null;
				}
			}
		});
		// A ticked switch is a short on its loop, so the event carries open=false.
		jCheckBoxInput1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				BPDriverBusHolder.getInstance().postEvent(new AcateInput1Event(AcateDevicePanel.this, !jCheckBoxInput1.isSelected()));
			}
		});
		jCheckBoxInput2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				BPDriverBusHolder.getInstance().postEvent(new AcateInput2Event(AcateDevicePanel.this, !jCheckBoxInput2.isSelected()));
			}
		});
		// One-shot timer that sets the label back to closed 3000 ms after the last openRelay.
		relayTimer = new Timer(3000, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jLabelRelay.setText("Przekaźnik zamknięty");
			}
		});
		relayTimer.setRepeats(false);
	}

	/**
	 * Shows the relay open for 3 s and reports it opened, as a lock on the bus does.
	 */
	public void openRelay() {
		// The label and the timer are changed only on the event dispatch thread, whatever thread
		// calls openRelay. restart makes overlapping calls extend the open display.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				jLabelRelay.setText("<html><font color=red>Przekaźnik otwarty</font></html>");
				relayTimer.restart();
			}
		});
		// Posted at once, without waiting for the queued UI update.
		BPDriverBusHolder.getInstance().postEvent(new AcateRelayOpenedEvent(this, true));
	}

	public String getDeviceAddress() {
		// The device number is always 1 on the emulated bus.
		return bus.getBusName() + ":1";
	}

	public int compareTo(BPDriverDevice o) {
		// Devices are ordered by the text of their address.
		return getDeviceAddress().compareTo(o.getDeviceAddress());
	}

	public String getDeviceDescription() {
		return "Emulator czytnika ACATE";
	}

	public String getDeviceInfo() {
		return "Wypełnić danymi";
	}
}
