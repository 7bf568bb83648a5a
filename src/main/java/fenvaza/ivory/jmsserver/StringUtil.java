/*
 * Static helpers with no shared state: waiting on latches and thread pools, parsing and byte
 * decoding that return a default or null instead of throwing, reading a whole file, and pulling
 * the content type or charset out of raw header text. Both extract methods use the same scan. They
 * find the key in any case, skip to the first letter, cut at the first delimiter, and return that
 * slice in the caller's original case.
 */
package fenvaza.ivory.jmsserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

public class StringUtil {
    /**
     * Upper bound for the read buffer in readFileBytes; shorter files get a buffer of exactly
     * their length.
     */
    private static final int bufferSize = 4096;

    private static final String charsetKey = "charset";

    private static final String contentTypeHeader = "content-type";

    /**
     * Order matters: the first entry becomes defaultCharset, and isKnownCharset matches every
     * entry ignoring case.
     */
    private static final String charsets[] = { "UTF-8", "ISO-8859-1",
	    "US-ASCII" };

    public static final String defaultCharset = charsets[0];

    private static final String xmlMimeType = "text/xml";

    private static final String soapMimeType = "application/soap+xml";

    private static final String plainMimeType = "text/plain";

    private static final String jsonMimeType = "application/json";

    private static final String javascriptMimeType = "text/javascript";

    public static final String binaryMimeType = "application/binary";

    private static final String mimeTypes[] = { xmlMimeType, soapMimeType,
	    plainMimeType, jsonMimeType, javascriptMimeType, binaryMimeType };

    public static final String defaultMimeType = mimeTypes[0];

    private static final String commareaSuffix = ".commarea";

    /**
     * Counts down until zero, so every waiting thread is released however many counts remain; a
     * null latch is ignored.
     */
    public static void drainLatch(CountDownLatch latch) {
	while (latch != null && latch.getCount() > 0L)
	    latch.countDown();
    }

    /**
     * Polls every 100 ms for at most loopCount rounds while the pool has active threads, so 30
     * rounds wait about 3 seconds at most. A null or idle pool, an interrupted sleep, or a
     * loopCount of zero or less ends the wait early.
     */
    public static void awaitIdle(ThreadPoolExecutor threadPool, int loopCount)
	    throws InterruptedException {
	int maxLoop = loopCount;
	int sleepTime = 100;
	for (int i = 0; i < maxLoop && threadPool != null
		&& threadPool.getActiveCount() > 0
		&& sleepUnlessInterrupted(sleepTime); ++i) {
	}
    }

    /**
     * Returns true after a full sleep and false if interrupted, so callers can use it directly as
     * a loop condition.
     */
    public static boolean sleepUnlessInterrupted(long timeout) {
	boolean sleepResult = true;
	try {
	    Thread.sleep(timeout);
	} catch (InterruptedException iex) {
	    sleepResult = false; // thread's interaption state has been reset
	}
	return sleepResult;
    }

    /**
     * Null, non-numeric or out-of-range text all yield defaultValue; "12x" with default 5 gives 5.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
	int parseResult = defaultValue;
	try {
	    if (value != null) {
		parseResult = Integer.parseInt(value);
	    }
	} catch (Exception exc) {
	    parseResult = defaultValue;
	}
	return parseResult;
    }

    public static boolean isNullOrEmpty(String theString) {
	return theString == null || theString.length() == 0;
    }

    public static boolean isBlank(String theString) {
	return theString == null || theString.trim().length() == 0;
    }

    public static boolean isCommareaName(String text) {
	boolean isName = false;
	if (!isNullOrEmpty(text)) {
	    isName = text.toLowerCase().endsWith(commareaSuffix);
	}
	return isName;
    }

    public static boolean isKnownCharset(String charsetName) {
	boolean isKnownCharset = false;
	if (isNullOrEmpty(charsetName)) {
	    return isKnownCharset;
	}
	for (int i = 0; i < charsets.length; ++i) {
	    if (charsets[i].equalsIgnoreCase(charsetName)) {
		isKnownCharset = true;
		break;
	    }
	}
	return isKnownCharset;
    }

    public static String decodeAscii(byte[] bytes) {
	return decodeBytes(bytes, "US-ASCII");
    }

    public static String decodeUtf8(byte[] bytes) {
	return decodeBytes(bytes, "UTF-8");
    }

    /**
     * Returns null both for null bytes and for a charset name the platform does not support, so
     * callers cannot tell the two apart.
     */
    public static String decodeBytes(byte[] bytes, String charsetName) {
	String toDecode = null;
	try {
	    if (bytes != null) {
		toDecode = new String(bytes, charsetName);
	    }
	} catch (Exception exc) {
	    toDecode = null; // could not decode
	}
	return toDecode;
    }

    public static byte[] readFileBytes(String filePath) throws IOException {
	File file = new File(filePath);
	byte[] fileData = readFileBytes(file);
	return fileData;
    }

