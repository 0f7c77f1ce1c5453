/*
 * Shows an input dialog for a bus name and, when the user enters a non-blank name, passes it
 * trimmed as "+NAME" to ArhCrd121.main; Cancel or blank input writes nothing.
 */
package name.quarovo.bart.hardware.bpdriver.id.arh;

import javax.swing.JOptionPane;

/**
 * Asks for the bus name of a passport reader and adds it to the configuration, as
 * ArhCrd121.main("+NAME") does.
 */
public class ArhCrd121GUIConfigure {

	public static void main(String[] args) throws Exception {
		String name = JOptionPane.showInputDialog(null, "Nazwa magistrali czytnika dowodów:",
				"Czytnik dowodów osobistych", JOptionPane.QUESTION_MESSAGE);
		if (name != null && name.trim().length() > 0) {
			ArhCrd121.main(new String[] { "+" + name.trim() });
		}
	}
}
