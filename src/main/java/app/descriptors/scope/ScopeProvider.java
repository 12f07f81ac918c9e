/*
 * Declares the lookups a scope source answers for a class descriptor. Functions and properties are
 * matched by name and appended to a collection the caller supplies, while nested class and
 * subpackage names come back as lists. The shared Defaults singleton exposes one empty
 * CompositeScope.
 */
package app.descriptors.scope;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassConstructorDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.name.Name;

public interface ScopeProvider {
    Defaults DEFAULTS = Defaults.INSTANCE;

    void addConstructors(ClassDescriptor fqName, List<ClassConstructorDescriptor> result);

    void addFunctions(ClassDescriptor fqName, Name name, Collection<SimpleFunctionDescriptor> result);

    void addProperties(ClassDescriptor fqName, Name name, Collection<SimpleFunctionDescriptor> result);

    List<Name> getNestedClassNames(ClassDescriptor fqName);

    List<Name> getSubpackageNames(ClassDescriptor fqName);

    final class Defaults {
        static final Defaults INSTANCE = new Defaults();
        /**
         * Built once from an empty list when the class loads, so every call to getEmptyScope
         * returns this same instance.
         */
        private static final CompositeScope emptyScope = new CompositeScope(CollectionsKt.emptyList());

        private Defaults() {
        }

        public final CompositeScope getEmptyScope() {
            return emptyScope;
        }
    }
}
