/*
 * Checks that both plugins are reached through the bridge and that the "abilities" list follows
 * device features. A Bluetooth feature adds "bluetooth-printer", and an installed, enabled Play
 * services package adds "scanner" and "sms-code". Each test starts without either.
 */
package com.talberel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BridgeTest extends AppTest {

    @Test
    public void bothPluginsAnswerThroughTheBridge() throws Exception {
        assertEquals(2, data("KauntaNative", "abilities", "{}").getInt("level"));
        // Empty options are enough to be refused as "bad_request", which shows KauntaPrinter is
        // reached and checks its input.
        assertEquals("bad_request", error("KauntaPrinter", "writeNetwork", "{}").getString("code"));
    }

    private String abilities() throws Exception {
        return data("KauntaNative", "abilities", "{}").getJSONArray("list").toString();
    }

    private void playServices(boolean enabled) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = enabled;
        // Makes the package visible to the app's package manager, with its enabled flag as given.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    @Test
    public void abilitiesFollowTheBluetoothFeature() throws Exception {
        assertFalse(abilities().contains("bluetooth-printer"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        assertTrue(abilities().contains("bluetooth-printer"));
    }

    @Test
    public void abilitiesOfferScannerAndSmsOnlyWithPlayServicesEnabled() throws Exception {
        assertFalse(abilities().contains("scanner"));
        // A disabled install still leaves sms-code out, so having the package is not enough.
        playServices(false);
        assertFalse(abilities().contains("sms-code"));
        playServices(true);
        assertTrue(abilities().contains("scanner") && abilities().contains("sms-code"));
    }
}
