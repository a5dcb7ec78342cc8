/*
 * Starts a local HTTP server, then boots BlueCove's emulated radio with one device offering the
 * test service and another running the MIDlet inside MicroEmulator's headless host. Each test
 * calls send, which runs a fresh emulated client that finds the service by UUID, writes a request
 * (a POST flag, a UTF URL and an optional UTF body), reads the reply to EOF and records whether
 * the link was authenticated and encrypted. Assertions check the returned bytes, what the HTTP
 * server received and lines the MIDlet appends to outputList from a given index onward. Static
 * fields pass data between the server, emulator and test threads, and the class teardown shuts the
 * MIDlet's stack down after all tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the MIDlet once in MicroEmulator's headless host, on a device of
 * BlueCove's emulated radio, and talks to it from other emulated devices.
 */
public class BtHttpMidletTest
{
    /**
     * The same text is used for the advertising notifier's URL and for the client's selectService
     * lookup, so both sides meet on one 128-bit UUID.
     */
    private static final String UUID_TEXT = "9425f2732bc843b098a279e86e9fcf4d";

    /**
     * URL prefix of the HTTP server, including the port the OS chose.
     */
    private static String base;
    /**
     * Written on the HTTP server's handler thread and read by the POST test after send returns.
     */
    private static byte[] postReceived;
    private static byte[] bigPage;
    private static String otherName;
    private static String otherUrl;
    /**
     * Stack ID of the MIDlet's emulated device, kept so the teardown can shut that exact device
     * down.
     */
    private static Object midletStack;
    /**
     * Set on the client thread in send and read after that thread is joined.
     */
    private static boolean linkSecured;

