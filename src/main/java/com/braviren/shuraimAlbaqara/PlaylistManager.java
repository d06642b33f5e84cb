/*
 * Loads, expands and saves the app's playlist, reporting through local broadcasts and a status
 * stored in SharedPreferences. LOAD reads a file through PlaylistFile, checks its age, passes the
 * playlist to AudioService and keeps it in lastPlaylist. EXPAND rebuilds lastPlaylist's tracks
 * from four string-array resources with PlaylistExpander and may then save; SAVE writes
 * lastPlaylist to a file. CANCEL marks the current PlaylistFile and PlaylistExpander cancelled and
 * stops the service, and the worker turns that into a CANCELLED_ status and an error broadcast.
 */
package com.braviren.shuraimAlbaqara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.braviren.shuraimAlbaqara.Playlist.PlaylistExpander;
import com.braviren.shuraimAlbaqara.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL
 * takes effect in onStartCommand on the main thread, so it can interrupt work already in progress.
 * Each status change is also stored in SharedPreferences, so other components can query it through
 * readStatus.
 */
public class PlaylistManager extends IntentService {
   /**
    * Each action name is getActionPrefix plus "action." and a name; broadcast actions use the same
    * prefix plus "broadcast.".
    */
   static final String ACTION_LOAD = "com.examplepub.shuraimAlbaqara.Audioplayer_1607176650_77bf1e3df7.PlaylistManager.action.LOAD";
   static final String ACTION_EXPAND = "com.examplepub.shuraimAlbaqara.Audioplayer_1607176650_77bf1e3df7.PlaylistManager.action.EXPAND";
   static final String ACTION_SAVE = "com.examplepub.shuraimAlbaqara.Audioplayer_1607176650_77bf1e3df7.PlaylistManager.action.SAVE";
   static final String ACTION_CANCEL = "com.examplepub.shuraimAlbaqara.Audioplayer_1607176650_77bf1e3df7.PlaylistManager.action.CANCEL";
   /**
    * Extra keys shared by requests and broadcasts; EXTRA_STATUS holds a PlaylistStatus name.
    */
   static final String EXTRA_FILENAME = "com.examplepub.shuraimAlbaqara.PlaylistManager.extra.FILENAME";
   static final String EXTRA_MAX_AGE_MILLISECS = "com.examplepub.shuraimAlbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS";
   static final String EXTRA_STATUS = "com.examplepub.shuraimAlbaqara.PlaylistManager.extra.STATUS";
   static final String EXTRA_PLAYLIST_ID = "com.examplepub.shuraimAlbaqara.PlaylistManager.extra.PLAYLIST_ID";
   static final String EXTRA_FILES_RES_ID = "com.examplepub.shuraimAlbaqara.PlaylistManager.extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = "com.examplepub.shuraimAlbaqara.PlaylistManager.extra.TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID = "com.examplepub.shuraimAlbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = "com.examplepub.shuraimAlbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   static final String EXTRA_SAVE_AFTER_EXPANDING = "com.examplepub.shuraimAlbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * The volatile fields are written by the worker thread and read by onStartCommand and onDestroy
    * on the main thread.
    */
   private volatile PlaylistFile playlistFile;
   /**
    * The expander of the current or most recent EXPAND; it is kept after it finishes, so onDestroy
    * and later cancellation checks still see it.
    */
   private volatile PlaylistExpander expander;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * In-memory copy of the last status set by setStatus; broadcastError and PLAYLIST_NOT_LOADED
    * read EXTRA_STATUS from it.
    */
   private volatile PlaylistStatus status;
   /**
    * Set only by CANCEL and never cleared; the LOAD and EXPAND branches check it.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it outlives this service instance. EXPAND and SAVE both work on whatever the last
    * load or expand left here.
    */
   private static Playlist lastPlaylist;

   public PlaylistManager() {
      super("PlaylistManager");
      // UNKNOWN is not written to preferences, so readStatus keeps returning whatever an earlier
      // instance stored until setStatus runs.
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Intent createLoadIntent(Context ctx, String filename) {
      // An explicit intent: the class names the component, and the action selects the branch in
      // onHandleIntent.
      Intent serviceIntent = new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class);
      serviceIntent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check in loadPlaylist. When the extra is absent,
      // onHandleIntent uses a default of one day.
      serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return serviceIntent;
   }

