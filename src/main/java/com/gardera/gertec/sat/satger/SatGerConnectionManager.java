/*
 * Finds an attached USB serial device with vendor id 0x1753 and product id 0x0A01 or 0x0A03, asks
 * for permission when it lacks it, opens it at 115200 baud 8N1 and then tells the listener to
 * start its IO loop. Attach, detach and permission-result broadcasts all go through one receiver,
 * which re-runs discovery, connects or drops the device. The shared state is mSATport and
 * mSATconnection: both are set on success and both are nulled on detach, on failure or when no
 * device is found. A null connection therefore means "not usable", even while a port is held and a
 * permission request is pending. setListener has to run before any connection is made, because
 * connect calls the listener.
 */
package com.gardera.gertec.sat.satger;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.gardera.gertec.sat.serial.CommonUsbSerialPort;
import com.gardera.gertec.sat.serial.UsbSerialDriver;
import com.gardera.gertec.sat.serial.UsbSerialPort;
import com.gardera.gertec.sat.serial.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SatGerConnectionManager {

    // Driver settings
    private String TAG = "SatConnectionManager";
    /**
     * The same string is used for the PendingIntent and for the receiver's filter, so the
     * permission answer only reaches this class while the two match.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private PendingIntent mPermissionIntent;

    // Android context
    private static Context context;

    // USB connection
    private CommonUsbSerialPort mSATport;
    private UsbDeviceConnection mSATconnection;
    private UsbManager mUsbManager;

    /**
     * Static, so a later instance replaces the listener that earlier instances call.
     */
    private static Listener mListener;

    public interface Listener {
        void startIoManager();
    }

    // Algo deu errado
    public class ConnectionFailedException extends Exception {
        public ConnectionFailedException(String msg) {
            super(msg);
        }
    }

    protected SatGerConnectionManager(Context main) {

        context = main;

        // Get USB manager
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Register broadcast receiver
        context.registerReceiver(usbManagerBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        context.registerReceiver(usbManagerBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        context.registerReceiver(usbManagerBroadcastReceiver, new IntentFilter(ACTION_USB_PERMISSION));

        // The system fires this broadcast with the user's answer to requestPermission in
        // checkForDevices.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

        // Look for an already attached SAT shortly after start
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                checkForDevices();
            }
        };
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one. Discovery then runs on that thread 10 ms later.
        handler.postDelayed(r,10);
    }

    // Let the "parent" (or whatever) know to start io manager
    protected void setListener(Listener listener) {
        mListener = listener;
    }

    // Check if given device is Gertec SAT
    private boolean isGertecSAT(UsbDevice device){
        // Check Gertec's Vendor Id
        if (device.getVendorId() != 0x1753) {
            // Example: 0x1753/0x0A03 passes, 0x1753/0x0A02 and any other vendor fail.
            return false;
        }

        // Check for available Product Ids
        if (device.getProductId() == 0x0A01) {
            return true;
        }

        if (device.getProductId() == 0x0A03) {
            return true;
        }

        return false;
    }

    // BroadcastReceiver when insert/remove the device USB plug into/from a USB port
    protected final BroadcastReceiver usbManagerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                Log.d(TAG, "INTENT ACTION: " + action);
                if (ACTION_USB_PERMISSION.equals(action)) {
                    Log.d(TAG, "onUsbPermission");
                    // The lock is the anonymous receiver itself, so the three branches never run
                    // at the same time.
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                Log.d(TAG, "permission granted for device " + device);
                                if (isGertecSAT(device)) {
                                    Log.d(TAG, "permission granted for SAT -> connecting");
                                    // A ConnectionFailedException here is caught by the outer
                                    // catch and only logged.
                                    connect();
                                }
                            }
                        }
                        else {
                            // On a denial the port stays set and the connection stays null, so
                            // requests are refused until a new attach or a new discovery runs.
                            Log.d(TAG, "permission denied for device " + device);
                        }
                    } // synchronized (this)
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    Log.d(TAG, "onDeviceConnected");

                    synchronized (this) {
                        // Try connecting
                        checkForDevices();
                    }
                }
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.d(TAG, "onDeviceDisconnected");

                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        // Any device passing isGertecSAT clears the state, not only the one
                        // currently held. The port is closed first, which also ends a read the
                        // IO manager waits on.
                        if (device != null && isGertecSAT(device)) {
                            Log.d(TAG, "SAT disconnected");
                            try { mSATport.close(); } catch (IOException e) {}
                            mSATport = null;
                            mSATconnection = null;
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.i(TAG, "Exception: " + e);
            }
        }
    };

    // Check for devices
    protected void checkForDevices() {

        final List<UsbSerialPort> result = new ArrayList<UsbSerialPort>();
        final UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        final List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(mUsbManager);

        for (final UsbSerialDriver driver : availableDrivers) {
            final List<UsbSerialPort> ports = driver.getPorts();
            result.addAll(ports);
        }
        // Only the first port whose device passes isGertecSAT is used. The method returns right
        // after handling it.
        for (UsbSerialPort usbSerialPort : result) {
            UsbDevice device = usbSerialPort.getDriver().getDevice();
            // Only use Gertec SAT
            if(isGertecSAT(device)) {
                mSATport = (CommonUsbSerialPort) usbSerialPort;
                if (!mUsbManager.hasPermission(mSATport.getDevice())) {
                    mSATconnection = null;
                    // connect is not called on this path. It runs from the receiver once the
                    // permission broadcast arrives with the grant flag set.
                    mUsbManager.requestPermission(mSATport.getDevice(), mPermissionIntent);
                    Log.d(TAG, "Asked for permission to use USB device.");
                }
                else {
                    try {
                        connect();
                    }
                    catch (ConnectionFailedException e) {
                        Log.i(TAG, "Failed to connect.");
                        // Leaving the loop reaches the reset below, so a failed open leaves both
                        // fields null even when openDevice returned null before the port was
                        // touched.
                        break;
                    }
                }
                return;
            }
        }
        // No SAT found, clear connection and port variables
        mSATport = null;
        mSATconnection = null;
    }

    // Start USB connection to SAT
    private void connect() throws ConnectionFailedException {

        // openDevice returns null if the device can't be opened. The port keeps its value until
        // the caller resets it.
        mSATconnection = mUsbManager.openDevice(mSATport.getDriver().getDevice());
        if (mSATconnection == null) {
            throw new ConnectionFailedException("Failed to open device!");
        }

        try {
            // Ends any earlier session held by the same port object before reopening; errors from
            // closing a port that is not open are ignored.
            try { mSATport.close(); } catch (IOException e) {}

            // Open a new connection using the UsbDeviceConnection
            mSATport.open(mSATconnection);
            // SAT driver works with 115200 8 N 1
            mSATport.setParameters(115200, 8, 1, 0);

            // Runs only after the port is open and configured (115200 baud, 8 data bits, 1 stop
            // bit, parity 0, i.e. none), so the IO loop starts on a ready port.
            mListener.startIoManager();
        }
        catch (IOException e) {
            Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
            try { mSATport.close(); } catch (IOException e2) {}
            mSATport = null;
            mSATconnection.close();
            mSATconnection = null;
            // Before this throw both fields are nulled and both handles closed, so callers see the
            // device as absent.
            throw new ConnectionFailedException("Failed to open port.");
        }
    }

    protected CommonUsbSerialPort getSatPort() { return mSATport; }

    /**
     * The public requests check this for null before sending, not the port.
     */
    protected UsbDeviceConnection getSatConnection() { return mSATconnection; }

}
