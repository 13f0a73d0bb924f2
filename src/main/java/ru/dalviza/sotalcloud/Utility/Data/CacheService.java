/*
 * Keeps an in-memory map from argument lists to computed results, so callers can store a value
 * under a set of source objects and look it up later with the same objects. Each entry may carry
 * an absolute expiry time in milliseconds. Expired entries are purged lazily, only when getCache
 * runs. The map is static, so every caller shares one cache until clear is called.
 */
package ru.dalviza.sotalcloud.Utility.Data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheService {
    /**
     * Cache key: equality and hashing look only at the source array, so a lookup key built with a
     * null time limit still matches a stored key that has one.
     */
    private static class Data {
        @Nullable final Long timeLimit;
        final Object[] source;

        /**
         * A non-null limit is added to the current epoch milliseconds; for example, 5000 stored at
         * time T expires once the clock passes T + 5000.
         */
        Data(@NonNull Object[] source, @Nullable Long timeLimit) {
            this.source = source;
            if (timeLimit == null)
                this.timeLimit = null;
            else
                this.timeLimit = timeLimit + new Date().getTime();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Data) {
                Data val = (Data)o;
                return java.util.Arrays.equals(source, val.source);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return java.util.Arrays.hashCode(source);
        }
    }

    private static Map<Data, Object> cacheList = new HashMap<>();

    /**
     * The expiration value must be a Long or null, because any other type fails the cast with
     * ClassCastException. When the source is already cached, HashMap keeps the existing key, so
     * the value is replaced but the earlier time limit stays.
     */
    public static void cacheData(@NonNull Object result, @Nullable Object expirationSeconds, Object... source) {
        Data key = new Data(source, (Long)expirationSeconds);
        cacheList.put(key, result);
    }

    public static void clear() {
        cacheList.clear();
    }

    @Nullable
    public static <Result>Result getCache(Object... source) {
        // Purging first ensures an expired entry is never returned.
        checkCache();
        Data key = new Data(source, null);
        //noinspection unchecked
        return (Result)cacheList.get(key);
    }

    /**
     * Expired keys are gathered first and removed afterwards, because removing from the map while
     * iterating its key set would throw ConcurrentModificationException.
     */
    private static void checkCache() {
        long currentDate = new Date().getTime();
        List<Data> toRemove = new ArrayList<>();
        for (Data item : cacheList.keySet())
            if (item.timeLimit != null && item.timeLimit < currentDate)
                toRemove.add(item);

        for (Data item : toRemove)
            cacheList.remove(item);
    }
}
