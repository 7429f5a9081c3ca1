/*
 * Robolectric tests for the Audio498484_PlaylistManager intent service, driving it through its
 * actions and checking its answers. Each test sends the service an intent, runs it on the test
 * thread, then drains the main looper so the local broadcasts it posts reach the receiver
 * registered in setUp. The service keeps a static current playlist and a status in shared
 * preferences, both of which outlive a single test. setUp therefore resets the playlist, and
 * tearDown removes the receiver.
 */
package com.pelmevo.littlemix.full.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix for every extra key the service reads or writes, such as STATUS, FILENAME and
	 * PLAYLIST_ID.
	 */
	private static final String EXTRA = "com.example.littlemix.full.song.PlaylistManager.extra.";

	private Application app;
	/**
	 * Filled by the receiver below on the main looper and emptied by results(), so each check sees
	 * only the broadcasts sent since the previous one.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		final IntentFilter filter = new IntentFilter();
		// Registers the five broadcast actions the service can send, each built as the service's
		// prefix plus "broadcast." and a name.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(Audio498484_PlaylistManager.getPrefix() + "broadcast." + name);
		}
		// Adds the default category so that broadcasts carrying it still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The current playlist is static and would otherwise leak from an earlier test into this
		// one.
		Audio498484_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives the test: leave no receiver behind.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private static Intent action(String name) {
		// Explicit intent: the action name and the service class are both set, so only this
		// service handles it.
		return new Intent(Audio498484_PlaylistManager.getPrefix() + "action." + name, null, RuntimeEnvironment.getApplication(), Audio498484_PlaylistManager.class);
	}

	/** Android's part: the service resolved from the manifest, created and handed the intent. */
	private void handle(Intent intent) {
		// Fails early if the manifest lacks the service or its action, which buildIntentService
		// alone would not reveal.
		assertNotNull(app.getPackageManager().resolveService(intent, 0));
		Robolectric.buildIntentService(Audio498484_PlaylistManager.class, intent).create().handleIntent();
		// The service's local broadcasts are only posted during handleIntent; idling the main
		// looper delivers them to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts received so far, as short names with the STATUS extra where there is one. */
	private List<String> results() {
		final List<String> results = new ArrayList<>();
		for (Intent intent : received) {
			final String status = intent.getStringExtra(EXTRA + "STATUS");
			// For example, action "...broadcast.ERROR" with STATUS "CANCELLED_LOADING" becomes
			// "ERROR CANCELLED_LOADING".
			results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		received.clear();
		return results;
	}

	private static Playlist playlist() {
		// One-item playlist with id "pl1" and name "Mix", giving each test a known starting point.
		return new Playlist.Expander("pl1", "Mix").withItems(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
	}

	@Test
	public void savedPlaylistLoadsBack() {
		Audio498484_PlaylistManager.setCurrentPlaylist(playlist());
		handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), results());
		// Saving leaves SAVED in preferences, while the later load resets it to FRESH.
		assertEquals(PlaylistStatus.SAVED, Audio498484_PlaylistManager.readStatus(app));

		Audio498484_PlaylistManager.setCurrentPlaylist(null);
		handle(Audio498484_PlaylistManager.createLoadIntent(app, "saved.playlist"));
		// Read before results(), because results() clears the received list.
		assertEquals("pl1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), results());
		final Playlist loaded = Audio498484_PlaylistManager.getCurrentPlaylist();
		assertEquals("Mix", loaded.name);
		assertArrayEquals(new String[] {"a.mp3"}, loaded.files);
		assertArrayEquals(new String[] {"A"}, loaded.titles);
		assertArrayEquals(new String[] {"first"}, loaded.descriptions);
		assertArrayEquals(new String[] {"audio"}, loaded.trackTypes);
		assertEquals(PlaylistStatus.FRESH, Audio498484_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandAddsResourceItemsAndSaves() {
		Audio498484_PlaylistManager.setCurrentPlaylist(playlist());
		// The four resource arrays supply two more tracks, which are appended after the existing
		// item. SAVE_AFTER_EXPANDING makes the service also write "expanded.playlist", so two
		// broadcasts arrive.
		handle(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "FILENAME", "expanded.playlist").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results());
		final String[] files = {"a.mp3", "track1.mp3", "track2.mp3"};
		assertArrayEquals(files, Audio498484_PlaylistManager.getCurrentPlaylist().files);
		assertArrayEquals(new String[] {"A", "Track 1", "Track 2"}, Audio498484_PlaylistManager.getCurrentPlaylist().titles);

		handle(Audio498484_PlaylistManager.createLoadIntent(app, "expanded.playlist"));
		assertArrayEquals(files, Audio498484_PlaylistManager.getCurrentPlaylist().files);
	}

	@Test
	public void cancelEndsQueuedLoadAndExpand() {
		Audio498484_PlaylistManager.setCurrentPlaylist(playlist());
		handle(action("SAVE").putExtra(EXTRA + "FILENAME", "cancel.playlist"));
		results();

		IntentServiceController<Audio498484_PlaylistManager> controller = Robolectric.buildIntentService(Audio498484_PlaylistManager.class, Audio498484_PlaylistManager.createLoadIntent(app, "cancel.playlist")).create();
		// The CANCEL action reaches the service while the LOAD is still queued, so the load ends
		// with a cancelled error instead of loading. The start ids 1 and 2 only need to be
		// distinct.
		controller.get().onStartCommand(action("CANCEL"), 0, 1);
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), results());

		// An expand without resource extras is cancelled the same way, and its status is kept in
		// preferences.
		controller = Robolectric.buildIntentService(Audio498484_PlaylistManager.class, action("EXPAND")).create();
		controller.get().onStartCommand(action("CANCEL"), 0, 2);
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), results());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio498484_PlaylistManager.readStatus(app));
	}

	@Test
	public void statusReadsFollowThePreferences() {
		assertEquals(PlaylistStatus.UNKNOWN, Audio498484_PlaylistManager.readStatus(app));
		// Each row gives a stored status followed by the expected isLoading, isExpanding and
		// isSaving results. EXPANDING reports all three as true, while SAVED reports none.
		final String[][] cases = {{"LOADING", "true", "false", "false"}, {"EXPANDING", "true", "true", "true"}, {"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
		for (String[] row : cases) {
			// commit writes synchronously, so readStatus sees the value at once.
			app.getSharedPreferences("com.example.littlemix.full.song.Audio498484.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", row[0]).commit();
			assertEquals(PlaylistStatus.valueOf(row[0]), Audio498484_PlaylistManager.readStatus(app));
			assertEquals(row[0], Boolean.parseBoolean(row[1]), Audio498484_PlaylistManager.isLoading(app));
			assertEquals(row[0], Boolean.parseBoolean(row[2]), Audio498484_PlaylistManager.isExpanding(app));
			assertEquals(row[0], Boolean.parseBoolean(row[3]), Audio498484_PlaylistManager.isSaving(app));
		}
	}

	@Test
	public void loadReportsEmptyNameMissingAndStaleFiles() {
		// An empty file name is reported as an error, not as a missing file.
		handle(Audio498484_PlaylistManager.createLoadIntent(app, ""));
		assertEquals(Arrays.asList("ERROR ERROR_LOADING"), results());

		handle(Audio498484_PlaylistManager.createLoadIntent(app, "missing.playlist"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), results());
		assertNull(Audio498484_PlaylistManager.getCurrentPlaylist());

		Audio498484_PlaylistManager.setCurrentPlaylist(playlist());
		handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
		results();
		final File file = app.getFileStreamPath("old.playlist");
		final Intent load = Audio498484_PlaylistManager.createLoadIntent(app, "old.playlist");
		// Without MAX_AGE_MILLISECS the service applies its own age limit. The two checks below
		// show that this limit falls between one hour and two days.
		load.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
		// 2*24*3600 is an int (172800), and the long 1000L turns the product into 172,800,000 ms
		// without overflow. The assertion guards against a file system that refuses the timestamp.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
		handle(load);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), results());

		assertTrue(file.setLastModified(System.currentTimeMillis() - 3600 * 1000L));
		handle(load);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), results());
	}

	@Test
	public void expandAndSaveNeedACurrentPlaylist() {
		// setUp cleared the current playlist, so there is nothing to expand or save. No file may
		// be written in that case.
		handle(action("EXPAND"));
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), results());
		handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), results());
		assertFalse(app.getFileStreamPath("none.playlist").exists());
	}
}