    @BeforeClass
    public static void startAll() throws Exception
    {
        // Each byte is i * 7 truncated to eight bits, e.g. i = 40 gives 280, stored as 24, so a
        // reordered or cut-short transfer fails the array comparison.
        bigPage = new byte[5000];
        for (int i = 0; i < bigPage.length; i++)
            bigPage[i] = (byte)(i * 7);

        // Port 0 lets the OS pick a free port; backlog 0 asks for the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This page is sent chunked, so the MIDlet must read it without a Content-Length.
        http.createContext("/big", ex -> answer(ex, bigPage, true));
        http.createContext("/post", ex -> {
            postReceived = readAll(ex.getRequestBody());
            // Echoing the method before the body lets one assertion check both the method and the
            // UTF-8 decoding.
            answer(ex, (ex.getRequestMethod() + " " + new String(postReceived, "UTF-8")).getBytes("UTF-8"), false);
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();

        // Must be set before any BlueCove stack is created, or the real radio stack would be used.
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();

        // Another phone offering the same service, there before the MIDlet starts
        CountDownLatch otherUp = new CountDownLatch(1);
        CountDownLatch otherDone = new CountDownLatch(1);
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try
            {
                LocalDevice local = LocalDevice.getLocalDevice();
                local.setDiscoverable(DiscoveryAgent.GIAC);
                StreamConnectionNotifier notifier = (StreamConnectionNotifier)Connector.open(
                    "btspp://localhost:" + UUID_TEXT + ";name=BTTEST");
                otherName = local.getFriendlyName();
                // The exact URL the MIDlet's search is expected to list, compared as a string.
                otherUrl = local.getRecord(notifier).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                otherUp.countDown();
                // Keeps this device's service open until the MIDlet's search has listed it.
                otherDone.await();
                notifier.close();
                BlueCoveImpl.shutdownThreadBluetoothStack();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        assertTrue(otherUp.await(20, TimeUnit.SECONDS));

        CountDownLatch midletUp = new CountDownLatch(1);
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try
            {
                // Made the default so threads started by the MIDlet also use this emulated device.
                midletStack = BlueCoveImpl.getThreadBluetoothStackID();
                BlueCoveImpl.setDefaultThreadBluetoothStackID(midletStack);
                org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "BtHttpMidlet" });
                midletUp.countDown();
                // This latch is never counted down, so the thread and its stack stay alive for the
                // whole run.
                new CountDownLatch(1).await();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        assertTrue(midletUp.await(20, TimeUnit.SECONDS));

        // The search's result is on the list; then the other phone goes, and
        // each client goes after its request: BlueCove's selectService may
        // miss a service when more than one other device answers
        waitFor(() -> listHas(0, otherUrl));
        otherDone.countDown();
    }

    private static void answer(HttpExchange ex, byte[] body, boolean chunked) throws java.io.IOException
    {
        // Length 0 makes the server use chunked encoding; otherwise the exact body length is sent.
        ex.sendResponseHeaders(200, chunked ? 0 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // read returns -1 only at EOF, so this blocks until the peer closes its side.
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private interface Request
    {
        void write(DataOutputStream os) throws Exception;
    }

    /** A new emulated device finds the service, sends the request and reads to EOF; with no request it only connects. */
    private static byte[] send(Request request) throws Exception
    {
        // One-element arrays let the lambda hand results back, since captured locals must be
        // effectively final.
        byte[][] result = new byte[1][];
        Exception[] failure = new Exception[1];
        Thread client = EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try
            {
                String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                    new UUID(UUID_TEXT, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                StreamConnection conn = (StreamConnection)Connector.open(url);
                RemoteDevice server = RemoteDevice.getRemoteDevice(conn);
                // The GET test expects true even though the client asked for no authentication or
                // encryption.
                linkSecured = server.isAuthenticated() && server.isEncrypted();
                if (request != null)
                {
                    DataOutputStream os = conn.openDataOutputStream();
                    DataInputStream is = conn.openDataInputStream();
                    // DataOutputStream writes the boolean as one byte and each UTF string as a
                    // two-byte length followed by modified UTF-8.
                    request.write(os);
                    os.flush();
                    // Ends when the MIDlet closes the connection; after an HTTP error nothing is
                    // sent, giving an empty array.
                    result[0] = readAll(is);
                    is.close();
                    os.close();
                }
                conn.close();
                // Removes this client's device so later selectService calls see fewer answering
                // devices.
                BlueCoveImpl.shutdownThreadBluetoothStack();
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
        });
        // If the thread is still running after 60 seconds, the method returns whatever result
        // holds, which may be null.
        client.join(60000);
        if (failure[0] != null)
            throw failure[0];
        return result[0];
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 100 ms for up to 30 seconds; the condition is checked once more after the
        // loop, so the result reflects the final state.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean())
            Thread.sleep(100);
        return condition.getAsBoolean();
    }

    private static void assertListGets(int from, String... expected) throws InterruptedException
    {
        // The full list is the failure message, so a failed test shows every line the MIDlet
        // wrote.
        assertTrue(listText(), waitFor(() -> listHas(from, expected)));
    }

    private static boolean listHas(int from, String... expected)
    {
        for (String s : expected)
        {
            boolean found = false;
            // Each expected string may appear anywhere at or after from, in any order; one
            // matching line satisfies repeated expected strings.
            for (int i = from; i < BtHttpMidlet.outputList.size(); i++)
                found |= s.equals(BtHttpMidlet.outputList.getString(i));
            if (!found)
                return false;
        }
        return true;
    }

    private static String listText()
    {
        StringBuilder sb = new StringBuilder("list:");
        for (int i = 0; i < BtHttpMidlet.outputList.size(); i++)
            sb.append("\n  ").append(BtHttpMidlet.outputList.getString(i));
        return sb.toString();
    }

    @Test
    public void searchListsOtherDevicesWithTheService() throws Exception
    {
        // Starts at 0 because setup waited for the search result before any test ran.
        assertListGets(0, otherName, otherUrl);
    }

    @Test
    public void getReturnsThePageBytes() throws Exception
    {
        // The list size is taken first so only lines added by this request are checked.
        int from = BtHttpMidlet.outputList.size();
        String url = base + "/big";
        byte[] got = send(os -> { os.writeBoolean(false); os.writeUTF(url); });
        assertArrayEquals(bigPage, got);
        assertTrue("link authenticated and encrypted", linkSecured);
        assertListGets(from, "connect", url, "fetched", "done");
    }

    @Test
    public void postSendsTheBodyAsUtf8() throws Exception
    {
        String url = base + "/post";
        // In UTF-8, ü takes two bytes and € three, so a wrong encoding changes both the received
        // body and the echo.
        String body = "grüße €";
        byte[] got = send(os -> { os.writeBoolean(true); os.writeUTF(url); os.writeUTF(body); });
        assertArrayEquals(body.getBytes("UTF-8"), postReceived);
        assertEquals("POST " + body, new String(got, "UTF-8"));
    }

    @Test
    public void httpErrorIsShown() throws Exception
    {
        int from = BtHttpMidlet.outputList.size();
        String url = base + "/missing";
        byte[] got = send(os -> { os.writeBoolean(false); os.writeUTF(url); });
        assertEquals(0, got.length);
        // The expected line is the exception's toString, including the message key text as it
        // stands.
        assertListGets(from, "java.io.IOException: Locale.get(HTTP_ERROR_CODE)404");
        assertTrue(waitFor(() -> "Error".equals(BtHttpMidlet.display.getCurrent().getTitle())));
    }

    @Test
    public void closingWithoutRequestIsDisconnect() throws Exception
    {
        int from = BtHttpMidlet.outputList.size();
        // With no request the client only connects and closes, which the MIDlet should log as a
        // disconnect.
        send(null);
        assertListGets(from, "disconnect");
    }

    /** Last: the phone's radio goes off; the accept loop shows the error once and ends. */
    @AfterClass
    public static void radioOffEndsTheAcceptLoop() throws Exception
    {
        int from = BtHttpMidlet.outputList.size();
        // This thread adopts the MIDlet's stack ID so the following shutdown hits the MIDlet's
        // device.
        BlueCoveImpl.setThreadBluetoothStackID(midletStack);
        BlueCoveImpl.shutdownThreadBluetoothStack();
        assertTrue(waitFor(() -> BtHttpMidlet.outputList.size() > from));
        // The pause gives a repeating accept loop time to add more lines, so the exact count
        // proves the error is shown only once.
        Thread.sleep(2000);
        assertEquals(from + 1, BtHttpMidlet.outputList.size());
    }
}