   /**
    * Returns null on a stale, missing, failed, cancelled or unreadable file, setting the matching
    * status where one applies. A FAILED or cancelled file leaves the status unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      // A fresh PlaylistFile for each load, published through the volatile field before loading,
      // so a CANCEL arriving meanwhile marks this load.
      this.playlistFile = new PlaylistFile();
      try {
         // Taken before load() so the time spent reading does not count toward the age.
         long now = System.currentTimeMillis();
         this.playlistFile.load(this, filename);
         if(!this.playlistFile.isCancelled() && this.playlistFile.state != PlaylistFile.FileState.FAILED) {
            long age = now - this.playlistFile.timestamp;
            // A timestamp in the future (negative age) also counts as stale. Example: with a
            // max age of 86400000 and a file written 25 hours ago, the age is 90000000, so the
            // result is STALE.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return playlist;
            }

            playlist = new Playlist(this.playlistFile, this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before the caller broadcasts PLAYLIST_LOADED; the
            // caller sets lastPlaylist, not this method.
            AudioService.onPlaylistLoaded(playlist);
         }
      } catch (FileNotFoundException e) {
         this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
   }

   /**
    * Reads the status last stored by any instance; any ContextWrapper, such as an Activity,
    * reaches the same preferences.
    */
   static PlaylistStatus readStatus(ContextWrapper ctx) {
      PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
      // The preference file name and the "STATUS" key must match the ones in saveStatus.
      SharedPreferences prefs = ctx.getSharedPreferences("com.examplepub.shuraimAlbaqara.Audioplayer_1607176650_77bf1e3df7.PlaylistManager", Context.MODE_PRIVATE);
      // Until a status has ever been stored, the result is UNKNOWN.
      if(prefs != null && prefs.contains("STATUS")) {
         String statusVal = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
         // name.
         statusValue = PlaylistStatus.valueOf(statusVal);
      }

      return statusValue;
   }

   /**
    * Public, so receivers can build the broadcast actions, for example the prefix followed by
    * "broadcast.PLAYLIST_LOADED".
    */
   public static String getActionPrefix() {
      return "com.examplepub.shuraimAlbaqara.Audioplayer_1607176650_77bf1e3df7.PlaylistManager.";
   }

   /**
    * Lets other code supply the playlist that a later EXPAND or SAVE works on.
    */
   static void setLastPlaylist(Playlist playlist) {
      lastPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast,
    * the same as an IOException does.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The save's PlaylistFile is kept in the field, but onDestroy leaves it alone while the
         // status is SAVING.
         playlistFile = new PlaylistFile(playlist);
         try {
            playlistFile.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      } // if
      setStatus(PlaylistStatus.ERROR_SAVING);
      // With a null filename, the error broadcast carries no EXTRA_FILENAME; its EXTRA_STATUS is
      // ERROR_SAVING.
      broadcastError(filename, null);
   } // savePlaylist()

   private void setStatus(PlaylistStatus playlistStatus) {
      // The field is set first, then preferences: broadcastError reads the field, while readStatus
      // reads preferences.
      this.status = playlistStatus;
      // Every change goes to preferences so the static is…() helpers see it, even from other
      // components.
      this.saveStatus("STATUS", this.status);
   } // setStatus()


   private void broadcastPlaylistSaved(String filename) {
      // Sent after SAVED has been stored, so a receiver that calls readStatus sees SAVED.
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   } // broadcastPlaylistSaved()

