/*
 * Holds the player release fields read from a playlist's "player" object.
 */
package com.gartetor.player

data class Release(
    val version: String,
    val sha256: String,
    val size: Long,
    val url: String,
    val updateNow: Boolean,
)
