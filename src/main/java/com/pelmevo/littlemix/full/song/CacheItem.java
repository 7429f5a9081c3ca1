/*
 * One cache entry, kept as a mutable record whose package-private fields code in this package
 * reads and writes directly. A new item is READY and not downloaded, with progress 0 and an empty
 * path.
 */
package com.pelmevo.littlemix.full.song;

/**
 * One entry of the audio cache: the media URL, where its file is kept, whether it is downloaded,
 * its status and its download progress in percent.
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	private static final CacheItem EMPTY = new CacheItem("");

	final String url;
	String path = "";
	boolean downloaded;
	Status status = Status.READY;
	int progress;

	CacheItem(final String url) {
		this.url = url;
	}

	/**
	 * The item that stands for no entry at all.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
