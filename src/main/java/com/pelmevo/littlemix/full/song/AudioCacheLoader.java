/*
 * Loads one cache file in the background. It reads the file into a fresh AudioCacheMap, registers
 * that map with AudioCacheService under the same file name, and sends a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. The reply carries FILENAME and echoes the
 * request's MERGE_AND_DELETE flag, false when absent, so the receiver decides what to do with the
 * loaded map.
 */
package com.pelmevo.littlemix.full.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService and answers
 * LOADED, FILE_NOT_FOUND or ERROR, handing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.example.littlemix.full.song.extra.FILENAME");
		String result = "LOADED";
		// FileNotFoundException is caught ahead of its superclass IOException so that a missing
		// file is told apart from other read failures.
		try {
			// The map is registered only if read returns without throwing, so on either failure
			// the earlier registration for this name is left as it was.
			final AudioCacheMap map = new AudioCacheMap(null);
			map.read(this, filename);
			AudioCacheService.putCacheMap(filename, map);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		final Intent resultIntent = new Intent("com.example.littlemix.full.song.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.littlemix.full.song.extra.FILENAME", filename);
		resultIntent.putExtra("com.example.littlemix.full.song.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.littlemix.full.song.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
