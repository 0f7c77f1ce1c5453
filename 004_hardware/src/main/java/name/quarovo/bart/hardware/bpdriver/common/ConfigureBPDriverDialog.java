/*
 * Dialog for choosing a driver bus type and launching its serial or network configuration tool.
 * Below the controls it shows the current BPDriver configuration XML, read-only. The combo box
 * lists every BPDriverBusType. Each selection goes through updateButtons, which caches the choice
 * and enables only the buttons whose dialog class exists. A button press calls executeClass, which
 * invokes that class's static main by reflection and then redraws the XML so the tool's changes
 * become visible.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.gui.SwingUtil;
import name.quarovo.bart.util.lang.BartException;

public class ConfigureBPDriverDialog extends JDialog {

	/**
	 * Holds the current combo selection, set only by updateButtons. The button handlers read this
	 * field rather than the combo box.
	 */
	BPDriverBusType selectedBPDriverBusType = null;

	public ConfigureBPDriverDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		// initComponents must run first, because updateButtons and updateXML use the components it
		// creates.
		initComponents();
		updateButtons();
		updateXML();

		SwingUtil.center(this);
	}

	private void updateButtons() {

		// The model is built from a non-empty values() array, so the first constant is selected
		// from the start and this is never null after construction.
		selectedBPDriverBusType = (BPDriverBusType) jComboBoxBusType
				.getSelectedItem();
		// Each button's enabled state follows whether the selected type has that dialog class. For
		// example, TTDevice0006 has only a network dialog, so only the network button is enabled.
		jButtonSerialConfig.setEnabled(selectedBPDriverBusType
				.getSerialConfigDialog() != null);
		jButtonNetworkConfig.setEnabled(selectedBPDriverBusType
				.getNetworkConfigDialog() != null);
	}

	private void updateXML() {
		try {
			// The whole BPDriver subtree is printed as text. If the configuration cannot be read,
			// the text area keeps its old content and the error is logged.
			jTextArea1.setText(DOMUtil.printDOM(Configuration.getInstance()
					.getElement("BPDriver")));
		} catch (BartException ex) {
			Logger.getLogger(ConfigureBPDriverDialog.class.getName()).log(
					Level.SEVERE, null, ex);
		}

	}

	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jComboBoxBusType = new javax.swing.JComboBox();
		jButtonSerialConfig = new javax.swing.JButton();
		jButtonNetworkConfig = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTextArea1 = new javax.swing.JTextArea();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		// Items appear in enum declaration order and are shown through BPDriverBusType.toString.
		jComboBoxBusType.setModel(new javax.swing.DefaultComboBoxModel(
				BPDriverBusType.values()));
		jComboBoxBusType.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxBusTypeItemStateChanged(evt);
			}
		});

		jButtonSerialConfig.setText("Podłączenie bezpośrednie");
		jButtonSerialConfig
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonSerialConfigActionPerformed(evt);
					}
				});

		jButtonNetworkConfig.setText("Podłączenie sieciowe");
		jButtonNetworkConfig
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonNetworkConfigActionPerformed(evt);
					}
				});

		jTextArea1.setColumns(20);
		// The area only mirrors the configuration, and editing it would change nothing.
		jTextArea1.setEditable(false);
		jTextArea1.setRows(5);
		jScrollPane1.setViewportView(jTextArea1);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout
								.createParallelGroup(
										javax.swing.GroupLayout.Alignment.TRAILING)
								.addComponent(
										jScrollPane1,
										javax.swing.GroupLayout.Alignment.LEADING,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										587, Short.MAX_VALUE)
								.addGroup(
										javax.swing.GroupLayout.Alignment.LEADING,
										layout
												.createSequentialGroup()
												.addComponent(
														jComboBoxBusType,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														285,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(
														javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(
														jButtonSerialConfig)
												.addPreferredGap(
														javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(
														jButtonNetworkConfig)))
						.addContainerGap()));
		layout
				.setVerticalGroup(layout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																jComboBoxBusType,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(
																jButtonSerialConfig)
														.addComponent(
																jButtonNetworkConfig))
										.addGap(18, 18, 18).addComponent(
												jScrollPane1,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												237, Short.MAX_VALUE)
										.addContainerGap()));
		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void jComboBoxBusTypeItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jComboBoxBusTypeItemStateChanged
		// Changing the selection fires a DESELECTED and a SELECTED event, and this filter makes
		// the update run once.
		if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
			updateButtons();
		}
	}// GEN-LAST:event_jComboBoxBusTypeItemStateChanged

	private void jButtonSerialConfigActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonSerialConfigActionPerformed
		// The button is enabled only when this class is non-null, so normal use never passes null
		// here.
		executeClass(selectedBPDriverBusType.getSerialConfigDialog());

	}// GEN-LAST:event_jButtonSerialConfigActionPerformed

	private void jButtonNetworkConfigActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-
												// FIRST:event_jButtonNetworkConfigActionPerformed
		executeClass(selectedBPDriverBusType.getNetworkConfigDialog());
	}// GEN-LAST:event_jButtonNetworkConfigActionPerformed

	public void executeClass(Class<?> classFrame) {

		try {
			// Looks up a public static main(String[]) on the class.
			Method mainMethod = classFrame.getMethod("main",
					new Class[] { java.lang.String[].class });
			// The array holding a single null makes the invoked main receive args as null, not an
			// empty array.
			mainMethod.invoke(null, new Object[] { null });
		} catch (Exception ex) {
			// A missing main, an access problem, or an exception thrown inside main all end up as
			// a message box.
			JOptionPane.showMessageDialog(this, ex.getMessage());
		}

		// The refresh runs after main returns, whether or not it failed.
		updateXML();
	}

	public static void main(String args[]) {
		// The dialog is built on the event dispatch thread, as Swing requires.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				// The new JFrame is never shown and only serves as the owner of the modal dialog.
				ConfigureBPDriverDialog dialog = new ConfigureBPDriverDialog(
						new javax.swing.JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					public void windowClosing(java.awt.event.WindowEvent e) {
						// In standalone mode, closing the dialog ends the whole process.
						System.exit(0);
					}
				});
				// Because the dialog is modal, this call blocks until the dialog is closed.
				dialog.setVisible(true);
			}
		});
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonNetworkConfig;
	private javax.swing.JButton jButtonSerialConfig;
	private javax.swing.JComboBox jComboBoxBusType;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextArea jTextArea1;
	// End of variables declaration//GEN-END:variables

}
