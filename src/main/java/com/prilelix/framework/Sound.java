/*
 * Plays one raw resource through MediaPlayer. Looping is done by chaining two players: nextPlayer
 * is attached to currentPlayer with setNextMediaPlayer. On completion, the next player is
 * promoted, a fresh one is queued behind it, and the finished one is released. play, stop and
 * release all act on this shared pair, and play does nothing unless GameConstants.playSound is
 * set.
 */
package com.prilelix.framework;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.prilelix.sadventure.GameConstants;

public class Sound implements MediaPlayer.OnCompletionListener{

	private Context context;
	private MediaPlayer currentPlayer;
	private MediaPlayer nextPlayer;
	private int resid;
	private boolean loops;
	private float volume;

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.stop();
		// Moves nextPlayer into currentPlayer and queues a new player behind it, so the loop
		// continues one track after another.
		if (loops){
			nextPlayer.start();
			currentPlayer = nextPlayer;
			nextPlayer = this.initializeMediaPlayer();
			currentPlayer.setNextMediaPlayer(nextPlayer);
		}
	    // The finished player is released last, once currentPlayer no longer refers to it.
	    mp.release();
	}
	
	public void play(){
		if (GameConstants.playSound) {
			// currentPlayer is null after release(), or if the resource could not be created. In
			// that case the player, and for looping sounds the chained pair, is rebuilt before
			// starting.
			if (currentPlayer == null) {
				Log.i("GAMEWORKS GAME - SOUND", "Play: Initializing");
				currentPlayer = this.initializeMediaPlayer();
				if (currentPlayer != null) {
					if (loops) {
						nextPlayer = this.initializeMediaPlayer();
						currentPlayer.setNextMediaPlayer(nextPlayer);
					}
					currentPlayer.start();
				}
			} else if (currentPlayer != null) {
				try {
					if (!currentPlayer.isPlaying()) {
						Log.i("GAMEWORKS GAME - SOUND", "Play: Starting");
						currentPlayer.start();
					} else {
						Log.i("GAMEWORKS GAME - SOUND", "Play: Restarting");
						currentPlayer.pause();
						currentPlayer.seekTo(0);
						currentPlayer.start();
					}
				} catch (IllegalStateException e) {
					// The player that threw is released and replaced with a freshly created one,
					// which is then started.
					Log.i("GAMEWORKS GAME - SOUND", "Play: IllegalState");
					e.printStackTrace();
					currentPlayer.release();
					currentPlayer = this.initializeMediaPlayer();
					currentPlayer.start();
				}
			}
		}
	}
	
	public void release(){
		// currentPlayer is cleared, so the next play call takes the rebuild path.
		if (currentPlayer != null){
			try{
				currentPlayer.stop();
				currentPlayer.release();
				currentPlayer = null;
				// A looping sound's queued player goes too; play queues a new one.
				if (nextPlayer != null)
					nextPlayer.release();
				nextPlayer = null;
			}
			catch (IllegalStateException e){
				
			}
		}
	}
	
	public void stop(){
		if (currentPlayer != null){
			try{
				if(currentPlayer.isPlaying()){
					// Rewinds before pausing, so the next play starts from the beginning.
					currentPlayer.seekTo(0);
					currentPlayer.pause();
				}
			}
			catch(IllegalStateException e){
				if (currentPlayer != null)
					currentPlayer.release();
				if (nextPlayer != null)
					nextPlayer.release();
				currentPlayer = this.initializeMediaPlayer();
			}
			try{
				// The queued player is checked as well, in case it is the one that is sounding.
				if ((nextPlayer != null) && (nextPlayer.isPlaying())){
					nextPlayer.seekTo(0);
					nextPlayer.pause();
				}
			}
			catch(IllegalStateException e){
				if (currentPlayer != null)
					currentPlayer.release();
				if (nextPlayer != null)
					nextPlayer.release();
				currentPlayer = this.initializeMediaPlayer();
			}
		}
	}
	
	private MediaPlayer initializeMediaPlayer(){
		// MediaPlayer.create returns null if the resource cannot be prepared, and that null is
		// returned unchanged.
		MediaPlayer mp = MediaPlayer.create(context, resid);
		if (mp != null){
			mp.setOnCompletionListener(this);
			// Volumes of 1 or more keep the player's default level. For example, 0.5 sets both the
			// left and right channels to half.
			if (volume < 1)
				mp.setVolume(volume, volume);
		}
		return mp;
	}

	public Sound(Context context, int resid, boolean loops, float volume) {
		this.context = context;
		this.resid = resid;
		this.loops = loops;
		this.volume = volume;
		// Players are prepared in the constructor, and a looping sound gets its chained pair at
		// once.
		currentPlayer = this.initializeMediaPlayer();
		if (loops){
			nextPlayer = this.initializeMediaPlayer();
			currentPlayer.setNextMediaPlayer(nextPlayer);
		}
	}
}
