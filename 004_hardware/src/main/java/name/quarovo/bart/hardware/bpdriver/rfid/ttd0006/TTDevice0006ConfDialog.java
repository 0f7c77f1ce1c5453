package name.quarovo.bart.hardware.bpdriver.rfid.ttd0006;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.gui.SwingUtil;

import org.w3c.dom.Element;

/**
 * Modal network dialog that adds a server for the Tibbo LAN readers: the bus name and the TCP
 * port the readers connect to, saved as a TTDevice0006Server element.
 */
public class TTDevice0006ConfDialog extends JDialog {

	private final JTextField jTextFieldName = new JTextField("Tibbo");
	private final JSpinner jSpinnerPort = new JSpinner(new SpinnerNumberModel(TTDevice0006Server.DEFAULT_PORT, 1, 65535, 1));

	public TTDevice0006ConfDialog(java.awt.Frame parent) {
		super(parent, "TTD-0006-02: Tibbo LAN Reader", true);
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		jSpinnerPort.setEditor(new JSpinner.NumberEditor(jSpinnerPort, "#"));
		JButton jButtonOK = new JButton("Dodaj");
		jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				String name = jTextFieldName.getText().trim();
				if (name.length() == 0) {
					JOptionPane.showMessageDialog(TTDevice0006ConfDialog.this, "Podaj nazwe magistrali");
					return;
				}
				try {
					Element bpDriver = Configuration.getInstance().getElement("BPDriver");
					Element busElement = ConfHelper.confAddBus(bpDriver, TTDevice0006Server.CONFIG_KEY, name);
					busElement.setAttribute("port", jSpinnerPort.getValue().toString());
					Configuration.getInstance().saveConfiguration();
					dispose();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(TTDevice0006ConfDialog.this, ex.getMessage());
				}
			}
		});
		getContentPane().setLayout(new GridLayout(3, 2, 5, 5));
		getContentPane().add(new JLabel("Nazwa magistrali"));
		getContentPane().add(jTextFieldName);
		getContentPane().add(new JLabel("Port TCP serwera"));
		getContentPane().add(jSpinnerPort);
		getContentPane().add(jButtonOK);
		getContentPane().add(new JLabel());
		pack();
		SwingUtil.center(this);
	}

	/**
	 * Called with null by ConfigureBPDriverDialog; returns when the dialog is closed.
	 */
	public static void main(String args[]) {
		new TTDevice0006ConfDialog(null).setVisible(true);
	}
}
