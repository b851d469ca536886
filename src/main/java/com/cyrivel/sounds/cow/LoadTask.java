package com.cyrivel.sounds.cow;

/** AudioCacheLoader's load of a cache file. */
final class LoadTask extends CancellableTask {
}
