/*
 * Holds a playlist as an id, a name and four parallel arrays indexed by item. Loader reads this
 * form from an app-private file and writes it to a DataOutputStream. Expander appends batches of
 * items to build a longer playlist. Each helper keeps a volatile state that another thread may set
 * to CANCELLED; it is checked between steps and does not interrupt them.
 */
package com.pelmevo.littlemix.full.song;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// ******************************************************************************

/**
 * A playlist: its id, its name and four parallel lists of items.
 */
public class Playlist
{

// ******************************************************************************

final String playlistId;
final String name;
/**
 * All four arrays have the same length, and index i names the same item in each; write and load
 * rely on this.
 */
final String[] files;
final String[] titles;
final String[] descriptions;
final String[] trackTypes;

// ******************************************************************************

private Playlist(String playlistId, String name, String[] files, String[] titles,
  String[] descriptions, String[] trackTypes)
    {this.playlistId = playlistId;
     this.name = name;
     this.files = files;
     this.titles = titles;
     this.descriptions = descriptions;
     this.trackTypes = trackTypes;};

/**
 * The playlist that a Loader read.
 */
Playlist(Loader loader, Context context)
    {this(loader.playlist.playlistId, loader.playlist.name, loader.playlist.files,
       loader.playlist.titles, loader.playlist.descriptions, loader.playlist.trackTypes);};

// ******************************************************************************

/**
 * Loads a playlist from an app-private file, or saves one to a stream, in the same format: id,
 * name, item count, then file, title, description and track type of each item.
 */
static class Loader
  {enum LoaderState {LOADING, SAVING, DONE, ERROR, CANCELLED};

   /**
    * Set to CANCELLED from another thread to stop a load.
    */
   volatile LoaderState state;
   /**
    * Modification time of the file, taken when a load opens it; it stays 0 until then.
    */
   long lastModified;
   private Playlist playlist;

   Loader() {}

   Loader(Playlist playlist) {this.playlist = playlist;}

   boolean isCancelled() {return state == LoaderState.CANCELLED;}

   /**
    * Reads in write's order. A cancel between items returns early with no playlist kept. A cancel
    * after the last item keeps the playlist but leaves state CANCELLED. Any read failure, a
    * truncated file (EOFException) included, sets ERROR and is rethrown, and the stream is closed
    * in every case.
    */
   void load(Context context, String filename) throws IOException
       {state = LoaderState.LOADING;
        final DataInputStream in = new DataInputStream
          (new BufferedInputStream(context.openFileInput(filename)));
        try
          {lastModified = context.getFileStreamPath(filename).lastModified();
           final String playlistId = in.readUTF(), name = in.readUTF();
           // A negative count makes the array allocation throw NegativeArraySizeException, which
           // the IOException handler does not catch.
           final int count = in.readInt();
           final String[] files = new String[count], titles = new String[count],
             descriptions = new String[count], trackTypes = new String[count];
           for (int i = 0; i < count; i++)
             {if (isCancelled()) {return;};
              files[i] = in.readUTF();
              titles[i] = in.readUTF();
              descriptions[i] = in.readUTF();
              trackTypes[i] = in.readUTF();};
           this.playlist = new Playlist(playlistId, name, files, titles, descriptions,
             trackTypes);
           if (!isCancelled()) {state = LoaderState.DONE;};}
        catch (IOException e)
          {state = LoaderState.ERROR;
           throw e;}
        finally
          {in.close();};};

   /**
    * Writes to the caller's stream without flushing or closing it, and needs a Loader that was
    * given a playlist.
    */
   void write(DataOutputStream out) throws IOException
       {out.writeUTF(playlist.playlistId);
        out.writeUTF(playlist.name);
        out.writeInt(playlist.files.length);
        for (int i = 0; i < playlist.files.length; i++)
          {out.writeUTF(playlist.files[i]);
           out.writeUTF(playlist.titles[i]);
           out.writeUTF(playlist.descriptions[i]);
           out.writeUTF(playlist.trackTypes[i]);};};};

// ******************************************************************************

/**
 * Builds a playlist from the items it is given, followed by the items added with withItems.
 */
static class Expander
  {enum ExpanderState {READY, EXPANDING, DONE, CANCELLED};

   volatile ExpanderState state = ExpanderState.READY;
   String[] files = new String[0];
   String[] titles = new String[0];
   String[] descriptions = new String[0];
   String[] trackTypes = new String[0];
   private final String playlistId;
   private final String name;

   Expander(String playlistId, String name)
       {this.playlistId = playlistId;
        this.name = name;};

   void cancel() {state = ExpanderState.CANCELLED;}

   boolean isCancelled() {return state == ExpanderState.CANCELLED;}

   /**
    * Each call copies all existing items and the new batch into new arrays, with the earlier items
    * first. For example, adding 2 items and then 3 gives length-5 arrays. Adding n items one at a
    * time costs about n²/2 element copies. When already cancelled nothing is added; a cancel
    * during the copy keeps the items but leaves state CANCELLED.
    */
   Expander withItems(String[] files, String[] titles, String[] descriptions,
     String[] trackTypes)
       {if (!isCancelled())
          {state = ExpanderState.EXPANDING;
           this.files = concat(this.files, files);
           this.titles = concat(this.titles, titles);
           this.descriptions = concat(this.descriptions, descriptions);
           this.trackTypes = concat(this.trackTypes, trackTypes);
           if (!isCancelled()) {state = ExpanderState.DONE;};};
        return this;};

   /**
    * The built playlist shares the current arrays. A later withItems replaces the expander's
    * arrays rather than changing them, so an earlier build is unaffected.
    */
   Playlist build()
       {return new Playlist(playlistId, name, files, titles, descriptions, trackTypes);};

   private static String[] concat(String[] first, String[] second)
       {final String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;};};

// ******************************************************************************

}; // This is the end of the Playlist class
