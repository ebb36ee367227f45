/*
 * One callback for each ad event: the network's name, the event, the app's listener and the
 * event's arguments.
 */
package com.dralatec.traceback.ads;

/** Receives the ad events that a bridge's listeners report. */
public interface AdEventSink {
    void onEvent(String network, String event, Object listener, Object... args);
}
