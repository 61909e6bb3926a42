// Stand-in for com.voightlib.service.cache.CacheManager (framework not available): named in-memory
// caches with optional lifetime and size limit, written from the webtop's callers.
package com.voightlib.service.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class CacheManager {

    private static HashMap caches = new HashMap();

    private static class Entry {
        Object value;
        long expires;
    }

    /** the cached value, or null when absent or expired (a cached null also gives null) */
    public static synchronized Object get(String cache, Object key) {
        LinkedHashMap map = (LinkedHashMap)caches.get(cache);
        Entry e = map == null ? null : (Entry)map.get(key);
        if (e == null) {
            return null;
        }
        if (e.expires != 0 && e.expires < System.currentTimeMillis()) {
            map.remove(key);
            return null;
        }
        return e.value;
    }

    public static void addObject(String cache, Object key, Object value) {
        add(cache, key, value, 0, 0, false);
    }

    /**
     * lifetimeMillis 0 = no expiry, maxEntries 0 = no limit (the oldest entries go first);
     * the flag is accepted for the callers' signature and has no effect here
     */
    public static synchronized void add(String cache, Object key, Object value, long lifetimeMillis, int maxEntries, boolean flag) {
        LinkedHashMap map = (LinkedHashMap)caches.get(cache);
        if (map == null) {
            map = new LinkedHashMap();
            caches.put(cache, map);
        }
        Entry e = new Entry();
        e.value = value;
        e.expires = lifetimeMillis > 0 ? System.currentTimeMillis() + lifetimeMillis : 0;
        map.remove(key);
        map.put(key, e);
        if (maxEntries > 0) {
            for (Iterator it = map.keySet().iterator(); map.size() > maxEntries && it.hasNext();) {
                it.next();
                it.remove();
            }
        }
    }

    public static synchronized void remove(String cache, Object key) {
        LinkedHashMap map = (LinkedHashMap)caches.get(cache);
        if (map != null) {
            map.remove(key);
        }
    }
}
