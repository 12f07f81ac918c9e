/*
 * Size-bounded map kept in access order: the true flag makes each get or put move its key to the
 * end, and removeEldestEntry drops the least recently used entry once the size passes maxSize.
 */
package com.pelsavio.tmmssuite.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LastUsedMap<K,V> extends LinkedHashMap<K,V>
{

    private static final long serialVersionUID = 1231348123L;

    private int mMaxSize;

    public LastUsedMap(int maxSize)
    {
        super(maxSize, 0.75f, true);
        mMaxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
    {
        return size() > mMaxSize;
    }
}
