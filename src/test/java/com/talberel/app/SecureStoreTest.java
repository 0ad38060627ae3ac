/*
 * Tests KauntaNative's secureSet, secureGet and secureRemove against the "talberel.secure"
 * preferences and the in-memory key store. Values must round-trip with non-ASCII text and never be
 * stored as plain text. Keys and value lengths are bounded, and a value reads as missing once its
 * key is gone.
 */
package com.talberel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import stubs.AndroidKeyStore;

public class SecureStoreTest extends AppTest {

    @Test
    public void setGetAndRemoveAValue() throws Exception {
        data("KauntaNative", "secureSet", "{'key':'pin.v2','value':'Karibu ñ € 😀'}");
        assertEquals("Karibu ñ € 😀", data("KauntaNative", "secureGet", "{'key':'pin.v2'}").getString("value"));
        // Reads the raw stored string straight from the preferences, which must not contain the
        // plain text.
        String stored = activity.getSharedPreferences("talberel.secure", Context.MODE_PRIVATE).getString("pin.v2", "");
        assertFalse(stored.contains("Karibu"));
        data("KauntaNative", "secureRemove", "{'key':'pin.v2'}");
        assertTrue(data("KauntaNative", "secureGet", "{'key':'pin.v2'}").isNull("value"));
    }

    @Test
    public void badKeysAndLongValuesAreRefused() throws Exception {
        assertEquals("bad_request", error("KauntaNative", "secureSet", "{'key':'a b','value':'x'}").getString("code"));
        assertEquals("bad_request", error("KauntaNative", "secureGet", "{'key':''}").getString("code"));
        // 16,001 characters are refused and 16,000 are accepted, so the limit lies exactly between
        // them.
        String tooLong = "x".repeat(16_001);
        assertEquals("bad_request", error("KauntaNative", "secureSet", "{'key':'k','value':'" + tooLong + "'}").getString("code"));
        data("KauntaNative", "secureSet", "{'key':'k','value':'" + tooLong.substring(1) + "'}");
    }

    @Test
    public void aValueWhoseKeyIsGoneReadsAsMissingAndIsDropped() throws Exception {
        data("KauntaNative", "secureSet", "{'key':'pin','value':'1234'}");
        // Installing again drops every key, so the stored value can no longer be decrypted.
        AndroidKeyStore.install();
        assertTrue(data("KauntaNative", "secureGet", "{'key':'pin'}").isNull("value"));
        assertFalse(activity.getSharedPreferences("talberel.secure", Context.MODE_PRIVATE).contains("pin"));
    }
}
