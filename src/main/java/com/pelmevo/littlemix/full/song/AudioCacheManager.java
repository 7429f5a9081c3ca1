/*
 * Operations a bound client runs on the audio cache: lookups by URL, setters for status, flag and
 * progress, and requests to queue, download or delete. Status changes reach listeners through
 * StatusListener.
 */
package com.pelmevo.littlemix.full.song;

import android.app.PendingIntent;

/**
 * The audio cache as a bound client sees it.
 */
public interface AudioCacheManager {
	interface StatusListener {
		void onStatusChanged(String file, CacheItem.Status status);
	}

	CacheItem getItem(String urlString);

	boolean hasItem(String urlString);

	boolean isCached(String urlString);

	String getFilePath(String urlString);

	void setItemStatus(String file, CacheItem.Status status);

	void setItemFlag(String file, boolean isDownloaded);

	void setItemProgress(String file, int percent);

	boolean queueDownload(String urlString);

	boolean download(String urlString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCacheItem(String urlString);
}
