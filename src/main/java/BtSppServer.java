/*
 * Bluetooth SPP server that both accepts connections for one service UUID and searches nearby
 * devices for that same service. startServer opens a notifier and runs an accept loop on its own
 * thread, passing each connection to the listener. startSearch begins a device inquiry; the
 * DiscoveryListener callbacks then search the found devices one at a time, collecting service
 * records in shared vectors until the last search completes, and then report names and URLs. Both
 * entry points share one local device, which is set up lazily on first use.
 */
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;

public class BtSppServer
    implements Runnable, DiscoveryListener
{
    //
    // Member variables
    //

    private UUID serviceUuid;
    /**
     * Single-element array passed as the UUID set in every service search.
     */
    private UUID[] serviceUuids;
    private String serviceName;

    private BtCallbacks listener;

    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;

    /**
     * Index in devices of the device whose service search is running; searches go one at a time,
     * in discovery order.
     */
    private int deviceIndex;
    private String localName;
    private Vector devices;
    private Vector services;

    private StreamConnectionNotifier notifier;

    private boolean inquiring;
    private boolean running;

    //
    // Constructor
    //

    public BtSppServer(String uuid, String name, BtCallbacks listener)
    {
        // The false flag makes this a long 128-bit UUID built from the hex string.
        serviceUuid = new UUID(uuid, false);
        serviceName = name;
        this.listener = listener;

        serviceUuids = new UUID[] { serviceUuid };
    }

    //
    // Service search: starts an inquiry; the DiscoveryListener
    // callbacks search each device found for the service
    //

    public void startSearch()
    {
        try
        {
            initLocalDevice();

            // The vectors are created before startInquiry, because discovery callbacks can arrive
            // as soon as the inquiry starts and need somewhere to store results.
            devices = new Vector();
            services = new Vector();
            inquiring = true;

            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        }
        catch (Exception e)
        {
            listener.showError(e);
        }
        return;
    }

    //
    // Connection-oriented server: opens the SPP notifier and
    // starts the accept loop
    //

    public void startServer()
    {
        try
        {
            initLocalDevice();

            StringBuffer url = new StringBuffer("btspp://localhost:");
            url.append(serviceUuid);
            url.append(";name=");
            url.append(serviceName);
            url.append(";authenticate=true;encrypt=true");

            notifier = (StreamConnectionNotifier)Connector.open(url.toString());

            // running is set before the thread starts, so the accept loop is entered at once.
            running = true;
            new Thread(this).start();
        }
        catch (Exception e)
        {
            listener.showError(e);
        }
        return;
    }

    private void initLocalDevice()
        throws BluetoothStateException
    {
        // startServer and startSearch both call this method, so the early return keeps the second
        // call from fetching the device again.
        if (localDevice != null)
            return;

        localDevice = LocalDevice.getLocalDevice();
        localName = localDevice.getFriendlyName();
        discoveryAgent = localDevice.getDiscoveryAgent();

        // Makes this device visible to general inquiries from other devices, so they can find the
        // service.
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);

        return;
    }

    public void run()
    {
        // acceptAndOpen blocks until a client connects, and handleConnection runs on this thread,
        // so the next accept waits until the current connection is finished. Any exception ends
        // the loop for good.
        while (running)
        {
            try
            {
                listener.handleConnection(notifier.acceptAndOpen());
            }
            catch (Exception e)
            {
                running = false;
                listener.showError(e);
            }
        }
        return;
    }

    //
    // DiscoveryListener implementation
    //

    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass cod)
    {
        // Called once for each device found during the inquiry; devices are appended in the order
        // they are found.
        devices.addElement(remoteDevice);
    }

    public void inquiryCompleted(int discType)
    {
        // When no devices are found, a placeholder "none2" pair is reported and no service search
        // starts.
        if (devices.size() == 0)
        {
            listener.showServices(new String[] { "none2" }, new String[] { "none2" });
            inquiring = false;
        }
        else
        {
            try
            {
                // Only the first device is searched here; serviceSearchCompleted carries the chain
                // on to the rest.
                deviceIndex = 0;
                RemoteDevice remoteDevice = (RemoteDevice)devices.elementAt(deviceIndex);
                discoveryAgent.searchServices(null, serviceUuids, remoteDevice, this);
            }
            catch (Exception e)
            {
                listener.showError(e);
            }
        }
        return;
    }

    public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
    {
        // Only the first record of each batch is kept.
        services.addElement(servRecord[0]);
    }

    public void serviceSearchCompleted(int transID, int responseCode)
    {
        try
        {
            // The pre-increment moves on to the next device. Example: with 3 devices, device 0 was
            // searched from inquiryCompleted; later completions raise the index to 1 and then 2,
            // starting those searches, and the third completion makes it 3, equal to size, so the
            // results are reported. The responseCode is not checked, so a failed or empty search
            // still advances.
            if (++deviceIndex == devices.size())
            {
                int size = services.size();
                String[] friendlyNames = new String[size];
                String[] connectorNames = new String[size];
                for (int i = 0; i < size; i++)
                {
                    ServiceRecord rec = (ServiceRecord)services.elementAt(i);
                    try
                    {
                        // The false argument uses the cached name without contacting the device;
                        // if that fails, a placeholder "Device i" is used.
                        friendlyNames[i] = rec.getHostDevice().getFriendlyName(false);
                    }
                    catch (Exception e)
                    {
                        friendlyNames[i] = "Device " + i;
                    }
                    // Builds a URL for connecting without authentication or encryption and without
                    // requiring the master role.
                    connectorNames[i] = rec.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                }
                inquiring = false;
                // The vectors are dropped after the results are built; a later startSearch creates
                // new ones.
                devices = null;
                services = null;
                listener.showServices(friendlyNames, connectorNames);
            }
            else
            {
                RemoteDevice remoteDevice = (RemoteDevice)devices.elementAt(deviceIndex);
                discoveryAgent.searchServices(null, serviceUuids, remoteDevice, this);
            }
        }
        catch (Exception e)
        {
            // An exception here stops the chain, so the remaining devices are not searched and no
            // service list is reported.
            listener.showError(e);
        }
        return;
    }
}
