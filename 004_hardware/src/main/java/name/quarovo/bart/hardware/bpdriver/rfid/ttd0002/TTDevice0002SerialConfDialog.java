package name.quarovo.bart.hardware.bpdriver.rfid.ttd0002;

import gnu.io.CommPortIdentifier;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import name.quarovo.bart.util.gui.SwingUtil;

/**
 * Modal dialog that adds a TTD-0002 reader bus: its name and serial port (the ports found are
 * offered, any name may be typed), saved as TTDevice0002.main("+NAME", port) does.
 */
public class TTDevice0002SerialConfDialog extends JDialog {

	private final JTextField jTextFieldName = new JTextField("DR");
	private final JComboBox jComboBoxPort = new JComboBox();

	public TTDevice0002SerialConfDialog(java.awt.Frame parent) {
		super(parent, "TTD-0002-01: MIFARE desktop reader", true);
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();
		while (ports.hasMoreElements()) {
			CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
			if (port.getPortType() == CommPortIdentifier.PORT_SERIAL)
				jComboBoxPort.addItem(port.getName());
		}
		jComboBoxPort.setEditable(true);
		JButton jButtonOK = new JButton("Dodaj");
		jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonOKActionPerformed();
			}
		});
		JButton jButtonCancel = new JButton("Anuluj");
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});
		getContentPane().setLayout(new GridLayout(3, 2, 5, 5));
		getContentPane().add(new JLabel("Nazwa magistrali"));
		getContentPane().add(jTextFieldName);
		getContentPane().add(new JLabel("Port szeregowy"));
		getContentPane().add(jComboBoxPort);
		getContentPane().add(jButtonOK);
		getContentPane().add(jButtonCancel);
		pack();
		SwingUtil.center(this);
	}

	private void jButtonOKActionPerformed() {
		String name = jTextFieldName.getText().trim();
		Object port = jComboBoxPort.getSelectedItem();
		if (name.length() == 0 || port == null || port.toString().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Podaj nazwe magistrali i port szeregowy");
			return;
		}
		try {
			TTDevice0002.main(new String[] { "+" + name, port.toString().trim() });
			dispose();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage());
		}
	}

	/**
	 * Called with null by ConfigureBPDriverDialog; returns when the dialog is closed.
	 */
	public static void main(String args[]) {
		new TTDevice0002SerialConfDialog(null).setVisible(true);
	}
}
