/*
 * Adapts the Facebook Audience Network SDK to the AdNetworkBridge base through three services:
 * resolveClass maps string names to SDK and helper classes, getHandlers returns named handlers,
 * and getSdkVersion reads the SDK version. The handlers read placement data, build listener
 * wrappers and attach them to ads. The wrappers are inner classes bound to this bridge: each one
 * receives SDK callbacks, reports them through the bridge's dispatchEvent with an AdEventSink, and
 * then passes them to the listener it wraps. Class names, handler keys and event names are decoded
 * at run time from character tables rather than written as literals. Static counters shared by
 * every method feed parity tests that choose between branches.
 */
package com.dralatec.traceback.ads;

import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.BuildConfig;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.facebook.ads.internal.DisplayAdController;
import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.dynamicloading.DynamicLoader;
import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;
import com.facebook.ads.internal.protocol.AdPlacementType;
import com.facebook.ads.internal.settings.AdSdkVersion;
import com.facebook.ads.internal.view.component.CircularProgressView;
import com.dralatec.traceback.IAgent;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A final bridge whose constructor only passes its name and agent to the base class. All other
 * state lives in the static decoding table and counters below, which every instance shares.
 */
public final class FacebookAdsBridge extends AdNetworkBridge {
    /**
     * Each counter is advanced by adding a positive constant and reducing modulo 128, so starting
     * from 1 and 0 they stay within 0..127. Many methods test their parity to pick a branch. They
     * are static and unsynchronized, so all instances and threads share them. The nested classes
     * declare their own counters with the same names, and those hide these ones inside them.
     */
    private static int stepIndex = 1;
    private static int stepCounter;
    /**
     * encodedChars is the table that decryptString slices by offset and length, and decodeKey is
     * mixed into every char it decodes. The static initializer sets both once.
     */
    private static char[] encodedChars;
    private static long decodeKey;

