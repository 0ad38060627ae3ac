package com.talberel.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends raw print jobs to paired Bluetooth printers or to printers on the local network.
 */
@CapacitorPlugin(
    name = "KauntaPrinter",
    permissions = { @Permission(alias = KauntaPrinterPlugin.BLUETOOTH, strings = { Manifest.permission.BLUETOOTH_CONNECT }) }
)
public class KauntaPrinterPlugin extends Plugin {

    // Must match the alias in the @Permission annotation; both the permission request and the
    // state check look it up by this string.
    static final String BLUETOOTH = "bluetooth";

    // Serial Port Profile service id.
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Upper bound on the size of a decoded job.
    private static final int LARGEST_JOB = 512 * 1024;

    // Bytes written to the printer per chunk.
    private static final int PIECE = 512;

    // One thread, so print jobs from both Bluetooth and network run one at a time, in the order
    // they were submitted.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    // BLUETOOTH_CONNECT exists only from Android 12 (S), so older versions need no runtime grant.
    private boolean allowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || getPermissionState(BLUETOOTH) == PermissionState.GRANTED;
    }

    /** The decoded job, or null when it is empty, malformed or too large. */
    private byte[] job(PluginCall call) {
        try {
            // An absent "data" decodes to no bytes and is rejected as empty.
            byte[] bytes = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
            // Limit is 524288 bytes, which bounds memory held per job and time spent sending.
            return bytes.length == 0 || bytes.length > LARGEST_JOB ? null : bytes;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** Lists the paired devices. */
    @PluginMethod
    public void list(PluginCall call) {
        if (!allowed()) {
            requestPermissionForAlias(BLUETOOTH, call, "listAllowed");
            return;
        }
        listNow(call);
    }

    // The name must match the string passed to requestPermissionForAlias. Permission is checked
    // again because the user may have refused.
    @PermissionCallback
    private void listAllowed(PluginCall call) {
        if (!allowed()) {
            call.reject("Bluetooth permission was not given", "denied");
            return;
        }
        listNow(call);
    }

    private void listNow(PluginCall call) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            call.reject("This phone has no Bluetooth", "none");
            return;
        }

        JSObject result = new JSObject();
        JSArray devices = new JSArray();
        // Bluetooth being off is not an error here; the call resolves with on=false and an empty
        // list.
        boolean on = adapter.isEnabled();
        if (on) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                JSObject one = new JSObject();
                String name = device.getName();
                one.put("name", name == null || name.isEmpty() ? device.getAddress() : name);
                one.put("address", device.getAddress());
                BluetoothClass kind = device.getBluetoothClass();
                // This is only a hint from the device class; a device that reports no class gets
                // false.
                one.put("printer", kind != null && kind.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING);
                devices.put(one);
            }
        }
        result.put("on", on);
        result.put("devices", devices);
        call.resolve(result);
    }

    /** Print a job to a printer the phone already knows, by the address `list` reported it under. */
    @PluginMethod
    public void write(PluginCall call) {
        if (!allowed()) {
            requestPermissionForAlias(BLUETOOTH, call, "writeAllowed");
            return;
        }
        writeNow(call);
    }

    @PermissionCallback
    private void writeAllowed(PluginCall call) {
        if (!allowed()) {
            call.reject("Bluetooth permission was not given", "denied");
            return;
        }
        writeNow(call);
    }

    private void writeNow(PluginCall call) {
        String address = call.getString("address", "");
        // Job errors are reported only after the "none" and "off" checks, so those codes take
        // precedence over bad_request.
        byte[] bytes = job(call);

        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            call.reject("This phone has no Bluetooth", "none");
            return;
        }
        if (!adapter.isEnabled()) {
            call.reject("Bluetooth is switched off", "off");
            return;
        }
        if (bytes == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            call.reject("Nothing to print, or not a printer address", "bad_request");
            return;
        }

        // Connecting can take seconds, so it happens off the calling thread.
        worker.execute(() -> {
            BluetoothSocket socket = null;
            try {
                socket = connect(adapter.getRemoteDevice(address));
                send(socket.getOutputStream(), bytes);
                call.resolve();
            } catch (Exception cause) {
                call.reject("Could not reach the printer", "unreachable", cause);
            } finally {
                // Null when connect threw; connect closes its own failed sockets.
                if (socket != null) {
                    try { socket.close(); } catch (IOException ignored) { /* already gone */ }
                }
            }
        });
    }

    /**
     * Tries a secure RFCOMM connection first and falls back to an insecure one if it is refused.
     */
    private BluetoothSocket connect(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL);
        try {
            socket.connect();
            return socket;
        } catch (IOException refused) {
            // Closes the refused socket before the second attempt. Only the insecure attempt's
            // failure reaches the caller.
            try { socket.close(); } catch (IOException ignored) { /* the failed one is already gone */ }
            BluetoothSocket loose = device.createInsecureRfcommSocketToServiceRecord(SERIAL);
            try {
                loose.connect();
                return loose;
            } catch (IOException stillRefused) {
                try { loose.close(); } catch (IOException ignored) { /* best effort */ }
                throw stillRefused;
            }
        }
    }

    /**
     * Writes the job in small pieces with a pause after each, then waits a little longer for a
     * longer job before returning.
     */
    private void send(OutputStream out, byte[] bytes) throws IOException, InterruptedException {
        for (int offset = 0; offset < bytes.length; offset += PIECE) {
            int size = Math.min(PIECE, bytes.length - offset);
            out.write(bytes, offset, size);
            // Flushes each piece so its pause follows bytes already handed to the stream.
            out.flush();
            Thread.sleep(20);
        }
        // Callers close the connection as soon as this returns, so this keeps it open a while
        // longer. 4000 bytes wait 250 + 500 = 750 ms; from 10000 bytes on, the wait is capped at
        // 1500 ms.
        Thread.sleep(Math.min(1500, 250 + bytes.length / 8));
    }

    /** Print a job to a raw port on the shop's own network, where a network printer answers. */
    @PluginMethod
    public void writeNetwork(PluginCall call) {
        String host = call.getString("host", "");
        // 9100 is the usual raw printing port.
        int port = call.getInt("port", 9100);
        byte[] bytes = job(call);

        // Needs no Bluetooth permission, so nothing is requested here.
        if (bytes == null || host.isEmpty() || port < 1 || port > 65535) {
            call.reject("Nothing to print, or no printer address", "bad_request");
            return;
        }

        worker.execute(() -> {
            try {
                // May do a DNS lookup, hence on the worker; an unknown host ends as "unreachable".
                InetAddress address = InetAddress.getByName(host);
                // Only site-local or link-local addresses are accepted.
                if (!address.isSiteLocalAddress() && !address.isLinkLocalAddress()) {
                    call.reject("Only printers on the shop's own network", "not_local");
                    return;
                }
                try (Socket socket = new Socket()) {
                    // Gives up connecting after 4000 ms.
                    socket.connect(new InetSocketAddress(address, port), 4000);
                    send(socket.getOutputStream(), bytes);
                }
                // Resolves only after try-with-resources has closed the socket.
                call.resolve();
            } catch (Exception cause) {
                call.reject("Could not reach the printer", "unreachable", cause);
            }
        });
    }

    /** Open the phone's Bluetooth settings, where a printer gets paired in the first place. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            getActivity().startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            call.resolve();
        } catch (Exception cause) {
            call.reject("Could not open Bluetooth settings", cause);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Takes no new jobs but lets queued ones finish.
        worker.shutdown();
    }
}
