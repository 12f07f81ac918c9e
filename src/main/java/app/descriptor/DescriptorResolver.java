/*
 * Declares lookups of Kotlin reflection class descriptors keyed by FqName, Name and ClassId,
 * leaving to implementations how names map to descriptors.
 */
package app.descriptor;

import java.util.Collection;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.reflect.jvm.internal.impl.name.Name;

public interface DescriptorResolver {
    boolean hasFunctionNamed(FqName fqName, Name name);

    Collection<ClassDescriptor> getFunctions(FqName fqName);

    ClassDescriptor getClassDescriptor(ClassId classId);
}
