package fenvaza.ivory.jmsserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Ivory HTTP sender class.
 */
public class HttpSender
{
    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------

    /** Buffer size for HTTP response. */
    private static final int BUFFER_SIZE = 4 * 1024;	// Use 4K

    // ---------------------------------------------------------------------
    // Member Variables
    // ---------------------------------------------------------------------

    /** Charset for text operations. */
    private String charset = StringUtil.defaultCharset;

    /** Proxy settings. */
    private Proxy proxy = null;

    /** Response body if any. */
    private byte[] responseBody = null;

    /** Error description if any. */
    private String errorMessage = null;

    /** HTTP connection timeout, default to 5 seconds. */
    private int connectTimeout = 5000;

    /** HTTP connection socket read timeout, default to 5 seconds. */
    private int readTimeout = 5000;

    // ---------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------

    /**
     * Sets the character set encoding for any text operations performed
     * by this object.
     * @param charset The desired charset
     */
    public void setCharset(String charset)
    {
        if (isValidCharset(charset))
        {
            this.charset = charset;
        }
    }

    /**
     * Sets the HTTP connect timeout value in milliseconds.
     * @param connectTimeout The HTTP connect timeout value in milliseconds.
     */
    public void setConnectTimeout(int connectTimeout) {
        if (connectTimeout > 0) {
            this.connectTimeout = connectTimeout;
        }
    }

    /**
     * Sets the HTTP read timeout value in milliseconds.
     * @param readTimeout The HTTP read timeout value in milliseconds.
     */
    public void setReadTimeout(int readTimeout) {
        if (readTimeout > 0) {
            this.readTimeout = readTimeout;
        }
    }

    /**
     * @return The raw response bytes
     */
    public byte [] getResponseBytes()
    {
        return responseBody;
    }

    /**
     * @return The textual contents of the response bytes in the
     *         configured charset.
     */
    public String getResponseText()
    {
        String s = null;
        if (responseBody != null)
        {
            try
            {
                s = new String(responseBody, charset);
            }
            catch (UnsupportedEncodingException ee)
            {
                s = null;
            }
        }
        return s;
    }

    /**
     * @return The error information on failure (exception message)
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * @return The error information as a byte array.
     */
    public byte [] getErrorBytes()
    {
        byte [] b = null;
        if (errorMessage != null)
        {
            b = errorMessage.getBytes();
        }
        return b;
    }

    /**
     * POST a request constructed from the given parameters.
     * @param url     The URL to send to
     * @param headers The HTTP headers
     * @param payload The HTTP body
     * @return The HTTP response code. Try to keep codes 200 through 499
     *         synched with HTTP codes.
     */
    public int post(String url, String headers, byte [] payload)
    {
        return send("POST", url, headers, payload);
    }

    /**
     * POST a text payload.
     * @param url     The URL to send to
     * @param headers The HTTP headers
     * @param payload The HTTP body as text.
     * @return The HTTP response code
     */
    public int postText(String url, String headers, String payload)
    {
        byte [] b = null;
        if (payload != null)
        {
            try
            {
                b = payload.getBytes(charset);
            }
            catch (UnsupportedEncodingException ee)
            {
                b = null;
            }
        }
        return send("POST", url, headers, b);
    }

    /**
     * GET a request from the given parameters.
     * @param url     The URL to send to
     * @param headers The HTTP headers
     * @return The HTTP response code. Try to keep codes 200 through 499
     *         synched with HTTP codes.
     */
    public int get(String url, String headers)
    {
        return send("GET", url, headers, null);
    }

    /**
     * Sends a request constructed from the given parameters.
     * @param method  The HTTP method
     * @param url     The URL to send to
     * @param headers The HTTP headers
     * @param payload The HTTP body
     * @return The HTTP response code. Try to keep codes 200 through 499
     *         synched with HTTP codes.
     */
    private int send(String method, String url, String headers, byte [] payload)
    {
        HttpURLConnection conn = null;
        InputStream       inStrm = null;
        ByteArrayOutputStream outStrm = null;
        String            errors = null;
        int               code = 0;
        boolean           ok = true;
        boolean           failed = false;

        // Nothing from an earlier request on this sender is reported for this one.
        responseBody = null;
        errorMessage = null;

        try
        {
            URL u = new URL(url);

            conn = openConnection(u);

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            conn.setDoInput(true);
            conn.setDoOutput(payload!=null);
            conn.setUseCaches(false);

            conn.setRequestMethod(method);
            applyRequestHeaders(conn, headers);

            if (payload != null)
            {
                OutputStream os = conn.getOutputStream();
                os.write(payload);
                os.flush();
                os.close();
            }

            // Makes the actual HTTP connection here (hopefully)
            code = conn.getResponseCode();
            // 300 is the start of the redirect range
            if (code >= 300)
            {
                ok = false;
            }

            readResponseHeaders(conn);

            int bodyLen = conn.getContentLength();

            // If it's not zero, lets read the response
            if (bodyLen != 0)
            {
                inStrm = null;

                if (ok)
                {
                    inStrm = conn.getInputStream();
                }
                else
                {
                    inStrm = conn.getErrorStream();
                }

                int chunkSize = BUFFER_SIZE;
                if (bodyLen > 0) chunkSize = bodyLen;

                outStrm = new ByteArrayOutputStream(chunkSize);

                byte[] rawString = new byte[chunkSize];
            	int bytesRead = 0;

                // An error status without a body may have no error stream to read.
                while (inStrm != null)
                {
                  bytesRead = inStrm.read(rawString);

                  if (bytesRead == -1) break;

                  // Writes rawString into output stream starting at position 0
                  // and having a size of the value of bytesReads.
                  outStrm.write(rawString, 0, bytesRead);
                }

                if (inStrm != null) inStrm.close();
                inStrm = null;
                // End of response!

                responseBody = outStrm.toByteArray();
                outStrm.close();
                outStrm = null;
            }
        }
        catch (java.net.UnknownHostException uhee)
        {
            if (url == null) url = "NULL";
            errors = String.format("%1$s %2$s URI - %3$s",
                "Unknown host:", uhee.getMessage(), url);
            failed = true;
            code = 500;
        }
        catch (Exception ee)
        {
            if (url == null) url = "NULL";
            errors = String.format("%1$s %2$s URI - %3$s",
                "Exception occurred during http request: ", ee.getMessage(), url);
            failed = true;
            code = 500;
        }
        finally
        {
            // A read that failed part way leaves the stream open.
            if (inStrm != null)
            {
                try { inStrm.close(); } catch (IOException ioe) { }
            }
        }

        // Only request failures set the error message.
        if (failed)
        {
            errorMessage = errors;
        }

        return code;
    }

