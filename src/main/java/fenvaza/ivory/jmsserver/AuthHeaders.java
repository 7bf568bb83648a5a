/*
 * Builds HTTP Basic authentication header values and converts strings to and from Base64 by hand.
 * basicAuthHeader joins the user name and password with a colon and passes the result to
 * encodeBase64. decodeBase64 reverses the encoding one four-character group at a time. All text is
 * turned into bytes as UTF-8.
 */
package fenvaza.ivory.jmsserver;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class AuthHeaders {

	private static final String BASE64_ALPHABET = 
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private static String charsetName = "UTF-8";

	private AuthHeaders() {
	} 
		
	/**
	 * Returns null when the user name is null or empty. A null password is treated as empty, so
	 * ("user", null) encodes "user:".
	 */
	public static String basicAuthHeader(String username, String password) {

		// In this implementation password may be empty
		String headerValue = null;

		if (username != null && username.length() > 0) {
			if (password == null)
				password = ""; 

			headerValue = "Basic " + encodeBase64(username + ":" + password);
		} 

		return headerValue;
	} 

	/**
	 * Works through the UTF-8 bytes three at a time and produces four alphabet characters per
	 * group, one for each 6-bit slice. Null or empty input returns an empty string.
	 */
	public static String encodeBase64(String plain) {

		String encoded = "";
		boolean isDefined = (plain != null && plain.length() > 0);

		if (!isDefined) {
			return encoded;
		} 

		try {
			StringBuffer buff = new StringBuffer();

			byte[] alphabetGroup = BASE64_ALPHABET.getBytes(charsetName);
			byte[] inputGroup = plain.getBytes(charsetName);
			byte[] outputGroup = new byte[4];
			byte[] digit = new byte[1];

			final int plainLength = inputGroup.length;
			final byte[] equalGroup = "=".getBytes(charsetName);

			// break into 3-byte groups
			for (int i = 0; i < plainLength; i += 3) {

				for (int k = 0; k < 4; k++) {
					outputGroup[k] = equalGroup[0];
				} // for k

				// first 6 bits: 6 high bits of the first byte
				byte iCode = (byte) ((inputGroup[i] & 0xff) >> 2);
				// For "Man" (bytes 77, 97, 110), 77 >> 2 = 19 selects 'T'. The later slices are
				// 22, 5 and 46, giving "TWFu".
				outputGroup[0] = alphabetGroup[iCode];

				// second 6 bits: 2 low bits of the first byte and
				// 4 high bits of the second byte
				iCode = (byte) (inputGroup[i] << 4 & 63);

				// Bytes past the end of the input are never read: here a missing second byte counts
				// as zero bits, and the last two slots keep their '=' padding unless the bytes they
				// start from exist. Every mask keeps the index within 0..63, inside the alphabet.
				if (i + 1 < plainLength) {
					iCode |= (inputGroup[i + 1] & 0xff) >> 4;
				}

				outputGroup[1] = alphabetGroup[iCode]; 

				// third 6 bits: 4 low bits of the second byte and
				// 2 high bits of the third byte
				iCode = 0;

				if (i + 1 < plainLength) 
					iCode = (byte) (inputGroup[i + 1] << 2 & 63);

				if (i + 2 < plainLength) 
					iCode |= (inputGroup[i + 2] & 0xff) >> 6;

				if (i + 1 < plainLength) 
					outputGroup[2] = alphabetGroup[iCode];

				// fourth 6 bits: 6 low bits of the third byte
				iCode = 0;

				if (i + 2 < plainLength) 
					iCode = (byte) (inputGroup[i + 2] & 63);

				if (i + 2 < plainLength) 
					outputGroup[3] = alphabetGroup[iCode];

				for (int k = 0; k < 4; k++) {
					digit[0] = outputGroup[k];
					buff.append(new String(digit, charsetName));
				} // for k

				// Rebuilt after every group, so when the loop ends it holds the whole output.
				encoded = buff.toString();
			} // end for
		} catch (UnsupportedEncodingException ex) {
			encoded = "";
		} 

		return encoded;

	} 

	/**
	 * Maps each character to its alphabet index, with '=' and characters outside the alphabet
	 * counting as 0. It then recombines four 6-bit values into three bytes, and the bytes are
	 * read back as UTF-8 text at the end. Null or empty input returns an empty string.
	 */
	public static String decodeBase64(String encoded) {

		String decoded = "";
		boolean isDefined = (encoded != null && encoded.length() > 0);

		if (!isDefined) {
			return decoded;
		} 

		try {
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			String instr = null;

			byte[] inputGroup = encoded.getBytes(charsetName);
			byte[] shortGroup = new byte[4];
			byte[] plainGroup = new byte[4];
			byte[] digit = new byte[1];

			final int encodedLength = encoded.length();
			final String equalChar = "=";
			final byte[] equalGroup = equalChar.getBytes(charsetName);

			// break into 4-character groups
			for (int i = 0; i < encodedLength; i += 4) {

				for (int k = 0; k < 4; k++) {
					shortGroup[k] = 0;
				} 

				// map each digit to its 6-bit value
				for (int k = 0; k < 4; k++) {

					if (i + k >= encodedLength)
						break;

					digit[0] = inputGroup[i + k];
					instr = new String(digit, charsetName);

					int index = BASE64_ALPHABET.indexOf(instr); 

					// consider padding digits
					if (instr.equals(equalChar)) {
						shortGroup[k] = 0;
					} else {
						if (index != -1) {
							shortGroup[k] = (byte) index;
						} // if (index != -1)
					} // if (instr.equals(equalChar)) else
				} // for k

				byte iCode;

				// Reversing "TWFu" (19, 22, 5, 46): 19 << 2 | 22 >> 4 = 77. Then (22 << 4 as a
				// byte is 96) | 5 >> 2 = 97. Then (5 << 6 as a byte is 64) | 46 = 110. The result
				// is "Man".
				iCode = (byte) (shortGroup[0] << 2); 
				iCode |= (byte) (shortGroup[1] >> 4);
				plainGroup[0] = iCode;


				iCode = (byte) (shortGroup[1] << 4);
				iCode |= (byte) (shortGroup[2] >> 2);
				plainGroup[1] = iCode;
			
				iCode = (byte) (shortGroup[2] << 6);
				iCode |= shortGroup[3];
				plainGroup[2] = iCode;

				for (int k = 0; k < 3; k++) {

					digit[0] = plainGroup[k];

					// Zero bytes are skipped, which drops the zero bits that '=' padding leaves in
					// the last group.
					if (plainGroup[k] != 0) {
						buff.write(digit, 0, 1);
					} // if (plainGroup[k] != 0) 
				} // for k

				decoded = buff.toString(charsetName);
			} // end for
		} catch (UnsupportedEncodingException ex) {
			decoded = "";
		} 

		return decoded;
	} 

	

}
