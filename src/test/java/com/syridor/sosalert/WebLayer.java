/*
 * Builds MainActivity under Robolectric and talks to SOSPlugin through the bridge's JavaScript
 * interface, the way the page's script would. post sends a bridge message with a new callback id,
 * and answer pumps the main looper until the WebView's last evaluated script mentions that id,
 * then parses the JSON result from it. answerMicrophoneRequest waits for the activity to hold a
 * fresh permission request and delivers a grant or denial through the activity's permission
 * dispatch, which lets a pending plugin call finish. Only the last evaluated script is read, so
 * calls are meant to be answered one at a time, in order.
 */
package com.syridor.sosalert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Calls SOSPlugin from MainActivity as the web layer does, through Capacitor's bridge. */
class WebLayer {

    final MainActivity activity;
    /**
     * Incremented before each post, so ids run 1, 2, 3 and an answer can be matched to its call.
     */
    private int callbackId = 0;
    /**
     * The request last answered, so the next wait can tell a new request from it.
     */
    private ShadowActivity.PermissionsRequest answered;

    WebLayer() {
        // A current WebView package is set on the shadow before MainActivity is built, so the
        // bridge set up in onCreate finds one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup runs the activity through create, start and resume, which sets up the bridge and
        // loads its page.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    WebView webView() { return activity.getBridge().getWebView(); }

    /** Posts Capacitor.Plugins.SOSPlugin[method](options) and returns its callback id. */
    String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        // The bridge registers its message handler on the WebView under the name androidBridge.
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        // For a first call post("stopAlarm", "{}") sends
        // {"type":"message","callbackId":"1","pluginId":"SOSPlugin","methodName":"stopAlarm","options":{}}.
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"SOSPlugin\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The answer that the bridge hands back to the page for a call: {success, data} or {success, error}. */
    JSONObject answer(String id) throws Exception {
        String marker = "\"callbackId\":\"" + id + "\"";
        // String.valueOf guards against no script having been evaluated yet, which would otherwise
        // throw.
        MainLooper.runUntil("the answer to call " + id, () -> String.valueOf(lastScript()).contains(marker));
        String js = lastScript();
        // The result object is the text between the script's first '(' and its last ')'.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private String lastScript() { return shadowOf(webView()).getLastEvaluatedJavascript(); }

    JSONObject call(String method, String options) throws Exception { return answer(post(method, options)); }

    /**
     * Grants at application level, which the activity's permission checks then see.
     */
    void grantMicrophone() { shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO); }

    /** Answers the next microphone request as the system dialog would. */
    void answerMicrophoneRequest(boolean allow) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // the request counts once the activity holds it, as the system dialog's answer finds it
        MainLooper.runUntil("the microphone request", () -> shadow.getLastRequestedPermission() != answered
                && (boolean) ReflectionHelpers.getField(activity, "mHasCurrentPermissionsRequest"));
        // Remembered so a later call waits for a newer request.
        answered = shadow.getLastRequestedPermission();
        if (allow) grantMicrophone();
        // One result per requested permission; a single entry matches the microphone being the
        // only one asked for.
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, answered.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // The hidden dispatch method is called by reflection with the request's own code, as the
        // system dialog's result would arrive.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, answered.requestCode), ClassParameter.from(Intent.class, result));
    }
}
