/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * readers without binding. The playlist last loaded or expanded lives in a static field shared by
 * every instance, so an expand or save request works on whatever an earlier load left there.
 * Cancel requests are handled in onStartCommand before they are queued, and they flag the running
 * file reader or expander so the worker can stop early.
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

public class Audio472455_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_FILES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_STATUS = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.STATUS";
	/**
	 * A value of zero turns off the age check in loadPlaylist. When the extra is missing, the load
	 * path uses one day instead: 1000*60*60*24 = 86,400,000 ms.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String PLAYLIST_MANAGER_PREFS = "com.nordeto.madonnamusicofalbum.Audio472455.PlaylistManager";
	static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
	 * volatile. Nothing resets it, so once set it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Keep the current expander and file reader/writer reachable so a cancel request or onDestroy
	 * can stop work in progress. The next operation replaces each one; neither is ever cleared.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile fileLoader;
	
	/**
	 * Static, so the playlist survives this service being destroyed between requests, and callers
	 * can read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return "com.nordeto.madonnamusicofalbum.Audio472455.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. Otherwise the stored enum name is turned
	 * back into its constant with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
			String statusName = prefs.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, matching isSaving. States such as FRESH or
	 * SAVED count as neither.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Because the max age is zero, a load started through this intent accepts the file however old
	 * its timestamp is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio472455_PlaylistManager() {
		super(Audio472455_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// On teardown a reader or writer is flagged cancelled unless status is SAVING, so a
		// running save is not cut short. A running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting()))
			fileLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		if (expander != null && (expander.isExpanding() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
	        	
	        	// A null or empty filename skips loading and ends with ERROR_LOADING and an error
	        	// broadcast.
	        	if (filename != null && !"".equals(filename)) {
	        		final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
	        		
	        		// A cancel from the service flag, the reader or an expander left from an
	        		// earlier request turns the outcome into CANCELLED_LOADING, even if a playlist
	        		// was read.
	        		if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	        			if (result != null) {
	        				if (result != null) {
	        					final Intent resultIntent = new Intent();
	        		    		resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        		    		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		    		currentPlaylist = result;
	        		    		resultIntent.putExtra(EXTRA_FILENAME, filename);
	        		    		resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	        		    		broadcastManager.sendBroadcast(resultIntent);
	        				}
	        			} else {
	        				// A null result gets NOT_LOADED rather than an error broadcast. The
	        				// broadcast carries the status loadPlaylist left, such as STALE,
	        				// NOT_FOUND or ERROR_LOADING, so receivers can tell why.
	        				Intent resultIntent = new Intent();
	        	    		resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        	    		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	    		resultIntent.putExtra(EXTRA_STATUS, status.name());
	        	    		resultIntent.putExtra(EXTRA_FILENAME, filename);
	        	    		broadcastManager.sendBroadcast(resultIntent);
	        			}
	        		} else {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	        		}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
	        	// playlist during expansion.
	        	final Playlist playlistToExpand = currentPlaylist;
	        	if (playlistToExpand != null) {
		    		final String playlistToExpandId = playlistToExpand.id;
		    		
		        	// Each id must name a string-array resource. The four arrays are read with
		        	// getStringArray and passed to addTracks together.
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// Saving after expansion needs the flag and a non-empty filename. savePlaylist
		        	// still turns a null name into ERROR_SAVING.
		        	final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	
		        	Playlist expandedPlaylist = null;
		        	
		        	// A cancel that arrived before expansion began ends here with
		        	// CANCELLED_EXPANDING, and nothing is built.
		        	if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistToExpand.id);
			    		return;
		        	} else if (playlistToExpand != null) {
		        		final Resources resources = getResources();
						if (resources != null) {
			    			expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
			    			if (expander != null) {
			    				final String[] files = resources.getStringArray(filesResId);
			    				final String[] titles = resources.getStringArray(titlesResId);
			    				final String[] descriptions = resources.getStringArray(descriptionsResId);
			    				final String[] trackTypes = resources.getStringArray(trackTypesResId);
			    				
			    				// The expander already got the id and title through its
			    				// constructor. The rest of the metadata is copied here so the
			    				// expanded playlist keeps it.
			    				expander.description = playlistToExpand.description;
			    				expander.category = playlistToExpand.category;
			    				expander.author = playlistToExpand.author;
			    				expander.artwork = playlistToExpand.artwork;
		
			    				expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    			}
						}
		        	}
		        	
		        	// The expander's own cancel flag takes priority over a built result, so a
		        	// cancel during build is reported even if build returned a playlist.
		        	if (expander != null && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistToExpandId);
		        	} else if (expandedPlaylist != null) {
						// AudioService is notified before the broadcast and before currentPlaylist
						// is replaced. The optional save runs last and moves the status on to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							final Intent resultIntent = new Intent();
		    				resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				currentPlaylist = expandedPlaylist;
		    				resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    				broadcastManager.sendBroadcast(resultIntent);
						}
						
						if (save)
							savePlaylist(expandedPlaylist, filename);
					} else {
						// Reached when no playlist was built, for example when getResources
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancellation is handled in onStartCommand
	        }
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        // IntentService would only queue this intent behind running work, so the cancel is
	        // applied here on the calling thread. It flags the service, the current reader or
	        // writer and the expander, then stops the service. The intent still reaches the empty
	        // cancel branch afterwards.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	
	        	if (fileLoader != null)
	        		fileLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
	        	
	        	if (expander != null)
	        		expander.cancel();
	        	
	    		stopSelf();
	        }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Opens the file first to learn its timestamp and reads the contents only when the file is
	 * fresh enough. Each outcome is recorded with setStatus. The result stays null unless read
	 * ran.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		
		// Stored in the field before opening, so a cancel that arrives during open or read reaches
		// this loader.
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
        	try {
        		// The current time is taken before opening, so time spent opening does not count
        		// toward the file's age. For example, with a max age of 86,400,000 ms and a
        		// timestamp 90,000,000 ms before now, the delta is over the limit, so STALE is set
        		// and nothing is read.
        		final long dateTime = System.currentTimeMillis();
        		
        		fileLoader.open(this, filename);
        		
        		if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
	        		final long deltaMillisecs = dateTime - fileLoader.timestamp;
	        		// a positive max age rejects files that are too old or dated in the future
	        		if (maxAgeMillisecs > 0L && (deltaMillisecs < 0L || deltaMillisecs > maxAgeMillisecs)) {
	        			setStatus(PlaylistStatus.STALE);
	        		} else {
	        			// FRESH is set and listeners are notified only after read
	        			// returns.
	        			result = fileLoader.read(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			AudioService.onPlaylistLoaded(result);
	        		}
        		} else if (fileLoader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (final FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * The field is set first, so broadcasts from this instance see the new value at once. commit
	 * writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status comes from the field, so callers call setStatus first. Filename and playlist id
	 * are added only when given; expand errors, for example, carry an id but no filename.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Any path that misses the SAVED broadcast ends with ERROR_SAVING and an error broadcast: a
	 * null playlist, a null or empty filename, or an IOException from write.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field so a cancel request can reach the writer. onDestroy leaves the
			// writer alone while the status is SAVING.
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.write(this, filename);
					
					// broadcast
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					
					saved = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
