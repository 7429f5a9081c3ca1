/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file with an optional
 * age check, expanding the current playlist with items from string-array resources, and saving a
 * playlist to app-private storage. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can poll progress through readStatus and the is*
 * helpers without binding. Results go out as local broadcasts carrying the filename, the playlist
 * id or the status name. The loaded or expanded playlist lives in a static field, and EXPAND and
 * SAVE act on whatever it holds, so a LOAD or setCurrentPlaylist must come first. CANCEL is
 * handled on the main thread in onStartCommand, which sets flags the worker checks after its long
 * steps.
 */
package com.pelmevo.littlemix.full.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// ******************************************************************************

public class Audio498484_PlaylistManager extends IntentService
{

// ******************************************************************************

// Action, broadcast, extra and preference names
private static final String SPREFS_FILENAME = "com.example.littlemix.full.song.Audio498484.PlaylistManager";
/**
 * Every action and broadcast name is the preferences file name plus a dot plus a suffix, e.g.
 * SPREFS_FILENAME + ".action.LOAD", so receivers must register these exact strings.
 */
public static String getPrefix() {return SPREFS_FILENAME + ".";}
private static String getLoadAction() {return getPrefix() + "action.LOAD";}
private static String getExpandAction() {return getPrefix() + "action.EXPAND";}
private static String getSaveAction() {return getPrefix() + "action.SAVE";}
private static String getCancelAction() {return getPrefix() + "action.CANCEL";}
private static String getPlaylistLoadedBroadcast() {return getPrefix() + "broadcast.PLAYLIST_LOADED";}
private static String getPlaylistNotLoadedBroadcast() {return getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";}
private static String getPlaylistExpandedBroadcast() {return getPrefix() + "broadcast.PLAYLIST_EXPANDED";}
private static String getPlaylistSavedBroadcast() {return getPrefix() + "broadcast.PLAYLIST_SAVED";}
private static String getErrorBroadcast() {return getPrefix() + "broadcast.ERROR";}

// Extras use a prefix without the "Audio498484" part
private static String getPlaylistIdExtra() {return "com.example.littlemix.full.song.PlaylistManager.extra.PLAYLIST_ID";}
private static String getFilenameExtra() {return "com.example.littlemix.full.song.PlaylistManager.extra.FILENAME";}
private static String getFilesResIdExtra() {return "com.example.littlemix.full.song.PlaylistManager.extra.FILES_RES_ID";}
private static String getTitlesResIdExtra() {return "com.example.littlemix.full.song.PlaylistManager.extra.TITLES_RES_ID";}
private static String getDescriptionsResIdExtra() {return "com.example.littlemix.full.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";}
private static String getTrackTypesResIdExtra() {return "com.example.littlemix.full.song.PlaylistManager.extra.TRACK_TYPES_RES_ID";}
private static String getSaveAfterExpandingExtra() {return "com.example.littlemix.full.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";}
/**
 * Carries PlaylistStatus.name() rather than an ordinal, so a receiver can turn it back into the
 * enum with valueOf.
 */
private static String getStatusExtra() {return "com.example.littlemix.full.song.PlaylistManager.extra.STATUS";}
/**
 * When this extra is absent, onHandleIntent uses one day; zero or a negative value turns the age
 * check in loadPlaylist off.
 */
private static String getMaxAgeMillisecsExtra() {return "com.example.littlemix.full.song.PlaylistManager.extra.MAX_AGE_MILLISECS";}

/**
 * Key inside the SPREFS_FILENAME preferences; readStatus and setStatus must use the same key for
 * polling to work.
 */
private static String getStatusPref() {return "STATUS";}

// ******************************************************************************

static Intent createLoadIntent(Context context, String filename)
    {final Intent intent = new Intent(getLoadAction(), null, context, Audio498484_PlaylistManager.class);
     intent.putExtra(getFilenameExtra(), filename);
     // Sending 0 skips the age check; without this extra the one-day default in onHandleIntent
     // would apply and an older file would come back STALE.
     intent.putExtra(getMaxAgeMillisecsExtra(), 0L);
     return intent;};

// ******************************************************************************

// Private state of this worker thread

private volatile Playlist.Loader loader;
/**
 * Kept in a field so onStartCommand and onDestroy can cancel an expansion that is running on the
 * worker thread.
 */
private volatile Playlist.Expander expander;
/**
 * Written on the main thread and read on the worker, hence volatile; nothing here clears it, so it
 * lasts for the rest of this service instance.
 */
private volatile boolean cancelled;
/**
 * Mirrors the last value passed to setStatus; sendError and the not-loaded broadcast report it,
 * and onDestroy checks it.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Static, so the playlist outlives the service instance that loaded it; each new IntentService
 * instance still finds it for EXPAND and SAVE within the same process.
 */
private static Playlist currentPlaylist;

/**
 * Local broadcasts are delivered only inside this app process; the manager is obtained in
 * onCreate, which runs before any onHandleIntent.
 */
private android.support.v4.content.LocalBroadcastManager broadcastManager;

// ******************************************************************************

// State accessors

// readStatus

static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {PlaylistStatus status = PlaylistStatus.UNKNOWN;
     // Works from any context, even when the service is not running, because the status is
     // persisted. A missing key gives UNKNOWN, while a stored string that is not an enum name
     // makes valueOf throw IllegalArgumentException.
     final SharedPreferences settings = contextWrapper.getSharedPreferences
       (SPREFS_FILENAME, Context.MODE_PRIVATE);
     if (settings != null && settings.contains(getStatusPref()))
       {status = PlaylistStatus.valueOf(settings.getString(getStatusPref(),
            PlaylistStatus.UNKNOWN.name()));};
     return status;};

// getCurrentPlaylist / setCurrentPlaylist

static Playlist getCurrentPlaylist() {return currentPlaylist;}
/**
 * Lets callers supply the playlist that EXPAND and SAVE will use without going through LOAD.
 */
static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

// is[Expanding|Loading|Saving]

static boolean isExpanding(ContextWrapper context)
    {return readStatus(context) == PlaylistStatus.EXPANDING;}

/**
 * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end in a save
 * when SAVE_AFTER_EXPANDING is set.
 */
static boolean isLoading(ContextWrapper contextWrapper)
    {final PlaylistStatus status = readStatus(contextWrapper);
     return status == PlaylistStatus.LOADING
       || status == PlaylistStatus.EXPANDING;}

static boolean isSaving(ContextWrapper contextWrapper)
    {final PlaylistStatus status = readStatus(contextWrapper);
     return status == PlaylistStatus.SAVING
       || status == PlaylistStatus.EXPANDING;}

// ******************************************************************************

public Audio498484_PlaylistManager() {super(Audio498484_PlaylistManager.class.getSimpleName());}

// ******************************************************************************

// Override IntentService methods

// onCreate

@Override
 public void onCreate()
    {super.onCreate();
     broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);};

// ******************************************************************************

// onDestroy

@Override
 public void onDestroy()
    // Try not to leave the playlist loader in the middle of something
    {if (status != PlaylistStatus.SAVING)
       {// If saving, no sauce.
        // Only a loader that is mid-load or mid-save is marked CANCELLED; a loader already in DONE
        // or ERROR keeps its final state.
        if (this.loader != null)
          {// Tell the loader that we're done.
           if (this.loader.state == Playlist.Loader.LoaderState.LOADING
             || this.loader.state == Playlist.Loader.LoaderState.SAVING)
             {this.loader.state = Playlist.Loader.LoaderState.CANCELLED;};};};
     // The expander is cancelled whatever the status, but only while it is still READY or
     // EXPANDING.
     if (this.expander != null)
       {if (this.expander.state == Playlist.Expander.ExpanderState.READY
         || this.expander.state == Playlist.Expander.ExpanderState.EXPANDING)
          {this.expander.cancel();};};
     super.onDestroy();};

// ******************************************************************************

// OnStartCommand

@Override
 public int onStartCommand(Intent intent, int flags, int startId)
    {if (intent != null)
       {final String action = intent.getAction();
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is busy. The intent is still passed to super, and it later
        // reaches onHandleIntent, where no branch matches it.
        if (getCancelAction().equals(action))
          {this.cancelled = true;
           if (this.loader != null)
             {this.loader.state = Playlist.Loader.LoaderState.CANCELLED;};
           if (this.expander != null)
             {this.expander.cancel();};
           // stopSelf asks the service to stop, which leads to onDestroy and its own cancellation
           // checks.
           this.stopSelf();};};
     return super.onStartCommand(intent, flags, startId);};

// ******************************************************************************

// onHandleIntent - the handler

@Override
 protected void onHandleIntent(Intent intent)
    {if (intent == null) {return;};
     // Only LOAD, EXPAND and SAVE do anything; any other action falls through every branch.
     final String action = intent.getAction();

     // Load the playlist
     if (getLoadAction().equals(action))
       {setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;
        final String filename = intent.getStringExtra(getFilenameExtra());
        final long maxAgeMillisecs = intent.getLongExtra(
          getMaxAgeMillisecsExtra(), android.text.format.DateUtils.DAY_IN_MILLIS);
        // No filename, no sauce.
        if (filename == null || "".equals(filename))
          {setStatus(PlaylistStatus.ERROR_LOADING);
           sendError(filename, null);}
        // Load it
        else
          {playlist = loadPlaylist(filename, maxAgeMillisecs);
           // We could have been cancelled while the loader was loading
           // or the expander was expanding
           if (this.cancelled || (this.loader != null && this.loader.isCancelled())
             || (this.expander != null && this.expander.isCancelled()))
             {setStatus(PlaylistStatus.CANCELLED_LOADING);
              sendError(filename, null);}
           // It loaded.  We're ok.
           else if (playlist != null)
             {// Now send result
              final Intent resultIntent = new Intent();
              resultIntent.setAction(getPlaylistLoadedBroadcast());
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast, so a receiver that calls
              // getCurrentPlaylist sees the new playlist; the status stays FRESH as set by
              // loadPlaylist.
              Audio498484_PlaylistManager.currentPlaylist = playlist;
              resultIntent.putExtra(getFilenameExtra(), filename);
              resultIntent.putExtra(getPlaylistIdExtra(), playlist.playlistId);
              broadcastManager.sendBroadcast(resultIntent);}
           // Didn't load.  Send error
           else
             {final Intent resultIntent = new Intent();
                  resultIntent.setAction(getPlaylistNotLoadedBroadcast());
                  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  resultIntent.putExtra(getStatusExtra(), status.name());
                  resultIntent.putExtra(getFilenameExtra(), filename);
                  broadcastManager.sendBroadcast(resultIntent);};};}
    
     // EXPAND
     else if (getExpandAction().equals(action))
       {setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the source
        // partway through the expansion.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
          {final String sourcePlaylistId = sourcePlaylist.playlistId;
           // Missing ids default to 0; each one must name a real string-array resource, or
           // getStringArray throws Resources.NotFoundException.
           final int filesResId = intent.getIntExtra(getFilesResIdExtra(), 0),
             titlesResId = intent.getIntExtra(getTitlesResIdExtra(), 0),
             descriptionsResId = intent.getIntExtra(getDescriptionsResIdExtra(), 0),
             trackTypesResId = intent.getIntExtra(getTrackTypesResIdExtra(), 0);
           final String filename = intent.getStringExtra(getFilenameExtra());
           // A null filename passes this test, but savePlaylist then rejects it, so that path ends
           // in ERROR_SAVING with an error broadcast.
           final boolean saveAfterExpanding = !("".equals(filename))
             && intent.getBooleanExtra(getSaveAfterExpandingExtra(), false);
           Playlist expandedPlaylist = null;
           // Will the thread be allowed to run?
           if (this.cancelled)
             {setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              sendError(null, sourcePlaylist.playlistId);}
           // Will it run all the way through?
           // Load all the data into an Expander
           else
             {// Add all existing items.
              final Resources resources = this.getResources();
              if (resources != null)
                {this.expander = new Playlist.Expander(sourcePlaylist.playlistId,
                   sourcePlaylist.name);
                 if (this.expander != null)
                   {// Load all the data
                    final String[] files = resources.getStringArray(filesResId),
                      titles = resources.getStringArray(titlesResId),
                      descriptions = resources.getStringArray(descriptionsResId),
                      trackTypes = resources.getStringArray(trackTypesResId);
                    // The expander takes the source playlist's four lists before withItems
                    // receives the resource arrays, so the result is built from both sets of
                    // items.
                    this.expander.files = sourcePlaylist.files;
                    this.expander.descriptions = sourcePlaylist.descriptions;
                    this.expander.titles = sourcePlaylist.titles;
                    this.expander.trackTypes = sourcePlaylist.trackTypes;
                    expandedPlaylist = this.expander
                      .withItems(files, titles, descriptions, trackTypes)
                      .build();};};};             // Done

           // Did it get cancelled when we were nice and busy?
           if (this.expander != null && this.expander.isCancelled())
             {setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              sendError(null, sourcePlaylistId);}

           // Does it have a playlist?
           else if (expandedPlaylist != null)
             {setStatus(PlaylistStatus.EXPANDED);
              // Update the AudioService(s)
              AudioService.notifyPlaylistExpanded(sourcePlaylist);

              // Now send result
              final Intent resultIntent = new Intent();
              resultIntent.setAction(getPlaylistExpandedBroadcast());
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audio498484_PlaylistManager.currentPlaylist = expandedPlaylist;
              resultIntent.putExtra(getPlaylistIdExtra(),
                expandedPlaylist.playlistId);
              broadcastManager.sendBroadcast(resultIntent);

              // If autosave, save
              if (saveAfterExpanding)
                {savePlaylist(expandedPlaylist, filename);}}

           else if (!this.cancelled)
             {// Didn't get expanded.  Send error.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              sendError(null, sourcePlaylistId);}}

        // No current playlist; barf
        else
          {setStatus(PlaylistStatus.ERROR_EXPANDING);
           sendError(null, null);}}

     // SAVE
     else if (getSaveAction().equals(action))
       {setStatus(PlaylistStatus.SAVING);
        // Uses the static playlist; a null playlist or a missing or empty filename leads to
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(getFilenameExtra()));}};

// ******************************************************************************

// sendError

private void sendError(String filename, String playlistId)
    {final Intent myIntent = new Intent();
     myIntent.setAction(getErrorBroadcast());
     myIntent.addCategory(Intent.CATEGORY_DEFAULT);
     // The status is always included; filename and playlist id are added only when they are
     // non-null.
     myIntent.putExtra(getStatusExtra(), status.name());
     if (filename != null) {myIntent.putExtra(getFilenameExtra(), filename);}
     if (playlistId != null) {myIntent.putExtra(getPlaylistIdExtra(), playlistId);}
     this.broadcastManager.sendBroadcast(myIntent);}

// ******************************************************************************

// loadPlaylist

private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {final long requestTime = System.currentTimeMillis();
     Playlist playlist = null;
     // Use a playlist loader
     this.loader = new Playlist.Loader();
     // Got one.  Play it safe.
     if (this.loader != null)
       {try
          {// Load the playlist
           // FileNotFoundException is an IOException subclass, so it must be caught first to
           // report NOT_FOUND instead of ERROR_LOADING.
           this.loader.load(this, filename);
           // Don't bother checking age if we've been cancelled!
           if (!this.loader.isCancelled()
             && this.loader.state != Playlist.Loader.LoaderState.ERROR)
             {final long loadDate = loader.lastModified;
              // If too old, don't get playlist.
              // Don't enforce max age if max age is zero
              if (maxAgeMillisecs > 0)
                {final long playlistAgeMillisecs = requestTime - loadDate;
                 if (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)
                   {setStatus(PlaylistStatus.STALE);
                    return null;};};
              // Good playlist, go ahead.
              playlist = new Playlist(this.loader, this);
              setStatus(PlaylistStatus.FRESH);
              // Let AudioService know
              AudioService.notifyPlaylistLoaded(playlist);};}
        catch (FileNotFoundException x)
          {setStatus(PlaylistStatus.NOT_FOUND);}
        catch (IOException io)
          {io.printStackTrace();
           setStatus(PlaylistStatus.ERROR_LOADING);}}
     return playlist;};

// ******************************************************************************

// savePlaylist

private void savePlaylist(Playlist playlist, String filename)
    {boolean saved = false;
     // A null playlist or a blank filename skips writing entirely and falls through to the error
     // broadcast below.
     if (playlist != null && filename != null && !"".equals(filename))
       {setStatus(PlaylistStatus.SAVING);
        // Save the playlist.
        this.loader = new Playlist.Loader(playlist);
        if (this.loader != null)
          {try
             {// Set the loader to be saving
              this.loader.state = Playlist.Loader.LoaderState.SAVING;
              // Save the playlist
              DataOutputStream s = null;
              try
                {s = new DataOutputStream
                   (new BufferedOutputStream(this.openFileOutput
                     (filename, MODE_PRIVATE)));
                 this.loader.write(s);
                 // Set the Loader to be complete
                 this.loader.state = Playlist.Loader.LoaderState.DONE;}
               // Set the Loader to be Error
               catch (IOException e)
                 {this.loader.state = Playlist.Loader.LoaderState.ERROR;
                  throw e;}
               finally
                 {if (s != null)
                    {try {s.flush();}
                     catch(IOException e) {throw e;}
                     finally {s.close();};};}
             // Reached only when the write, the flush and the close all succeeded.
             setStatus(PlaylistStatus.SAVED);
             saved = true;
             // Send the Playlist Saved event
             final Intent intent = new Intent();
             intent.setAction(getPlaylistSavedBroadcast());
             intent.addCategory(Intent.CATEGORY_DEFAULT);
             intent.putExtra(getFilenameExtra(), filename);
             this.broadcastManager.sendBroadcast(intent);}
           catch (IOException e)
             {e.printStackTrace();};};};
           // Send an error
     if (!saved) {setStatus(PlaylistStatus.ERROR_SAVING);
                  sendError(filename, null);};
};

// ******************************************************************************

// setStatus

private void setStatus(PlaylistStatus status)
   {this.status = status;
    final SharedPreferences settings = this.getSharedPreferences
      (SPREFS_FILENAME, Context.MODE_PRIVATE);
    if (settings != null)
      {final SharedPreferences.Editor editor = settings.edit();
       if (editor != null)
         {// Store the status in our prefs
          editor.putString(getStatusPref(), status.name());
          editor.commit();};};};

// ******************************************************************************

}; // This is the end of the PlaylistManager class

// ******************************************************************************
