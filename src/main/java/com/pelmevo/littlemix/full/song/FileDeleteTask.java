/*
 * Runs one File.delete on AsyncTask's background executor and passes its boolean outcome to the
 * callback on the main thread. Only the first path given is used, and a missing file or a failed
 * delete gives false.
 */
package com.pelmevo.littlemix.full.song;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and reports whether it
 * did on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		this.callback.onResult(success);
	}
}
