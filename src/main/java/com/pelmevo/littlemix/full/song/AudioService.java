/*
 * Keeps the last playlist reported as loaded or expanded in a volatile static field, so other
 * threads see the newest one. Each notification replaces the field, so whichever came last wins.
 */
package com.pelmevo.littlemix.full.song;

// ******************************************************************************

/**
 * Stand-in for the playback service, which is not part of this audio module: it only keeps the
 * playlist that the playlist manager last told it of.
 */
public class AudioService
{

// ******************************************************************************

private static volatile Playlist playlist;

static void notifyPlaylistLoaded(Playlist loaded) {playlist = loaded;}

static void notifyPlaylistExpanded(Playlist expanded) {playlist = expanded;}

// ******************************************************************************

}; // This is the end of the AudioService class
