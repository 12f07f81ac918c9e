/*
 * Implements SamWithReceiverResolver, keeping the given resolvers and a storage-manager cache from
 * class descriptors to simple types, created once per instance.
 */
package sam

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.storage.StorageManager
import kotlin.reflect.jvm.internal.impl.types.SimpleType

class SamWithReceiverProvider(
    storageManager: StorageManager,
    private val samWithReceiverResolvers: Iterable<Any>
) : SamWithReceiverResolver {

    /**
     * The value type admits null for a ClassDescriptor key.
     */
    private val cache = storageManager.createCacheWithNullableValues<ClassDescriptor, SimpleType>()
}
