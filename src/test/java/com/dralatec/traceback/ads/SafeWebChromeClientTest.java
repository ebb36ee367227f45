/*
 * Checks the relay of SafeWebChromeClient through a WebView. Each onJsAlert goes to the monitor
 * client, then to the app client, and the app's answer is returned. A monitor that throws is
 * logged without stopping the app's client.
 */
package com.dralatec.traceback.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SafeWebChromeClientTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Records its name and the message in calls, then throws the given fault if there is one, and
     * otherwise marks the alert handled.
     */
    private final class Recorder extends WebChromeClient {
        private final String name;
        private final RuntimeException fault;

        Recorder(String name, RuntimeException fault) {
            this.name = name;
            this.fault = fault;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            calls.add(name + " " + message);
            if (fault != null) {
                throw fault;
            }
            return true;
        }
    }

    /**
     * Installs the client through a WebView and reads it back, so each test uses the object the
     * WebView holds.
     */
    private WebChromeClient chromeClientOf(WebChromeClient app, WebChromeClient monitor) {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        webView.setWebChromeClient(new SafeWebChromeClient(app, monitor));
        return webView.getWebChromeClient();
    }

    @Test
    public void relaysEachCallbackToTheMonitorThenTheAppAndAnswersTheAppsAnswer() {
        WebChromeClient client = chromeClientOf(new Recorder("app", null), new Recorder("monitor", null));

        assertTrue(client.onJsAlert(null, "https://example.test", "hello", null));
        assertEquals(Arrays.asList("monitor hello", "app hello"), calls);
    }

    @Test
    public void withoutAnAppClientTheMonitorSeesTheCallAndThePlatformAnswers() {
        WebChromeClient client = chromeClientOf(null, new Recorder("monitor", null));

        // With no app client, the platform's default onJsAlert answer, false, comes back.
        assertFalse(client.onJsAlert(null, "https://example.test", "hello", null));
        assertEquals(Arrays.asList("monitor hello"), calls);
    }

    @Test
    public void aFaultInTheMonitorIsLoggedAndTheAppStillAnswers() {
        IllegalStateException fault = new IllegalStateException("monitor broke");
        WebChromeClient client = chromeClientOf(new Recorder("app", null), new Recorder("monitor", fault));

        // The monitor's exception is caught: the app's client still runs and its answer, true, is
        // returned.
        assertTrue(client.onJsAlert(null, "https://example.test", "hello", null));
        assertEquals(Arrays.asList("monitor hello", "app hello"), calls);
        // Takes the last entry, because ShadowLog keeps every message logged in the test. It must
        // be at error level and carry the exact exception that was thrown.
        ShadowLog.LogItem logged = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1);
        assertEquals(Log.ERROR, logged.type);
        assertSame(fault, logged.throwable);
    }
}
