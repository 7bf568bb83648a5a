/*
 * Static file helpers: a readability check used to validate the configuration file name, plus byte
 * and text readers that delegate to StringUtil and return null rather than throw.
 */
package fenvaza.ivory.jmsserver;

import java.io.File;

public class FileUtil {

	private static final String UTF8_CHARSET = "UTF8";

	private FileUtil() {
	} 

       	/**
       	 * True only for an existing regular file the process can read. Directories, missing paths,
       	 * null or empty names and any exception all give false.
       	 */
       	public static boolean isReadableFile(String fileName) {
		boolean b = false;

		if (!StringUtil.isNullOrEmpty(fileName) ) {
			try {
				File f = new File(fileName);
				b = (f != null) && f.isFile() && f.canRead();

			} catch (Exception ex) {
				b = false;
			} 
		} 

		return b;
	} 


	public static byte[] readFileBytes(String fileName) {
		byte[] bytes = null;

		try {
			if (!StringUtil.isNullOrEmpty(fileName)) {
				bytes = StringUtil.readFileBytes(fileName);
			} 
		} catch (Exception ex) {
			bytes = null;
		} 

		return bytes;
	} 

	/**
	 * Null when the file could not be read or is empty; otherwise the bytes decoded with the UTF8
	 * charset name.
	 */
	public static String readFileText(String fileName) {

		String text = null;
		byte[] bytes = readFileBytes(fileName);

		if (bytes != null && bytes.length > 0)
			text = StringUtil.decodeBytes(bytes, UTF8_CHARSET);

		return text;
	} 

}
