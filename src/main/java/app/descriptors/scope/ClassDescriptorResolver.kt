/*
 * Maps a Java class model to a Kotlin class descriptor in ordered steps. Source classes come from
 * the resolver cache, nested classes come from their outer class's inner-class scope, and
 * top-level classes come from their package's fragment. A failed lookup, or a classifier that is
 * not a ClassDescriptor, yields null.
 */
package app.descriptors.scope

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.incremental.components.NoLookupLocation
import kotlin.reflect.jvm.internal.impl.load.java.components.JavaResolverCache
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaPackageFragmentProvider
import kotlin.reflect.jvm.internal.impl.load.java.lazy.descriptors.LazyJavaPackageFragment
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaClass
import kotlin.reflect.jvm.internal.impl.load.java.structure.LightClassOriginKind

class ClassDescriptorResolver(
    val packageFragmentProvider: LazyJavaPackageFragmentProvider,
    private val javaResolverCache: JavaResolverCache
) {
    fun resolveClass(javaClass: JavaClass): ClassDescriptor? {
        val javaClassFqName = javaClass.fqName
        if (javaClassFqName != null && javaClass.lightClassOriginKind == LightClassOriginKind.SOURCE) {
            return javaResolverCache.getClassResolvedFromSource(javaClassFqName)
        }
    
        // Reached when the class is not from source or has no fq name. It resolves the outer class
        // recursively, then looks this class up by its simple name.
        val outerClass = javaClass.outerClass
        if (outerClass != null) {
            val outerClassDescriptor = resolveClass(outerClass)
            return outerClassDescriptor?.unsubstitutedInnerClassesScope?.getContributedClassifier(javaClass.name, NoLookupLocation.FROM_JAVA_LOADER) as? ClassDescriptor
        }
    
        if (javaClassFqName == null)
            return null
    
        // For a.b.C this takes the first fragment of package a.b and asks its member scope for C;
        // later fragments are not consulted.
        val firstFragmentForClass = packageFragmentProvider.getPackageFragments(javaClassFqName.parent()).firstOrNull() as LazyJavaPackageFragment?
        return firstFragmentForClass?.getMemberScope()?.getContributedClassifier(javaClass.name, NoLookupLocation.FROM_JAVA_LOADER) as? ClassDescriptor
    }
}
