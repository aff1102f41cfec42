/*
 * Mutable record of one cached sound: file path, downloaded flag, download state and progress,
 * starting as an empty path, not downloaded, READY and zero.
 */
package com.LorsaNia.zongi;

public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
