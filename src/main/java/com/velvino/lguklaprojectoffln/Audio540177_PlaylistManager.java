package com.velvino.lguklaprojectoffln;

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
 * Handles one intent at a time on the IntentService worker thread. Each status change is also
 * written to shared preferences, so other components can read it through readStatus without
 * binding to the service.
 */
public class Audio540177_PlaylistManager extends IntentService {

	// static fields and methods
	private static Playlist currentPlaylist;					// the most recently loaded or expanded playlist
	
	/**
	 * Used both as the shared-preferences file name and as the prefix of the broadcast actions.
	 * The extras use a shorter prefix of their own.
	 */
	private static final String PREFS_PREFIX = "com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager";
	
	// actions
	public static final String ACTION_LOAD_PLAYLIST = "com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = "com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.action.CANCEL";

	// broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = PREFS_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFS_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFS_PREFIX + ".broadcast.ERROR";
	
	// prefs and broadcast extras and values
	public static final String EXTRA_FILENAME = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_NOT_LOADED_STATUS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String PREFS_STATUS = "STATUS";
	
	// loaded playlists expire after 24 hours unless the intent gives another limit
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;			// one day

	
	// instance fields
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Volatile because the worker thread writes it, while onDestroy and broadcastError read it.
	 * onDestroy runs on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Nothing shown here
	 * resets it within one service instance.
	 */
	private volatile boolean cancelled;
	
