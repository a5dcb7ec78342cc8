/*
 * Proxies HTTP requests that arrive over a Bluetooth serial link. On first start it shows a log
 * list, starts the BtSppServer accept loop and a device and service search, and then receives
 * their results through the BtCallbacks methods. Each accepted connection sends a request (a GET
 * or POST flag, a URL and an optional body); the request is fetched with HttpClient and the raw
 * response bytes are written back. Progress lines and errors go to the shared static list, and
 * errors also raise an alert through the static helpers, which depend on the display set in
 * startApp.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class BtHttpMidlet
    extends MIDlet
    implements BtCallbacks, CommandListener
{
    //
    // Static members
    //

    public static BtHttpMidlet instance;
    public static Display display;
    public static BtSppServer btServer;
    public static List outputList;

    //
    // Instance members
    //

    public BtHttpMidlet()
    {
        instance = this;
    }

    //
    // Global utilities
    //

    public void startApp()
    {
        // The MIDlet runtime can call startApp again after a pause, so the null check makes setup
        // run once and keeps the server and search from starting twice.
        if (display == null)
        {
            display = Display.getDisplay(this);
            outputList = new List("BT HTTP Server", List.IMPLICIT);
            display.setCurrent(outputList);

            // The server starts before the search, and both call initLocalDevice, so the first
            // call sets up the local device and its discoverable mode.
            btServer = new BtSppServer("9425f2732bc843b098a279e86e9fcf4d", "BTTEST", this);
            btServer.startServer();
            btServer.startSearch();
        }
        return;
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void showMessage(String msg, Displayable next)
    {
        // If an alert is already showing, its text is replaced rather than a second alert being
        // stacked on it.
        Displayable current = display.getCurrent();
        if (current instanceof Alert)
        {
            ((Alert)current).setString(msg);
            if (next == null)
                display.setCurrent(current);
            else
                display.setCurrent((Alert)current, next);
        }
        else
        {
            Alert message = new Alert("Error", msg, null, AlertType.ERROR);
            // With the FOREVER timeout the alert stays until the user dismisses it; the display
            // then moves to next when one is given.
            message.setTimeout(Alert.FOREVER);
            if (next == null)
                display.setCurrent(message);
            else
                display.setCurrent(message, next);
        }
        return;
    }

    public static void showException(Exception ex, Displayable next)
    {
        ex.printStackTrace();
        showMessage(ex.toString(), next);
    }

    public static void showException(Exception ex)
    {
        showException(ex, null);
        return;
    }

    //
    // CommandListener implementation
    //

    public void commandAction(Command command, Displayable displayable)
    {
    }

    //
    // BtCallbacks implementation
    //

    public void showServices(String[] friendlyNames, String[] connectorNames)
    {
        // An empty result appends a single "none" line. Otherwise each service adds two lines, its
        // friendly name and then its connection URL, so both arrays must have the same length.
        if (friendlyNames.length == 0)
            outputList.append("none", null);
        for (int i = 0; i < friendlyNames.length; i++)
        {
            outputList.append(friendlyNames[i], null);
            outputList.append(connectorNames[i], null);
        }
        return;
    }

    public void showError(Exception e)
    {
        showException(e);
        outputList.append(e.toString(), null);
        return;
    }

    public static byte[] toUtf8Bytes(String s)
    {
        try
        {
            return s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return s.getBytes();
        }
    }

    /**
     * Runs on the server's accept thread, so connections are served one after another. The request
     * is read as a boolean (true for POST), a modified-UTF-8 URL, and for POST a second UTF string
     * holding the body. The reply is the raw response bytes with no length prefix, so closing the
     * connection marks the end of the data.
     */
    public void handleConnection(StreamConnection conn)
    {
        DataInputStream dataIs = null;
        DataOutputStream dataOs = null;
        try
        {
            outputList.append("connect", null);

            dataIs = conn.openDataInputStream();
            dataOs = conn.openDataOutputStream();

            boolean isPost = dataIs.readBoolean();
            String url = dataIs.readUTF();
            String post = null;
            if (isPost)
                post = dataIs.readUTF();

            outputList.append(url, null);

            byte[] data = null;
            // A POST response comes back as a trimmed string and is re-encoded to UTF-8 here,
            // while a GET returns the body bytes unchanged.
            if (isPost)
                data = toUtf8Bytes(HttpClient.post(url, post));
            else
                data = HttpClient.fetchBytes(url);

            outputList.append("fetched", null);
            dataOs.write(data, 0, data.length);
            dataOs.flush();

            outputList.append("done", null);
        }
        catch (EOFException e)
        {
            // EOFException means the peer closed the stream before a full request was read, so it
            // is logged as a disconnect and not shown as an error.
            outputList.append("disconnect", null);
        }
        catch (Exception e)
        {
            showError(e);
        }
        finally
        {
            try { dataIs.close(); } catch (Exception e) { }
            try { dataOs.close(); } catch (Exception e) { }
            try { conn.close(); } catch (Exception e) { }
        }
    }
}
