package storage

import java.util.Collections

/**
 * Makes the caches that resolvers keep their results in: thread-safe maps that also hold null
 * values (a result "none" is remembered like any other).
 */
interface StorageManager {
    fun <K : Any, V> createCache(): MutableMap<K, V> = Collections.synchronizedMap(HashMap())
}
