package app.descriptors.scope;

import java.util.Collection;
import java.util.List;

import kotlin.collections.p_2;
import kotlin.reflect.jvm.internal.impl.descriptors.c_2;
import kotlin.reflect.jvm.internal.impl.descriptors.d_2;
import kotlin.reflect.jvm.internal.impl.descriptors.r0_2;

import name.Name;

public interface ScopeProvider {
    /**
     * Shared Defaults, reachable through the interface.
     */
    Defaults DEFAULTS = Defaults.INSTANCE;

    /**
     * Results go into the given list; nothing is returned.
     */
    void addConstructors(d_2 fqName, List<c_2> result);

    void addFunctions(d_2 fqName, Name name, Collection<r0_2> result);

    void addProperties(d_2 fqName, Name name, Collection<r0_2> result);

    List<Name> getNestedClassNames(d_2 fqName);

    List<Name> getSubpackageNames(d_2 fqName);

    final class Defaults {
        static final Defaults INSTANCE = new Defaults();
        /**
         * One empty scope built at class load and shared by every caller.
         */
        private static final CompositeScope emptyScope = new CompositeScope(p_2.l());

        private Defaults() {
        }

        public final CompositeScope getEmptyScope() {
            return emptyScope;
        }
    }
}
