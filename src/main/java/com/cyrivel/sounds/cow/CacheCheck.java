package com.cyrivel.sounds.cow;

/** A pending check of the audio cache; the soundboard only clears its reference. */
final class CacheCheck {
}
