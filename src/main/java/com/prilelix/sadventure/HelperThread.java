package com.prilelix.sadventure;

import android.util.Log;

/**
 * Polls every 250 ms and rebuilds the scaled images when surfaceChanged has flagged a new size.
 */
class HelperThread extends Thread {            	      	            
        public volatile boolean resize = false;
        public volatile int width;
        public volatile int height;
        public volatile boolean dropDead = false;
        public aSudoku app;
        public GraphicsConstants gc;        
        
        public HelperThread() {}
        
        private void doResize(int width, int height) { 

    		// With no gc or app, or a zero dimension, resize stays set and the next poll tries
    		// again.
    		if(gc != null && app != null) {
    			if( width != 0 && height != 0 ) {
		            // The flag is cleared before the size is read again for the slow rebuild, so a
		            // size change arriving after that sets the flag again and causes another pass.
		            resize = false;
		            gc.GenerateScaledImages(this.width, this.height, app, app.currentStoryLevel);
		            Log.i("Sudoku", "Surface Changed - Scaled Images generated");
		            
		            app.gameView.playfield.setRefresh();
	    		}
    		}
        }
        
        @Override
        public void run() {            	
                while(!dropDead) {                	
					try {
                			sleep(250);
                		} catch (Exception e) {
                			
                		}

					if( resize ) { 
    						doResize(width, height);
    				}                       
                }                
                
                // These are cleared on exit so the stopped thread holds no references to the app
                // or its graphics.
                this.app = null;
                this.gc = null;
        }
 	
}
