// Stand-in for the Facebook Audience Network SDK, written from the bridge's calls (see README).
package com.facebook.ads.internal.settings;

public class AdSdkVersion {
    public static final String VERSION = "stand-in-1.0";
}
