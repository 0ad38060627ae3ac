/*
 * Tests KauntaPrinter's Bluetooth and network paths. bluetooth() grants or withholds
 * BLUETOOTH_CONNECT, launches the app and pairs two devices on the shadow adapter; job() makes a
 * repeatable Base64 job of a given size. Bluetooth jobs are read back from the shadow socket's
 * output sink. Network jobs are read from a file named "last" in the printer.jobs folder, sent to
 * the host and port named by the printer.host and printer.port system properties.
 */
package com.talberel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PrinterTest extends AppTest {

    private static final String PRINTER = "00:11:22:33:44:55";

    /** The phone's Bluetooth, switched on or off, with a printer and a nameless device paired. */
    private ShadowBluetoothAdapter bluetooth(boolean on, boolean allowed) throws Exception {
        // Granted before start(), so the plugin holds the permission from launch; without it, list
        // calls have to request it.
        if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        start(null);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(printer).setName("Till printer");
        // This device has a name and the imaging major class and must list as a printer; the other
        // device has neither and must not.
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
            ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING | 0x80)));
        ShadowBluetoothAdapter adapter = shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter());
        // The second device has no name, so the list falls back to its address.
        adapter.setBondedDevices(Set.of(printer, ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF")));
        adapter.setEnabled(on);
        return adapter;
    }

    private static String job(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes on every run for a given size.
        new Random(size).nextBytes(bytes);
        // NO_WRAP keeps the Base64 on one line, so it fits inside the options string.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void listGivesThePairedDevices() throws Exception {
        ShadowBluetoothAdapter adapter = bluetooth(true, true);
        JSONObject list = data("KauntaPrinter", "list", "{}");
        assertTrue(list.getBoolean("on"));
        JSONArray devices = list.getJSONArray("devices");
        assertEquals(2, devices.length());
        // Each device is checked by its address, because Set.of gives the bonded devices in no
        // fixed order.
        for (int i = 0; i < 2; i++) {
            JSONObject device = devices.getJSONObject(i);
            boolean printer = device.getString("address").equals(PRINTER);
            assertEquals(printer ? "Till printer" : "AA:BB:CC:DD:EE:FF", device.getString("name"));
            assertEquals(printer, device.getBoolean("printer"));
        }
        // With Bluetooth off, the call still resolves, reporting on false and no devices.
        adapter.setEnabled(false);
        list = data("KauntaPrinter", "list", "{}");
        assertFalse(list.getBoolean("on"));
        assertEquals(0, list.getJSONArray("devices").length());
    }

    /** Sends a list call and answers the permission request that it makes. */
    private JSONObject listAnswering(boolean grant) throws Exception {
        // The earlier request is kept so that the wait, comparing by identity, notices only the
        // new one.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        String id = send("KauntaPrinter", "list", "{}");
        ShadowActivity.PermissionsRequest asked = await(() -> {
            ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
            return last == before ? null : last;
        });
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, asked.requestedPermissions);
        // The grant is made before the result is delivered, so a permission check by the plugin
        // sees it.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // Closes the request, as the system does when it hands the answer over.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        return answer(id);
    }

    @Test
    public void listAsksForThePermissionFirst() throws Exception {
        bluetooth(true, false);
        assertEquals("denied", listAnswering(false).getJSONObject("error").getString("code"));
        // The second call asks again, because the first was denied.
        assertEquals(2, listAnswering(true).getJSONObject("data").getJSONArray("devices").length());
    }

    @Test
    public void writeSendsTheWholeJobToThePrinter() throws Exception {
        bluetooth(true, true);
        String job = job(3000);
        String id = send("KauntaPrinter", "write", "{'address':'" + PRINTER + "','data':'" + job + "'}");
        BluetoothDevice printer = activity.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(PRINTER);
        byte[] received = new byte[3000];
        // readFully waits for exactly 3000 bytes, the whole job, before the answer is checked.
        new DataInputStream(shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink())
            .readFully(received);
        assertTrue(answer(id).getBoolean("success"));
        assertArrayEquals(Base64.decode(job, Base64.NO_WRAP), received);
    }

    @Test
    public void writeRefusesBadJobsAndBluetoothOff() throws Exception {
        ShadowBluetoothAdapter adapter = bluetooth(true, true);
        // An empty job and an address that is not a Bluetooth address are both refused while
        // Bluetooth is on; once it is off, a valid job answers "off".
        assertEquals("bad_request", error("KauntaPrinter", "write", "{'address':'" + PRINTER + "','data':''}").getString("code"));
        assertEquals("bad_request", error("KauntaPrinter", "write", "{'address':'printer','data':'" + job(10) + "'}").getString("code"));
        adapter.setEnabled(false);
        assertEquals("off", error("KauntaPrinter", "write", "{'address':'" + PRINTER + "','data':'" + job(10) + "'}").getString("code"));
    }

    @Test
    public void writeNetworkSendsTheWholeJobToTheShopsPrinter() throws Exception {
        // The old file is deleted first, so a job left from an earlier run cannot pass.
        File last = new File(System.getProperty("printer.jobs"), "last");
        last.delete();
        String job = job(5000);
        data("KauntaPrinter", "writeNetwork", "{'host':'" + System.getProperty("printer.host") + "','port':"
            + System.getProperty("printer.port") + ",'data':'" + job + "'}");
        // Polls until the file appears, then compares its bytes with the decoded job.
        assertArrayEquals(Base64.decode(job, Base64.NO_WRAP), await(() -> last.exists() ? Files.readAllBytes(last.toPath()) : null));
    }

    @Test
    public void writeNetworkRefusesOtherAddressesAndBadJobs() throws Exception {
        // A loopback host is refused as not_local even with a valid job, while a missing host or
        // missing data is bad_request.
        assertEquals("not_local", error("KauntaPrinter", "writeNetwork", "{'host':'127.0.0.1','data':'" + job(10) + "'}").getString("code"));
        assertEquals("bad_request", error("KauntaPrinter", "writeNetwork", "{'data':'" + job(10) + "'}").getString("code"));
        assertEquals("bad_request", error("KauntaPrinter", "writeNetwork", "{'host':'" + System.getProperty("printer.host") + "'}").getString("code"));
    }

    @Test
    public void openSettingsStartsTheBluetoothSettings() throws Exception {
        data("KauntaPrinter", "openSettings", "{}");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
