/*
 * Plays short sounds through a static array of MediaPlayers, one slot per PLAYER_* id, created on
 * demand and reused across calls. Ids 0 and 11 play the system notification sound or ringtone
 * named in Settings; the other ids play the asset file listed at the same index in fileNames.
 * stopSound frees one slot and clearSound frees them all, after which playSound rebuilds whatever
 * it needs.
 */
package com.cymero.sdk.entity;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

public class Sound {
	
	public final static String TAG = "algebra.sdk.sound";	
	
	/**
	 * Number of player slots; it covers every PLAYER_* id, the highest being PLAYER_INCOMING_RING
	 * (11).
	 */
	public static final int PLAYER_IDS_MAX = 18;	
	/**
	 * Asset names indexed by PLAYER_* id, e.g. index 1 for PLAYER_MEDIA_ON. Only the asset branch
	 * of playSound reads this array, because ids 0 and 11 use system settings.
	 */
	private static final String[] fileNames = new String[] {
		"0",
		"sound_speaker_on.wav",
		"sound_speaker_off.wav",		
		"sound_media_on.wav",
		"sound_media_off.wav",
		"sound_media_knock.wav",
		"sound_media_error.wav",
		"sound_callbegin.ogg",
		"sound_callend.ogg",
		"sound_callerror.ogg",
		"sound_call_dial.ogg",
 	};
	
	public static final int PLAYER_NEWINFO = 0;		
	public static final int PLAYER_MEDIA_ON = 1;
	public static final int PLAYER_MEDIA_OFF = 2;
	public static final int PLAYER_MEDIA_OTHER_ON = 3;
	public static final int PLAYER_MEDIA_OTHER_OFF = 4;
	public static final int PLAYER_MEDIA_KNOCK = 5;
	public static final int PLAYER_MEDIA_ERROR = 6;
	public static final int PLAYER_CALL_BEGIN = 7;
	public static final int PLAYER_CALL_END = 8;
	public static final int PLAYER_CALL_ERROR = 9;
	public static final int PLAYER_CALL_DIAL = 10;
	public static final int PLAYER_INCOMING_RING = 11;
	
	
    public static MediaPlayer[] mediaPlayer = null;
	/**
	 * Only stored and returned by the two accessors; playSound does not consult it.
	 */
	private static boolean alertEnabled = true;
	private static Vibrator vibrator = null;
	/**
	 * Last system sound URI loaded into slot 0 or 11. Both slots compare against this one value,
	 * so alternating between ring and notification rebuilds the player whenever their URIs differ.
	 */
	private static String lastSoundUri = "";
	
	public static void setSoundAlert(boolean enabled) {
		alertEnabled = enabled;
	}
	
	public static boolean isAlert() {
		return alertEnabled;
	}
	
	/**
	 * Looks up the vibrator service on every call and vibrates for 50 ms; a null context does
	 * nothing.
	 */
	public static void vibrate(Context cxt) {
		if (cxt != null) {
			vibrator = (Vibrator)cxt.getSystemService(Context.VIBRATOR_SERVICE);
			if(vibrator != null)
				vibrator.vibrate(50);
		}
	}
	
	public static void vibrate(int milliseconds, Context cxt) {
		if (cxt != null) {
			vibrator = (Vibrator)cxt.getSystemService(Context.VIBRATOR_SERVICE);
			if(vibrator != null)
				vibrator.vibrate(milliseconds);
		}
	}
	
	public static void playSound(int playerId, Context cxt) {
		Sound.playSound(playerId, false, cxt);
	}
	