   private void saveStatus(String key, PlaylistStatus status) {
      // Same preference file as readStatus; the only caller passes the key "STATUS".
      SharedPreferences prefs = this.getSharedPreferences("com.examplepub.shuraimAlbaqara.Audioplayer_1607176650_77bf1e3df7.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            // commit() writes synchronously, so a readStatus call right after this sees the new
            // value. Blocking is acceptable here because this runs on the worker thread.
            editor.commit();
         }
      }

   }

   private void broadcastError(String playlistFilename, String playlistId) {
      Intent broadcastIntent = new Intent();
      // Sent for every failed or cancelled request, after the matching status has been stored.
      broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers tell failures apart by this status name.
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      if(playlistFilename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
      }

      // EXPAND failures pass an id, which may be null; LOAD and SAVE failures pass only the
      // filename.
      if(playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      this.localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getLastPlaylist() {
      return lastPlaylist;
   }

   /**
    * These helpers read the persisted status, not the in-memory field, so they work without a
    * service instance.
    */
   static boolean isExpanding(ContextWrapper ctx) {
      return readStatus(ctx) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set before any broadcast. IntentService calls onCreate before it delivers intents
      // to onHandleIntent.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish. Only a pending or running load is marked cancelled.
      if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == PlaylistFile.FileState.PENDING || this.playlistFile.state == PlaylistFile.FileState.RUNNING)) {
         this.playlistFile.state = PlaylistFile.FileState.CANCELLED;
      }

      // Cancelling a running expander stops addTracks between tracks and keeps build from marking
      // it FINISHED.
      if(this.expander != null && (this.expander.state == PlaylistExpander.ExpanderState.PENDING || this.expander.state == PlaylistExpander.ExpanderState.RUNNING)) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         // Any other action falls through and does nothing.
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Stored before the filename check, so readers see LOADING even for a request that
            // fails at once.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is missing.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING even
               // if a playlist was built.
               if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Assigned before the broadcast so receivers calling getLastPlaylist get this
                  // playlist.
                  lastPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  // Receivers get the id from this extra and the playlist itself from
                  // getLastPlaylist.
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  // Local broadcasts reach only receivers registered within this app's process.
                  localBroadcastManager.sendBroadcast(broadcastIntent);
               } else {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the
                  // file ended FAILED or was cancelled without an exception.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  // Receivers learn why from EXTRA_STATUS; for example, STALE for a file older
                  // than the max age.
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  localBroadcastManager.sendBroadcast(broadcastIntent);
               }
            } else {
               // A missing or empty filename fails at once; the error broadcast omits
               // EXTRA_FILENAME when the filename is null.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            // Stored first, so isExpanding and the other helpers report EXPANDING for the whole
            // run.
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist from an earlier load or expand. Without one it reports
            // ERROR_EXPANDING with neither filename nor id.
            Playlist protoPlaylist = lastPlaylist;
            String playlistId = null;
            if (protoPlaylist != null) {
               playlistId = protoPlaylist.id;
               // The four resource ids default to 0, and getStringArray(0) throws
               // Resources.NotFoundException, so callers must supply all four.
               int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns off saving after expanding. A null filename still passes
               // through, and savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist playlist;
               // Once set, cancelled stays true for this instance, so any later EXPAND it handles
               // reports CANCELLED_EXPANDING.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, protoPlaylist.id);
                  playlist = null;
               } else {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     // Stored in the field before the arrays are read, so a CANCEL arriving now
                     // cancels this expander, and addTracks then adds nothing.
                     expander = new PlaylistExpander(protoPlaylist.id, protoPlaylist.title);
                     String[] files = resources.getStringArray(fileResId);
                     String[] titles = resources.getStringArray(titleResId);
                     String[] descrs = resources.getStringArray(descrResId);
                     String[] types = resources.getStringArray(typesResId);
                     expander.description = protoPlaylist.description;
                     expander.artwork = protoPlaylist.artwork;
                     expander.author = protoPlaylist.author;
                     // The expanded playlist keeps the earlier playlist's id, title, description,
                     // artwork, author and options; only the tracks come from the resources.
                     expander.options = protoPlaylist.options;
                     playlist = expander.addTracks(files, titles, descrs, types).build();
                  } else {
                     playlist = null;
                  }
               }

               // Checked before the result, so a cancel that lands during addTracks gives
               // CANCELLED_EXPANDING even though build returned a playlist.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService switches to the expanded playlist before the PLAYLIST_EXPANDED
                  // broadcast goes out.
                  AudioService.onPlaylistExpanded(playlist);
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replacing lastPlaylist here means a later SAVE writes the expanded
                  // playlist.
                  lastPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  // Carries only the id; the playlist itself is in lastPlaylist.
                  localBroadcastManager.sendBroadcast(broadcastIntent);

                  // The save follows the EXPANDED broadcast, so the status moves from EXPANDED to
                  // SAVING, then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, filename);
                  }
               } else if (!cancelled) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again for a valid request; for an invalid one, the status
            // goes straight from SAVING to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever lastPlaylist holds at the time this intent is handled.
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand()
         }
      }
   }

   /**
    * This runs on the main thread as soon as an intent arrives, ahead of any intents still queued,
    * which lets CANCEL reach a running load or expand.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if(ACTION_CANCEL.equals(action)) {
            // Set here on the main thread and read by the worker after loadPlaylist and in EXPAND,
            // hence volatile.
            this.cancelled = true;
            if(this.playlistFile != null) {
               // Marks the load in progress, or the last one started; load checks this state
               // between tracks.
               this.playlistFile.state = PlaylistFile.FileState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf with no start id stops the service even when later requests are still
            // queued.
            this.stopSelf();
         }
      }

      // The super call is still needed for CANCEL, because it queues the intent for
      // onHandleIntent, where it does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
