/*
 * Shows one reader's state in a Swing panel: an LED icon on the left, a status line and a result
 * line. Once the panel joins a component hierarchy, it subscribes to the driver event broker and
 * starts a background thread that blinks the LED on the event thread. Removal from the hierarchy
 * stops both. Incoming events are filtered by device address, local reader and serial number type,
 * then update the card state, the labels and an optional ReaderPanelListener. Detections are shown
 * only after setActive(true), and no serial number passes until its type is added with
 * addToFilter.
 */
package name.quarovo.bart.hardware.bpdriver.common.swing;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardRemovedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;
import name.quarovo.bart.util.ToString;

public class ReaderPanel extends JPanel implements AncestorListener, BPDriverEventListener {

	private static ImageIcon greenLed = new ImageIcon(ReaderPanel.class
			.getResource("/name/quarovo/bart/hardware/bpdriver/common/swing/LedCircleGreen.png"));
	private static ImageIcon redLed = new ImageIcon(ReaderPanel.class
			.getResource("/name/quarovo/bart/hardware/bpdriver/common/swing/LedCircleRed.png"));
	private static ImageIcon greyLed = new ImageIcon(ReaderPanel.class
			.getResource("/name/quarovo/bart/hardware/bpdriver/common/swing/LedCircleGrey.png"));

	private static String labelReaderNotActive = "Czytnik nieaktywny";
	private static String labelReaderReady = "Przyłóż kartę";

	private String result = "Brak odczytu";
	/**
	 * Unlike filterDevice, an empty set here accepts nothing: a serial number of a type, or a card
	 * removal, is handled only once that type has been added.
	 */
	private EnumSet<SerialNumberType> filterSerialNumberType = EnumSet.noneOf(SerialNumberType.class);
	/**
	 * Device addresses to accept; while the set is empty, events from every device pass.
	 */
	private Set<String> filterDevice = new HashSet<String>();
	private boolean active;
	/**
	 * While true the blinker leaves the LED alone, so the red LED set on detection stays until the
	 * card is removed.
	 */
	private boolean cardInField = false;
	private boolean onlyLocalReader = true;
	private SerialNumberType serialNumberType = null;
	private String serialNumber = null;
	private RFIDCardType cardType;
	private byte[] cardSerialNumber;
	private ReaderPanelListener readerPanelListener;

	public ReaderPanel() {
		initComponents();

		border = new TitledBorder("Reader Panel");
		this.setBorder(border);

		// Ties the broker subscription and the blink thread to the panel's presence in a
		// hierarchy, through ancestorAdded and ancestorRemoved.
		addAncestorListener(this);
	}

	public void addToFilter(SerialNumberType type) {
		filterSerialNumberType.add(type);
	}

	public void removeFromFilter(SerialNumberType type) {
		filterSerialNumberType.remove(type);
	}

	public void addToFilter(String deviceAddr) {
		filterDevice.add(deviceAddr);
	}

	public void removeFilter(String deviceAddr) {
		filterDevice.remove(deviceAddr);
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Only the inactive case sets the LED, to grey; while active the blink thread drives it.
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (active) {
			jLabelReader.setText(labelReaderReady);
		} else {
			jLabelReader.setText(labelReaderNotActive);
			jLabelLED.setIcon(greyLed);
		}
	}

	/**
	 * Wakes about every 100 ms and sets the LED on the event thread through invokeAndWait. The
	 * icon follows the clock: millis % 600 below 300 shows green, otherwise grey, giving 300 ms on
	 * and 300 ms off; e.g. 1250 % 600 = 50 gives green, 1550 % 600 = 350 gives grey.
	 */
	private class IconUpdater implements Runnable {
		private boolean terminate = false;

