/*
 * Sits between a WebView and two other WebChromeClient instances and passes each callback override
 * to both. The monitor runs first inside a try block, and any Throwable it raises is logged
 * through ErrorLogger and then swallowed. Next the call goes to the wrapped client, or to the
 * platform default when no client is wrapped, and only that second call supplies a return value.
 * Log texts come from decode, which rebuilds strings from a static char table filled at class
 * load. callMethod returns either held client when given its name.
 */
package com.dralatec.traceback.ads;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.dralatec.traceback.WebChromeClientWrapper;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Both delegates are set only in the constructor, and no method shown here reassigns them. Every
 * override is final, so a subclass cannot skip the monitor-then-wrapped order.
 */
public final class SafeWebChromeClient extends WebChromeClient implements WebChromeClientWrapper, ScriptableBridge {

	/**
	 * Holds 1058 chars, and decode reads them as consecutive slices. The offsets and lengths used
	 * in this class lie end to end, from 0+31 through 1038+20, and so cover exactly the 1058
	 * entries.
	 */
	private static char[] encodedChars;
	/**
	 * Each decoded char is XORed with the low 16 bits of index times this key, so the value must
	 * stay fixed for stored slices to decode the same way.
	 */
	private static long decodeKey;

	private WebChromeClient wrapped;
	/**
	 * Any Throwable thrown here is caught in each override. A null monitor therefore gives a
	 * NullPointerException that is logged on every callback and never reaches the WebView.
	 */
	private WebChromeClient monitor;

	static {
		try {
			// Two bytes make one char, so the 2116-byte source gives exactly 1058 chars.
			char[] chars = new char[1058];
			// ISO-8859-1 maps each char below 256 to one byte, so the byte count equals the source
			// string length. asCharBuffer reads the bytes in the ByteBuffer's default big-endian
			// order.
			ByteBuffer.wrap(new String(new char[2116])
					.getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1058);
			encodedChars = chars;
			decodeKey = -6209256687767943202L;
		} catch (Throwable throwable) {
			// Passes the original Throwable on without wrapping it in a checked exception, so
			// class loading fails and no method here can run with an unset table.
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * wrapped may be null, and each override then falls back to the WebChromeClient default.
	 * monitor is not checked here.
	 */
	public SafeWebChromeClient(WebChromeClient wrapped, WebChromeClient monitor) {
		this.wrapped = wrapped;
		this.monitor = monitor;
	}

	@Override
	public final WebChromeClient getWrappedWebChromeClient() {
		return wrapped;
	}

	@Override
	public final void onProgressChanged(WebView view, int newProgress) {
		// The monitor is called before the wrapped client so that it sees the event first. Its
		// failure cannot stop the wrapped client from getting the same call.
		try {
			monitor.onProgressChanged(view, newProgress);
		} catch (Throwable throwable) {
			// The first argument is the slice at offset 0, length 31, and every log call in this
			// class uses it. The second slice differs per callback, except that the two
			// onShowCustomView overloads share 183/37 and the two onConsoleMessage overloads share
			// 810/37. The false flag is passed the same way everywhere.
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\ua8b3', 31, 38).intern(), throwable, false);
		}

		// A null check is made on each call instead of once, so the super fallback always applies
		// when nothing is wrapped.
		if (wrapped != null) {
			wrapped.onProgressChanged(view, newProgress);
		} else {
			super.onProgressChanged(view, newProgress);
		}
	}

	@Override
	public final void onReceivedTitle(WebView view, String title) {
		try {
			monitor.onReceivedTitle(view, title);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 69, 36).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onReceivedTitle(view, title);
		} else {
			super.onReceivedTitle(view, title);
		}
	}

	@Override
	public final void onReceivedIcon(WebView view, Bitmap icon) {
		try {
			monitor.onReceivedIcon(view, icon);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\ue36d', 105, 35).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onReceivedIcon(view, icon);
		} else {
			super.onReceivedIcon(view, icon);
		}
	}

	@Override
	public final void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
		try {
			monitor.onReceivedTouchIconUrl(view, url, precomposed);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\ud95b', 140, 43).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onReceivedTouchIconUrl(view, url, precomposed);
		} else {
			super.onReceivedTouchIconUrl(view, url, precomposed);
		}
	}