    public static void playSound(int playerId, boolean loop, Context cxt) {
  	try {
		  // Allocated on first use, and again after clearSound has dropped it.
		  if (mediaPlayer == null ) {
			  Log.d(TAG, "create new media players list.");	
			  mediaPlayer = new MediaPlayer[PLAYER_IDS_MAX];
		  }
		 
		 switch(playerId) {
			case PLAYER_NEWINFO:
			case PLAYER_INCOMING_RING:
				if (cxt == null)
					break;
				String uri = null;
				// Slot 11 reads the ringtone setting and slot 0 reads the notification sound
				// setting.
				String soundTypeSetting = (playerId == PLAYER_INCOMING_RING)?Settings.System.RINGTONE:Settings.System.NOTIFICATION_SOUND;
				uri = Settings.System.getString(cxt.getContentResolver(), soundTypeSetting);
				// A silent setting has no sound to play.
				if (uri == null)
					break;
				// A new player is prepared when none exists or the system setting points at a
				// different sound than last time; the one it replaces is released.
				if ((mediaPlayer[playerId] == null) || (!uri.equals(lastSoundUri))) {
					lastSoundUri = uri;
					if (mediaPlayer[playerId] != null)
						mediaPlayer[playerId].release();
			        mediaPlayer[playerId] = new MediaPlayer();
					mediaPlayer[playerId].setDataSource(uri);
			        mediaPlayer[playerId].prepare();
				}
		        // Unlike the asset branch, this branch calls start even when the player is already
		        // playing.
		        if (mediaPlayer[playerId] != null) {
					mediaPlayer[playerId].start();
					mediaPlayer[playerId].setLooping(loop);				        	
		        }				
				break;
				 
			 default:
				// Asset players are built once per id and reused until stopSound, clearSound or an
				// IOException releases them.
				if (mediaPlayer[playerId] == null) {
					mediaPlayer[playerId] = new MediaPlayer();
					
					// cxt must be non-null here, because the assets are read through it.
					AssetFileDescriptor afd = cxt.getAssets().openFd(fileNames[playerId]);
					mediaPlayer[playerId].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());
					afd.close();
					// The stream type comes from PocFsm.getMachineType() and is set before
					// prepare, as MediaPlayer requires.
					mediaPlayer[playerId].setAudioStreamType(com.cymero.sdk.PocFsm.getMachineType());
					mediaPlayer[playerId].prepare();
					Log.d(TAG, "new media player " + mediaPlayer[playerId].toString());
					// The listener only logs. After completion isPlaying is false again, so the
					// next call restarts the same prepared player from the beginning.
					mediaPlayer[playerId].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.d(TAG, "media player completed " + mp.toString());
						}
					});
				}
		        // A call made while the sound is still playing is ignored, so repeated calls
		        // neither restart nor overlap it.
		        if (mediaPlayer[playerId] != null && !mediaPlayer[playerId].isPlaying()) {      	
		        	Log.d(TAG, "start " + mediaPlayer[playerId].toString());
					mediaPlayer[playerId].start();
					mediaPlayer[playerId].setLooping(loop);
		        }				
		}			 
  	    } catch (IOException e) {
			// A player that could not be set up is dropped, so the next call builds it again.
			Log.e(TAG, "sound " + playerId + " failed: " + e.getMessage());
			if (mediaPlayer[playerId] != null) {
				mediaPlayer[playerId].release();
				mediaPlayer[playerId] = null;
			}
  	    } catch (IllegalStateException e) {
  	    	
  	    }
    }

	/**
	 * Stops and releases every player that was created, then drops the array so the next playSound
	 * allocates a new one.
	 */
	public static void clearSound() {
		try {
			if (mediaPlayer == null)
				return;		
		      
			for (int i = 0; i < mediaPlayer.length; ++i) {	
				if (mediaPlayer[i] != null) {
					mediaPlayer[i].stop();	    	 
		    	 	mediaPlayer[i].release();	    	 
		    	}
			}
			mediaPlayer = null;
		} catch (IllegalStateException e) {
  	    	
  	    }
	}
	
	/**
	 * Stops and releases the player and clears its slot, so the next playSound for this id builds
	 * a fresh one.
	 */
	public static void stopSound(int playerId) {
		try {
			if ((mediaPlayer != null) && (mediaPlayer[playerId] != null)) {
				mediaPlayer[playerId].stop();	    	 	
				mediaPlayer[playerId].release();
		    	mediaPlayer[playerId] = null;
		    }
		} catch (IllegalStateException e) {
  	    	
  	    }
	}
}
