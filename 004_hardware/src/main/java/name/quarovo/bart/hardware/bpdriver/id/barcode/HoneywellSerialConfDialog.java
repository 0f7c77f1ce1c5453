package name.quarovo.bart.hardware.bpdriver.id.barcode;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import name.quarovo.bart.util.gui.SwingUtil;

/**
 * Modal dialog that adds a Honeywell barcode reader on a serial port to the configuration: asks
 * for the bus name and the port, then does what HoneywellBarCodeReader.main("+NAME", port) does.
 * The network dialog asks for an address and a port instead.
 */
public class HoneywellSerialConfDialog extends JDialog {

	private final JTextField[] fields;
	private boolean accepted = false;

	protected HoneywellSerialConfDialog(String title, String[] labels) {
		super((Window) null, title, ModalityType.APPLICATION_MODAL);
		JPanel form = new JPanel(new GridLayout(labels.length, 2, 5, 5));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		fields = new JTextField[labels.length];
		for (int i = 0; i < labels.length; i++) {
			form.add(new JLabel(labels[i]));
			fields[i] = new JTextField(20);
			form.add(fields[i]);
		}
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accepted = true;
				dispose();
			}
		});
		JButton cancel = new JButton("Anuluj");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		SwingUtil.center(this);
	}

	public HoneywellSerialConfDialog() {
		this("Czytnik kodów kreskowych Honeywell - podłączenie bezpośrednie",
				new String[] { "Nazwa magistrali:", "Port szeregowy:" });
	}

	/**
	 * Shows the dialog; on OK adds the bus with "+NAME" and the other fields as given.
	 */
	void configure() throws Exception {
		setVisible(true);
		if (accepted) {
			String[] args = new String[fields.length];
			for (int i = 0; i < fields.length; i++) {
				args[i] = fields[i].getText().trim();
			}
			args[0] = "+" + args[0];
			HoneywellBarCodeReader.main(args);
		}
	}

	public static void main(String[] args) throws Exception {
		new HoneywellSerialConfDialog().configure();
	}
}
