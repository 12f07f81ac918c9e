package app.descriptors.scope

import names.Name
import kotlin.reflect.jvm.internal.impl.descriptors.c_2
import kotlin.reflect.jvm.internal.impl.descriptors.d_2
import kotlin.reflect.jvm.internal.impl.descriptors.r0_2

/**
 * Fans every query out to each delegate in list order. Results are concatenated, so duplicates
 * across delegates are kept and an empty delegate list gives empty results.
 */
class CompositeScope(inner: List<ScopeProvider>) : ScopeProvider {
    private val delegates = inner
    
    override fun getSubpackageNames(thisDescriptor: d_2): List<Name> = ArrayList<Name>().apply {
        delegates.forEach { scopeProvider ->
            addAll(scopeProvider.getSubpackageNames(thisDescriptor))
        }
    }
    
    /**
     * Every delegate appends into the same caller-owned collection, so later delegates see what
     * earlier ones added.
     */
    override fun addFunctions(thisDescriptor: d_2, name: Name, result: MutableCollection<r0_2>) {
        delegates.forEach { scopeProvider ->
            scopeProvider.addFunctions(thisDescriptor, name, result)
        }
    }
    
    override fun addProperties(thisDescriptor: d_2, name: Name, result: MutableCollection<r0_2>) {
        delegates.forEach { scopeProvider ->
            scopeProvider.addProperties(thisDescriptor, name, result)
        }
    }
    
    override fun addConstructors(thisDescriptor: d_2, result: MutableList<c_2>) {
        delegates.forEach { scopeProvider ->
            scopeProvider.addConstructors(thisDescriptor, result)
        }
    }
    
    override fun getNestedClassNames(thisDescriptor: d_2): List<Name> = ArrayList<Name>().apply {
        delegates.forEach { scopeProvider ->
            addAll(scopeProvider.getNestedClassNames(thisDescriptor))
        }
    }
}