    /**
     * Open HTTP connection.
     * @param url The URL to open connection for.
     * @return The open HTTP connection.
     * @throws IOException when IOException occurs.
     */
    private HttpURLConnection openConnection(URL url)
            throws IOException {
        HttpURLConnection conn = null;
        if (proxy == null) {
            conn = (HttpURLConnection)url.openConnection();
        } else {
            conn = (HttpURLConnection)url.openConnection(proxy);
        }

        return conn;
    }

    /**
     * Set request proxy settings.
     * @param host   The proxy host name.
     * @param port   The proxy port #.
     * @param isHTTP True if proxy type is HTTP, otherwise it's SOCKS.
     */
    public void setProxy(String host, int port, boolean isHTTP) {
        InetSocketAddress sockAddr = new InetSocketAddress(host, port);
        Proxy.Type proxyType = isHTTP ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
        proxy = new Proxy(proxyType, sockAddr);
    }

    /**
     * Clear request proxy settings.
     */
    public void clearProxy() {
        proxy = null;
    }


    /**
     * Splits the given collection of headers into individual HTTP
     * headers and sets them on the http connection.
     * @param conn    The http URL connection
     * @param headers The HTTP headers
     */
    private void applyRequestHeaders(HttpURLConnection conn, String headers)
    {
        // The last header needs its line break too, to be applied below.
        if (!headers.endsWith("\r\n")) headers = headers + "\r\n";

        int cur    = 0;
        int mark   = 0;
        int hLen   = headers.length();
        String [] header = new String[2];
        header[0] = null;

        mark = headers.indexOf("\r\n");
        while (mark != -1)
        {
            String temp = headers.substring(cur, mark);
            parseHeader(temp, header);
            if (header[0] != null && isAllowedHeader(header[0]))
            {
                conn.setRequestProperty(header[0], header[1]);
            }
            cur = mark + 2;
            if (cur >= hLen) break;

            mark = headers.indexOf("\r\n", cur);
            header[0] = null;
        }
    }

    /**
     * @return True if this is an allowable header as not all are allowed
     * in a legal HTTP request at the client.
     */
    private boolean isAllowedHeader(String header)
    {
        boolean ok = true;

        if (header.equalsIgnoreCase("Connection") ||
            header.equalsIgnoreCase("Pragma"))
        {
            ok = false;
        }

        return ok;
    }

    /**
     * Supporting method to read the contents of the response headers.
     * @param conn The HTTP URL connection
     * @return The header array of responses.
     */
    private String[] readResponseHeaders(HttpURLConnection conn)
    {
        String [] list = null;
        String temp;
        int size, i;
        int count = 0;

        size = conn.getHeaderFields().size();

        if (size > 0)
        {
            Vector vec = new Vector();

            for (i=0; i<size; i++)
            {
                temp = conn.getHeaderFieldKey(i);
                if (temp != null)
                {
                    vec.add(temp + ": " + conn.getHeaderField(i));
                    count++;
                }
            }

            if (count > 0)
            {
                list = new String[count];
                for (i=0; i<count; i++)
                {
                    list[i] = (String)vec.elementAt(i);
                }
            }
        }

        return list;
    }

    /**
     * A parsing helper used to split HTTP headers.
     * @param header The header to parse
     * @param ary    The output array
     */
    private static void parseHeader(String header, String [] ary)
    {
        int mark = header.indexOf(":");
        if (mark < 1) return;

        String temp1 = header.substring(0, mark).trim();
        String temp2 = header.substring(mark+1).trim();

        if (temp1.length() < 1 || temp2.length() < 1) return;

        ary[0] = temp1;
        ary[1] = temp2;

        return;
    }

    /**
     * @return True if name is a valid character encoding.
     */
    private boolean isValidCharset(String name)
    {
        return StringUtil.isKnownCharset(name);
    }

}
