/*
 * Tests sharing into the app: share targets switched on and off, and content shared at launch or
 * while the app is open. Launch shares come in through start() with an ACTION_SEND intent and
 * later ones through controller.newIntent(). takeShared() hands each share over once and then
 * answers "none".
 */
package com.talberel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ShareTest extends AppTest {

    private static Intent text(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void shareTargetsAreSwitchedOnAndOff() throws Exception {
        // Setting only text leaves image off, and the answer gives the state of each target.
        JSONObject on = data("KauntaNative", "setShareTargets", "{'text':true}");
        assertTrue(on.getBoolean("text"));
        assertFalse(on.getBoolean("image"));
        assertTrue(data("KauntaNative", "getShareTargets", "{}").getBoolean("text"));
        data("KauntaNative", "setShareTargets", "{'text':false}");
        assertFalse(data("KauntaNative", "getShareTargets", "{}").getBoolean("text"));
    }

    @Test
    public void textSharedAtLaunchIsHandedOverOnceAndCut() throws Exception {
        // 25,000 characters shared come back cut to the first 20,000.
        start(text("a".repeat(25_000)));
        JSONObject shared = data("KauntaNative", "takeShared", "{}");
        assertEquals("text", shared.getString("kind"));
        assertEquals("a".repeat(20_000), shared.getString("text"));
        assertEquals("none", data("KauntaNative", "takeShared", "{}").getString("kind"));
    }

    private void shareImage(int size) throws Exception {
        byte[] image = new byte[size];
        // A fixed seed gives the same image bytes on every run.
        new Random(7).nextBytes(image);
        SharingApp.file = File.createTempFile("shared", ".png");
        Files.write(SharingApp.file.toPath(), image);
        // Registered before launch, so the plugin can open the stream URI while it handles the
        // launch intent.
        Robolectric.buildContentProvider(SharingApp.class).create("com.example.sharer");
        start(new Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.sharer/photo.png")));
    }

    @Test
    public void imageSharedAtLaunchIsCopied() throws Exception {
        shareImage(200_000);
        JSONObject shared = data("KauntaNative", "takeShared", "{}");
        assertEquals("image", shared.getString("kind"));
        assertEquals("image/png", shared.getString("mime"));
        // The answer gives the path of the app's own copy, compared byte for byte with the
        // original.
        assertArrayEquals(Files.readAllBytes(SharingApp.file.toPath()),
            Files.readAllBytes(new File(shared.getString("path")).toPath()));
    }

    @Test
    public void imageOver15MiBIsRefused() throws Exception {
        // One byte over 15 MiB, 15,728,641 bytes, yields no share at all.
        shareImage(15 * 1024 * 1024 + 1);
        assertEquals("none", data("KauntaNative", "takeShared", "{}").getString("kind"));
    }

    @Test
    public void shareWhileOpenTellsListenersThenIsTaken() throws Exception {
        // The listener's callbackId is answered when the event fires, so its success shows that
        // the newIntent share was announced.
        String listener = send("KauntaNative", "addListener", "{'eventName':'shared'}");
        controller.newIntent(text("Order 42"));
        assertTrue(answer(listener).getBoolean("success"));
        assertEquals("Order 42", data("KauntaNative", "takeShared", "{}").getString("text"));
    }
}
