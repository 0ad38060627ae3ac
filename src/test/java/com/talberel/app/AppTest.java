/*
 * Base of the app's Robolectric tests. start() launches MainActivity with an empty key store and a
 * reported WebView package. send() posts a bridge message to the web view's "androidBridge"
 * interface. answer() idles the main looper until the last script the bridge evaluated carries
 * that callbackId, and call(), data() and error() build on these so a test reads a plugin's reply
 * as JSON. The activity and the call counter are per-test state, and send() launches the app
 * itself when a test has not.
 */
package com.talberel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStore;
import stubs.ShadowPrintService;
import stubs.ShadowPrintingWebView;
import stubs.ShadowServiceWorkerController;

/**
 * The host's part, shared by the tests and the start: launches MainActivity with the stand-ins in
 * place, and calls the plugins through the bridge's androidBridge interface as the web shell does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowServiceWorkerController.class, ShadowPrintingWebView.class, ShadowPrintService.class })
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    // Counts sends so that each callbackId is unique within a test; the third send, for example,
    // uses "call3".
    private int calls;

    /** Launches the app, with the given intent or a plain launch. */
    protected void start(Intent intent) {
        // Runs before the activity is built, so each launch begins with no keys left from an
        // earlier launch or test.
        AndroidKeyStore.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // Sets the WebView package that the shadow reports before setup() creates the activity and
        // its web view.
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts a call to androidBridge and gives back its callbackId. */
    protected String send(String plugin, String method, String options) throws Exception {
        if (activity == null) start(null);
        // Pre-increment, so the first id is "call1", not "call0".
        String id = "call" + ++calls;
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** The bridge's answer to a call, as it hands it to the web view. */
    protected JSONObject answer(String id) throws Exception {
        return await(() -> {
            // Only the last evaluated script is read, so a call's answer must be awaited before
            // another call's answer replaces it.
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            // The JSON lies between the first '(' and the last ')', the argument of the script the
            // bridge runs; a script for another callbackId gives null and the wait goes on.
            return js == null || !js.contains("\"callbackId\":\"" + id + "\"") ? null
                : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        });
    }

    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(send(plugin, method, options));
    }

    /** What a resolved call answers. */
    protected JSONObject data(String plugin, String method, String options) throws Exception {
        JSONObject answer = call(plugin, method, options);
        // A rejected call fails the test with the whole answer in the message, so the plugin's
        // error shows.
        if (!answer.getBoolean("success")) throw new AssertionError(answer.toString());
        // Gives null when a resolved call carries no data object.
        return answer.optJSONObject("data");
    }

    /** What a rejected call answers. */
    protected JSONObject error(String plugin, String method, String options) throws Exception {
        JSONObject answer = call(plugin, method, options);
        if (answer.getBoolean("success")) throw new AssertionError(answer.toString());
        return answer.getJSONObject("error");
    }

    /** Runs the main looper until the value is there, for up to ten seconds. */
    protected <T> T await(Callable<T> value) throws Exception {
        // 1000 rounds of idle plus a 10 ms sleep make the ten seconds; idling first lets posted
        // work run before each check.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.call();
            if (found != null) return found;
            Thread.sleep(10);
        }
        throw new AssertionError("Nothing came");
    }
}
