// Stand-in for the Facebook Audience Network SDK, written from the bridge's calls (see README).
package com.facebook.ads.internal.dynamicloading;

public class DynamicLoaderFactory {
    private static final DynamicLoader LOADER = new DynamicLoader() {
    };

    public static DynamicLoader getDynamicLoader() {
        return LOADER;
    }
}
