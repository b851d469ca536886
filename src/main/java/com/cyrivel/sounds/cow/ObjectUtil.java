package com.cyrivel.sounds.cow;

final class ObjectUtil {
    private ObjectUtil() {
    }

    /** Null-safe equals: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
