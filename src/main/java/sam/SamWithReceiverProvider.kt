package sam

import kotlin.reflect.jvm.internal.impl.descriptors.d_2
import kotlin.reflect.jvm.internal.impl.types.h0_2
import storage.StorageManager

class SamWithReceiverProvider(
    storageManager: StorageManager,
    private val samWithReceiverResolvers: Iterable<Any>
) : SamWithReceiverResolver {

    /**
     * The value type admits null for a d_2 key.
     */
    private val cache = storageManager.createCache<d_2, h0_2?>()
}
