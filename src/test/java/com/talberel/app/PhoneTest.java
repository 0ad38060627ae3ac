/*
 * Drives the KauntaNative calls that hand work to other parts of the phone: printing, picking a
 * contact, speech input, window colour and the wake flag, biometrics, saving a file and the Play
 * services features. A call that opens another activity is sent with send(), its intent is caught
 * with started(), and finish() feeds a result back before the answer is read. That order matters,
 * because the answer only appears once the result arrives.
 */
package com.talberel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.view.WindowManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import stubs.ShadowPrintService;

public class PhoneTest extends AppTest {

    /** The intent that a call started for its result. */
    private Intent started() throws Exception {
        return await(() -> {
            // Taking the next started intent removes it, so each call's intent can be read only
            // once.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            return next == null ? null : next.intent;
        });
    }

    /** Hands the started activity's result back, as the other app does, and gives the call's answer. */
    private JSONObject finish(String id, Intent asked, int code, Intent result) throws Exception {
        // The result is matched to the request by the intent that was started, so the intent from
        // started() must be passed in.
        shadowOf(activity).receiveResult(asked, code, result);
        return answer(id).getJSONObject("data");
    }

    @Test
    public void printHandsThePageToThePrintService() throws Exception {
        // Options use single quotes, which org.json accepts; without a name the job falls back to
        // "TalbeRel".
        data("KauntaNative", "print", "{'name':'Receipt 7'}");
        assertEquals("Receipt 7", ShadowPrintService.JOBS.get(ShadowPrintService.JOBS.size() - 1));
        data("KauntaNative", "print", "{}");
        assertEquals("TalbeRel", ShadowPrintService.JOBS.get(ShadowPrintService.JOBS.size() - 1));
    }

    @Test
    public void pickContactGivesNameAndPhoneOrCancelled() throws Exception {
        // The provider returns this row for any query, so the contact URI handed back need not
        // name a real row.
        SharingApp.row = new Object[] { "Amina Otieno", "+254700000001" };
        // Registered under the authority of the result URI below, so the plugin's query reaches
        // SharingApp.
        Robolectric.buildContentProvider(SharingApp.class).create("com.example.contacts");
        String id = send("KauntaNative", "pickContact", "{}");
        Intent asked = started();
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, asked.getData());
        JSONObject contact = finish(id, asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.contacts/1")));
        assertFalse(contact.getBoolean("cancelled"));
        assertEquals("Amina Otieno", contact.getString("name"));
        assertEquals("+254700000001", contact.getString("phone"));
        id = send("KauntaNative", "pickContact", "{}");
        // A cancelled pick gives back no intent, yet the call still resolves, with cancelled true.
        assertTrue(finish(id, started(), Activity.RESULT_CANCELED, null).getBoolean("cancelled"));
    }

    @Test
    public void listenGivesTheTopResultOrCancelled() throws Exception {
        String id = send("KauntaNative", "listen", "{}");
        Intent asked = started();
        assertEquals("en-KE", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("sukari mbili", "sukari")));
        JSONObject out = finish(id, asked, Activity.RESULT_OK, heard);
        assertFalse(out.getBoolean("cancelled"));
        assertEquals("sukari mbili", out.getString("text"));
        id = send("KauntaNative", "listen", "{'language':'sw-KE'}");
        asked = started();
        assertEquals("sw-KE", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // RESULT_OK with no EXTRA_RESULTS list still answers cancelled.
        assertTrue(finish(id, asked, Activity.RESULT_OK, new Intent()).getBoolean("cancelled"));
    }

    private int windowColor() {
        // Works only while the background is a ColorDrawable, as setBackgroundColor leaves it.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void setWindowColorPaintsTheWindowAgainAfterAChange() throws Exception {
        data("KauntaNative", "setWindowColor", "{'color':'#336699'}");
        // "#336699" is read with full alpha, so the window becomes 0xFF336699.
        assertEquals(0xFF336699, windowColor());
        // Painting white by hand means only a repaint after the configuration change can bring the
        // colour back.
        activity.getWindow().getDecorView().setBackgroundColor(0xFFFFFFFF);
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        await(() -> windowColor() == 0xFF336699 ? true : null);
        assertEquals("Not a colour", error("KauntaNative", "setWindowColor", "{'color':''}").getString("message"));
        assertEquals("Not a colour", error("KauntaNative", "setWindowColor", "{'color':'sky'}").getString("message"));
    }

