/*
 * Receives each status set through AudioCacheMap.setItemStatus, with the item's URI.
 */
package com.dranelix.LaguRadjaOffline;

public interface AudioCacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