	@Override
	public final void onShowCustomView(View view, CustomViewCallback callback) {
		try {
			monitor.onShowCustomView(view, callback);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 183, 37).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onShowCustomView(view, callback);
		} else {
			super.onShowCustomView(view, callback);
		}
	}

	@Override
	@Deprecated
	public final void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		try {
			monitor.onShowCustomView(view, requestedOrientation, callback);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 183, 37).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onShowCustomView(view, requestedOrientation, callback);
		} else {
			super.onShowCustomView(view, requestedOrientation, callback);
		}
	}

	@Override
	public final void onHideCustomView() {
		try {
			monitor.onHideCustomView();
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\u8ac1', 220, 37).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onHideCustomView();
		} else {
			super.onHideCustomView();
		}
	}

	@Override
	public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		try {
			// The monitor's boolean is dropped. Only the wrapped client or super decides whether a
			// new window is created, using the same resultMsg the monitor already saw.
			monitor.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\uc2d9', 257, 35).intern(), throwable, false);
		}

		if (wrapped != null) {
			return wrapped.onCreateWindow(view, isDialog,
					isUserGesture, resultMsg);
		} else {
			return super.onCreateWindow(view, isDialog, isUserGesture,
					resultMsg);
		}
	}

	@Override
	public final void onRequestFocus(WebView view) {
		try {
			monitor.onRequestFocus(view);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 292, 35).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onRequestFocus(view);
		} else {
			super.onRequestFocus(view);
		}
	}

	@Override
	public final void onCloseWindow(WebView window) {
		try {
			monitor.onCloseWindow(window);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 327, 34).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onCloseWindow(window);
		} else {
			super.onCloseWindow(window);
		}
	}

	@Override
	public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		try {
			// The monitor gets the same JsResult as the wrapped client. Its return value is
			// ignored, so whether the dialog counts as handled comes only from the wrapped client
			// or super.
			monitor.onJsAlert(view, url, message, result);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 361, 30).intern(), throwable, false);
		}

		if (wrapped != null) {
			return wrapped.onJsAlert(view, url, message, result);
		} else {
			return super.onJsAlert(view, url, message, result);
		}
	}

	@Override
	public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		try {
			monitor.onJsConfirm(view, url, message, result);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 391, 32).intern(), throwable, false);
		}

		if (wrapped != null) {
			return wrapped.onJsConfirm(view, url, message, result);
		} else {
			return super.onJsConfirm(view, url, message, result);
		}
	}

	@Override
	public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
			JsPromptResult result) {
		try {
			monitor.onJsPrompt(view, url, message, defaultValue, result);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\u0fbc', 423, 31).intern(), throwable, false);
		}

		if (wrapped != null) {
			return wrapped.onJsPrompt(view, url, message, defaultValue, result);
		} else {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	}

	@Override
	public final boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		try {
			monitor.onJsBeforeUnload(view, url, message, result);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 454, 37).intern(), throwable, false);
		}

		if (wrapped != null) {
			return wrapped.onJsBeforeUnload(view, url, message, result);
		} else {
			return super.onJsBeforeUnload(view, url, message, result);
		}
	}

	@Override
	@Deprecated
	public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		try {
			monitor.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota,
					estimatedSize, totalUsedQuota, quotaUpdater);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 491, 44).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onExceededDatabaseQuota(url, databaseIdentifier,
					currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
		} else {
			super.onExceededDatabaseQuota(url, databaseIdentifier,
                    currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
		}
	}

	@Override
	@Deprecated
	public final void onReachedMaxAppCacheSize(long requiredStorage, long quota,
			WebStorage.QuotaUpdater quotaUpdater) {
		try {
			monitor.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\u21c6', 535, 45).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
		} else {
			super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
		}
	}

	@Override
	public final void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		try {
			monitor.onGeolocationPermissionsShowPrompt(origin, callback);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 580, 55).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onGeolocationPermissionsShowPrompt(origin, callback);
		} else {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}
	}

	@Override
	public final void onGeolocationPermissionsHidePrompt() {
		try {
			monitor.onGeolocationPermissionsHidePrompt();
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 635, 55).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onGeolocationPermissionsHidePrompt();
		} else {
			super.onGeolocationPermissionsHidePrompt();
		}
	}

	@Override
	public final void onPermissionRequest(PermissionRequest request) {
		try {
			monitor.onPermissionRequest(request);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\ud3f2', 690, 40).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onPermissionRequest(request);
		} else {
			super.onPermissionRequest(request);
		}
	}

	@Override
	public final void onPermissionRequestCanceled(PermissionRequest request) {
		try {
			monitor.onPermissionRequestCanceled(request);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\ua775', 730, 48).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onPermissionRequestCanceled(request);
		} else {
			super.onPermissionRequestCanceled(request);
		}
	}

	@Deprecated
	@Override
	public final boolean onJsTimeout() {
		try {
			monitor.onJsTimeout();
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 778, 32).intern(), throwable, false);
		}

		if (wrapped != null) {
			return wrapped.onJsTimeout();
		} else {
			return super.onJsTimeout();
		}
	}

	@Deprecated
	@Override
	public final void onConsoleMessage(String message, int lineNumber, String sourceID) {
		try {
			monitor.onConsoleMessage(message, lineNumber, sourceID);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 810, 37).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.onConsoleMessage(message, lineNumber, sourceID);
		} else {
			super.onConsoleMessage(message, lineNumber, sourceID);
		}
	}

	@Override
	public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		try {
			monitor.onConsoleMessage(consoleMessage);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 810, 37).intern(), throwable, false);
		}

		if (wrapped != null) {
			return wrapped.onConsoleMessage(consoleMessage);
		} else {
			return super.onConsoleMessage(consoleMessage);
		}
	}

	@Override
	public final Bitmap getDefaultVideoPoster() {
		try {
			// The monitor's Bitmap is discarded. The poster shown is whatever the wrapped client
			// or the default returns.
			monitor.getDefaultVideoPoster();
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 847, 42).intern(), throwable, false);
		}

		if (wrapped != null) {
			return wrapped.getDefaultVideoPoster();
		} else {
			return super.getDefaultVideoPoster();
		}
	}

	@Override
	public final View getVideoLoadingProgressView() {
		try {
			monitor.getVideoLoadingProgressView();
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 889, 48).intern(), throwable, false);
		}

		if (wrapped != null) {
			return wrapped.getVideoLoadingProgressView();
		} else {
			return super.getVideoLoadingProgressView();
		}
	}

	@Override
	public final void getVisitedHistory(ValueCallback<String[]> callback) {
		try {
			monitor.getVisitedHistory(callback);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\0', 937, 38).intern(), throwable, false);
		}

		if (wrapped != null) {
			wrapped.getVisitedHistory(callback);
		} else {
			super.getVisitedHistory(callback);
		}
	}

	@Override
	public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		try {
			monitor.onShowFileChooser(webView, filePathCallback, fileChooserParams);
		} catch (Throwable throwable) {
			ErrorLogger.log(decode('\u36b1', 0, 31).intern(), decode('\u60f0', 975, 38).intern(), throwable, false);
		}

		if (wrapped != null) {
			return wrapped.onShowFileChooser(webView, filePathCallback, fileChooserParams);
		} else {
			return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
		}
	}

	@Override
	public final Object callMethod(String method, List<Object> args, AdEventSink sink, ScriptScope scope) {
		// A cheap int comparison runs first so that most names fail without building a string.
		// equals then confirms the match, because different strings can share a hash code.
		int hashCode = method.hashCode();
		if (hashCode == 1442029578 && method.equals(decode('\0', 1013, 25).intern())) {
			// Calls the interface method instead of reading the field directly. The result is the
			// same wrapped client, which may be null.
			return getWrappedWebChromeClient();
		}
		if (hashCode == 1395849045 && method.equals(decode('\0', 1038, 20).intern())) {
			// Returns the monitor as stored, so a caller could reach it without going through the
			// error handling in the overrides.
			return monitor;
		}
		// Unmatched names return null, and so do the names matched above when the field they
		// return is null. A null method name throws a NullPointerException from hashCode before
		// any match is tried.
		return null;
	}

	// Decodes a slice of the encoded character table.
	private static String decode(char seed, int offset, int length) {
		// decode returns a new String of exactly length chars. An offset plus length beyond 1058
		// throws ArrayIndexOutOfBoundsException.
		char[] chars = new char[length];
		for (int index = 0; index < length; index++) {
			// The multiplication binds tighter than XOR, so each char is table[offset+index] ^
			// (index*decodeKey) ^ seed, cut to 16 bits. For example, decode(s, 31, 38) at index 2
			// XORs entry 33 with the low 16 bits of 2*decodeKey and then with s. At index 0 the
			// key term is zero, so only the seed changes the first char.
			chars[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ seed);
		}
		return new String(chars);
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets any Throwable, checked ones included, be thrown without a throws
		// clause. The declared RuntimeException return lets callers write throw sneakyThrow(t),
		// although the method never returns normally.
		throw (T) thrown;
	}
}
