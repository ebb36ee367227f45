/*
 * getProvidedClass always returns null in this code, so callers must handle null.
 */
package com.dralatec.traceback.ads;

/** Provides a class that the host names at run time; this library alone provides none. */
final class ClassProvider {
    private ClassProvider() {
    }

    static Class getProvidedClass() {
        return null;
    }
}
