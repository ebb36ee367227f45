/*
 * The entry point for script calls: a method name plus arguments, sink and scope.
 */
package com.dralatec.traceback.ads;

import java.util.List;

/** A part that the core's scripts call by method name. */
public interface ScriptableBridge {
    Object callMethod(String method, List<Object> args, AdEventSink sink, ScriptScope scope);
}
