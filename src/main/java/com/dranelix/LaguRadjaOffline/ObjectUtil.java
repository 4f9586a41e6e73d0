package com.dranelix.LaguRadjaOffline;

final class ObjectUtil {

    private ObjectUtil() {
    }

    // Null-safe equals: two nulls are equal.
    static boolean equal(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
