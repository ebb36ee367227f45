/*
 * One shared, stateless instance. Both lookups see only fields declared on the given class, not
 * inherited ones, and make them accessible before use.
 */
package com.dralatec.traceback.ads;

import java.lang.reflect.Field;

/** Reads an SDK's fields that are not part of its public surface. */
final class Reflector {
    static final Reflector INSTANCE = new Reflector();

    Field getFirstFieldOfType(Class owner, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            // Needs an exact type match. getDeclaredFields promises no order, so among several
            // matches "first" is not fixed. The result is null when nothing matches.
            if (field.getType() == type) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    String getStaticString(Class owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver reads a static field. A missing name throws NoSuchFieldException.
        return (String) field.get(null);
    }
}
