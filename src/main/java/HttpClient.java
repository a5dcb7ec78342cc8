/*
 * Static HTTP helpers built on Connector. The POST path sends a UTF-8 body and returns the reply
 * as a trimmed string, and the GET path returns the raw body bytes. Both read the body through
 * readFully, which grows a buffer in chunks when the server gives no length. Both close their
 * stream and connection in finally blocks.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpClient
{
    public HttpClient()
    {
    }

    //
    // String requests
    //

    public static HttpConnection openConnection(String url)
        throws IOException
    {
        return (HttpConnection)Connector.open(url);
    }

    public static String readResponse(HttpConnection connection)
        throws Exception
    {
        String result = null;

        InputStream in = null;
        try
        {
            in = connection.openDataInputStream();

            int code = connection.getResponseCode();

            // getLength returns -1 when the length is unknown, and readFully then starts with a
            // 1024-byte buffer.
            byte[] bytes = readFully(in, (int)connection.getLength(), 1024, 2048);
            result = new String(bytes, "UTF-8").trim();

            // Any status other than 200 throws, with 401 getting its own message, and the text
            // already read is discarded.
            if (code != HttpConnection.HTTP_OK)
            {
                if (code == HttpConnection.HTTP_UNAUTHORIZED)
                    throw new Exception("Locale.get(HTTP_ERROR_TOKEN)");
                else
                    throw new Exception("Locale.get(HTTP_ERROR_CODE)" + code);
            }
        }
        finally
        {
            try { in.close(); } catch (Exception e) { }
        }

        return result;
    }

    private static String sendRequest(String type, String uri, String post)
        throws Exception
    {
        HttpConnection httpConnection = null;
        OutputStream out = null;
        try
        {
            httpConnection = openConnection(uri);
            // The method is set before the output stream is opened, because writing the request
            // body begins the request.
            httpConnection.setRequestMethod(type);

            byte[] postBytes = toUtf8Bytes(post);

            out = httpConnection.openOutputStream();
            out.write(postBytes);

            // The body has been written, and reading the response through readResponse completes
            // the exchange.
            return readResponse(httpConnection);
        }
        finally
        {
            try { out.close(); } catch (Exception e) { }
            try { httpConnection.close(); } catch (Exception e) { }
        }
    }

    public static String post(String uri, String post)
        throws Exception
    {
        return sendRequest(HttpConnection.POST, uri, post);
    }

    //
    // Binary requests
    //

    public static byte[] fetchBytes(String uri)
        throws IOException
    {
        HttpConnection connection = null;
        InputStream in = null;
        try
        {
            connection = openGetConnection(uri);

            int responseCode = connection.getResponseCode();
            // A status of 400 or above throws before the body is read; statuses below 400 fall
            // through, and their body is returned.
            if (responseCode >= HttpConnection.HTTP_BAD_REQUEST)
                throw new IOException("Locale.get(HTTP_ERROR_CODE)" + responseCode);

            in = connection.openInputStream();
            int originalSize = (int)connection.getLength();
            return readFully(in, originalSize, 1024, 2048);
        }
        finally
        {
            try { in.close(); } catch (Exception e) { }
            try { connection.close(); } catch (Exception e) { }
        }
    }

    private static HttpConnection openGetConnection(String uri)
        throws IOException
    {
        HttpConnection connection = (HttpConnection)Connector.open(uri);
        connection.setRequestMethod(HttpConnection.GET);
        return connection;
    }

    /**
     * Reads to the end of the stream and returns exactly the bytes read. Example: originalSize -1
     * with chunks of 1024 and 2048 gives a 1024-byte buffer; a first 1024-byte read fills it, and
     * a later 500-byte read does not fit, so the buffer grows to 1024+2048 = 3072. At the end,
     * 1524 bytes are copied into an array of exactly that size.
     */
    public static byte[] readFully(InputStream in, int originalSize, int incomingChunkSize, int resizeChunk)
        throws IOException
    {
        int initialSize = originalSize;
        if (initialSize <= 0)
            initialSize = incomingChunkSize;

        byte[] fullResult = new byte[initialSize];

        int bytesRead = 0;
        int partRead = 0;
        byte[] part = new byte[incomingChunkSize];
        while ((partRead = in.read(part)) != -1)
        {
            // Growth adds resizeChunk to bytesRead, so with the callers' values (parts up to 1024,
            // growth 2048) each new part fits after one resize.
            if (bytesRead + partRead > fullResult.length)
            {
                byte[] temp = new byte[bytesRead + resizeChunk];
                System.arraycopy(fullResult, 0, temp, 0, bytesRead);
                fullResult = temp;
            }
            System.arraycopy(part, 0, fullResult, bytesRead, partRead);
            bytesRead += partRead;
        }

        // When the declared length matched the data exactly, the buffer is returned without a
        // copy.
        if (fullResult.length == bytesRead)
        {
            return fullResult;
        }
        else
        {
            byte[] realResult = new byte[bytesRead];
            System.arraycopy(fullResult, 0, realResult, 0, bytesRead);
            return realResult;
        }
    }


    //
    // Helper methods
    //

    public static byte[] toUtf8Bytes(String s)
    {
        try
        {
            // Falls back to the platform default encoding if UTF-8 is not supported.
            return s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return s.getBytes();
        }
    }
}
