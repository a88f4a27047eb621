/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Load reads a named playlist file and can reject
 * it by age. Expand builds a new playlist from the last one plus four string-array resources, and
 * save writes the last playlist to a file. The static lastPlaylist links these steps: a successful
 * load or expand replaces it, and expand and save read it, so they need it set first by a load, an
 * expand or setLastPlaylist. Each step records its PlaylistStatus in a volatile field and in
 * shared preferences, where readStatus and the is... helpers let other components poll it, while
 * cancel intents are caught in onStartCommand on the main thread.
 */
package com.nordeto.madonnamusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass that loads, expands and saves playlists in the background.
 * 
 * Loading and expanding can be cancelled with the cancel action.
 */
public class Audio472452_PlaylistManager extends IntentService {
	
	// Results are posted to receivers in this app as local broadcasts.
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written only through setStatus, which also copies it to shared preferences; volatile because
	 * broadcastError reads it on the worker thread and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Last loaded or expanded playlist.
	private static Playlist lastPlaylist = null;
	
	/**
	 * Broadcasts.
	 */
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.madonnamusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * NOT_LOADED and ERROR carry EXTRA_STATUS so receivers can tell reasons such as STALE,
	 * NOT_FOUND and ERROR_LOADING apart.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.madonnamusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.madonnamusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.madonnamusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.nordeto.madonnamusicofalbum.Audio472452.PlaylistManager.broadcast.ERROR";
	/**
	 * The extras use a different prefix from the actions and broadcasts, so getActionPrefix does
	 * not match them.
	 */
	static final String EXTRA_STATUS = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.STATUS";
	
	/**
	 * Loading playlists.
	 */
	
	private static final String ACTION_LOAD = "com.nordeto.madonnamusicofalbum.Audio472452.PlaylistManager.action.LOAD";
	static final String EXTRA_FILENAME = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME";
	/**
	 * Read with a one-day default when absent; zero or a negative value turns off the age check in
	 * loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Sets the maximum age to 0, so loads from this intent accept a file of any age; the one-day
	 * default applies only to load intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Replaced on each load or save; volatile because onStartCommand and onDestroy read it on the
	 * main thread to cancel a read or write running on the worker thread.
	 */
	private volatile Playlist.PlaylistFile storage;
	
	/**
	 * Returns null when the read is cancelled, fails, finds no file or finds it too old, leaving
	 * the reason in status except on a plain cancel; a successful read is also passed to
	 * AudioService.onPlaylistLoaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		storage = new Playlist.PlaylistFile();
		if (storage == null) {
			return null;
		}
		
		Playlist playlist = null;
		try {
			// Time is taken before open() so the age is measured from when the request began, not
			// from when the read finished.
			long now = System.currentTimeMillis();
			storage.open(this, filename);
			if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (storage.isCancelled() || storage.hasFailed()) return playlist;	// null
			// storage.timestamp is taken after open(), and a file stamped later than now gives a
			// negative age.
			long age = now - storage.timestamp;
			if (maxAgeMillis > 0L) {
				// Example: with the 86400000 ms default, a file stamped 90000000 ms before now is
				// rejected as STALE, and so is any negative age.
				if ((age < 0) || (age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;	// null
				}
			}
			playlist = storage.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when none was stored; a stored
	 * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = cw.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if ((statusPrefs != null) && statusPrefs.contains(STATUS_PREFERENCES_KEY)) {
			String statusName = statusPrefs.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	private static final String SHARED_PREFERENCES_NAME = "com.nordeto.madonnamusicofalbum.Audio472452.PlaylistManager";
	private static final String STATUS_PREFERENCES_KEY = "STATUS";
	
	/**
	 * The prefix of the actions and broadcasts: the preferences name and a dot.
	 */
	public static String getActionPrefix() {
		return SHARED_PREFERENCES_NAME + ".";
	}
	
	/**
	 * Expanding playlists.
	 */
	
	private static final String ACTION_EXPAND = "com.nordeto.madonnamusicofalbum.Audio472452.PlaylistManager.action.EXPAND";
	/**
	 * A missing resource-id extra yields 0, which Resources.getStringArray rejects with
	 * Resources.NotFoundException during expansion.
	 */
	static final String EXTRA_FILES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; see the check in onHandleIntent.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Created for each expand request; volatile for the same cross-thread cancel as storage.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Canceling expanding, loading.
	 */
	
