package name.quarovo.bart.hardware.bpdriver.bustt;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import name.quarovo.bart.util.gui.LongOperationMonitor;
import name.quarovo.bart.util.gui.SwingUtil;

/**
 * Modal dialog asking for a TT bus's name and connection; "Dodaj" does what TTSoftBus.main
 * "+NAME ..." does (finds the devices and writes the bus to the configuration).
 */
class TTSoftBusConfDialog extends JDialog {

	private final JTextField[] fields;

	TTSoftBusConfDialog(String title, String[] labels, String[] values) {
		super((java.awt.Frame)null, title, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields = new JTextField[labels.length];
		for (int i = 0; i < labels.length; i++) {
			fields[i] = new JTextField(values[i], 15);
			form.add(new JLabel(labels[i]));
			form.add(fields[i]);
		}
		JButton add = new JButton("Dodaj");
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addBus();
			}
		});
		JButton cancel = new JButton("Anuluj");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(add);
		buttons.add(cancel);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		SwingUtil.center(this);
	}

	private void addBus() {
		final String[] args = new String[fields.length];
		args[0] = "+" + fields[0].getText().trim();
		for (int i = 1; i < fields.length; i++) {
			args[i] = fields[i].getText().trim();
		}
		LongOperationMonitor.run(this, "Szukam urządzeń magistrali TT...", new Runnable() {
			public void run() {
				try {
					TTSoftBus.main(args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		dispose();
	}
}
