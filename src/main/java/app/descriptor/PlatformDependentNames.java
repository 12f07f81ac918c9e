/*
 * Builds one FqName in the static initializer, and the static getter returns that same shared
 * instance to every caller.
 */
package app.descriptor;

import kotlin.reflect.jvm.internal.impl.name.FqName;

public final class PlatformDependentNames {
    private static final FqName PLATFORM_DEPENDENT;

    public static final FqName getPlatformDependent() {
        return PLATFORM_DEPENDENT;
    }

    static {
        PLATFORM_DEPENDENT = new FqName("kotlin.internal.PlatformDependent");
    }
}
