package name.quarovo.bart.commons.bits;

public class ByteBits {
	
	
	/**
	 * Converts a char to a byte that's equivalent to the lower byte of the char.
	 * 
	 * @param c	the char
	 * 
	 * @return a byte that's equivalent to the lower byte of the given char
	 */
	public static byte narrow(char c) {
		// Values above 0x7F come out negative, e.g. 0xFF gives -1.
		return (byte) (c & 0xFF);
	}
	
	
	/**
	 * Converts an int to a byte that's equivalent to the lower byte of the int.
	 * 
	 * @param value	the int
	 * 
	 * @return a byte that's equivalent to the lower byte of the given int
	 */
	public static byte narrow(int value) {
		value = value & 0xFF;
		return (byte) value;
	}


	/**
	 * Converts a long to a byte that's equivalent to the lower byte of the long.
	 * 
	 * @param value	the long
	 * 
	 * @return a byte that's equivalent to the lower byte of the given long
	 */
	public static byte narrow(long value) {
		value = value & 0xFF;
		return (byte) value;
	}
	
	
	/**
	 * Extracts one of the four bytes of the provided int.
	 * 
	 * @param value		the int to extract the byte from
	 * 
	 * @param idx		the byte index: 0-3
	 * 
	 * @return the selected byte
	 */
	public static byte extract(int value, int idx) {
		// The mask drops the sign bits copied in by >>. Java takes the shift count mod 32, so idx
		// 4 returns byte 0 rather than failing.
		value = (value >> (Byte.SIZE * idx)) & 0xFF;		// pushes the selected byte into the LSB & ANDs the other bytes with zero
	
		return narrow(value);
	}


	/**
	 * Extracts one of the eight bytes of the provided long.
	 * 
	 * @param value		the long to extract the byte from
	 * 
	 * @param idx		the byte index: 0-7
	 * 
	 * @return the selected byte
	 */
	public static byte extract(long value, int idx) {
		// Here the shift count is taken mod 64, so idx 8 wraps to byte 0.
		value = (value >> (Byte.SIZE * idx)) & 0xFF;	// pushes the selected byte into the LSB & ANDs the other bytes with zero
		
		return narrow(value);
	}
}
