/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, stores each status
 * step under the key "STATUS" in private SharedPreferences, and reports results through local
 * broadcasts. onHandleIntent takes one queued intent at a time. LOAD reads a file with
 * Playlist.PlaylistLoader and checks the file's age. EXPAND fills the playlist held in the static
 * loadedPlaylist with tracks from string-array resources using Playlist.PlaylistExpander. SAVE
 * writes that same static playlist, so EXPAND and SAVE need an earlier LOAD or setLoadedPlaylist.
 * CANCEL is caught in onStartCommand on the main thread, which flags the loader and expander as
 * cancelled while work is running.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio561665_PlaylistManager extends IntentService {
	// Prefix for actions and broadcasts; extras use their own prefix below
	private static final String ACTION_PREFIX = "com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.dranelix.LaguRadjaOffline.PlaylistManager.extra.";
	
	/**
	 * Name of the private preferences file that holds the last status, which readStatus reads from
	 * other components.
	 */
	private static final String PREFS_FILE_NAME = "com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager";

	/**
	 * Volatile because onStartCommand and onDestroy read the status, loader and expander on the
	 * main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by onStartCommand when CANCEL arrives; LOAD checks it after loading and EXPAND checks it
	 * before building.
	 */
	private volatile boolean cancelled;	
	
	public Audio561665_PlaylistManager() {
		super("Audio561665_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns the age check off, so the file is accepted whatever its timestamp.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio561665_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load fails, is cancelled, is stale, is not found or throws an IO
	 * error. Example: with a max age of one day (86,400,000 ms) and a file timestamp 90,000,000 ms
	 * before now, the age exceeds the limit and the result is STALE. A timestamp in the future
	 * gives a negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		PlaylistStatus loadErrorStatus = null;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		long now, age;
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED) return null;
				age = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				loadErrorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadErrorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two catch blocks set loadErrorStatus; every other path has already set its
			// own status.
			if (loadErrorStatus != null) setStatus(loadErrorStatus);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	public static String getActionPrefix() { return Audio561665_PlaylistManager.ACTION_PREFIX; }

	/**
	 * Static, so it is shared across service instances and threads. It is set after a successful
	 * LOAD or EXPAND and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	static Playlist getLoadedPlaylist() { return loadedPlaylist; } 
	static void setLoadedPlaylist(Playlist p) { loadedPlaylist = p; } 
	
	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
	 * broadcast. On success, the early return skips the error path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);				
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also stores the status so the static readers in other components see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sp = this.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, value.name());
				// commit writes to disk before it returns, so a readStatus call right after sees
				// the new value.
				spe.commit();
			}
		}

	}
	
	/**
	 * The STATUS extra comes from the current status field, so callers set the status before they
	 * broadcast.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (fileName != null) i.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		if (playlistId != null) i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while SAVING because savePlaylist reuses the loader field for writing.
		if ((status != PlaylistStatus.SAVING) && loader != null
				&& ((loader.state == Playlist.PlaylistLoader.LoadState.PENDING)
						|| (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
						|| (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i == null) return;
		Playlist playlist;
		String action = i.getAction();
		// Actions are matched against the full prefixed strings; any other action is ignored.
		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = i.getStringExtra(EXTRA_PREFIX + "FILENAME");
			
			// If the extra is absent, entries older than one day count as stale.
			// newLoadIntent passes 0, which turns the age check off.
			long maxAgeMillisecs = i.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);		
			playlist = null;
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// Cancellation is checked after the load returns and overrides any playlist that was
			// loaded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
    			Intent loaded = new Intent();
    			loaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
    			loaded.addCategory(Intent.CATEGORY_DEFAULT);
    			// Stored statically before the broadcast, so receivers that call getLoadedPlaylist
    			// get this playlist.
    			loadedPlaylist = playlist;
    			loaded.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
    			loaded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
    			broadcastManager.sendBroadcast(loaded);
			} else {
				Intent notLoaded = new Intent();
				notLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra(EXTRA_PREFIX + "STATUS", status.name());
				notLoaded.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
				broadcastManager.sendBroadcast(notLoaded);
			}			
		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			playlist = null;
			// Expanding works only on the playlist from the last load; with none, the status is
			// ERROR_EXPANDING and the broadcast has no ids.
			Playlist emptyPlaylist = loadedPlaylist;
			if (emptyPlaylist != null) {
				String emptyPlaylistId = emptyPlaylist.id;
				int filesResId = i.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResId = i.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descriptionsResId = i.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = i.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String fileName = i.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A null file name still makes this true when the flag is set; savePlaylist then
				// rejects it with ERROR_SAVING.
				boolean saveAfter = !"".equals(fileName) && i.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, emptyPlaylist.id);
					return;
				} else if (emptyPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so onStartCommand or onDestroy can cancel it while
						// tracks are being built.
						expander = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.title);
						if (expander != null) {
							String[] files= res.getStringArray(filesResId);
							String[] titles= res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							// Copies the metadata of the unexpanded playlist into the expanded
							// one.
							playlistExpander.description = emptyPlaylist.description;
							playlistExpander.album = emptyPlaylist.album;
							playlistExpander.artist = emptyPlaylist.artist;
							playlistExpander.artwork = emptyPlaylist.artwork;
							playlist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}						
					}
				}
				// A cancel that arrived during the build wins over any playlist that was built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, emptyPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);						
					// AudioService is told before loadedPlaylist is replaced and the broadcast
					// goes out.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent expanded = new Intent();
						expanded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						expanded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(expanded);
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, emptyPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}			
		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Writes the static playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, i.getStringExtra(EXTRA_PREFIX + "FILENAME"));
		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL can stop work running
		// on the worker thread. The CANCEL intent is still queued through super and does nothing
		// in onHandleIntent.
		if (i != null && (ACTION_PREFIX + "action.CANCEL").equals(i.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(i, flags, startId);
	}
	
}
