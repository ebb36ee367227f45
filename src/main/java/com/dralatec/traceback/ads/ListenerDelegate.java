/*
 * getWrappedListener returns the app's listener, which may be null when none was given.
 */
package com.dralatec.traceback.ads;

/** A listener that reports an ad SDK's events before handing them on to the app's own listener. */
public interface ListenerDelegate {
    Object getWrappedListener();
}