    @Test
    public void setKeepAwakeSetsAndClearsTheFlag() throws Exception {
        data("KauntaNative", "setKeepAwake", "{'on':true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Leaving out "on" counts as off.
        data("KauntaNative", "setKeepAwake", "{}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private ShadowBiometricManager biometrics() {
        // Launches here because the BiometricManager shadow has to come from the launched
        // activity; later sends reuse this activity rather than starting another.
        start(null);
        return Shadow.extract(activity.getSystemService(BiometricManager.class));
    }

    @Test
    public void biometricStatusTellsWhyNot() throws Exception {
        ShadowBiometricManager biometrics = biometrics();
        biometrics.setCanAuthenticate(true);
        assertTrue(data("KauntaNative", "biometricStatus", "{}").getBoolean("ready"));
        biometrics.setCanAuthenticate(false);
        assertEquals("no_hardware", data("KauntaNative", "biometricStatus", "{}").getString("reason"));
        // With authentication still refused, setting an authenticator type turns the reason from
        // no_hardware into none_enrolled.
        biometrics.setAuthenticatorType(11);
        assertEquals("none_enrolled", data("KauntaNative", "biometricStatus", "{}").getString("reason"));
    }

    /** Confirms with a biometric that ends as given, and gives the call's answer. */
    private JSONObject confirm(Integer error) throws Exception {
        String id = send("KauntaNative", "biometricConfirm", "{'title':'Pay'}");
        // Waits until the plugin has shown a prompt; ending the session before that would find
        // none.
        await(ShadowBiometricPrompt::getCurrentPrompt);
        if (error == null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "no");
        return answer(id).getJSONObject("data");
    }

    @Test
    public void biometricConfirmAnswersEachEnding() throws Exception {
        biometrics().setCanAuthenticate(true);
        assertTrue(confirm(null).getBoolean("ok"));
        // Only user cancel and lockout get their own reasons; any other code, such as hardware
        // unavailable, answers "error".
        assertEquals("cancelled", confirm(androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED).getString("reason"));
        assertEquals("locked_out", confirm(androidx.biometric.BiometricPrompt.ERROR_LOCKOUT).getString("reason"));
        assertEquals("error", confirm(androidx.biometric.BiometricPrompt.ERROR_HW_UNAVAILABLE).getString("reason"));
        assertEquals("Fingerprint is not available on this phone",
            error("KauntaNative", "biometricConfirm", "{'cancel':''}").getString("message"));
    }

    @Test
    public void saveFileWritesTheChosenFile() throws Exception {
        // The data is Base64, and the chosen file must end up holding the decoded bytes, as
        // checked below.
        String id = send("KauntaNative", "saveFile", "{'data':'SGFiYXJpIQ==','name':'r.txt','mime':'text/plain'}");
        Intent asked = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        // A real temporary file plays the document the user chose, and its file URI is returned as
        // the result.
        File chosen = File.createTempFile("chosen", ".txt");
        assertTrue(finish(id, asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen))).getBoolean("saved"));
        assertArrayEquals("Habari!".getBytes(), Files.readAllBytes(chosen.toPath()));
        id = send("KauntaNative", "saveFile", "{'data':'SGFiYXJpIQ=='}");
        // Cancelling the picker resolves with saved false rather than rejecting.
        assertFalse(finish(id, started(), Activity.RESULT_CANCELED, null).getBoolean("saved"));
        // Without data, the call is rejected before any picker opens.
        assertEquals("bad_request", error("KauntaNative", "saveFile", "{}").getString("code"));
    }

    @Test
    public void scannerAndSmsAreUnavailableWithoutPlayServices() throws Exception {
        assertEquals("unavailable", error("KauntaNative", "scanCode", "{}").getString("code"));
        assertEquals("unavailable", error("KauntaNative", "waitForSms", "{'sender':'MPESA'}").getString("code"));
        // A refused waitForSms leaves no receiver for SMS_RETRIEVED_ACTION registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
            .noneMatch(r -> r.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION)));
    }
}
