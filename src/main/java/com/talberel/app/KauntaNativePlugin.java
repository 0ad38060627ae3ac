package com.talberel.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Native phone features offered to the TalbeRel web shell.
 *
 * A feature the phone cannot offer is left out of abilities(), so the shell
 * can check before calling it.
 */
@CapacitorPlugin(name = "KauntaNative")
public class KauntaNativePlugin extends Plugin {

  /** Feature level of this build, reported to the shell. */
  private static final int LEVEL = 2;

  @Override
  public void load() {
    // A share that launched the app is already on the intent when the shell
    // starts; later ones arrive through handleOnNewIntent below.
    readShare(getActivity().getIntent());
  }

  // ─── abilities ───────────────────────────────────────────────────────

  @PluginMethod
  public void abilities(PluginCall call) {
    PackageManager pm = getContext().getPackageManager();
    JSArray list = new JSArray();
    for (String name : new String[] { "print", "contacts", "speech", "window-color",
        "biometric", "secure-store", "keep-awake", "save-file", "share-target",
        "network-printer", "notifications", "deep-links", "location" }) {
      list.put(name);
    }
    if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
      list.put("bluetooth-printer");
    }
    // The scanner and SMS code need Google Play services.
    if (hasGoogleServices()) {
      list.put("scanner");
      list.put("sms-code");
    }
    // Push is offered only when the Firebase resources are bundled.
    if (hasFirebase()) list.put("push");
    JSObject out = new JSObject();
    out.put("level", LEVEL);
    out.put("list", list);
    call.resolve(out);
  }

  private boolean hasGoogleServices() {
    try {
      ApplicationInfo info = getContext().getPackageManager()
          .getApplicationInfo("com.google.android.gms", 0);
      // An installed but disabled Play services package counts as absent. A missing package throws
      // and also gives false.
      return info.enabled;
    } catch (Exception ignored) {
      return false;
    }
  }

  private boolean hasFirebase() {
    // getIdentifier returns 0 when no resource of that name is bundled.
    return getContext().getResources().getIdentifier(
        "google_app_id", "string", getContext().getPackageName()) != 0;
  }

  // ─── printing ────────────────────────────────────────────────────────

  /**
   * Hands the webview's page to the system print dialog.
   */
  @PluginMethod
  public void print(PluginCall call) {
    String name = call.getString("name", "TalbeRel");
    // The webview and its print adapter must be used on the UI thread.
    getActivity().runOnUiThread(() -> {
      try {
        PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        pm.print(name, getBridge().getWebView().createPrintDocumentAdapter(name),
            new PrintAttributes.Builder().build());
        // Resolves once the print dialog is handed the job, not when printing ends.
        call.resolve();
      } catch (Exception e) {
        call.reject("Printing is not available on this phone", e);
      }
    });
  }

  // ─── one contact ─────────────────────────────────────────────────────

  /**
   * Opens the system picker for one contact's phone number.
   */
  @PluginMethod
  public void pickContact(PluginCall call) {
    Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    try {
      startActivityForResult(call, pick, "contactPicked");
    } catch (ActivityNotFoundException e) {
      call.reject("No contacts app on this phone", e);
    }
  }

  /**
   * Reads the name and phone number of the contact the picker returned.
   */
  @ActivityCallback
  private void contactPicked(PluginCall call, ActivityResult result) {
    // With no call left to answer, the result is dropped.
    if (call == null) return;
    JSObject out = new JSObject();
    Intent data = result.getData();
    // Back-out and a missing result URI are both answered as cancelled.
    if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
      out.put("cancelled", true);
      call.resolve(out);
      return;
    }
    String[] columns = {
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    try (Cursor c = getContext().getContentResolver().query(
        data.getData(), columns, null, null, null)) {
      // An empty cursor still resolves with cancelled false, but without name or phone.
      if (c != null && c.moveToFirst()) {
        // The indexes follow the order of the columns array above.
        out.put("name", c.getString(0));
        out.put("phone", c.getString(1));
      }
    } catch (Exception e) {
      call.reject("Could not read that contact", e);
      return;
    }
    out.put("cancelled", false);
    call.resolve(out);
  }

  // ─── speech to text ──────────────────────────────────────────────────

  /**
   * Asks the phone's speech recogniser for one utterance as text.
   */
  @PluginMethod
  public void listen(PluginCall call) {
    String language = call.getString("language", "en-KE");
    Intent speak = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    speak.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    speak.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
    speak.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
    // Only the top match is asked for, and only that one is returned.
    speak.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    try {
      startActivityForResult(call, speak, "speechHeard");
    } catch (ActivityNotFoundException e) {
      call.reject("No speech service on this phone", e);
    }
  }

  @ActivityCallback
  private void speechHeard(PluginCall call, ActivityResult result) {
    if (call == null) return;
    JSObject out = new JSObject();
    Intent data = result.getData();
    ArrayList<String> heard = data == null
        ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    // A result counts only with RESULT_OK and at least one string.
    boolean got = result.getResultCode() == Activity.RESULT_OK
        && heard != null && !heard.isEmpty();
    // No result is reported as a cancelled listen, not as an error.
    out.put("cancelled", !got);
    if (got) out.put("text", heard.get(0));
    call.resolve(out);
  }

  // ─── status bar colour ───────────────────────────────────────────────

  private Integer windowColor;

  /**
   * Paints the window behind the webview and, before Android 15, the status
   * and navigation bars.
   */
  @PluginMethod
  public void setWindowColor(PluginCall call) {
    try {
      // An empty or unknown colour string throws here. The stored colour is kept for re-applying
      // after configuration changes.
      windowColor = Color.parseColor(call.getString("color", ""));
    } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
      call.reject("Not a colour", e);
      return;
    }
    getActivity().runOnUiThread(() -> {
      applyWindowColor();
      call.resolve();
    });
  }

  private void applyWindowColor() {
    // Stays null until setWindowColor succeeds, so configuration changes do nothing until then.
    if (windowColor == null) return;
    Window window = getActivity().getWindow();
    window.getDecorView().setBackgroundColor(windowColor);
    // setStatusBarColor and setNavigationBarColor have no effect from
    // Android 15 on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      window.setStatusBarColor(windowColor);
      window.setNavigationBarColor(windowColor);
    }
  }

  /**
   * Re-applies the window colour after a configuration change.
   */
  @Override
  protected void handleOnConfigurationChanged(Configuration newConfig) {
    super.handleOnConfigurationChanged(newConfig);
    // Posted to the webview so it runs on the UI thread after the change is handled.
    getBridge().getWebView().post(this::applyWindowColor);
  }

  // ─── keep awake ──────────────────────────────────────────────────────

  @PluginMethod
  public void setKeepAwake(PluginCall call) {
    // A missing "on" clears the flag.
    boolean on = call.getBoolean("on", false);
    getActivity().runOnUiThread(() -> {
      Window w = getActivity().getWindow();
      if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve();
    });
  }

  // ─── biometrics ──────────────────────────────────────────────────────

  @PluginMethod
  public void biometricStatus(PluginCall call) {
    int status = BiometricManager.from(getContext()).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_WEAK);
    JSObject out = new JSObject();
    out.put("ready", status == BiometricManager.BIOMETRIC_SUCCESS);
    // Any status other than success or none-enrolled is reported as "no_hardware".
    out.put("reason", status == BiometricManager.BIOMETRIC_SUCCESS ? ""
        : status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ? "none_enrolled" : "no_hardware");
    call.resolve(out);
  }

  /**
   * Asks the phone's owner to confirm with a biometric.  Answers ok, or not ok
   * with a reason; the call is answered only once.
   */
  @PluginMethod
  public void biometricConfirm(PluginCall call) {
    String title = call.getString("title", "TalbeRel");
    String subtitle = call.getString("subtitle", "");
    String cancel = call.getString("cancel", "Cancel");
    // Lets only the first of success, error or a setup exception answer the call. Any later one is
    // ignored.
    AtomicBoolean answered = new AtomicBoolean(false);
    getActivity().runOnUiThread(() -> {
      try {
        // The negative button text is required when device credentials are not allowed. An empty
        // cancel label makes build() throw, and the catch below rejects the call.
        BiometricPrompt.PromptInfo.Builder info =
            new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setNegativeButtonText(cancel)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setConfirmationRequired(false);
        if (!subtitle.isEmpty()) info.setSubtitle(subtitle);
        BiometricPrompt prompt = new BiometricPrompt(getActivity(),
            ContextCompat.getMainExecutor(getContext()),
            new BiometricPrompt.AuthenticationCallback() {
              @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                if (!answered.compareAndSet(false, true)) return;
                JSObject out = new JSObject(); out.put("ok", true); call.resolve(out);
              }
              // A single failed reading is not reported here; the prompt stays
              // open until it succeeds or errors.
              @Override public void onAuthenticationError(int code, CharSequence msg) {
                if (!answered.compareAndSet(false, true)) return;
                boolean locked = code == BiometricPrompt.ERROR_LOCKOUT
                    || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT;
                // Pressing the negative button counts as cancelled, not as an error.
                boolean cancelled = code == BiometricPrompt.ERROR_CANCELED
                    || code == BiometricPrompt.ERROR_USER_CANCELED
                    || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
                JSObject out = new JSObject(); out.put("ok", false);
                out.put("reason", locked ? "locked_out" : cancelled ? "cancelled" : "error");
                call.resolve(out);
              }
            });
        prompt.authenticate(info.build());
      } catch (Exception e) {
        if (answered.compareAndSet(false, true))
          call.reject("Fingerprint is not available on this phone", e);
      }
    });
  }

  // ─── secure store ────────────────────────────────────────────────────

  // Each value is sealed with AES/GCM under a key kept in the Android
  // KeyStore, so the stored preferences cannot be read without that key.

  private static final String SECURE_KEY = "talberel.secure.v1";
  private static final String SECURE_PREFS = "talberel.secure";

  /**
   * The key is made once under SECURE_KEY and reused from then on. If the alias is gone, a new key
   * is generated, and every value sealed under the old key stops decrypting; secureGet then drops
   * it.
   */
  private SecretKey secureKey() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore instance must be loaded, with no stream, before it can be read.
    ks.load(null);
    if (ks.containsAlias(SECURE_KEY)) {
      return ((KeyStore.SecretKeyEntry) ks.getEntry(SECURE_KEY, null)).getSecretKey();
    }
    KeyGenerator gen = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // The key needs no user authentication, so reads work without a biometric prompt.
    KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(SECURE_KEY,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256);
    gen.init(spec.build());
    return gen.generateKey();
  }

  private SharedPreferences securePrefs() {
    return getContext().getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE);
  }

  private String secureName(PluginCall call) {
    String key = call.getString("key", "");
    // Allows 1 to 64 ASCII letters, digits, '_', '.' or '-'. For example, "pin.v2" passes, while
    // "" and "a b" give null.
    return key.matches("[\\w.-]{1,64}") ? key : null;
  }

  @PluginMethod
  public void secureSet(PluginCall call) {
    String key = secureName(call);
    String value = call.getString("value");
    // The limit counts UTF-16 chars, not bytes. An empty value is accepted.
    if (key == null || value == null || value.length() > 16_000) {
      call.reject("Bad key or value", "bad_request");
      return;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the cipher picks a fresh one for each value. getIV() reads it back so
      // it can be stored next to the ciphertext.
      cipher.init(Cipher.ENCRYPT_MODE, secureKey());
      byte[] blob = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      // Stored as "iv:ciphertext", both base64 without line breaks. The ciphertext carries the GCM
      // tag at its end.
      String packed = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
          + ":" + Base64.encodeToString(blob, Base64.NO_WRAP);
      // apply() writes in the background. The call resolves before the write reaches disk.
      securePrefs().edit().putString(key, packed).apply();
      call.resolve();
    } catch (Exception e) {
      call.reject("Could not save it", e);
    }
  }

  @PluginMethod
  public void secureGet(PluginCall call) {
    String key = secureName(call);
    if (key == null) { call.reject("Bad key", "bad_request"); return; }
    JSObject out = new JSObject();
    String packed = securePrefs().getString(key, null);
    String value = null;
    // A stored string with no ':' is left in place and reported as missing. Only a failed decrypt
    // removes the entry.
    if (packed != null && packed.contains(":")) {
      try {
        // Base64 never contains ':', so only the first colon separates the IV from the ciphertext.
        String[] parts = packed.split(":", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secureKey(),
            new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        value = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
            StandardCharsets.UTF_8);
      } catch (Exception ignore) {
        // A value that no longer decrypts is dropped and reported as missing.
        securePrefs().edit().remove(key).apply();
      }
    }
    out.put("value", value == null ? JSObject.NULL : value);
    call.resolve(out);
  }

  @PluginMethod
  public void secureRemove(PluginCall call) {
    String key = secureName(call);
    if (key != null) securePrefs().edit().remove(key).apply();
    // An invalid key is ignored and the call still resolves.
    call.resolve();
  }

  // ─── share targets ───────────────────────────────────────────────────

  private static final String SHARE_TEXT = ".ShareText";
  private static final String SHARE_IMAGE = ".ShareImage";

  /** Largest shared image that is copied, in bytes. */
  private static final int LARGEST_SHARED_IMAGE = 15 * 1024 * 1024;

  // What was shared, held until the webview takes it with takeShared().
  private JSObject shared;

  /**
   * Turns the text and image share targets on or off.  Each target is a
   * component of its own, so the switches are separate.
   */
  @PluginMethod
  public void setShareTargets(PluginCall call) {
    // A missing flag leaves that target as it is.
    Boolean text = call.getBoolean("text");
    Boolean image = call.getBoolean("image");
    if (text != null) setShareTarget(SHARE_TEXT, text);
    if (image != null) setShareTarget(SHARE_IMAGE, image);
    call.resolve(shareTargets());
  }

  @PluginMethod
  public void getShareTargets(PluginCall call) {
    call.resolve(shareTargets());
  }

  private ComponentName shareTarget(String alias) {
    return new ComponentName(getContext(), getContext().getPackageName() + alias);
  }

  private void setShareTarget(String alias, boolean on) {
    getContext().getPackageManager().setComponentEnabledSetting(shareTarget(alias),
        on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
           : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
  }

  private JSObject shareTargets() {
    PackageManager pm = getContext().getPackageManager();
    JSObject out = new JSObject();
    // A component never switched here reports DEFAULT, which reads as false even if the manifest
    // enables it.
    out.put("text", pm.getComponentEnabledSetting(shareTarget(SHARE_TEXT)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    out.put("image", pm.getComponentEnabledSetting(shareTarget(SHARE_IMAGE)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    return out;
  }

  /**
   * Hands over the pending share, once; later calls get kind "none".
   */
  @PluginMethod
  public void takeShared(PluginCall call) {
    // Only the latest share is held. A newer share replaces one that has not been taken.
    JSObject s = shared;
    shared = null;
    if (s == null) { s = new JSObject(); s.put("kind", "none"); }
    call.resolve(s);
  }

  /**
   * A share that arrives while the app is already open; listeners are told
   * to take it.
   */
  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    // The event is kept until a listener exists, so a shell that is still loading does not miss
    // it.
    if (readShare(intent)) notifyListeners("shared", new JSObject(), true);
  }

  private boolean readShare(Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return false;
    // A share with no MIME type matches neither branch and is ignored.
    String mime = intent.getType() == null ? "" : intent.getType();
    JSObject s = new JSObject();
    try {
      if (mime.startsWith("text/")) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text == null || text.length() == 0) return false;
        // Shared text is capped at 20,000 characters.
        s.put("kind", "text");
        // Example: 25,000 chars of text keep the first 20,000.
        s.put("text", text.length() > 20_000 ? text.subSequence(0, 20_000).toString() : text.toString());
      } else if (mime.startsWith("image/")) {
        Uri stream = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class);
        // A failed copy, whether by exception or null, ignores the whole share.
        File copy = stream == null ? null : copyShared(stream, mime);
        if (copy == null) return false;
        s.put("kind", "image");
        s.put("path", copy.getAbsolutePath());
        s.put("mime", mime);
      } else {
        return false;
      }
    } catch (Exception e) {
      return false; // an unreadable share is ignored
    }
    shared = s;
    // A processed intent is spent.  Left as ACTION_SEND, an Activity re-created
    // for rotation would read it again.
    intent.setAction(Intent.ACTION_MAIN);
    return true;
  }

  private File copyShared(Uri source, String mime) throws Exception {
    // The webview reads a path rather than a URI, so the stream is copied
    // into the cache.
    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    File dir = new File(getContext().getCacheDir(), "shared-in");
    if (!dir.exists() && !dir.mkdirs()) return null;
    // Only the latest share is kept.
    File[] old = dir.listFiles();
    File out = new File(dir, "shared-" + System.currentTimeMillis() + "." + (ext == null ? "jpg" : ext));
    try (InputStream in = getContext().getContentResolver().openInputStream(source);
         OutputStream os = new FileOutputStream(out)) {
      if (in == null) return null;
      byte[] buf = new byte[65536];
      long total = 0;
      // read() returns -1 at end of stream, which ends the loop.
      for (int n; (n = in.read(buf)) > 0; ) {
        total += n;
        // Checked while copying, so an oversized stream is never fully written.
        if (total > LARGEST_SHARED_IMAGE) { out.delete(); return null; }
        os.write(buf, 0, n);
      }
    }
    // Once the copy is whole, this deletes the file from any earlier image share, so a path handed
    // out before no longer exists.
    if (old != null) for (File f : old) f.delete();
    return out;
  }

  // ─── save a file ─────────────────────────────────────────────────────

  /**
   * Opens the system save dialog; the chosen file receives the base64 data.
   */
  @PluginMethod
  public void saveFile(PluginCall call) {
    // The data stays on the call and is decoded again in fileChosen once a file is picked.
    String b64 = call.getString("data", "");
    if (b64.isEmpty()) { call.reject("Nothing to save", "bad_request"); return; }
    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    create.addCategory(Intent.CATEGORY_OPENABLE);
    create.setType(call.getString("mime", "application/octet-stream"));
    create.putExtra(Intent.EXTRA_TITLE, call.getString("name", "TalbeRel"));
    try {
      startActivityForResult(call, create, "fileChosen");
    } catch (ActivityNotFoundException e) {
      call.reject("This phone has no file picker", e);
    }
  }

  @ActivityCallback
  private void fileChosen(PluginCall call, ActivityResult result) {
    if (call == null) return;
    JSObject out = new JSObject();
    Intent data = result.getData();
    // Back-out or no chosen document is answered with saved false, not an error.
    if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
      out.put("saved", false);
      call.resolve(out);
      return;
    }
    try (OutputStream os =
        getContext().getContentResolver().openOutputStream(data.getData())) {
      if (os == null) throw new IllegalStateException("No file to write to");
      // Base64.DEFAULT accepts line breaks. Data that is not valid base64 throws and rejects the
      // call.
      os.write(Base64.decode(call.getString("data", ""), Base64.DEFAULT));
      out.put("saved", true);
      call.resolve(out);
    } catch (Exception e) {
      call.reject("Could not save the file", e);
    }
  }

  // ─── scanner and SMS code ────────────────────────────────────────────

  private BroadcastReceiver smsReceiver;
  private PluginCall smsCall;

  /**
   * Opens Google's code scanner and answers with the raw value it read.
   */
  @PluginMethod
  public void scanCode(PluginCall call) {
    try {
      GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
          .enableAutoZoom().build();
      GmsBarcodeScanning.getClient(getActivity(), options).startScan()
          .addOnSuccessListener(barcode -> {
            JSObject out = new JSObject();
            String value = barcode.getRawValue();
            // A barcode with no raw string value is reported as cancelled.
            out.put("cancelled", value == null);
            if (value != null) out.put("code", value);
            call.resolve(out);
          })
          .addOnCanceledListener(() -> {
            JSObject out = new JSObject();
            out.put("cancelled", true);
            call.resolve(out);
          })
          .addOnFailureListener(e -> call.reject("The scanner is not available", "unavailable", e));
    } catch (Throwable ignored) {
      call.reject("The scanner is not available", "unavailable");
    }
  }

  /**
   * Waits for one message through the SMS User Consent API, optionally from
   * the given sender.  The person approves reading it in a system sheet.
   */
  @PluginMethod
  public void waitForSms(PluginCall call) {
    // At most one receiver is registered. An earlier wait's receiver is removed first, and that
    // wait is answered as cancelled.
    if (smsReceiver != null) smsAnswer(smsCall, false, null, "cancelled");
    stopSmsReceiver();
    smsCall = call;
    smsReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())
            || intent.getExtras() == null) return;
        // Removed before handling, so a second broadcast cannot start another consent sheet.
        stopSmsReceiver();
        Status status = IntentCompat.getParcelableExtra(intent,
            SmsRetriever.EXTRA_STATUS, Status.class);
        Intent consent = IntentCompat.getParcelableExtra(intent,
            SmsRetriever.EXTRA_CONSENT_INTENT, Intent.class);
        // Any non-success status or a missing consent intent is reported as "timeout".
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS
            || consent == null) {
          smsAnswer(call, false, null, "timeout");
          return;
        }
        try {
          startActivityForResult(call, consent, "smsAllowed");
        } catch (Exception e) {
          call.reject("Could not ask to read the message", e);
        }
      }
    };
    try {
      // SEND_PERMISSION limits delivery to senders holding the Play services permission. The
      // receiver is exported because that sender is another app.
      ContextCompat.registerReceiver(getContext(), smsReceiver,
          new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
          SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
      // The receiver is removed on the first message, on any failure, and
      // when the plugin is destroyed.
      SmsRetriever.getClient(getContext()).startSmsUserConsent(call.getString("sender"))
          .addOnFailureListener(e -> {
            stopSmsReceiver();
            call.reject("Reading a message is not available on this phone", "unavailable", e);
          });
    } catch (Throwable ignored) {
      stopSmsReceiver();
      call.reject("Reading a message is not available on this phone", "unavailable");
    }
  }

  @ActivityCallback
  private void smsAllowed(PluginCall call, ActivityResult result) {
    if (call == null) return;
    Intent data = result.getData();
    String message = data == null ? null
        : data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
    boolean ok = result.getResultCode() == Activity.RESULT_OK && message != null;
    // A refused sheet or a missing message is reported as "declined".
    smsAnswer(call, ok, message, ok ? null : "declined");
  }

  private void smsAnswer(PluginCall call, boolean received, String message, String reason) {
    JSObject out = new JSObject();
    out.put("received", received);
    if (message != null) out.put("message", message);
    if (reason != null) out.put("reason", reason);
    call.resolve(out);
  }

  private void stopSmsReceiver() {
    if (smsReceiver == null) return;
    try { getContext().unregisterReceiver(smsReceiver); } catch (Exception ignored) {}
    smsReceiver = null;
  }

  @Override
  protected void handleOnDestroy() { stopSmsReceiver(); }
}
