/*
 * Combines several scope providers by forwarding every call to each of them in list order. Name
 * queries concatenate each provider's list into a new list, keeping duplicates. The add methods
 * let each provider append to the same caller-owned result collection. With no providers, name
 * queries return empty lists and results stay unchanged.
 */
package app.descriptors.scope

import kotlin.reflect.jvm.internal.impl.descriptors.ClassConstructorDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name

class CompositeScope(inner: List<ScopeProvider>) : ScopeProvider {
    private val delegates = inner
    
    /**
     * For providers returning [a] and [a, b], this yields [a, a, b].
     */
    override fun getSubpackageNames(thisDescriptor: ClassDescriptor): List<Name> = ArrayList<Name>().apply {
        delegates.forEach { scopeProvider ->
            addAll(scopeProvider.getSubpackageNames(thisDescriptor))
        }
    }
    
    /**
     * Nothing is filtered or deduplicated here; later providers see what earlier ones added.
     */
    override fun addFunctions(thisDescriptor: ClassDescriptor, name: Name, result: MutableCollection<SimpleFunctionDescriptor>) {
        delegates.forEach { scopeProvider ->
            scopeProvider.addFunctions(thisDescriptor, name, result)
        }
    }
    
    override fun addProperties(thisDescriptor: ClassDescriptor, name: Name, result: MutableCollection<SimpleFunctionDescriptor>) {
        delegates.forEach { scopeProvider ->
            scopeProvider.addProperties(thisDescriptor, name, result)
        }
    }
    
    override fun addConstructors(thisDescriptor: ClassDescriptor, result: MutableList<ClassConstructorDescriptor>) {
        delegates.forEach { scopeProvider ->
            scopeProvider.addConstructors(thisDescriptor, result)
        }
    }
    
    override fun getNestedClassNames(thisDescriptor: ClassDescriptor): List<Name> = ArrayList<Name>().apply {
        delegates.forEach { scopeProvider ->
            addAll(scopeProvider.getNestedClassNames(thisDescriptor))
        }
    }
}