    /**
     * A file shorter than 4096 bytes gets a buffer of its exact length, while an empty file keeps
     * the full 4096. For a 10000-byte file the reads return 4096, 4096 and 1808 bytes, then -1
     * ends the loop.
     */
    public static byte[] readFileBytes(File file) throws IOException {
	InputStream input = new FileInputStream(file);
	long fileLength = file.length();
	int minSize = bufferSize;
	int bufferSize = StringUtil.bufferSize;
	// a zero-sized buffer would never reach end of stream
	if (fileLength < minSize && fileLength > 0) {
	    bufferSize = (int) fileLength;
	}
	byte[] buffer = new byte[bufferSize];
	ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
	while (true) {
	    int bytesRead = input.read(buffer);
	    if (bytesRead == -1) {
		break;
	    } // end if
	    out.write(buffer, 0, bytesRead);
	} // end while
	input.close();
	byte[] arr = out.toByteArray();
	out.close();
	return arr;
    }

    /**
     * Always declares text/xml in UTF-8 whatever the body is; for length 42 the result ends with
     * "Content-Length: 42" and the blank line that separates headers from body.
     */
    public static String contentLengthHeader(int length) {
	String result = String
		.format("Content-Type: text/xml;charset=utf-8\r\nContent-Length: %1$d\r\n\r\n",
			length);
	return result;
    }

    public static boolean isKnownMimeType(String mimeTypeToFind) {
	boolean isKnown = false;
	if (isNullOrEmpty(mimeTypeToFind)) {
	    return isKnown;
	}
	for (int i = 0; i < mimeTypes.length; i++) {
	    if (mimeTypes[i].equalsIgnoreCase(mimeTypeToFind)) {
		isKnown = true;
		break;
	    }
	}
	return isKnown;
    }

    /**
     * For "Content-Type: text/xml;charset=utf-8" the key ends at index 12 and the first letter is
     * at 14. The semicolon at 22 ends the value, so the result is "text/xml". Null input or a
     * missing key gives null.
     */
    public static String extractContentType(String headerText) {
	String contentType = null;
	int ctStart = -1;
	String text = headerText;
	int seg = -1;
	if (headerText != null) {
	    text = headerText.toLowerCase();
	}
	if (text != null) {
	    seg = text.indexOf(contentTypeHeader);
	    if (seg != -1) {
		ctStart = seg + contentTypeHeader.length();
	    }
	}
	if (ctStart != -1) {
	    // the value starts at the first letter; none means no value
	    int letterStart = -1;
	    for (int i = ctStart; i != text.length(); ++i) {
		char thisChar = text.charAt(i);
		if (thisChar >= 'a' && thisChar <= 'z') {
		    letterStart = i;
		    break;
		}
	    }
	    ctStart = letterStart;
	}
	if (ctStart == -1) {
	    return contentType;
	} // end if
	int ctEnd = text.length();
	for (int i = ctStart; i != text.length(); ++i) {
	    char thisChar = text.charAt(i);
	    boolean isDelim = false;
	    switch (thisChar) {
	    case ';':
		isDelim = true;
		break;
	    case '\"':
		isDelim = true;
		break;
	    case '\'':
		isDelim = true;
		break;
	    }
	    // Tab, carriage return and line feed end the value, but a plain space does not, because
	    // isSpaceChar is true for it; with no delimiter the value runs to the end of the text.
	    isDelim = isDelim
		    || (Character.isWhitespace(thisChar) && !Character
			    .isSpaceChar(thisChar));
	    if (isDelim) {
		ctEnd = i;
		break;
	    }
	}
	contentType = headerText.substring(ctStart, ctEnd);
	return contentType;
    }

    /**
     * In "Content-Type: text/xml;charset=UTF-8\r\n" the scan starts after the key, skips the
     * equals sign and stops at the carriage return, giving "UTF-8". The key is matched anywhere in
     * the text, not only inside a content-type header.
     */
    public static String extractCharset(String headerText) {
	String foundCharset = null;
	int charsetStart = -1;
	String text = headerText;
	int seg = -1;
	if (headerText != null) {
	    text = headerText.toLowerCase();
	}
	if (text != null) {
	    seg = text.indexOf(charsetKey);
	    if (seg != -1) {
		charsetStart = seg + charsetKey.length();
	    }
	}
	if (charsetStart != -1) {
	    // the value starts at the first letter; none means no value
	    int letterStart = -1;
	    for (int i = charsetStart; i != text.length(); ++i) {
		char thisChar = text.charAt(i);
		if (thisChar >= 'a' && thisChar <= 'z') {
		    letterStart = i;
		    break;
		}
	    }
	    charsetStart = letterStart;
	}
	if (charsetStart == -1) {
	    return foundCharset;
	} // end if
	int charsetEnd = text.length();

	for (int i = charsetStart; i != text.length(); ++i) {
	    char thisChar = text.charAt(i);
	    boolean isDelim = false;
	    switch (thisChar) {
	    case ';':
		isDelim = true;
		break;
	    case '\"':
		isDelim = true;
		break;
	    case '\'':
		isDelim = true;
		break;
	    }
	    isDelim = isDelim
		    || (Character.isWhitespace(thisChar) && !Character
			    .isSpaceChar(thisChar));
	    if (isDelim) {
		charsetEnd = i;
		break;
	    }
	}
	foundCharset = headerText.substring(charsetStart, charsetEnd);
	return foundCharset;
    }
}
