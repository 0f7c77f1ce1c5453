/*
 * Calls BarcodeGenerator.main with four fixed arguments, ignoring those passed on the command
 * line.
 */
package org.oblavia;

public class Test {
	public static void main(String[]args) {
		args = new String[4];
		args[0] = "F:\\TEST.JPG";
		args[1] = "CODE128";
		args[2] = "200000000000123153288379";
		args[3] = "200";
		BarcodeGenerator.main(args);
	}
}
