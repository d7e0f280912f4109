/*
 * Serves as the game's drawing surface and input router: key presses and touches are sent either
 * to the playfield or to a screen switch on the application, chosen by the shared static
 * GameConstants.gameStatus and gameType. Construction calls init, which builds the playfield and
 * then startThreads, which creates or reuses four worker threads that share the playfield and the
 * application's gc. The game thread starts either in startThreads, if the surface already exists,
 * or later in surfaceCreated. Size changes are handed to the helper thread through flags.
 * stopThreads signals each worker and joins it in a fixed order.
 */
package com.prilelix.sadventure;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Date;

public class GameView extends SurfaceView implements
View.OnKeyListener,
SurfaceHolder.Callback {
		/**
		 * Replaced on each init call; startThreads hands this same object to gameLogicThread, so
		 * the view and the logic thread work on one playfield.
		 */
		public playfield playfield;
        public GameThread gameThread;
        public GameLogicThread gameLogicThread;
        public HelperThread helperThread;
        public SoundThread soundThread;
        
        /**
         * Set by the constructor and nulled by destroy; the input and surface handlers below
         * dereference it without a check, so they throw NullPointerException if called after
         * destroy.
         */
        private aSudoku application; // Application obj for intent switch    
        /**
         * False while the constructor runs and becomes true only at the end of init, after the
         * playfield exists and the threads have been started.
         */
        public boolean playfieldIsValid = false; // set once the playfield has been initialized
        
        Date date = new Date();
        long time = date.getTime();

        public GameView(Context context, aSudoku _application) {
                super(context);
                
                playfieldIsValid = false;
                // Assigned before init, because startThreads reads application.gc.surfaceExists
                // through this field.
                application = _application;
                
                // Create the playfield and start the worker threads
                init(_application);        
        }

        public Bundle saveState() {
                return new Bundle();
        }

        public void restoreState(Bundle bundle) {
        }
        

        /**
         * Consumes no key; all key handling happens in onKeyDown.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
              return false;
        }

        
        // one key down events
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
        	// Only key-down actions are handled; anything else falls through to return false.
        	if(event.getAction() == KeyEvent.ACTION_DOWN) {
        		if(GameConstants.gameStatus == GameConstants.IN_GAME) {
        			
        			if( keyCode == KeyEvent.KEYCODE_BACK ) {
        				// The current board is saved under the story level number before leaving,
        				// so the save is written before any screen switch.
        				GameConstants.saveLevel(playfield, application.currentStoryLevel);         
        				
        				if( GameConstants.gameType == GameConstants.GAMETYPE_STORY ) {
        					application.switchToMap();        					
        				} else {
        					application.switchToLevelSelect();
        				}
        				return true;
        			}
        			
        			// Keys other than Back are passed to the playfield, and its result decides
        			// whether the key counts as consumed.
        			return playfield.actionKeyCode(keyCode);       		
              } else if(GameConstants.gameStatus == GameConstants.IN_AFTERGAME) {
            	  if( keyCode == KeyEvent.KEYCODE_BACK ) {
            		  if( GameConstants.gameType == GameConstants.GAMETYPE_STORY ) {
            			  application.switchToMap();
            		  } else {
            			  application.switchToLevelSelect();
            		  }
            		  
            		  return true;
            	  }            	  
            	  
              } else if(GameConstants.gameStatus == GameConstants.IN_MAP && application.currentStoryLevel == 30) {
            	  if( keyCode == KeyEvent.KEYCODE_BACK ) {
            		  application.switchToEnde();
            		  return true;
            	  }
              } else if(GameConstants.gameStatus == GameConstants.IN_MAP || (GameConstants.gameStatus >= GameConstants.IN_STORY1 && GameConstants.gameStatus <= GameConstants.IN_STORY4)) {
                        	 switch( keyCode ) {
                                 case KeyEvent.KEYCODE_BACK:
                                	 application.switchToIntro(); //nothing really to break here, force quit
                                	 return true;                                	 
                             }
              } else if(GameConstants.gameStatus == GameConstants.IN_ENDE1 || GameConstants.gameStatus == GameConstants.IN_ENDE2) {                       	  
                        	if( keyCode == KeyEvent.KEYCODE_BACK ) {
                        		application.switchToMap();
                                return true;
                        	}
                             
              } else if(GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT) {
            	  
            	  if( keyCode == KeyEvent.KEYCODE_BACK ) {
            		  application.switchToIntro();
                      return true;  
              		}
                              
              } else if(GameConstants.gameStatus == GameConstants.IN_GENERATION) {
            	  if( keyCode == KeyEvent.KEYCODE_BACK ) {
            		  		// Raises the playfield's break flag so the running generation loop
            		  		// stops, then leaves for level select.
            		  		playfield.emergencyBreak = true;
                      		application.switchToLevelSelect();
                      		return true;                 
                  }
              } else if( GameConstants.gameStatus == GameConstants.IN_SOLUTION_SEARCH ) {
            	  if( keyCode == KeyEvent.KEYCODE_BACK ) {
            		  // During the solution search, Back only raises the break flag and consumes
            		  // the key; the screen stays where it is.
            		  playfield.emergencyBreak = true;
            		  return true;
                  }
              }        	
        	}

               // Reached for every key not handled above, such as non-Back keys outside the game,
               // so the system's default handling still applies.
               return false;
        }             

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                        int height) {
        		// The size is written before the resize flag, and the helper thread's fields are
        		// volatile, so when the helper sees the flag it also reads the new size; it polls
        		// that flag every 250 ms.
        		synchronized (holder) {       			
        			helperThread.width = width;
                	helperThread.height = height;
                	helperThread.resize = true;
                }     		
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
                
        		// Marks the surface as existing so that a later startThreads starts the game
        		// thread itself. Whichever of the two calls comes second is the one that starts
        		// it.
        		gameThread.resetTime();        		
                application.gc.surfaceExists = true;
                
                // A thread that has already finished is also not alive, and Thread.start on it
                // throws IllegalThreadStateException; that exception is caught and logged here.
                if(!gameThread.isAlive()) {
                        try {
                                gameThread.start();        
                        } catch (Exception e) {
                                Log.e("Bimaru", "Exception in starting the GameThread from SurfaceCreated");
                                Log.e("Bimaru", e.toString());                                
                        }
                }else{
                        Log.i("Bimaru", "Surface Created - Found GameThread to be alive already");
                }
                
                // Taking focus lets hardware keys reach onKeyDown.
                this.requestFocus();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
        
        
        public void destroy() {
                application = null;
        }
        
        
        /**
         * Expects startThreads to have run, since the joins and the playfield flag dereference all
         * four thread fields and playfield without null checks. Each worker is signalled and fully
         * joined before the next one is signalled.
         */
        public void stopThreads() {               
                
			if(gameThread != null) {
                gameThread.dropDead = true;
        	}
			
			boolean retry = true;
		   	// The join is retried until it returns normally, so an interrupt of the calling thread
		   	// never cuts the wait short.
		   	while(retry) {
		   	  try {
		   		  this.gameThread.join();
		          retry = false;
		   	  } catch (InterruptedException e) {
		   		// nothing to do
		   	  }
		   	}
		   	
		   	if(gameLogicThread != null) {
            	gameLogicThread.dropDead = true;
        	}
			
			// Set after the logic thread's dropDead and before joining it, so a long loop inside
			// the playfield ends and the logic thread can reach its dropDead check.
			playfield.emergencyBreak = true; //force loop break
			
			retry = true;
		   	while(retry) {
		   	  try {
		   		  this.gameLogicThread.join();
		          retry = false;
		   	  } catch (InterruptedException e) {
		   		// nothing to do
		   	  }
		   	}
		   	
		   	if(helperThread != null) {
				helperThread.dropDead = true;
        	}	
		   	retry = true;
		   	while(retry) {
		   	  try {
		   		  this.helperThread.join();
		          retry = false;
		   	  } catch (InterruptedException e) {
		   		// nothing to do
		   	  }
		   	}
		   	
		   	if(soundThread != null) {
				soundThread.dropDead = true;
        	}
		   	
		   	retry = true;
		   	while(retry) {
		   	  try {
		   		  this.soundThread.join();
		          retry = false;
		   	  } catch (InterruptedException e) {
		   		// nothing to do
		   	  }
		   	}
			   	
		   	return;
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
                float x = event.getX(); 
                float y = event.getY();
                
                // Until the scaled images exist, every touch is consumed with no action, because
                // the hit tests below use gc's rectangles.
                if(!application.gc.imagesCreated) return true;

                 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                     	                 	                                  
                           if(GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT) {
                                   	//only check difficulty buttons
                           		if( application.gc.Button_Easy.contains( Math.round(x), Math.round(y) ) ) {
                           			// Difficulty values are 1, 2 and 3; a tap outside all three
                           			// buttons is consumed and changes nothing.
                           			playfield.difficulty = 1;
                           		} else if( application.gc.Button_Medium.contains( Math.round(x), Math.round(y) ) ) {
                           			playfield.difficulty = 2;
                           		} else if( application.gc.Button_Hard.contains( Math.round(x), Math.round(y) ) ) {
                           			playfield.difficulty = 3;
                           		} else {
                           			return true; //unknown button
                           		}
                           		
                           		// The difficulty is applied to the playfield before the switch, so
                           		// generation starts with the chosen setting.
                           		playfield.actionDifficulty(); //set difficulty                     		
                           		application.switchToGenerate(); //start game
                                	                                 
                           } else if(GameConstants.gameStatus == GameConstants.IN_GAME) {
                                              	    	 
                                   	  	// The field bounds are inclusive on every edge. For
                                   	  	// example, with fieldXOffset 10 and fieldWidth 300, x from
                                   	  	// 10 to 310 counts as inside.
                                   	  	if( y <= application.gc.fieldHeight+application.gc.fieldYOffset && x <= application.gc.fieldWidth+application.gc.fieldXOffset
                                   			  && x >= application.gc.fieldXOffset && y >= application.gc.fieldYOffset ) {             	
                                           	playfield.onTouchEvent(event);
                                        } else if( y <= application.gc.boardHeight+application.gc.boardYOffset && x <= application.gc.boardWidth+application.gc.boardXOffset
                                   			  && x >= application.gc.boardXOffset && y >= application.gc.boardYOffset 
                                   			  && event.getAction() == MotionEvent.ACTION_DOWN ) {
                                   		
                                   		// numberButtonRect[0] to [8] send KEYCODE_1 to KEYCODE_9,
                                   		// so a tap acts like the digit key.
                                   		if( application.gc.numberButtonRect[0].contains((int)x,  (int)y) ) {
                                       		playfield.actionKeyCode(KeyEvent.KEYCODE_1);
                                       	} else if( application.gc.numberButtonRect[1].contains( (int)x, (int)y  ) ) {
                                           	playfield.actionKeyCode(KeyEvent.KEYCODE_2);
                                        } else if( application.gc.numberButtonRect[2].contains( (int)x, (int)y  ) ) {
                                        	playfield.actionKeyCode(KeyEvent.KEYCODE_3);
                                        } else if( application.gc.numberButtonRect[3].contains( (int)x, (int)y  ) ) {
                                        	playfield.actionKeyCode(KeyEvent.KEYCODE_4);
                                        } else if( application.gc.numberButtonRect[4].contains( (int)x, (int)y  ) ) {
                                        	playfield.actionKeyCode(KeyEvent.KEYCODE_5);
                                        } else if( application.gc.numberButtonRect[5].contains( (int)x, (int)y  ) ) {
                                        	playfield.actionKeyCode(KeyEvent.KEYCODE_6);
                                        } else if( application.gc.numberButtonRect[6].contains( (int)x, (int)y  ) ) {
                                        	playfield.actionKeyCode(KeyEvent.KEYCODE_7);
                                    	} else if( application.gc.numberButtonRect[7].contains( (int)x, (int)y  ) ) {
                                    		playfield.actionKeyCode(KeyEvent.KEYCODE_8);
                                		} else if( application.gc.numberButtonRect[8].contains( (int)x, (int)y  ) ) {
                                			playfield.actionKeyCode(KeyEvent.KEYCODE_9);                                			
                                		} else if( application.gc.delButtonRect.contains( (int)x, (int)y  ) ) {
                                			// Delete and notes map to KEYCODE_0 and KEYCODE_P, so
                                			// on-screen buttons and hardware keys share the path
                                			// through playfield.actionKeyCode.
                                			playfield.actionKeyCode(KeyEvent.KEYCODE_0);  
                                		} else if( application.gc.noteButtonRect.contains( (int)x, (int)y  ) ) {
                                			playfield.actionKeyCode(KeyEvent.KEYCODE_P);  
                                		} else if( application.gc.menuButtonRect.contains( (int)x, (int)y  ) ) {
                                			// The menu button opens the in-game dialog without
                                			// touching the playfield. A board tap outside every
                                			// button does nothing in this chain.
                                			application.showInGameDialog();                                			
                                		}
                                   		
                                   	}                
                                	// Every in-game ACTION_DOWN reaches the playfield here,
                                	// including taps already passed on at the field branch above.
                                	playfield.onTouchEvent(event);
                           }
                           // Every down event is consumed, which keeps the following ACTION_MOVE
                           // and ACTION_UP events coming to this view.
                           return true;
                                                                                                         
                 } else if (event.getAction() == MotionEvent.ACTION_UP) { // button un-clicked
                	 
                	 // Intro buttons react on release, not on press.
                	 if(GameConstants.gameStatus == GameConstants.IN_INTRO) {
                           	 if( application.gc.Button_Story.contains( Math.round(x), Math.round(y) ) ) {
                           		 
                           		 // A story level above 0 means a story is under way, so the map
                           		 // opens; level 0 starts the story screens from the first one.
                           		 if( application.currentStoryLevel > 0 ) {
                        			 application.switchToMap(); //continue story mode
                           	 	 } else {
                           	 		 application.switchToStory(); //start at beginning
                           	 	 }
                           	 } else if( application.gc.Button_Freeplay.contains( Math.round(x), Math.round(y) ) ) {
                           		 //freeplay
                           		 
                           		if( playfield.fromString(GameConstants.lastFreeplayLevel) && 
				           		        playfield.excludesFromString(GameConstants.lastFreeplayExcludes) ) {
                           			application.showToast(application.getRString(R.string.resumingLastLevel));
				           			application.switchToGame(true, GameConstants.GAMETYPE_FREE);
                           		} else {
                           			application.switchToLevelSelect();
                           		}
                           		
                           	 } else if( application.gc.Button_Help.contains( Math.round(x), Math.round(y) ) ) {
                           		try {
                           			// The help address comes from a string resource. Any
                           			// exception, such as no app able to open it, is caught and
                           			// ignored.
                           			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( application.getRString(R.string.helpWeb)) );
	            					application.startActivity(myIntent);
                           		} catch(Exception e) { // gracefully handle lack of URL support on device
                           			
                           		}
                           	 }
                           	 
                           	 // The sound and menu buttons are tested on every intro release, apart
                           	 // from the chain above, and only if gc created them.
                           	 if( application.gc.Button_Sound != null ) {
                           		 // sound
                           		 if( application.gc.Button_Sound.contains( Math.round(x), Math.round(y) ) ) {
	                           		application.toggleSound();                           		
	                           		// After the sound is toggled, the intro is entered again.
	                           		application.switchToIntro();
	                           	 }
                        	 }
                           	 
                           	if( application.gc.Button_Menu != null ) {
                          		 // about
                          		 if( application.gc.Button_Menu.contains( Math.round(x), Math.round(y) ) ) {
                          			 application.showAbout();
                          		 }
                       	 	}
                           
                          } else if(GameConstants.gameStatus >= GameConstants.IN_STORY1 && GameConstants.gameStatus <= GameConstants.IN_STORY3 ){                             	  
                                  	  // Story screens 1 to 3 each advance with switchToStory on
                                  	  // release, and screen 4 leads to the map.
                                  	  application.switchToStory();
                          } else if(GameConstants.gameStatus == GameConstants.IN_STORY4) {  
							      	  application.switchToMap();
                          } else if(GameConstants.gameStatus == GameConstants.IN_ENDE1) {
                        	  application.switchToEnde();
                          } else if(GameConstants.gameStatus == GameConstants.IN_ENDE2) {
                        	  // Resetting the story level to 0 makes the next Story button tap
                        	  // start from the beginning.
                        	  application.currentStoryLevel = 0;
                        	  application.switchToIntro();
                          } else if(GameConstants.gameStatus == GameConstants.IN_MAP) {
                        	  		// Example: with currentStoryLevel 5 and lastStoryLevelNumber
                        	  		// 5, and both saved strings parsing, the saved game resumes;
                        	  		// with lastStoryLevelNumber 4, a new level 5 game starts.
                        	  		// Level 30 and above leads to the ending.
                        	  		if(application.currentStoryLevel < 30) {
                        	  			// resume the saved story level if it is the current one
                        	  			if( application.currentStoryLevel == GameConstants.lastStoryLevelNumber
                        	  					&& playfield.fromString(GameConstants.lastStoryLevel)
                        	  					&& playfield.excludesFromString(GameConstants.lastStoryExcludes) ) {
                        	  				application.switchToGame(true, GameConstants.GAMETYPE_STORY);
                        	  			} else {
                        	  				application.switchToGame(false, GameConstants.GAMETYPE_STORY);
                        	  			}
                        	  		} else {
                        	  			application.switchToEnde();
                        	  		}
                          } else if(GameConstants.gameStatus == GameConstants.IN_AFTERGAME && GameConstants.gameType == GameConstants.GAMETYPE_FREE) {
                        	  // In free play, a tap after a finished game generates a new puzzle;
                        	  // in story play a tap does nothing here and only Back leaves.
                        	  application.switchToGenerate();
                          }
                          // Every release is consumed, whatever the status.
                          return true;
                                                                        
                 } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                         if( GameConstants.gameStatus == GameConstants.IN_GAME ) {
                        	 // Drag events are forwarded only while inside the inclusive field
                        	 // bounds, so movement over the board or outside is dropped.
                        	 if( y <= application.gc.fieldHeight+application.gc.fieldYOffset && x <= application.gc.fieldWidth+application.gc.fieldXOffset
                        			 && x >= application.gc.fieldXOffset && y >= application.gc.fieldYOffset ) {                
                        	 		playfield.onTouchEvent(event);
                            }
                         } 
                 return true;
                        
                 }
                
                // Other actions, such as a cancel, are not consumed.
                return false;
        }
        
        /**
         * Each of the four threads is created anew only when its field is null or the thread is no
         * longer alive, because a Java thread cannot be started twice. An alive thread is reused:
         * its references are refreshed and its dropDead is cleared.
         */
        public void startThreads(aSudoku _application) {
        	
        	if(gameThread == null || !gameThread.isAlive()) {
        		
	        	//Start the setup of the GameThread
	            gameThread = new GameThread(_application, _application.storage, "SudokuAdventure", _application.checkUpdate);
	                
	            // Daemon status must be set before start, or Thread throws
	            // IllegalThreadStateException; a daemon thread does not keep the process alive on
	            // its own.
	            gameThread.setDaemon(true);
	            gameThread.init();
	            
	            // make sure thread is started 
	            gameThread.dropDead = false;
	            gameThread.setPriority(Thread.NORM_PRIORITY);
	            gameThread.setDaemon(true);
	            gameThread.app = _application;
	            gameThread.gameView = this;
	            
	            gameThread.surfaceHolder = this.getHolder();
	            // Registers this view for surface callbacks, which is how surfaceCreated and
	            // surfaceChanged reach the new game thread and helper thread.
	            gameThread.surfaceHolder.addCallback(this);
	            
	            // If the surface is not there yet, the thread is left unstarted and surfaceCreated
	            // starts it later.
	            if(application.gc.surfaceExists) {
            		try {
    	            gameThread.start();
            		} catch(Exception e) {
            			Log.i("Sudoku", "gameThread start has thrown an exception");
            		}
            	} else {
            		Log.i("Sudoku", "Surface does not exist yet");
            	}
            	
        	}
        	
        	if(helperThread == null || !helperThread.isAlive()) {
        		//Start the setup of the HelperThread
        		helperThread = new HelperThread();
                
        		// make sure thread is started 
        		helperThread.dropDead = false;
        		helperThread.app = _application;
        		helperThread.gc = _application.gc;
	            
            	try {
            		helperThread.start();
            		Log.i("Sudoku", "HelperThread started");
            	} catch(Exception e) {
            		Log.e("Sudoku", "helperThread start has thrown an exception");
            	}
            	
        	} else {
        		// The alive helper thread keeps running but gets the current application and gc.
        		if(helperThread != null) {
        			helperThread.dropDead = false;
        			helperThread.app = _application;
        			helperThread.gc = _application.gc;
        		}
        	}
        	
        	
        	if(gameLogicThread == null || !gameLogicThread.isAlive()) {
        		//Start the setup of the GameLogicThread
        		gameLogicThread = new GameLogicThread();
        		// The logic thread must get the playfield just built by init; the reuse branch
        		// below also reassigns it for the same reason.
        		gameLogicThread.playfield = playfield;
        		
        		gameLogicThread.app = _application;
        		         		
	            // make sure thread is started 
        		gameLogicThread.setPriority(Thread.NORM_PRIORITY);
	            gameLogicThread.dropDead = false;
	           	        		
            	try {
            		gameLogicThread.start();
            	} catch(Exception e) {
            		Log.i("Bimaru", "gameLogicThread start has thrown an exception");
            	}
            	
        	} else {
        		if(gameLogicThread != null) {        			
	        		gameLogicThread.playfield = playfield;              		
	            	gameLogicThread.app = _application;  
	            	gameLogicThread.setPriority(Thread.NORM_PRIORITY);
	            	gameLogicThread.dropDead = false;
        		}
        	}
        	
        	
        	if(soundThread == null || !soundThread.isAlive()) {
        		//Start the setup of the SoundThread
        		soundThread = new SoundThread();
        		// The sound thread only receives gc, not the application.
        		soundThread.gc = _application.gc;
        		         		
	            // make sure thread is started 
        		soundThread.setPriority(Thread.NORM_PRIORITY);
        		soundThread.dropDead = false;
	           	        		
            	try {
            		soundThread.start();
            	} catch(Exception e) {
            		Log.i("Bimaru", "soundThread start has thrown an exception");
            	}
            	
        	} else {
        		if(soundThread != null) {        			
        			soundThread.gc = _application.gc;            		  
        			soundThread.setPriority(Thread.NORM_PRIORITY);
        			soundThread.dropDead = false;
        		}
        	}
	            
           
		}
        
        @Override
        protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);
                
                // Regaining focus after a visibility change keeps key events coming to this view.
                this.requestFocus();
        }


		public void init(aSudoku _application) {
			
			// The playfield is built before startThreads because the logic thread is handed this
			// object; playfieldIsValid becomes true only after both steps.
			playfield = new playfield(_application.gc, _application.level);
			startThreads(_application);
            playfieldIsValid = true;
                
		}



	}
