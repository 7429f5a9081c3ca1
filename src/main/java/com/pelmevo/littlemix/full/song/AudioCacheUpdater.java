/*
 * Records a finished download in a cache file. For action SET_DOWNLOADED it takes the map
 * registered for AUDIO_CACHE_FILENAME, or else reads that file into a fresh map. It then sets
 * KEY's path, flag and status and writes the whole map back. It answers with a broadcast ending in
 * SAVED or ERROR that carries every extra of the request; any other action gets no reply.
 */
package com.pelmevo.littlemix.full.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves it; answers SAVED or ERROR with the extras it got.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (!"com.example.littlemix.full.song.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.example.littlemix.full.song.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.example.littlemix.full.song.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				// The fresh map is never registered, so only the file keeps this update.
				map = new AudioCacheMap(null);
				try {
					map.read(this, filename);
				} catch (FileNotFoundException e) {
					// A cache file not written yet starts empty
				}
			}
			map.setPath(key, intent.getStringExtra("com.example.littlemix.full.song.extra.PATH"));
			map.setFlag(key, true);
			// Status is set last because setStatus notifies the map's listener, which then sees
			// the path and flag already in place.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			// Answered as ERROR
		}
		final Intent resultIntent = new Intent("com.example.littlemix.full.song.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
