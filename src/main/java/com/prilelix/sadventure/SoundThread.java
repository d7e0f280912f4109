/*
 * Polls two flags on the shared gc object in a tight loop, clearing each flag before running its
 * sound action.
 */
package com.prilelix.sadventure;

class SoundThread extends Thread {

	public GraphicsConstants gc;
	public volatile boolean dropDead = false;
	
	public void run ()
	{
		while (!dropDead) 
	     {
	    	 if (gc.stopAllSounds) {
	    		gc.stopAllSounds = false;
	    		gc.stopSounds();
	    	 }
	    	 
	    	 if(gc.playWelcomeSound) {
	    		gc.playWelcomeSound = false;
	    		gc.welcomeSound.play();
	    	 }
	     }
     }
}
