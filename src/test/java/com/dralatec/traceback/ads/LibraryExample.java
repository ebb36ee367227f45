/*
 * Runs two demonstrations and prints each step. First, a WebView whose chrome client relays each
 * callback to a monitor client and to the app's client. Second, FacebookAdsBridge wraps an app's
 * AdListener and attaches the forwarder to a banner, so loading the banner prints the sink's line
 * and then the app's.
 */
package com.dralatec.traceback.ads;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dralatec.traceback.IAgent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The example from the README: plays the host's and the caller's part, and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Prints each title and alert under the given name. Returning true from onJsAlert marks the
     * alert as handled.
     */
    private static WebChromeClient printingClient(String who) {
        return new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                System.out.println("  " + who + " got title: " + title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                System.out.println("  " + who + " got alert: " + message);
                return true;
            }
        };
    }

    @Test
    public void run() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // The app's client comes first and the monitor second, yet the monitor's lines print
        // before the app's.
        webView.setWebChromeClient(new SafeWebChromeClient(printingClient("app"), printingClient("monitor")));
        WebChromeClient chrome = webView.getWebChromeClient();
        System.out.println("onReceivedTitle(\"Home\")");
        chrome.onReceivedTitle(webView, "Home");
        System.out.println("onJsAlert(\"hello\")");
        // Prints "monitor got alert", then "app got alert", then "answered true", which is the app
        // client's answer. The null JsResult is never touched.
        System.out.println("  answered " + chrome.onJsAlert(webView, "https://example.test", "hello", null));

        FacebookAdsBridge bridge = new FacebookAdsBridge("audience", new IAgent() { });
        System.out.println("getSdkVersion() = " + bridge.getSdkVersion());
        AdEventSink sink = (network, event, listener, args) ->
                System.out.println("  sink got an event from " + network + " with " + Arrays.asList(args));
        // Only onAdLoaded prints. The other callbacks are required by the interface and left
        // empty.
        AdListener app = new AdListener() {
            public void onError(Ad ad, AdError error) { }

            public void onAdLoaded(Ad ad) {
                System.out.println("  app got onAdLoaded for " + ad.getPlacementId());
            }

            public void onAdClicked(Ad ad) { }

            public void onLoggingImpression(Ad ad) { }
        };
        // The handlers' names are withheld: take the keys the bridge itself registers for them.
        Method decrypt = FacebookAdsBridge.class.getDeclaredMethod("decryptString", char.class, int.class, int.class);
        decrypt.setAccessible(true);
        // Returns the forwarder that wraps app and reports to sink.
        Object forwarder = bridge.callMethod((String) decrypt.invoke(null, '\0', 495, 18), Arrays.asList(app), sink, null);
        System.out.println("wrapped the app's AdListener: " + forwarder.getClass().getSimpleName());
        AdView view = new AdView("banner-slot");
        bridge.callMethod((String) decrypt.invoke(null, '\0', 513, 13), Arrays.asList(view, forwarder), sink, null);
        System.out.println("loadAd() on AdView banner-slot");
        // loadAd calls onAdLoaded on the attached forwarder at once, printing the sink's line and
        // then the app's placement id, banner-slot.
        view.loadAd();
    }
}
