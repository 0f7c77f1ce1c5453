package name.quarovo.bart.commons.bits;

public class CharBits {
	
	
	/**
	 * Converts an int to a char that's equivalent to the lower 16 bits of the int.
	 * 
	 * @param value	the int
	 * 
	 * @return a char that's equivalent to the lower 16 bits of the given int
	 */
	public static char narrow(int value) {
		value = value & 0xFFFF;
		return (char) value;
	}
	
	
	/**
	 * Promotes a byte to a char.  Signedness of the byte is ignored!
	 * 
	 * @param value	_signed_ byte
	 * 
	 * @return a char according to the byte's value _ignoring_ signedness.
	 */
	public static char promote(byte value) {
		// Without the mask the byte would sign-extend: -1 would become 0xFFFF instead of 0x00FF
		// (255).
		return (char) (value & 0xFF);
	}

}
