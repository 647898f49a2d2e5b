public final class HexCodec {

	/**
	 * Decodes Hexadecimal string into byte array.
	 * @param s string to decode
	 * @return decoded bytes, or null if decoding fails
	 */
	public static byte[] decodeHex(String s) {
		try {
			byte[] raw = s.getBytes("ISO8859_1"); //$NON-NLS-1$

			byte[] res = new byte[raw.length / 2];
			int resIdx = 0;
			
			// Odd length makes the last pair read past the end; the exception is caught and null
			// returned.
			for (int i = 0; i < raw.length; i += 2) {
				// Two characters make one byte, with '0'-'9' and uppercase 'A'-'F' as digits.
				int sum = (raw[i] >= 'A' ? raw[i] - 'A' + 10 : raw[i] - '0') * 16;
				sum += raw[i + 1] >= 'A' ? raw[i + 1] - 'A' + 10 : raw[i + 1] - '0';
				// Values are shifted by -128: "00" gives -128, "80" gives 0, "FF" gives 127.
				res[resIdx++] = (byte) (sum + Byte.MIN_VALUE);
			}
			
			return res;
		} catch (Exception e) {
			Cleanup.closeAll();
			DebugLog.log(43643634, e);
			// Unable to decode
			return null;
		}
		
	}

	public static String encodeHex(byte[] b) {
		int offset = 0;
		byte[] c = new byte[b.length * 2];
		
		for (int i = 0; i < b.length; i++) {
			// Reverses the decode shift: byte 0 becomes 128, written "80".
			int n = b[i] + 128;
			int j = 1;
			while (n != 0 || j >= 0) {
				int m = n % 16;
				n /= 16;
				m += '0';
				if (m > '9') {
					m += 'A' - '9' - 1;
				}
				// The low digit goes to j = 1 and the high digit to j = 0; exactly two are written
				// per byte.
				c[offset + (j--)] = (byte) m;
			}
			offset += 2;
		}
		
		try {
			return new String(c, "ISO8859_1"); //$NON-NLS-1$
		} catch (Exception e) {
			Cleanup.closeAll();
			DebugLog.log(43643635, e);
			// Unable to encode
			return null;
		}
	}

	/**
	 * Reads ASCII strings from the byte array, each ending at the '\n' character.
	 * At least 10 such strings must be in the data stream; only the first 10 are returned.
	 * @param data a data array to process
	 * @return split lines
	 * @throws Exception if fewer than 10 lines are found
	 */
	public static String[] splitLines(byte[] data) throws Exception {
		String[] strings = new String[10];
		int pos = 0;
		int len = data.length;
		int counter = 0;
		
		// Lines end at '\n'; a last line without one still counts, but a trailing '\n' adds no
		// empty line. Bytes use the platform default charset.
		while (pos < len) {
			int base = pos;
			while (pos < len && data[pos] != '\n') {
				++pos;
			}
			strings[counter] = new String(data, base, pos - base);
		
			// Skip newline
			++pos;
			++counter;

			// Skip the rest
			if (counter == strings.length) {
				break;
			}
		}
		
		if (counter < strings.length) {
			throw new Exception("ck"); //$NON-NLS-1$
		}
		
		return strings;
	}
}
