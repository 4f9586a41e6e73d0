package com.dranelix.LaguRadjaOffline;

/**
 * Marks the service that keeps the audio download cache. No member is called through it.
 */
public interface AudioCacheController {
}
