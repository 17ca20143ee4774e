package com.gardedex.ncsmusic2018;

/**
 * Marks a class that follows cache status changes. It declares nothing: AudioCacheService
 * implements it, and the screens use it only as the type of a field.
 */
public interface CacheStatusListener {
}