    private LocalBroadcastManager broadcastManager;

    
    /** 
     * package private access
     * Prepares an intent for loading a playlist without an age limit.
     * 
     * @param context service context
     * @param filename filename of playlist
     * @return configured intent
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio540177_PlaylistManager.class);
        
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// Zero turns the age check off, because loadPlaylist only checks age when maxAgeMillisecs
    	// > 0. This differs from a load intent without the extra, which gets
    	// DEFAULT_MAX_AGE_MILLISECS.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
        return intent;
    }

	
    /**
     * This method is called only from onHandleIntent, which
     * is called from the Audio540177_PlaylistManager's worker thread.
     * 
     * @param filename filename
     * @param maxAgeMillisecs maxAgeMillisecs
     * @return Playlist     
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        
        if (loader == null) {
        	return null;
        }
         
        try {
			long currentTime = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			// only read the playlist when the loader is neither running nor cancelled
			if (!loader.isRunning() && !loader.isCancelled()) {				
				// reject a playlist that is older than maxAgeMillisecs when a limit is given
				long loadedAt = loader.timestamp;
				
				long age = currentTime - loadedAt;
				
				// A negative age (timestamp later than now) also counts as stale. Example: with a
				// limit of 86400000 and a playlist saved 90000000 ms ago, the status becomes STALE
				// and the method returns null.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

        return playlist;
	}

    
    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = context.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
    	
    	// if there are no preferences then the status is unknown
    	if ((settings != null) && settings.contains(PREFS_STATUS)) {
    		String statusString = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
        }
       
    	return status;
    }
    
    
    public static String getPrefsPrefix() {
    	// The trailing dot lets callers append a key name directly.
    	return PREFS_PREFIX + ".";
    }
    
    
    /**
     * package private access to set the current playlist.
     * 
     * @param playlist playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// The field is static, so the playlist outlives this service instance and is seen by the
    	// next intent in any instance.
    	Audio540177_PlaylistManager.currentPlaylist = playlist;
    }

    
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);

    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);

    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
    /** 
     * constructor
     */
    public Audio540177_PlaylistManager() {
        super("Audio540177_PlaylistManager");
    }

    
    /**
     * called by system when the service is created
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    /**
     * called by system when Audio540177_PlaylistManager is destroyed 
     */
    @Override
    public void onDestroy() {
    	// cancel the loader unless saving, as an interrupted save might lead to corruption
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			// Only a loader that is busy or done is marked CANCELLED here.
    			if (loader.isRunning() || loader.isPending()) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
    		}
    	}

    	if (expander != null) {
    		if (expander.isCancelled() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    

    /**
     * called by system worker thread to handle one Intent supplied in
     * context.startService(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
        		// get initiation parameters
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A missing extra means a one-day limit, not "no limit".
        		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            	// A null or empty filename skips loading and falls through to the ERROR_LOADING
            	// report.
            	if ((filename != null) && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		
            		// only report the result if not cancelled, the loader is neither running nor cancelled
            		// and no expander is still running
            		if (!cancelled && ((loader == null) || (!loader.isRunning() && !loader.isCancelled())) && ((expander == null) || !expander.isRunning())) {
            			if (playlist != null) {
            	        	if (playlist != null) {
            	        		// broadcast load playlist completed
            	           		Intent message = new Intent();
            	           		message.setAction(BROADCAST_PLAYLIST_LOADED);
            	           		message.addCategory(Intent.CATEGORY_DEFAULT);
            	           		
            	           		// the playlist is now the most recent playlist
            	           		currentPlaylist = playlist;
            	           		AudioService.onPlaylistLoaded(playlist);

            	           		// specify the name of the playlist loaded
            	           		message.putExtra(EXTRA_FILENAME, filename);
            	           		
            	           		// specify the id of the playlist loaded
            	           		message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            	           		// send broadcast
                	           	broadcastManager.sendBroadcast(message);              	           		
            	        	}           				
            	        	
            	        	// Returning here skips the CANCELLED_LOADING report below. A null
            	        	// playlist takes the NOT_LOADED branch instead, and that broadcast
            	        	// carries the status that loadPlaylist set (STALE, NOT_FOUND or
            	        	// ERROR_LOADING).
            	        	return;
            			}
            			else {
            				// playlist may be stale, failed to load or not found
    	            		// broadcast load playlist not completed status and filename
    	            		Intent message = new Intent();
    	            		message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	            		message.addCategory(Intent.CATEGORY_DEFAULT);
    	            		
    	            		// why not loaded
    	            		message.putExtra(EXTRA_PLAYLIST_NOT_LOADED_STATUS, status.name());

    	            		// specify the name of the playlist not loaded
    	            		message.putExtra(EXTRA_FILENAME, filename);

    	            		// send broadcast
    	            		broadcastManager.sendBroadcast(message);              	           		
    	            		
    	            		return;
            			}
            		}
            		
            		// cancelled or another loader is running or cancelled, or
            		// another expander is running      		
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);         	            		
            		return;
            	}            		

            	// empty or no filename
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);         	            		
            	return;
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// use the current playlist as a basis for expansion
            	Playlist playlist = null;
            	
            	// Read the static field once, so the whole expansion works from one playlist even
            	// if setCurrentPlaylist runs meanwhile.
            	final Playlist unexpandedPlaylist = currentPlaylist;
            	
            	if (unexpandedPlaylist != null) {
            		// get initiation parameters

            		// unexpandedPlaylist
            		final String unexpandedPlaylistId = unexpandedPlaylist.id;
            		            	            		
            		// resources
            		final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            		// optional save after expanding
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename still passes the empty check here. savePlaylist then rejects
                	// it and reports ERROR_SAVING.
                	final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            		
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, unexpandedPlaylist.id);   
            			return;
            		}
            		else {
                		if (unexpandedPlaylist != null) {
                			Resources resources = getResources();
                			
                			if (resources != null) {
	                    		// expander for the playlist
                				expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
		                    	
	                    		if (expander != null) {
	                    			// files, titles, descriptions and trackTypes are resource arrays
	    	                    	String expandFiles[] = resources.getStringArray(files);
	    	                    	String expandTitles[] = resources.getStringArray(titles);
	    	                    	String expandDescriptions[] = resources.getStringArray(descriptions);
	    	                    	String expandTrackTypes[] = resources.getStringArray(trackTypes);
		        	                
		        	                // set up expander data members from unexpanded playlist

		        	                // expand using the values supplied in the EXTRA_xxx_RES_ID extras and build the playlist
		        	                playlist = expander.addTracks(expandFiles, expandTitles, expandDescriptions, expandTrackTypes).build();
	                    		}
                				else {
                					playlist = null;
                				}
                			}
                		}
            		}
            		
            		// Checked after the expansion, so a cancelled expander is reported as
            		// CANCELLED_EXPANDING and nothing is broadcast or saved.
            		if ((expander != null) && expander.isCancelled()) {
            			// report as cancelled and return
    	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, unexpandedPlaylistId);         	            		
    	        		return;
            		}
            		            		
	                if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);

	                	// notify AudioService of expanded playlist
	                	AudioService.onPlaylistExpanded(unexpandedPlaylist);
                	                		
	                	if (playlist != null) {
	                		// broadcast expand playlist completed
	                	   	Intent message = new Intent();
	                	   	message.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	   	message.addCategory(Intent.CATEGORY_DEFAULT);
	                	   		
	                	   	// the playlist is now the most recent playlist
	                	   	currentPlaylist = playlist;

	                	   	// specify the id of the playlist expanded
	                	   	message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                	   	// send broadcast
	                    	broadcastManager.sendBroadcast(message);              	           		
	                	}				                	   		            	        	
	                }
                	else {
               			setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, unexpandedPlaylist.id);         	            		
                		return;                    			
                	}
	                	
                    // The save runs only after EXPANDED has been broadcast, so listeners see
                    // EXPANDED before the status moves on to SAVING.
                    if ((playlist != null) && saveAfterExpanding) {
                    	savePlaylist(playlist, filename);                                	
                    }
              }
            	else {
	               	setStatus(PlaylistStatus.ERROR_EXPANDING);
	           		broadcastError(null, null);         	            		                    		
            	}
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Uses the most recently loaded or expanded playlist. If there is none,
            	// savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);                                	
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    
    /**
     * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING with
     * an error broadcast. Success returns early and broadcasts only PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// no file name means we cannot save
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {			
    		setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			
   			try {
   				loader.save(this, filename);
   				setStatus(PlaylistStatus.SAVED);
   				broadcastPlaylistSaved(filename);
   				return;
   			}
   			catch (IOException e) {
   				e.printStackTrace();
   			}
    	}

    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);         	            		
    }
    
    
    /**
     * service implementation of super method
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread before queueing the intent.
        // Handling cancel here takes effect at once instead of waiting behind queued work. The
        // cancel intent is still passed to super, and onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
        	cancelled = true;
        	
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	
        	if (expander != null) {
        		expander.cancel();
        	}
        	
    		this.stopSelf();

        }
        
		return super.onStartCommand(intent, flags, startId);
	}
	

    /**
     * Callers must set the status before calling broadcastError, because the error broadcast
     * reports the current field value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

    	saveStatus(PREFS_STATUS, status);
    }
    
    
    private void saveStatus(String pref, PlaylistStatus status) {
    	SharedPreferences settings = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
    	
    	if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	
	    	if (editor != null) {
	    		editor.putString(pref, status.name());
	    		
	    		// commit writes synchronously, so readStatus in another component sees the new
	    		// status once this returns.
	    		editor.commit();
	    	}
    	}
    }
    
    
    private void broadcastError(String filename, String playlistId) {
   		Intent message = new Intent();
   		message.setAction(BROADCAST_ERROR);
   		message.addCategory(Intent.CATEGORY_DEFAULT);
   		// Carries whatever status was set last, such as CANCELLED_LOADING or ERROR_EXPANDING.
   		message.putExtra(EXTRA_PLAYLIST_NOT_LOADED_STATUS, status.name());
   		
   		if (filename != null) {
   			message.putExtra(EXTRA_FILENAME, filename);
   		}
   		
   		if (playlistId != null) {
   			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
   		}
   		
       	broadcastManager.sendBroadcast(message);              	           		
    }
    
    
	private void broadcastPlaylistSaved(String filename) {
		// broadcast save playlist completed
   		Intent message = new Intent();
   		message.setAction(BROADCAST_PLAYLIST_SAVED);
   		message.addCategory(Intent.CATEGORY_DEFAULT);
   		
   		// specify the name of the playlist saved
   		message.putExtra(EXTRA_FILENAME, filename);
   		
 		// send broadcast
       	broadcastManager.sendBroadcast(message);              	           		   
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