		public void run() {
			while (!terminate) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try {
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							if (active && !cardInField) {
								if (ReaderPanel.this.isDisplayable()) {
									if ((System.currentTimeMillis() % 600) < 300) {
										jLabelLED.setIcon(greenLed);
									} else {
										jLabelLED.setIcon(greyLed);
									}
								}
							}
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void bpdriverEventOccured(BPDriverEvent e) {

		// The address check runs first, so events from filtered devices reach neither the card
		// state nor the listener.
		if (!filterDevice.isEmpty() && !filterDevice.contains(e.getSourceDevice().getDeviceAddress())) {
			return;
		}

		if (e instanceof SerialNumberDetectedProperty) {
			if (onlyLocalReader && !((SerialNumberDetectedProperty) e).isLocalReader()) {
				return;
			}
		}

		// Removal is handled before the active check, so the card state clears and the listener
		// hears CardOutField even while the panel is inactive.
		if (e instanceof RFIDCardRemovedProperty) {
			if (filterSerialNumberType.contains(SerialNumberType.RFIDCard)) {
				cardInField = false;
				cardType = null;
				cardSerialNumber = null;
				if (readerPanelListener != null) {
					readerPanelListener.readerPanelUpdate(ReaderPanelListener.NotifyType.CardOutField, this,
							e);
				}
				if (active) {
					jLabelReader.setText(labelReaderReady);
				}
				return;
			}
		}

		if (!active) {
			return;
		}


		// The type filter applies only to SerialNumberDetectedProperty events; a card detection
		// that is not one goes straight on to the next block.
		if (e instanceof SerialNumberDetectedProperty) {
			SerialNumberDetectedProperty sndp = (SerialNumberDetectedProperty) e;
			if (!filterSerialNumberType.contains(sndp.getSerialNumberType())) {
				return;
			}
			serialNumberType = sndp.getSerialNumberType();
			serialNumber = sndp.getSerialNumber();
		}
		if (e instanceof RFIDCardDetectedProperty) {
			RFIDCardDetectedProperty detectedProperty = (RFIDCardDetectedProperty) e;

			cardType = detectedProperty.getRFIDCardType();
			cardSerialNumber = detectedProperty.getCardSerialNumber();
			cardInField = true;
			jLabelLED.setIcon(redLed);
			// Shows the card type and its serial bytes, as formatted by ToString, in red,
			// replacing the ready prompt until removal.
			jLabelReader.setText("<html><font color=red>" + cardType + " " + ToString.byteArrayToString(cardSerialNumber) + "</font><html>");
			if (readerPanelListener != null) {
				readerPanelListener.readerPanelUpdate(ReaderPanelListener.NotifyType.CardInField, this,
						e);
			}
		}

		// The result label and the NewSerialNumber notification are posted with invokeLater, so
		// they run later on the event thread and read the fields as they stand then.
		if (e instanceof SerialNumberDetectedProperty) {
			final ReaderPanel rp = this;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					processSerialNumber();
					jLabelResult.setText(result);
					if (readerPanelListener != null) {
						readerPanelListener.readerPanelUpdate(ReaderPanelListener.NotifyType.NewSerialNumber, rp,
								e);
					}
				}
			});
		}
	}

	/**
	 * Subclass hook: builds result from the type, a colon and a space, then the number; an
	 * override can set its own text through setResult.
	 */
	protected void processSerialNumber() {
		result = getSerialNumberType() + ": " + getSerialNumber();
	}

	/**
	 * The same IconUpdater instance is reused: each time the panel is added, terminate is cleared
	 * and a new thread is started on it.
	 */
	public void ancestorAdded(AncestorEvent e) {
		BrokerEvent.getInstance().addListener(this);
		iconUpdater.terminate = false;
		new Thread(iconUpdater).start();
	}

	/**
	 * Only sets the flag; the blink thread leaves its loop after its current cycle.
	 */
	public void ancestorRemoved(AncestorEvent e) {
		iconUpdater.terminate = true;
		BrokerEvent.getInstance().removeListener(this);
	}

	public void ancestorMoved(AncestorEvent e) {
	}

	public boolean isCardInField() {
		return cardInField;
	}

	protected void setResult(String result) {
		this.result = result;
	}

	public SerialNumberType getSerialNumberType() {
		return serialNumberType;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public RFIDCardType getCardType() {
		return cardType;
	}

	public byte[] getCardSerialNumber() {
		return cardSerialNumber;
	}

	public void setTitle(String title) {
		border.setTitle(title);
	}

	public boolean isOnlyLocalReader() {
		return onlyLocalReader;
	}

	public void setOnlyLocalReader(boolean onlyLocalReader) {
		this.onlyLocalReader = onlyLocalReader;
	}

	public ReaderPanelListener getReaderPanelListener() {
		return readerPanelListener;
	}

	public void setReaderPanelListener(ReaderPanelListener readerPanelListener) {
		this.readerPanelListener = readerPanelListener;
	}

	/**
	 * Initialised with the object, before the constructor body runs, so ancestorAdded can use it.
	 */
	private IconUpdater iconUpdater = new IconUpdater();
	private TitledBorder border;
	private JLabel jLabelLED;
	private JLabel jLabelReader;
	private JLabel jLabelResult;
	private JPanel jPanel1, jPanel2;

	private void initComponents() {

		jPanel1 = new JPanel();
		jLabelLED = new JLabel();
		jPanel2 = new JPanel();
		jLabelReader = new JLabel();
		jLabelResult = new JLabel();

		// The LED goes west; the status and result labels stack in a two-row grid in the centre.
		setLayout(new BorderLayout(4, 4));

		jLabelLED.setIcon(greyLed);
		jPanel1.add(jLabelLED);
		add(jPanel1, BorderLayout.WEST);

		jPanel2.setLayout(new GridLayout(2, 1));

		jLabelReader.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelReader.setText(labelReaderNotActive);
		jPanel2.add(jLabelReader);

		jLabelResult.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelResult.setText(result);
		jPanel2.add(jLabelResult);

		add(jPanel2, BorderLayout.CENTER);
	}
}
