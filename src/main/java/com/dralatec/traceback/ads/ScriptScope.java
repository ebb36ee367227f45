package com.dralatec.traceback.ads;

/** The scope that the core's script runs in when it calls a bridge. */
public interface ScriptScope {
}
