/*
 * Callback contract through which the Bluetooth server reports found services, errors and each
 * accepted stream connection.
 */
import javax.microedition.io.StreamConnection;

public interface BtCallbacks
{
    public void showServices(String[] friendlyNames, String[] connectorNames);
    public void showError(Exception e);

    public void handleConnection(StreamConnection sc);
}
