/*
 * Lets callers reach the app's own WebChromeClient behind the client that replaced it.
 */
package com.dralatec.traceback;

import android.webkit.WebChromeClient;

/** A WebChromeClient that stands in for the app's own one and gives it back. */
public interface WebChromeClientWrapper {
    WebChromeClient getWrappedWebChromeClient();
}
