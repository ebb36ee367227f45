/*
 * Drives FacebookAdsBridge only through callMethod, using keys produced by its private
 * decryptString. Both the sink and a proxy that plays the app's listener write into one shared
 * log. Every forwarder a handler returns must report each event to the sink before passing it to
 * the app, so expected logs alternate a sink entry with an app entry.
 */
package com.dralatec.traceback.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.dralatec.traceback.IAgent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.RewardedVideoAdListener;
import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;
import com.facebook.ads.internal.protocol.AdPlacementType;
import com.facebook.ads.internal.settings.AdSdkVersion;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdsBridgeTest {
    /**
     * The name given here is the network that every sink entry must carry.
     */
    private final FacebookAdsBridge bridge = new FacebookAdsBridge("audience", new IAgent() { });
    private final List<List<Object>> log = new ArrayList<>();
    /**
     * Implements all three listener interfaces, so one object serves every forwarder. Each call is
     * logged as app, method name and arguments, and the null args of a no-argument method become
     * an empty list.
     */
    private final Object app = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {InterstitialAdListener.class, NativeAdListener.class, RewardedVideoAdListener.class},
            (proxy, method, args) -> log.add(app(method.getName(), args == null ? new Object[0] : args)));
    /**
     * Ignores the event name, so tests check only order and arguments. The listener is compared by
     * identity and logged as "app", so assertEquals never calls equals or toString on the proxy,
     * which would run its logging handler.
     */
    private final AdEventSink sink = (network, event, listener, args) ->
            log.add(Arrays.asList("sink", network, listener == app ? "app" : listener, Arrays.asList(args)));
    private final Ad ad = () -> "native-slot";
    /**
     * One shared instance, because AdError defines no equals and expected entries match it by
     * identity.
     */
    private final AdError error = new AdError();

    // The key that getHandlers() registers: the bridge's own decoding of the slot it names.
    private Object call(char mask, int offset, int length, Object... args) throws Exception {
        Method decrypt = FacebookAdsBridge.class.getDeclaredMethod("decryptString", char.class, int.class, int.class);
        decrypt.setAccessible(true);
        String key = (String) decrypt.invoke(null, mask, offset, length);
        return bridge.callMethod(key, Arrays.asList(args), sink, null);
    }

    private List<Object> sink(Object listener, Object... args) {
        return Arrays.asList("sink", "audience", listener == app ? "app" : listener, Arrays.asList(args));
    }

    private static List<Object> app(String method, Object... args) {
        return Arrays.asList("app", method, Arrays.asList(args));
    }

    /**
     * Fires the three events every AdListener has, in the order commonEvents expects.
     */
    private void fireCommonEvents(AdListener forwarder, Ad from) {
        forwarder.onAdClicked(from);
        forwarder.onError(from, error);
        forwarder.onLoggingImpression(from);
    }

    /**
     * Returns a resizable list so tests can prepend their own events with addAll(0, ...), which a
     * bare Arrays.asList would reject.
     */
    private List<List<Object>> commonEvents(Object listener, Ad from) {
        return new ArrayList<>(Arrays.asList(
                sink(listener, from), app("onAdClicked", from),
                sink(listener, from, error), app("onError", from, error),
                sink(listener, from), app("onLoggingImpression", from)));
    }

    @Test
    public void bannerEventsReachTheSinkThenTheAppsListener() throws Exception {
        AdView view = new AdView("banner-slot");
        // The handler under this key wraps the app's listener and returns the forwarder that
        // reports to the sink.
        AdListener forwarder = (AdListener) call('\0', 495, 18, app);
        // This key's handler takes the view and the forwarder and attaches it, since loadAd below
        // reaches the forwarder.
        call('\0', 513, 13, view, forwarder);

        // AdView's loadAd here calls onAdLoaded on its listener at once, which gives the first
        // pair of entries.
        view.loadAd();
        fireCommonEvents(forwarder, view);

        List<List<Object>> expected = commonEvents(app, view);
        expected.addAll(0, Arrays.asList(sink(app, view), app("onAdLoaded", view)));
        assertEquals(expected, log);
    }

    @Test
    public void withoutAnAppListenerTheSinkStillGetsEachEvent() throws Exception {
        AdListener forwarder = (AdListener) call('\0', 495, 18, (Object) null);

        forwarder.onAdLoaded(ad);
        fireCommonEvents(forwarder, ad);

        // Only sink entries appear, each with a null listener: the forwarder skips the missing app
        // listener instead of failing.
        assertEquals(Arrays.asList(sink(null, ad), sink(null, ad), sink(null, ad, error), sink(null, ad)), log);
    }

    @Test
    public void interstitialEventsReachTheSinkThenTheAppsListener() throws Exception {
        InterstitialAd interstitial = new InterstitialAd("interstitial-slot");
        // The interstitial uses its own pair of keys, and the forwarder also relays the two
        // interstitial callbacks.
        InterstitialAdListener forwarder = (InterstitialAdListener) call('\ud2b0', 605, 30, app);
        call('\u7582', 635, 24, interstitial, forwarder);

        interstitial.loadAd();
        forwarder.onInterstitialDisplayed(interstitial);
        forwarder.onInterstitialDismissed(interstitial);
        fireCommonEvents(forwarder, interstitial);

        List<List<Object>> expected = commonEvents(app, interstitial);
        expected.addAll(0, Arrays.asList(sink(app, interstitial), app("onAdLoaded", interstitial),
                sink(app, interstitial), app("onInterstitialDisplayed", interstitial),
                sink(app, interstitial), app("onInterstitialDismissed", interstitial)));
        assertEquals(expected, log);
    }

    @Test
    public void nativeEventsReachTheSinkThenTheAppsListener() throws Exception {
        // No ad is attached here, so events are fired on the forwarder directly.
        NativeAdListener forwarder = (NativeAdListener) call('\uf719', 691, 24, app);

        forwarder.onAdLoaded(ad);
        forwarder.onMediaDownloaded(ad);
        fireCommonEvents(forwarder, ad);

        List<List<Object>> expected = commonEvents(app, ad);
        expected.addAll(0, Arrays.asList(sink(app, ad), app("onAdLoaded", ad),
                sink(app, ad), app("onMediaDownloaded", ad)));
        assertEquals(expected, log);
    }

    @Test
    public void rewardedVideoEventsReachTheSinkThenTheAppsListener() throws Exception {
        RewardedVideoAdListener forwarder = (RewardedVideoAdListener) call('\0', 742, 31, app);

        forwarder.onAdLoaded(ad);
        forwarder.onRewardedVideoCompleted();
        forwarder.onRewardedVideoClosed();
        fireCommonEvents(forwarder, ad);

        List<List<Object>> expected = commonEvents(app, ad);
        expected.addAll(0, Arrays.asList(sink(app, ad), app("onAdLoaded", ad),
                sink(app), app("onRewardedVideoCompleted"), sink(app), app("onRewardedVideoClosed")));
        assertEquals(expected, log);
    }

    @Test
    public void viewMapKeepsItsEntriesAndReportsEachNewOne() throws Exception {
        View known = new View(RuntimeEnvironment.getApplication());
        View added = new View(RuntimeEnvironment.getApplication());
        WeakReference<Object> knownAd = new WeakReference<>(ad);
        WeakReference<Object> addedAd = new WeakReference<>(ad);
        // Seeds a WeakHashMap of views to weakly held ads with one entry before it is wrapped.
        WeakHashMap<View, WeakReference<Object>> sdkMap = new WeakHashMap<>(Collections.singletonMap(known, knownAd));

        // The returned map still finds the seeded entry, and wrapping it reports nothing.
        Map<Object, Object> views = (Map<Object, Object>) call('\u3120', 715, 27, sdkMap);
        assertSame(knownAd, views.get(known));
        assertEquals(Collections.emptyList(), log);

        // A put through the wrapper is stored and reported once. The report's listener equals the
        // map itself, and the key and value are its arguments.
        views.put(added, addedAd);
        assertSame(addedAd, views.get(added));
        assertEquals(Arrays.asList(sink(views, added, addedAd)), log);
    }

    @Test
    public void readersAnswerForTheSdksObjects() throws Exception {
        AdAdapter adapter = () -> AdPlacementType.NATIVE;

        // Each reader returns a value from the SDK object it is given: a placement id, a placement
        // type, or, with no arguments, the SDK's shared dynamic loader.
        assertEquals("banner-slot", call('\u82c0', 451, 24, new AdView("banner-slot")));
        assertEquals("native-slot", call('\0', 475, 20, ad));
        assertSame(AdPlacementType.NATIVE, call('\u8d6a', 675, 16, adapter));
        assertSame(DynamicLoaderFactory.getDynamicLoader(), call('\u68b0', 659, 16));
        // A name with no handler gives null, not an exception.
        assertNull(bridge.callMethod("no such method", Collections.emptyList(), sink, null));
    }

    @Test
    public void sdkVersionIsReadFromTheSdk() {
        // getSdkVersion must report the SDK's own VERSION constant.
        assertEquals(AdSdkVersion.VERSION, bridge.getSdkVersion());
    }
}
