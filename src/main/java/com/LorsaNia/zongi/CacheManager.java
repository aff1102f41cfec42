/*
 * Lets a cache owner take one listener that hears each change to a key's cache state.
 */
package com.LorsaNia.zongi;

public interface CacheManager {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState newState);
    }

    void setStatusListener(StatusListener listener);
}
