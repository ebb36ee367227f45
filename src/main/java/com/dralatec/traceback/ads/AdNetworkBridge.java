/*
 * Subclasses supply a map of handlers keyed by method name. callMethod looks up the name and runs
 * the matching handler with the call's arguments and sink. Handlers report SDK events through
 * dispatchEvent, which adds the bridge's name to each one.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.IAgent;

import java.util.List;
import java.util.Map;

/** Joins one ad network's SDK to the core: its handlers are called by name, its events go to a sink. */
public abstract class AdNetworkBridge implements ScriptableBridge {
    private final String name;
    final IAgent agent;

    protected AdNetworkBridge(String name, IAgent agent) {
        this.name = name;
        this.agent = agent;
    }

    interface Handler {
        Object invoke(List<Object> args, AdEventSink sink);
    }

    abstract Class resolveClass(String name);

    abstract Map<String, Handler> getHandlers();

    public abstract String getSdkVersion();

    final Reflector reflector() {
        return Reflector.INSTANCE;
    }

    final void dispatchEvent(ListenerDelegate source, AdEventSink sink, String event, Object... args) {
        if (sink != null) {
            // The sink gets the app's listener from the delegate, not the delegate itself. A null
            // sink gets nothing.
            sink.onEvent(name, event, source.getWrappedListener(), args);
        }
    }

    @Override
    public Object callMethod(String method, List<Object> args, AdEventSink sink, ScriptScope scope) {
        // An unknown name returns null instead of throwing, and scope is not used.
        Handler handler = getHandlers().get(method);
        return handler == null ? null : handler.invoke(args, sink);
    }
}