	private static final String ACTION_CANCEL = "com.nordeto.madonnamusicofalbum.Audio472452.PlaylistManager.action.CANCEL";
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; nothing in this
	 * class clears it, and the cancel path then stops the service.
	 */
	private volatile boolean cancelled;

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Lets callers supply the playlist that a later expand or save request works on, without a
	 * load.
	 */
	static void setLastPlaylist(Playlist lastPlaylist) {
		Audio472452_PlaylistManager.lastPlaylist = lastPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so any component can poll
	 * them without a reference to the running service; they reflect only the latest setStatus.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Saving playlists.
	 */
	
	static final String EXTRA_PLAYLIST_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String ACTION_SAVE = "com.nordeto.madonnamusicofalbum.Audio472452.PlaylistManager.action.SAVE";
	// EXTRA_FILENAME, same as for loading.
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// No playlist, as in a save before anything was loaded, or a null or empty filename, fails
		// at once with ERROR_SAVING and an error broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING makes onDestroy leave storage alone, so a write under way is not cancelled when
		// the service stops.
		setStatus(PlaylistStatus.SAVING);
		
		storage = new Playlist.PlaylistFile(playlist);
		if (storage == null) {
			return;
		}
		
		try {
			storage.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			// Sent after status is SAVED, so a receiver that calls readStatus sees the final
			// state.
			broadcaster.sendBroadcast(broadcastIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Status. It is kept in shared preferences so that other components can read it with
	 * readStatus().
	 */
	
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so the value is stored before any broadcast that follows
		// this call.
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString(STATUS_PREFERENCES_KEY, status.name());
				statusEditor.commit();
			}
		}
	}
    
    /**
     * Puts the status field into the broadcast, so each caller sets the failure status first, as
     * every call in this class does.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
    }
	
	/**
	 * Lifecycle.
	 */
	
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed by every request path, and set here before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the file is left alone so a write can finish; otherwise an active
		// read or write is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isReading() || storage.isWriting())) {
				storage.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
		}
		// The expander is cancelled whether or not a save is under way.
		if ((expander != null) && (expander.isExpanding() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Stored before the filename is checked, so isLoadingOrExpanding is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loading and overrides the result, so even a fully read playlist is
				// dropped and reported as CANCELLED_LOADING.
				if (cancelled || ((storage != null) && storage.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so a receiver calling getLastPlaylist gets
						// this playlist.
						lastPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status here is the reason left by loadPlaylist, for example STALE or
					// NOT_FOUND.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// Kept outside the null check so the error broadcasts below can pass it; it stays
				// null when there was no playlist.
				String lastPlaylistId = null;
				if (lastPlaylist != null) {
					lastPlaylistId = lastPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since !"".equals(null) is true;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = 
							((!"".equals(filename) && 
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					Playlist newPlaylist = null;
					
					// A cancel that arrived before expansion starts is reported without building
					// an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					} else {
						if (lastPlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
								if (expander != null) {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									expander.description = lastPlaylist.description;
									expander.author = lastPlaylist.author;
									expander.category = lastPlaylist.category;
									expander.artwork = lastPlaylist.artwork;
									// The id and title go through the constructor, the other four
									// fields are copied, and the four resource arrays supply the
									// tracks given to addTracks.
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel during addTracks() takes priority over any playlist it returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, lastPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the broadcast receivers
						// do.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs in the same request, so status moves from EXPANDED to SAVING
							// and then to SAVED or ERROR_SAVING, and the saved broadcast follows
							// the expanded one.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, lastPlaylistId);
					}
					
				} else {
					// With no lastPlaylist there is nothing to expand, and the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, lastPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				
				// A save with no lastPlaylist moves from here to ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(lastPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Unlike SAVE, this is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before IntentService queues the intent, so a
		// cancel reaches a request that is already running instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any read or expander still active.
				this.stopSelf();
			}
		}
		// The cancel intent is still handed to IntentService; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
