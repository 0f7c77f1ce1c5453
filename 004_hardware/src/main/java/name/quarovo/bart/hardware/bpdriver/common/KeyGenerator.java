/*
 * Prints one random six-byte key generated with SecureRandom.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import java.security.SecureRandom;

import name.quarovo.bart.util.ToString;

public class KeyGenerator {
	
	// Mifare Classic
	private static byte[] generateMifareClassicKey(){
		SecureRandom r=new SecureRandom();
		byte[] retVal = new byte[6];
		// Each byte keeps only the low 8 bits of a random int.
		for(int i=0;i<6;i++)retVal[i]=(byte)r.nextInt();
		return retVal;
	}

	public static void main(String[] args) {
		System.out.println(ToString.byteArrayToString(generateMifareClassicKey()));
	}
	
}