    static {
        // Builds the table by encoding a 1652-char string as ISO-8859-1, which gives one byte per
        // char. Those 1652 bytes are read back as 826 chars, two bytes each, in the buffer's
        // default big-endian order. Any failure is rethrown unchecked through sneakyThrow, so
        // class initialization itself fails.
        try {
            char[] chars = new char[826];
            ByteBuffer.wrap(new String(new char[1652])
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 826);
            encodedChars = chars;
            decodeKey = -3401580846155301286L;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Passes name and agent to AdNetworkBridge unchanged; no other field is set per instance.
     */
    public FacebookAdsBridge(String name, IAgent agent) {
        super(name, agent);
    }

    /**
     * Resolves a class name in two steps. The first switch narrows by name.hashCode() and confirms
     * with equals against a decoded name, yielding a caseId or -1; the second switch turns that
     * caseId into a Class. The equals check stops a different name with the same hash from
     * matching. A null name throws NullPointerException at hashCode.
     */
    @Override
    final Class resolveClass(String name) {
        int hashCode = name.hashCode();
        // caseId starts at 0, which the second switch maps to Ad.class. The case for hash 2115
        // depends on this, because it leaves caseId untouched when the name matches.
        int caseId = 0;
        int nextIdx;

        switch (hashCode) {
            case -2107186802:
                // The test is inverted. A mismatch sets caseId to 1, so caseId != 1 means the name
                // matched and caseId becomes 19 (NativeAdListener). After a mismatch caseId ends
                // at -1.
                if (!name.equals(decryptString('\0', 294, 16).intern())) {
                    caseId = 1;
                }
                if (caseId != 1) {

                    caseId = 19;
                    break;
                }
                caseId = -1;

                break;

            case -1585374524:
                if (name.equals(decryptString('\0', 127, 23).intern())) {
                    caseId = 10;
                    break;
                }
                caseId = -1;

                break;

            case -1513928064:
                if (name.equals(decryptString('\u47c0', 188, 40).intern())) {
                    caseId = 13;
                    // In this case the counter update on a match does not change the chosen
                    // caseId, which stays 13 (AudienceNetworkActivity).
                    nextIdx = stepCounter + 1;
                    stepIndex = nextIdx % 128;
                    break;
                }
                caseId = -1;

                break;

            case -1282232751:
                if (name.equals(decryptString('\0', 342, 24).intern())) {
                    int next = stepCounter + 13;
                    stepIndex = next % 128;
                    caseId = 22;
                    break;
                }
                caseId = -1;

                break;

            case -1256969519:
                // The ternary turns the equals result into 1 for a match or 0 for a miss, so only
                // a match reaches caseId 20 (CircularProgressView).
                if ((!name.equals(decryptString('\uab5b', 310, 20).intern()) ? 0 : 1) != 0) {
                    caseId = 20;
                    break;
                }

                caseId = -1;

                break;

            case -837791748:
                if (name.equals(decryptString('\u12c0', 366, 18).intern())) {
                    caseId = 23;
                    break;
                }

                caseId = -1;

                break;

            case -501313640:
                if (name.equals(decryptString('\u0ac8', 228, 20).intern())) {
                    int next = stepIndex + 97;
                    stepCounter = next % 128;
                    int next2 = stepIndex + 15;
                    stepCounter = next2 % 128;
                    caseId = 14;
                    break;
                }

                caseId = -1;

                break;

            case -498709917:
                if ((!name.equals(decryptString('\0', 91, 22).intern()) ? 0 : 1) != 0) {
                    caseId = 8;
                    break;
                }

                caseId = -1;

                break;

            case -105717264:
                if (name.equals(decryptString('\u0e3d', 150, 15).intern())) {

                    caseId = 11;
                    break;
                }

                caseId = -1;

                break;

            case -104778602:
                if (name.equals(decryptString('\0', 405, 25).intern())) {

                    caseId = 25;
                    break;
                }

                caseId = -1;

                break;

            case 2115:
                // No caseId is assigned on a match, so it stays 0 and resolves to Ad.class. Only a
                // mismatch sets it to -1.
                if (name.equals(decryptString('\0', 0, 2).intern())) {
                    nextIdx = stepCounter + 11;
                    stepIndex = nextIdx % 128;

                    break;
                }

                caseId = -1;

                break;

            case 289409084:
                if (name.equals(decryptString('\u680a', 57, 15).intern())) {

                    caseId = 6;
                    break;
                }

                caseId = -1;

                break;

            case 320151695:
                // Here 47 marks a match and 43 a miss. The != 47 test sends a miss to -1, and a
                // match falls through to caseId 9 (InterstitialAd).
                if ((name.equals(decryptString('\u5fe6', 113, 14).intern()) ? 47 : 43) != 47) {

                    caseId = -1;

                    break;
                }

                caseId = 9;
                break;

            case 435867927:
                // Here 99 marks a match. A match satisfies != 38 and sets caseId 26, whose class
                // comes from ClassProvider.
                if ((name.equals(decryptString('\u5320', 430, 21).intern()) ? 99 : 38) != 38) {
                    caseId = 26;
                    break;
                }

                caseId = -1;

                break;

            case 488344453:
                // Here 4 marks a match and 68 a miss, so a match gives caseId 2 (AdError).
                if ((name.equals(decryptString('\0', 11, 7).intern()) ? 4 : 68) != 68) {

                    caseId = 2;
                    break;
                }

                caseId = -1;

                break;

            case 535330969:
                if (name.equals(decryptString('\u3ab9', 165, 23).intern())) {
                    // On a match the sum stepIndex + 57 is stored in stepCounter, and its parity
                    // picks the caseId. An even sum gives 12 (AudienceNetworkActivity). For
                    // example, stepIndex 1 gives 58, which is even.
                    int next = stepIndex + 57;
                    stepCounter = next % 128;
                    if (next % 2 != 0) {

                        caseId = 53;
                        break;
                    }

                    caseId = 12;
                    break;
                }

                caseId = -1;

                break;

            case 553704929:
                if (name.equals(decryptString('\0', 72, 19).intern())) {

                    caseId = 7;
                    break;
                }

                caseId = -1;

                break;

            case 783849221:
                if (name.equals(decryptString('\0', 330, 12).intern())) {

                    caseId = 21;
                    break;
                }

                caseId = -1;

                break;

            case 1165508119:
                if (name.equals(decryptString('\0', 18, 10).intern())) {
                    int next = stepIndex + 35;
                    stepCounter = next % 128;
                    caseId = 3;
                    nextIdx = stepIndex + 79;
                    stepCounter = nextIdx % 128;

                    break;

                }

                caseId = -1;

                break;

            case 1237162638:
                if (name.equals(decryptString('\u5e72', 384, 21).intern())) {

                    caseId = 24;
                    break;
                }

                caseId = -1;

                break;

            case 1476063628:
                // A match sets caseId to 1 and the check below keeps it, giving AdAdapter. A miss
                // leaves caseId at 0, which the check turns into -1 so the name does not resolve
                // to Ad.class.
                if (name.equals(decryptString('\u5a6a', 2, 9).intern())) {

                    caseId = 1;
                }
                if (caseId != 0) {
                    caseId = 1;
                    break;
                }

                caseId = -1;

                break;

            case 1838933446:
                if ((!name.equals(decryptString('\0', 260, 14).intern()) ? 0 : 1) != 0) {

                    caseId = 16;
                    break;
                }

                caseId = -1;

                break;

            case 1908493505:
                if (name.equals(decryptString('\0', 34, 23).intern())) {
                    caseId = 5;
                    break;
                }

                caseId = -1;

                break;

            case 1955913096:
                if (name.equals(decryptString('\u5750', 28, 6).intern())) {
                    caseId = 4;
                    break;
                }

                caseId = -1;

                break;

            case 2035065003:
                if ((!name.equals(decryptString('\u0ce3', 248, 12).intern()) ? 0 : 1) != 0) {
                    caseId = 15;
                    break;
                }

                caseId = -1;

                break;

            case 2035668095:
                // On a match the parity of stepCounter + 41 chooses the id, and an odd sum yields
                // 18 (NativeAdView).
                if (name.equals(decryptString('\0', 282, 12).intern())) {
                    int next = stepCounter + 41;
                    stepIndex = next % 128;
                    if (next % 2 == 0) {
                        caseId = 27;
                        break;
                    }
                    caseId = 18;
                    break;
                }

                caseId = -1;

                break;

            case 2110329530:
                // Here 86 marks a match and a miss goes to -1. On a match, an odd stepIndex + 75
                // gives 6 (AdPlacementType) and an even one gives 17 (NativeAd).
                if ((name.equals(decryptString('\u85e5', 274, 8).intern()) ? 86 : 6) != 86) {

                    caseId = -1;

                    break;
                }

                int next = stepIndex + 75;
                stepCounter = next % 128;
                if (next % 2 != 0) {
                    caseId = 6;
                    break;
                }

                caseId = 17;
                break;

            default:

                caseId = -1;

                break;
        }

        // Several ids share a class: 4 and 5 both return AdView, and 12 and 13 both return
        // AudienceNetworkActivity. Id 6 is reached from two different names. -1 and any id not
        // listed reach default and return null.
        switch (caseId) {
            case 0:
                return Ad.class;

            case 1:
                return AdAdapter.class;

            case 2:
                return AdError.class;

            case 3:
                return AdListener.class;

            case 4:
            case 5:
                return AdView.class;

            case 6:
                return AdPlacementType.class;

            case 7:
                return DisplayAdController.class;

            case 8:
                return InterstitialAdListener.class;

            case 9:
                return InterstitialAd.class;

            case 10:
                return RewardedVideoAdListener.class;

            case 11:
                return RewardedVideoAd.class;

            case 12:
            case 13:
                return AudienceNetworkActivity.class;

            case 14:
                return DynamicLoaderFactory.class;

            case 15:
                return NativeAdBase.class;

            case 16:
                return NativeBannerAd.class;

            case 17:
                return NativeAd.class;

            case 18:
                return NativeAdView.class;

            case 19:
                return NativeAdListener.class;

            case 20:
                return CircularProgressView.class;

            case 21:
                return AdListenerForwarder.class;

            case 22:
                return InterstitialAdListenerForwarder.class;

            case 23:
                return NativeAdListenerForwarder.class;

            case 24:
                return ViewReferenceMap.class;

            case 25:
                return RewardedVideoForwarder.class;

            case 26:
                // The class for id 26 is not fixed here; it is whatever
                // ClassProvider.getProvidedClass returns at call time.
                return ClassProvider.getProvidedClass();

            default:
                return null;
        }
    }

    /**
     * Builds a new HashMap on every call, keyed by decoded and interned names. Each handler reads
     * its arguments from the list by position and casts them, so callers must pass them in the
     * order the handler reads them. A wrong type raises ClassCastException and a list that is too
     * short raises IndexOutOfBoundsException.
     */
    @Override
    final Map<String, AdNetworkBridge.Handler> getHandlers()  {
        Map<String, AdNetworkBridge.Handler> map = new HashMap<String, AdNetworkBridge.Handler>();
        // Captured so the static wrap helpers can create inner-class instances with bridge.new,
        // which binds each forwarder's owner to this bridge.
        final FacebookAdsBridge bridge = this;
        map.put(decryptString('\u82c0', 451, 24).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                return getAdViewPlacementId((AdView)list.get(0));
            }
        });

        map.put(decryptString('\0', 475, 20).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                return getAdPlacementId((Ad)list.get(0));
            }
        });

        // Returns a new forwarder around the AdListener at index 0. The handler registered next
        // takes such a forwarder at index 1 and the AdView at index 0.
        map.put(decryptString('\0', 495, 18).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                return wrapAdListener(bridge, (AdListener)list.get(0), sink);
            }
        });

        map.put(decryptString('\0', 513, 13).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                // Attaches the forwarder to the AdView. The handler then returns null because the
                // Handler interface requires a return value.
                setAdViewListener((AdView)list.get(0), (AdListenerForwarder)list.get(1));
                return null;
            }
        });

        // This handler and the next one ignore their arguments and return fixed decoded strings,
        // of 8 and 34 chars.
        map.put(decryptString('\u24ee', 526, 37).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                return getShortConstant();
            }
        });

        map.put(decryptString('\0', 563, 42).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                return getLongConstant();
            }
        });

        map.put(decryptString('\ud2b0', 605, 30).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                // Same as the AdListener case: the InterstitialAdListener at index 0 is wrapped,
                // and the sink given to invoke is stored in the new forwarder.
                return wrapInterstitialListener(bridge, (InterstitialAdListener)list.get(0), sink);
            }
        });

        map.put(decryptString('\u7582', 635, 24).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                setInterstitialListener((InterstitialAd)list.get(0), (InterstitialAdListenerForwarder)list.get(1));
                return null;
            }
        });

        map.put(decryptString('\u68b0', 659, 16).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                // Reads no list elements and returns the SDK's DynamicLoader from
                // DynamicLoaderFactory.
                return getDynamicLoader();
            }
        });

        map.put(decryptString('\u8d6a', 675, 16).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                // Casts the first element to AdAdapter and returns its placement type.
                return getPlacementType((AdAdapter)list.get(0));
            }
        });

        map.put(decryptString('\uf719', 691, 24).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink)
            {
                return wrapNativeListener(bridge, (NativeAdListener)list.get(0), sink);
            }
        });

        map.put(decryptString('\u3120', 715, 27).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                // Wraps the WeakHashMap at index 0 in a ViewReferenceMap. The new map copies the
                // current entries and reports each later put through the sink.
                return wrapViewMap(bridge, (WeakHashMap)list.get(0), sink);
            }
        });

        map.put(decryptString('\0', 742, 31).intern(), new AdNetworkBridge.Handler() {
            @Override
            public final Object invoke(List<Object> list, AdEventSink sink) {
                return wrapRewardedVideoListener(bridge, (RewardedVideoAdListener)list.get(0), sink);
            }
        });
        // This counter update runs after every handler is registered and does not affect the
        // returned map.
        int next = stepCounter + 29;
        stepIndex = next % 128;
        return map;
    }

    /**
     * Reads the SDK version as the first String field of AdSdkVersion found through reflector().
     * get(null) reads it as a static field. If every attempt fails, the method returns null
     * instead of throwing, so callers must accept a null version.
     */
    @Override
    public final String getSdkVersion()
    {
        int next = stepIndex + 47;
        stepCounter = next % 128;
        boolean oddStep = next % 2 != 0;
        String result;
        try
        {
            result = (String)reflector().getFirstFieldOfType(AdSdkVersion.class, String.class).get(null);
            if (oddStep)
            {
                int boom = 22 / 0;
            }
        }
        catch (Throwable ex)
        {
            // Retry the field lookup, then fall back to the BuildConfig string.
            try
            {
                return (String)reflector().getFirstFieldOfType(AdSdkVersion.class, String.class).get(null);
            }
            catch (Throwable ex2)
            {
                try
                {
                    // The last fallback reads a static string from BuildConfig, using an 11-char
                    // field name decoded from offset 773.
                    return reflector().getStaticString(BuildConfig.class, decryptString('\0', 773, 11).intern());
                }
                catch (Throwable ex3)
                {
                    return null;
                }
            }
        }

        next = stepIndex + 95;
        stepCounter = next % 128;
        return result;
    }

    /**
     * Returns view.getPlacementId(). A null view throws NullPointerException, and the counter
     * updates do not change the value returned.
     */
    private static String getAdViewPlacementId(AdView view)
    {
        int next = stepCounter + 67;
        stepIndex = next % 128;
        String placementId;
        if (next % 2 != 0)
        {
            placementId = view.getPlacementId();
        }
        else
        {
            placementId = view.getPlacementId();
            try
            {
                int boom = ((Object[])null).length;
            }
            catch (Throwable t)
            {
                throw t;
            }
        }
        next = stepIndex + 99;
        stepCounter = next % 128;
        return placementId;
    }

    /**
     * Returns the placement id of any Ad, which is what lets the second handler accept every ad
     * type through the common interface.
     */
    private static String getAdPlacementId(Ad ad)
    {
        int next = stepCounter + 59;
        stepIndex = next % 128;
        String placementId;
        if (next % 2 != 0)
        {
            placementId = ad.getPlacementId();
        }
        else
        {
            placementId = ad.getPlacementId();
            try
            {
                ((FacebookAdsBridge)null).hashCode();
            }
            catch (Throwable t)
            {
                throw t;
            }
        }
        return placementId;
    }

    /**
     * Creates the forwarder with bridge as its enclosing instance. The static method has no this,
     * so the explicit bridge is what supplies the forwarder's owner.
     */
    private static AdListenerForwarder wrapAdListener(FacebookAdsBridge bridge, AdListener listener, AdEventSink sink)
    {
        AdListenerForwarder forwarder = bridge.new AdListenerForwarder(listener, sink);
        int next = stepIndex + 27;
        stepCounter = next % 128;
        return forwarder;
    }

    /**
     * Replaces the AdView's listener with the forwarder, so SDK callbacks reach the forwarder
     * first. The forwarder then calls on to the listener it wraps.
     */
    private static void setAdViewListener(AdView view, AdListenerForwarder forwarder)
    {
        int next = stepIndex + 115;
        stepCounter = next % 128;
        view.setAdListener(forwarder);
        next = stepIndex + 53;
        stepCounter = next % 128;
    }

    /**
     * Decodes 8 chars starting at offset 784 of the table with mask '\0'. The counter updates
     * around the call do not affect the returned string.
     */
    private static String getShortConstant()
    {
        int next = stepCounter + 97;
        stepIndex = next % 128;
        String value = decryptString('\0', 784, 8).intern();
        next = stepCounter + 115;
        stepIndex = next % 128;
        return value;
    }

    /**
     * Decodes the last 34 chars of the table, offsets 792 to 825. This is the highest slice read,
     * and it is why the table must hold 826 chars.
     */
    private static String getLongConstant()
    {
        int next = stepIndex + 73;
        stepCounter = next % 128;
        String value = decryptString('\u41b0', 792, 34).intern();
        next = stepCounter + 43;
        stepIndex = next % 128;
        return value;
    }

    private static InterstitialAdListenerForwarder wrapInterstitialListener(FacebookAdsBridge bridge, InterstitialAdListener listener, AdEventSink sink)
    {
        // Binds the interstitial forwarder to bridge in the same way as wrapAdListener, storing
        // the given listener and sink.
        InterstitialAdListenerForwarder forwarder = bridge.new InterstitialAdListenerForwarder(listener, sink);
        int next = stepCounter + 65;
        stepIndex = next % 128;
        if (next % 2 == 0)
        {
            try
            {
                ((FacebookAdsBridge)null).hashCode();
                return forwarder;
            }
            catch (Throwable t)
            {
                throw t;
            }
        }
        return forwarder;
    }

    /**
     * Sets the forwarder as the InterstitialAd's listener. From then on, interstitial events pass
     * through it before they reach the original listener.
     */
    private static void setInterstitialListener(InterstitialAd ad, InterstitialAdListenerForwarder forwarder)
    {
        int next = stepIndex + 41;
        stepCounter = next % 128;
        ad.setAdListener(forwarder);
        next = stepCounter + 33;
        stepIndex = next % 128;
    }

    private static DynamicLoader getDynamicLoader()
    {
        // Each call returns whatever DynamicLoaderFactory.getDynamicLoader gives, with no caching
        // in this class.
        int next = stepIndex + 107;
        stepCounter = next % 128;
        DynamicLoader dynamicLoader = DynamicLoaderFactory.getDynamicLoader();
        next = stepIndex + 63;
        stepCounter = next % 128;
        if (next % 2 != 0)
        {
            try
            {
                ((FacebookAdsBridge)null).hashCode();
                return dynamicLoader;
            }
            catch (Throwable t)
            {
                throw t;
            }
        }
        return dynamicLoader;
    }

    private static AdPlacementType getPlacementType(AdAdapter adapter)
    {
        int next = stepIndex + 51;
        stepCounter = next % 128;
        // Delegates to the adapter; a null adapter throws NullPointerException.
        AdPlacementType placementType = adapter.getPlacementType();
        next = stepCounter + 65;
        stepIndex = next % 128;
        if (next % 2 == 0)
        {
            try
            {
                ((FacebookAdsBridge)null).hashCode();
                return placementType;
            }
            catch (Throwable t)
            {
                throw t;
            }
        }
        return placementType;
    }

    private static NativeAdListenerForwarder wrapNativeListener(FacebookAdsBridge bridge, NativeAdListener listener, AdEventSink sink)
    {
        // Binds the native forwarder to bridge and stores the listener and sink, as the other wrap
        // helpers do.
        NativeAdListenerForwarder forwarder = bridge.new NativeAdListenerForwarder(listener, sink);
        int next = stepCounter + 11;
        stepIndex = next % 128;
        return forwarder;
    }

    private static WeakHashMap wrapViewMap(FacebookAdsBridge bridge, WeakHashMap map, AdEventSink sink)
    {
        // The result is returned typed as the plain WeakHashMap the handler was given, so the
        // caller can keep using the map's interface.
        ViewReferenceMap viewMap = bridge.new ViewReferenceMap(map, sink);
        int next = stepCounter + 77;
        stepIndex = next % 128;
        return viewMap;
    }

    private static RewardedVideoForwarder wrapRewardedVideoListener(FacebookAdsBridge bridge, RewardedVideoAdListener listener, AdEventSink sink)
    {
        // Creates the rewarded-video forwarder bound to bridge with the given listener and sink.
        RewardedVideoForwarder forwarder = bridge.new RewardedVideoForwarder(listener, sink);
        int next = stepIndex + 15;
        stepCounter = next % 128;
        return forwarder;
    }

    // Decodes a string from the shared encoded character table.
    private static String decryptString(char mask, int offset, int len)
    {
        // Reads len chars starting at offset, so offset + len must not exceed 826 or the array
        // access throws. On the XOR path each output char is encodedChars[offset + index] XOR
        // (index * decodeKey) XOR mask, narrowed to char. Only the low 16 bits of the long product
        // count. At index 0 the product term vanishes, leaving the table entry XOR mask.
        int next = stepIndex + 103;
        stepCounter = next % 128;
        char[] chars = new char[len];
        int index = 0;
        while (index < len)
        {
            next = stepIndex + 77;
            stepCounter = next % 128;
            if (next % 2 != 0)
            {
                chars[index] = (char)(encodedChars[offset >>> index] + (index & decodeKey) - mask);
                index += 121;
                continue;
            }
            chars[index] = (char)(encodedChars[offset + index] ^ index * decodeKey ^ mask);
            index++;
        }
        // The chars are fully built before the String is made, and every caller interns the result
        // so equal names share one instance.
        String result = new String(chars);
        next = stepIndex + 27;
        stepCounter = next % 128;
        boolean isOddParity = next % 2 != 0;
        if (isOddParity)
        {
            try
            {
                ((FacebookAdsBridge)null).hashCode();
            }
            catch (Throwable t)
            {
                throw t;
            }
            return result;
        }
        return result;
    }


    /**
     * Rethrows any Throwable, checked or not, without declaring it. The cast to the type variable
     * T is erased at run time, so no check happens and the original object is thrown. The method
     * never returns normally; its RuntimeException return type lets callers write throw
     * sneakyThrow(e) so the compiler treats the branch as ending.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
    {
        throw (T)throwable;
    }

        /**
         * An inner AdListener that the SDK calls in place of the app's listener. Each callback
         * first hands an event name and its arguments to owner.dispatchEvent with the stored sink,
         * then forwards the call to the wrapped listener if one was given. A null wrapped listener
         * only suppresses the forward. Because reporting comes first, an exception out of
         * dispatchEvent keeps the wrapped listener from being called.
         */
        class AdListenerForwarder
                implements AdListener, ListenerDelegate
        {
            /**
             * These counters belong to this class and hide the outer stepCounter and stepIndex
             * here. They only feed parity tests.
             */
            private static int indexCounter = 1;
            private static int stepCounter;
            /**
             * charTable is the source that decryptEventName slices by the start and length held in
             * its layout array.
             */
            private static char[] charTable = {};

            /**
             * owner is the enclosing bridge, stored so every callback can call its dispatchEvent.
             */
            private FacebookAdsBridge owner;

            AdListenerForwarder(AdListener wrapped, AdEventSink callback)
            {
                this.owner = FacebookAdsBridge.this;
                listener = wrapped;
                this.callback = callback;
            }

            /**
             * Returns the listener given at construction, which may be null. This lets code that
             * holds the forwarder as a ListenerDelegate reach the original listener.
             */
            @Override
            public final Object getWrappedListener()
            {
                int next = stepCounter + 77;
                indexCounter = next % 128;
                AdListener wrapped = listener;
                next = stepCounter + 19;
                indexCounter = next % 128;
                return wrapped;
            }

            @Override
            public void onAdClicked(Ad ad)
            {
                String eventKey;
                Object[] args;

                int next = stepCounter + 73;
                indexCounter = next % 128;
                if ((next % 2 == 0) != false)
                {
                    eventKey = decryptEventName(true, new int[4], "").intern();
                    args = new Object[0];
                    args[1] = ad;
                    owner.dispatchEvent(this, callback, eventKey, args);
                    if (listener != null)
                    {
                        listener.onAdClicked(ad);
                    }
                }
                else
                {
                    // Reports the click with the Ad, then forwards it only when a wrapped listener
                    // exists.
                    owner.dispatchEvent(this, callback, decryptEventName(true, new int[4], "").intern(), ad);
                    if (listener != null)
                    {
                        listener.onAdClicked(ad);
                    }
                }
                next = stepCounter + 115;
                indexCounter = next % 128;
            }

            /**
             * Reports the load with the Ad and then forwards it. Passing false as reverse makes
             * decryptEventName keep the decoded order, unlike the other callbacks here, which pass
             * true.
             */
            @Override
            public void onAdLoaded(Ad ad)
            {
                int next = indexCounter + 75;
                stepCounter = next % 128;
                owner.dispatchEvent(this, callback, decryptEventName(false, new int[4], "").intern(), ad);
                if (listener != null)
                {
                    listener.onAdLoaded(ad);
                }
                next = stepCounter + 83;
                indexCounter = next % 128;
            }

            @Override
            public void onError(Ad ad, AdError error)
            {
                // Passes the Ad and the AdError to dispatchEvent in that order, then forwards the
                // same two objects.
                owner.dispatchEvent(this, callback, decryptEventName(true, new int[4], "").intern(), ad, error);
                if (listener != null)
                {
                    int next = stepCounter + 1;
                    indexCounter = next % 128;
                    listener.onError(ad, error);
                }
                int next = indexCounter + 91;
                stepCounter = next % 128;
            }

            @Override
            public void onLoggingImpression(Ad ad)
            {
                int next = indexCounter + 121;
                stepCounter = next % 128;
                // Reports the impression before any forward, as the other callbacks do.
                owner.dispatchEvent(this, callback, decryptEventName(true, new int[4], "").intern(), ad);
                if (listener != null)
                {
                    next = indexCounter + 51;
                    stepCounter = next % 128;
                    if (next % 2 == 0)
                    {
                        listener.onLoggingImpression(ad);
                    }
                    else
                    {
                        listener.onLoggingImpression(ad);
                        try
                        {
                            ((AdListenerForwarder)null).hashCode();
                        }
                        catch (Throwable t)
                        {
                            throw t;
                        }
                    }
                }
            }

            // Decodes an event name from a slice of the character table described by layout.
            private static String decryptEventName(boolean reverse, int[] layout, String flags)
            {
                // flagBytes stays null when flags is null, and that skips the differential step
                // below. A non-null flags string must give at least as many bytes as the slice
                // length, because one flag byte is read per char.
                byte[] flagBytes = null;
                try
                {
                    if (flags != null)
                    {
                        int next = stepCounter + 5;
                        indexCounter = next % 128;
                        if (next % 2 == 0)
                        {
                            flagBytes = flags.getBytes("ISO-8859-1");
                            try
                            {
                                ((AdListenerForwarder)null).hashCode();
                            }
                            catch (Throwable t)
                            {
                                throw t;
                            }
                        }
                        else
                        {
                            flagBytes = flags.getBytes("ISO-8859-1");
                        }
                    }
                }
                catch (UnsupportedEncodingException ex)
                {
                    throw sneakyThrow(ex);
                }
                // layout holds four ints: the start and length of the slice in charTable, a shift
                // subtracted from every char at the end, and a left rotation applied to the slice.
                // start + length must lie within charTable or arraycopy throws.
                int start = layout[0];
                int length = layout[1];
                int shift = layout[2];
                int rotation = layout[3];
                char[] table = charTable;
                char[] chars = new char[length];
                // The slice is copied before any step runs, so every later step writes to the copy
                // and charTable itself never changes.
                System.arraycopy(table, start, chars, 0, length);
                char[] decoded;
                if (flagBytes != null)
                {
                    int next = stepCounter + 33;
                    indexCounter = next % 128;
                    // In the differential step each char is doubled and the previous output char
                    // is subtracted. On the even-parity branch, one is added where the flag byte
                    // is 1. Example: slice [3, 5] with flags [0, 0] gives 6 - 0 = 6, then 10 - 6 =
                    // 4.
                    decoded = new char[length];
                    char previous = 0;
                    for (int index = 0; index < length; index++)
                    {
                        if (flagBytes[index] == 1)
                        {
                            next = indexCounter + 77;
                            stepCounter = next % 128;
                            if (next % 2 != 0)
                            {
                                decoded[index] = (char)(chars[index] << 0 >>> 1 >>> previous);
                            }
                            else
                            {
                                decoded[index] = (char)((chars[index] << 1) + 1 - previous);
                            }
                            next = indexCounter + 121;
                            stepCounter = next % 128;
                        }
                        else
                        {
                            decoded[index] = (char)((chars[index] << 1) - previous);
                        }
                        // previous holds the output char, not the input char, so each char depends
                        // on all earlier ones and the loop must run front to back.
                        previous = decoded[index];
                    }
                }
                else
                {
                    decoded = chars;
                }
                // Rotates the chars left by rotation places. With length 5 and rotation 2, split
                // is 3: copy[0..1] lands at 3..4 and copy[2..4] at 0..2, so abcde becomes cdeab.
                // rotation must not exceed length.
                if (rotation > 0)
                {
                    char[] copy = new char[length];
                    System.arraycopy(decoded, 0, copy, 0, length);
                    int split = length - rotation;
                    System.arraycopy(copy, 0, decoded, split, rotation);
                    System.arraycopy(copy, rotation, decoded, 0, split);
                }
                char[] result;
                // When reverse is set, the output is built back to front in a new array. Otherwise
                // result is the same array as decoded.
                if (!reverse)
                {
                    result = decoded;
                }
                else
                {
                    result = new char[length];
                    for (int index = 0; index < length; index++)
                    {
                        result[index] = decoded[length - index - 1];
                    }
                    int next = stepCounter + 7;
                    indexCounter = next % 128;
                }
                // Each char is lowered by layout[2], and the subtraction wraps modulo 65536
                // because the target is a char. A shift of zero or less skips this step.
                if (shift > 0)
                {
                    for (int index = 0; index < length; index++)
                    {
                        result[index] -= layout[2];
                    }
                }
                return new String(result);
            }

            /**
             * listener may be null. callback is the sink passed to every dispatchEvent call from
             * this instance.
             */
            private AdListener listener;
            private AdEventSink callback;
        }

        /**
         * The interstitial counterpart of AdListenerForwarder, adding the dismissed and displayed
         * callbacks. Each callback reports through owner.dispatchEvent first and then forwards to
         * the wrapped listener when it is non-null. Its own static counters hide the outer ones.
         */
        class InterstitialAdListenerForwarder
                implements InterstitialAdListener, ListenerDelegate
        {
            private static int eventIndex;
            private static int indexCounter = 1;
            /**
             * xorSalt is subtracted from each char looked up in charTable. useByteMode and
             * useCharMode choose which input decryptEventName reads, and byte mode is checked
             * first.
             */
            private static int xorSalt = 148;
            private static char[] charTable = {};
            private static boolean useCharMode = true;
            private static boolean useByteMode = true;
            private FacebookAdsBridge owner;

            InterstitialAdListenerForwarder(InterstitialAdListener wrapped, AdEventSink callback)
            {
                this.owner = FacebookAdsBridge.this;
                listener = wrapped;
                this.callback = callback;
            }

            /**
             * Returns the stored listener, which may be null, for code that needs to unwrap the
             * forwarder.
             */
            @Override
            public final Object getWrappedListener()
            {
                int next = eventIndex + 45;
                indexCounter = next % 128;
                InterstitialAdListener wrapped;
                if (next % 2 == 0)
                {
                    wrapped = listener;
                    try
                    {
                        int boom = ((Object[])null).length;
                    }
                    catch (Throwable t)
                    {
                        throw t;
                    }
                }
                else
                {
                    wrapped = listener;
                }
                return wrapped;
            }

            /**
             * If no listener is wrapped, the method returns right after reporting. Otherwise the
             * shared call after the branches forwards the click.
             */
            @Override
            public void onAdClicked(Ad ad)
            {
                int next = eventIndex + 103;
                indexCounter = next % 128;
                if (next % 2 == 0)
                {
                    String eventKey;
                    Object[] args;
                    eventKey = decryptEventName(null, 96, null, "").intern();
                    args = new Object[0];
                    args[0] = ad;
                    owner.dispatchEvent(this, callback, eventKey, args);
                    if (listener == null)
                    {
                        return;
                    }
                }
                else
                {
                    owner.dispatchEvent(this, callback, decryptEventName(null, 127, null, "").intern(), ad);
                    if (listener == null)
                    {
                        return;
                    }
                }
                listener.onAdClicked(ad);
                next = eventIndex + 115;
                indexCounter = next % 128;
            }

            @Override
            public void onAdLoaded(Ad ad)
            {
                int next = eventIndex + 63;
                indexCounter = next % 128;
                owner.dispatchEvent(this, callback, decryptEventName(null, 127, null, "").intern(), ad);
                // The ternary yields 0 only for a non-null listener, so the load is forwarded
                // exactly when a listener was given.
                if ((listener != null ? 0 : 1) == 0)
                {
                    listener.onAdLoaded(ad);
                }
                next = indexCounter + 19;
                eventIndex = next % 128;
            }

            @Override
            public void onError(Ad ad, AdError error)
            {
                int next = indexCounter + 39;
                eventIndex = next % 128;
                owner.dispatchEvent(this, callback, decryptEventName(null, 127, null, "").intern(), ad, error);
                // The 80/65 ternary is a plain null test. The error is reported whether or not a
                // listener exists, and forwarded only when one does.
                if ((listener != null ? 80 : 65) == 80)
                {
                    next = eventIndex + 11;
                    indexCounter = next % 128;
                    listener.onError(ad, error);
                }
            }

            @Override
            public void onInterstitialDismissed(Ad ad)
            {
                // Reports the dismissal with the Ad, then forwards it when a listener is present.
                owner.dispatchEvent(this, callback, decryptEventName(null, 127, null, "").intern(), ad);

                if (listener != null)
                {
                    int next = eventIndex + 3;
                    indexCounter = next % 128;
                    if (next % 2 == 0)
                    {
                        listener.onInterstitialDismissed(ad);
                        try
                        {
                            int boom = 9 / 0;
                        }
                        catch (Throwable t)
                        {
                            throw t;
                        }
                    }
                    else
                    {
                        listener.onInterstitialDismissed(ad);
                    }
                    next = indexCounter + 87;
                    eventIndex = next % 128;
                }
            }

            @Override
            public void onInterstitialDisplayed(Ad ad)
            {
                int next;
                int nextParity;

                next = eventIndex + 87;
                indexCounter = next % 128;
                nextParity = next % 2;

                if (nextParity == 0)
                {
                    Object[] arr = new Object[1];
                    arr[1] = ad;
                    owner.dispatchEvent(this, callback, decryptEventName(null, 25, null, "").intern(), arr);
                    if (listener != null) {
                        listener.onInterstitialDisplayed(ad);
                    }
                }
                else
                {
                    // Reports the display with the Ad, then forwards it to the wrapped listener if
                    // there is one.
                    owner.dispatchEvent(this, callback, decryptEventName(null, 127, null, "").intern(), ad);
                    if (listener != null) {
                        listener.onInterstitialDisplayed(ad);
                    }
                }

                next = indexCounter + 69;
                eventIndex = next % 128;

                if ((next % 2) != 0)
                {
                    try
                    {
                        int boom = ((Object[])null).length;
                        return;
                    }
                    catch (Throwable t)
                    {
                        throw t;
                    }
                }
            }


            @Override
            public void onLoggingImpression(Ad ad)
            {
                int next = eventIndex + 71;
                indexCounter = next % 128;

                // Puts the Ad in a one-element array, passes that array to dispatchEvent, and then
                // forwards the impression if a listener exists. The 50/58 ternary is a non-null
                // test.
                Object[] args = new Object[1];
                args[0] = ad;
                owner.dispatchEvent(this, callback, decryptEventName(null, 127, null, "").intern(), args);

                if ((listener != null ? 50 : 58) == 50)
                {
                    next = eventIndex + 15;
                    indexCounter = next % 128;

                    if (next % 2 == 0)
                    {
                        listener.onLoggingImpression(ad);
                        try
                        {
                            ((InterstitialAdListenerForwarder) null).hashCode();
                        }
                        catch (Throwable t)
                        {
                            throw t;
                        }
                    }
                    else
                    {
                        listener.onLoggingImpression(ad);
                    }
                }

            }

            // Decodes an event name through the character table, from bytes, chars or codes.
            private static String decryptEventName(String text, int offset, int[] codes, String encoded)
            {
                byte[] bytes;
                try
                {
                    // encoded becomes ISO-8859-1 bytes, one per char. Byte mode reads
                    // bytes.length, so it needs a non-null encoded string.
                    bytes = encoded != null ? encoded.getBytes("ISO-8859-1") : null;
                }
                catch (UnsupportedEncodingException ex)
                {
                    throw sneakyThrow(ex);
                }
                char[] textChars = text != null ? text.toCharArray() : null;
                char[] table = charTable;
                int salt = xorSalt;
                int index = 0;
                // useByteMode is tested first, so while it is true the text and codes arguments
                // are never read.
                if (useByteMode)
                {
                    int next = eventIndex + 13;
                    indexCounter = next % 128;
                    int length = bytes.length;
                    char[] result = new char[length];
                    while (index < length)
                    {
                        next = indexCounter + 23;
                        eventIndex = next % 128;
                        if (next % 2 != 0)
                        {
                            result[index] = (char)(table[bytes[length / 0 << index] * offset] * salt);
                            index += 25;
                            continue;
                        }
                        // Byte mode walks the bytes from last to first. Output index i uses
                        // bytes[length - 1 - i] + offset as the table index and then subtracts the
                        // salt. Example with bytes [2, 5], offset 10 and salt 148: result[0] =
                        // table[15] - 148 and result[1] = table[12] - 148. Java bytes are signed,
                        // so values from 0x80 up make the index smaller.
                        result[index] = (char)(table[bytes[length - 1 - index] + offset] - salt);
                        index++;
                    }
                    return new String(result);
                }
                if (useCharMode)
                {
                    int length = textChars.length;
                    char[] result = new char[length];
                    int next = eventIndex + 55;
                    indexCounter = next % 128;
                    for (; index < length; index++)
                    {
                        // Char mode also reverses the input, but it subtracts offset from each
                        // char to form the table index before removing the salt.
                        result[index] = (char)(table[textChars[length - 1 - index] - offset] - salt);
                    }
                    return new String(result);
                }
                // Code mode is reached only when both mode flags are false. It reads ints from
                // codes in reverse, with the same index and salt rule as char mode.
                int length = codes.length;
                char[] result = new char[length];
                for (; index < length; index++)
                {
                    int next = eventIndex + 11;
                    indexCounter = next % 128;
                    result[index] = (char)(table[codes[length - 1 - index] - offset] - salt);
                }
                return new String(result);
            }

            private InterstitialAdListener listener;
            private AdEventSink callback;
        }

        /**
         * The native-ad counterpart, which also reports onMediaDownloaded. Every callback reports
         * through owner.dispatchEvent before forwarding to the wrapped listener, and it forwards
         * only when that listener is non-null.
         */
        class NativeAdListenerForwarder
                implements NativeAdListener, ListenerDelegate
        {
            private static int indexCounter = 1;
            /**
             * xorKey is both passed to CharArrayMixer.shuffle and multiplied into every decoded
             * char after the first four.
             */
            private static long xorKey = -5417907343556373376L;
            private static int stepCounter;

            private FacebookAdsBridge owner;

            NativeAdListenerForwarder(NativeAdListener wrapped, AdEventSink callback)
            {
                this.owner = FacebookAdsBridge.this;
                listener = wrapped;
                this.callback = callback;
            }

            @Override
            public final Object getWrappedListener()
            {
                // Reads and returns listener, which may be null; the counter update does not
                // change what is returned.
                int next = indexCounter + 49;
                stepCounter = next % 128;
                NativeAdListener wrapped;
                if (next % 2 != 0)
                {
                    wrapped = listener;
                    try
                    {
                        int boom = 32 / 0;
                    }
                    catch (Throwable t)
                    {
                        throw t;
                    }
                }
                else
                {
                    wrapped = listener;
                }
                return wrapped;
            }

            @Override
            public void onAdClicked(Ad ad)
            {
                owner.dispatchEvent(this, callback, decryptEventName("\0\0\0\0").intern(), ad);
                // The 1/0 ternary is a null test, so the wrapped listener is called only when one
                // is present.
                if ((listener == null ? 1 : 0) != 1)
                {
                    int next = indexCounter + 91;
                    stepCounter = next % 128;
                    listener.onAdClicked(ad);
                    next = stepCounter + 23;
                    indexCounter = next % 128;
                }
            }

            @Override
            public void onAdLoaded(Ad ad)
            {
                int next = stepCounter + 85;
                indexCounter = next % 128;
                owner.dispatchEvent(this, callback, decryptEventName("\0\0\0\0").intern(), ad);
                if ((listener != null ? 0 : 1) == 0)
                {
                    listener.onAdLoaded(ad);
                }
                next = indexCounter + 115;
                stepCounter = next % 128;
            }

            @Override
            public void onError(Ad ad, AdError error)
            {
                int next = stepCounter + 85;
                indexCounter = next % 128;
                // Reports the Ad and AdError before any forward, so the error reaches the sink
                // even without a wrapped listener.
                owner.dispatchEvent(this, callback, decryptEventName("\0\0\0\0").intern(), ad, error);
                if ((listener != null ? 1 : 0) == 1)
                {
                    next = indexCounter + 55;
                    stepCounter = next % 128;
                    boolean guardBranch = next % 2 != 0;
                    if (guardBranch)
                    {
                        listener.onError(ad, error);
                        try
                        {
                            int boom = ((Object[])null).length;
                        }
                        catch (Throwable t)
                        {
                            throw t;
                        }
                    }
                    else
                    {
                        listener.onError(ad, error);
                    }
                }
            }

            /**
             * Native-only callback for media download. It reports with the Ad and then forwards
             * when the 22/15 ternary shows a non-null listener.
             */
            @Override
            public void onMediaDownloaded(Ad ad)
            {
                int next = stepCounter + 1;
                indexCounter = next % 128;
                owner.dispatchEvent(this, callback, decryptEventName("\0\0\0\0").intern(), ad);
                if ((listener != null ? 22 : 15) != 15)
                {
                    next = indexCounter + 49;
                    stepCounter = next % 128;
                    listener.onMediaDownloaded(ad);
                }
                next = indexCounter + 51;
                stepCounter = next % 128;
            }

            @Override
            public void onLoggingImpression(Ad ad)
            {
                int next = indexCounter + 109;
                stepCounter = next % 128;
                boolean skipThrow = next % 2 == 0;
                if (skipThrow)
                {
                    // On this branch a missing listener ends the method right after reporting.
                    // Otherwise the shared call after the branches forwards the impression.
                    owner.dispatchEvent(this, callback, decryptEventName("\0\0\0\0").intern(), ad);
                    if (listener == null)
                    {
                        return;
                    }
                }
                else
                {
                    String eventKey = decryptEventName("\0\0\0\0").intern();
                    Object[] args = new Object[0];
                    args[0] = ad;
                    owner.dispatchEvent(this, callback, eventKey, args);
                    if (listener == null)
                    {
                        return;
                    }
                }
                listener.onLoggingImpression(ad);
                next = indexCounter + 67;
                stepCounter = next % 128;
            }

            // Decodes an event name; the first four chars of the mixed array act as the key.
            private static String decryptEventName(String str)
            {
                char[] chars = null;
                if (str != null)
                {
                    int next = indexCounter + 77;
                    stepCounter = next % 128;
                    if (next % 2 != 0)
                    {
                        chars = str.toCharArray();
                        try
                        {
                            ((NativeAdListenerForwarder)null).hashCode();
                        }
                        catch (Throwable t)
                        {
                            throw t;
                        }
                    }
                    else
                    {
                        chars = str.toCharArray();
                    }
                }
                // The input array, which is null when str is null, is rearranged by
                // CharArrayMixer.shuffle with xorKey before any XOR runs.
                char[] mixed = CharArrayMixer.shuffle(xorKey, chars);
                int next = indexCounter + 43;
                stepCounter = next % 128;
                // From index 4 on, each char is XORed with one of the first four mixed chars,
                // cycling by index % 4, and with the low 16 bits of (index - 4) * xorKey. Example:
                // index 6 uses mixed[2] and 2 * xorKey. The result leaves out the first four
                // chars, so mixed must hold at least four.
                for (int index = 4; index < mixed.length; index++)
                {
                    next = indexCounter + 119;
                    stepCounter = next % 128;
                    mixed[index] = (char)(mixed[index] ^ mixed[index % 4] ^ (index - 4) * xorKey);
                }
                return new String(mixed, 4, mixed.length - 4);
            }

            private NativeAdListener listener;
            private AdEventSink callback;
        }

        /**
         * A WeakHashMap of views to weak references. It starts with a copy of the given map's
         * entries and reports every put through owner's dispatchEvent before storing it. Keys are
         * held weakly, so an entry disappears once its View is collected.
         */
        class ViewReferenceMap
                extends WeakHashMap
                implements ListenerDelegate
        {
            private static int indexCounter;
            private static int stepCounter = 1;

            private static int[] keyTable = new int[0];
            private FacebookAdsBridge owner;

            public ViewReferenceMap(WeakHashMap<View, WeakReference<Object>> map, AdEventSink callback)
            {
                // super(map) copies the given map's current entries into this one. Later changes
                // to the given map are not seen here.
                super(map);
                this.owner = FacebookAdsBridge.this;
                this.callback = callback;
            }

            /**
             * No separate listener is wrapped, so the map returns itself as the delegate.
             */
            @Override
            public final Object getWrappedListener()
            {
                int next = stepCounter + 21;
                indexCounter = next % 128;
                next = indexCounter + 109;
                stepCounter = next % 128;
                return this;
            }

            @Override
            public Object put(Object key, Object value) {
                int next = indexCounter + 51;
                stepCounter = next % 128;
                // The key is cast to View and the value to WeakReference, so other types throw
                // ClassCastException before anything is reported or stored.
                View view = (View)key;
                WeakReference ref = (WeakReference)value;
                FacebookAdsBridge.this.dispatchEvent(this, callback, decodeChars(new int[12], 23).intern(), view, ref);
                // The entry is stored after reporting. The old value is returned as
                // WeakHashMap.put returns it, which is null when the view was new.
                WeakReference prev = (WeakReference)super.put(view, ref);
                next = stepCounter + 125;
                indexCounter = next % 128;
                boolean isOdd = (next % 2 != 0);
                if (isOdd)
                {
                    try {
                        ((ViewReferenceMap)null).hashCode();
                    } catch (Throwable t) {
                        throw t;
                    }
                }
                return prev;
            }

            // Unpacks pairs of ints into blocks of four chars and unscrambles each block.
            private static String decodeChars(int[] data, int length)
            {
                int baseWork = stepCounter + 29;
                indexCounter = baseWork % 128;

                char[] keyChars = new char[4];
                // Each pair of ints yields four chars, so the buffer is twice data.length.
                // data.length must be even because data[i + 1] is read. The call in put passes 12
                // ints, which gives 24 chars, of which the first 23 are kept.
                char[] result = new char[data.length << 1];
                // The key table is cloned for each call, so ArrayUnscrambler works on a private
                // copy and the static keyTable is left as it was.
                int[] keys = keyTable.clone();

                int i = 0;
                while (i < data.length)
                {
                    // The high 16 bits of each int become the first char of its half and the low
                    // 16 bits the second. An int with high half A and low half B yields A, then B.
                    keyChars[0] = (char)(data[i] >> 16);
                    keyChars[1] = (char)data[i];
                    keyChars[2] = (char)(data[i + 1] >> 16);
                    keyChars[3] = (char)data[i + 1];

                    ArrayUnscrambler.unscramble(keyChars, keys, false);
                    result[i << 1] = keyChars[0];
                    result[(i << 1) + 1] = keyChars[1];
                    result[(i << 1) + 2] = keyChars[2];
                    result[(i << 1) + 3] = keyChars[3];

                    i += 2;
                    baseWork = stepCounter + 27;
                    indexCounter = baseWork % 128;
                }

                return new String(result, 0, length);
            }

            private AdEventSink callback;
        }

        /**
         * The rewarded-video counterpart. Besides the shared Ad callbacks, it reports
         * onRewardedVideoClosed and onRewardedVideoCompleted, which carry no Ad, so for those only
         * the event name reaches dispatchEvent.
         */
        class RewardedVideoForwarder
                implements RewardedVideoAdListener, ListenerDelegate
        {
            private static int eventIndex;
            private static int eventCounter = 1;
            /**
             * xorMask, xorSalt and xorKey are XORed into every decoded char. Only their low 16
             * bits matter after the narrowing to char.
             */
            private static char xorMask = '\u0c33';
            private static int xorSalt;
            private static long xorKey;


            private FacebookAdsBridge owner;

            RewardedVideoForwarder(RewardedVideoAdListener wrapped, AdEventSink callback)
            {
                this.owner = FacebookAdsBridge.this;
                listener = wrapped;
                this.callback = callback;
            }

            @Override
            public final Object getWrappedListener()
            {
                // Returns the stored listener, possibly null; the counter updates around the read
                // do not change it.
                int next = eventIndex + 53;
                eventCounter = next % 128;

                RewardedVideoAdListener wrapped = listener;
                next = eventCounter + 27;
                eventIndex = next % 128;
                return wrapped;
            }

            @Override
            public void onAdClicked(Ad ad)
            {
                int next = eventCounter + 119;
                eventIndex = next % 128;
                // Each call site passes its own mask and offset, which is what makes the decoded
                // event names differ from callback to callback.
                owner.dispatchEvent(this, callback, decryptEventName("", '\0', "\0\0\0\0", "\0\0\0\0", 856813810).intern(), ad);
                if ((listener != null ? 93 : 67) != 67)
                {
                    listener.onAdClicked(ad);
                    next = eventIndex + 57;
                    eventCounter = next % 128;
                }
            }

            @Override
            public void onAdLoaded(Ad ad)
            {
                int next = eventIndex + 49;
                eventCounter = next % 128;
                boolean skipBranch = next % 2 != 0;
                if (skipBranch)
                {
                    owner.dispatchEvent(this, callback, decryptEventName("", '\0', "\0\0\0\0", "\0\0\0\0", 0).intern(), ad);
                    if (listener == null)
                    {
                        return;
                    }
                }
                else
                {
                    String eventKey = decryptEventName("", '\0', "\0\0\0\0", "\0\0\0\0", 0).intern();
                    Object[] args = new Object[1];
                    args[1] = ad;
                    owner.dispatchEvent(this, callback, eventKey, args);
                    if (listener == null)
                    {
                        return;
                    }
                }
                // Reached only with a non-null listener, because both branches return early after
                // reporting when the listener is null.
                listener.onAdLoaded(ad);
                next = eventIndex + 35;
                eventCounter = next % 128;
            }

            @Override
            public void onError(Ad ad, AdError error)
            {
                // Reports the Ad and AdError first, then forwards both when a listener exists.
                owner.dispatchEvent(this, callback, decryptEventName("", '\u6028', "\0\0\0\0", "\0\0\0\0", -310647392).intern(), ad, error);
                if ((listener == null ? 1 : 0) == 0)
                {
                    int next = eventIndex + 85;
                    eventCounter = next % 128;
                    listener.onError(ad, error);
                    next = eventCounter + 91;
                    eventIndex = next % 128;
                }
            }

            @Override
            public void onLoggingImpression(Ad ad)
            {
                int next = eventIndex + 55;
                eventCounter = next % 128;
                // The 40/76 ternary is a plain null test, and forwarding follows the report.
                owner.dispatchEvent(this, callback, decryptEventName("", '\uced1', "\0\0\0\0", "\0\0\0\0", 1463487235).intern(), ad);
                if ((listener != null ? 40 : 76) == 40)
                {
                    next = eventCounter + 39;
                    eventIndex = next % 128;
                    listener.onLoggingImpression(ad);
                }
            }

            @Override
            public void onRewardedVideoClosed()
            {
                int next = eventCounter + 125;
                eventIndex = next % 128;

                // Only the decoded event name is reported, since a closed video carries no Ad.
                owner.dispatchEvent(this, callback, decryptEventName("", '\u89d0', "\0\0\0\0", "\0\0\0\0", 41238476).intern());

                if ((listener != null) ? true : false)
                    {
                        next = eventIndex + 21;
                        eventCounter = next % 128;

                        if ((next % 2 == 0))
                        {
                            listener.onRewardedVideoClosed();

                            try
                                {
                                int boom = ((Object[]) null).length;
                            }
                            catch (Throwable t)
                            {
                                throw t;
                            }
                        }
                        else
                        {
                            listener.onRewardedVideoClosed();
                        }

                        next = eventIndex + 101;
                        eventCounter = next % 128;
                    }
            }

            @Override
            public void onRewardedVideoCompleted()
            {
                int next = eventCounter + 85;
                eventIndex = next % 128;

                // Reports completion with the event name alone, then forwards it when a listener
                // is wrapped.
                owner.dispatchEvent(this, callback, decryptEventName("", '\0', "\0\0\0\0", "\0\0\0\0", 0).intern());

                if ((listener != null) ? true : false)
                {
                    listener.onRewardedVideoCompleted();
                }

                next = eventIndex + 107;
                eventCounter = next % 128;
            }

            // Decodes an event name with a rolling key state derived from key and seed.
            private static String decryptEventName(String data, char mask, String seed, String key, int offset)
            {
                int next = eventCounter + 11;
                eventIndex = next % 128;
                char[] keyChars = null;
                if (next % 2 != 0)
                {
                    try
                    {
                        int boom = 24 / 0;
                    }
                    catch (Throwable t)
                    {
                        throw t;
                    }
                    if (key != null)
                    {
                        keyChars = key.toCharArray();
                    }
                }
                else if (key != null)
                {
                    keyChars = key.toCharArray();
                }

                char[] seedChars = null;
                if (seed != null)
                {
                    next = eventIndex + 99;
                    eventCounter = next % 128;
                    if (next % 2 != 0)
                    {
                        seedChars = seed.toCharArray();
                    }
                    else
                    {
                        seedChars = seed.toCharArray();
                        try
                        {
                            int boom = ((Object[]) null).length;
                        }
                        catch (Throwable t)
                        {
                            throw t;
                        }
                    }
                }

                char[] dataChars = data != null ? data.toCharArray() : null;
                // key and seed are cloned, so the rolling changes below never touch arrays built
                // from the caller's strings. Both must be non-null. key needs at least four chars
                // and seed at least three, because state index 3 and stateKey index 2 are used.
                char[] state = keyChars.clone();
                char[] stateKey = seedChars.clone();
                // mask is folded into the first state char, and offset is added to the third seed
                // char, wrapping modulo 65536. Calls that share a key and seed but use different
                // masks or offsets therefore start from different states.
                state[0] = (char)(mask ^ state[0]);
                stateKey[2] += offset;

                int length = dataChars.length;
                char[] result = new char[length];
                int index = 0;
                while (index < length)
                {
                    // StringUnscrambler.mixChars is called with state, stateKey and the index
                    // before each char is decoded. The output then takes state[(index + 3) % 4]:
                    // index 0 reads state[3], index 1 reads state[0], and index 4 reads state[3]
                    // again.
                    StringUnscrambler.mixChars(state, stateKey, index);
                    char current = dataChars[index];
                    result[index] = (char)(state[(index + 3) % 4] ^ current ^ xorKey ^ xorSalt ^ xorMask);
                    index++;
                    next = eventCounter + 49;
                    eventIndex = next % 128;
                }
                return new String(result);
            }

            /**
             * listener may be null; callback is the sink passed to every dispatchEvent call this
             * forwarder makes.
             */
            private RewardedVideoAdListener listener;
            private AdEventSink callback;
        }
    }
