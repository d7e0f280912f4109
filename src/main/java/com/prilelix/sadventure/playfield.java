/*
 * Keeps a 9×9 number-puzzle board, takes player input for it, saves and restores it, and generates
 * new puzzles. The 81 Field objects sit in `field[x][y]` and are grouped into 27 FieldSets (9
 * rows, 9 columns, 9 3×3 squares), which compute hints and detect conflicts. Key and touch input
 * move a selection cursor and fill, clear or mark the selected cell; `storeField`/`restoreField`
 * keep a stack of board snapshots. Generation runs in two stages: `generateSolveableField` fills a
 * complete board by backtracking with hint propagation, then `removeValues` blanks cells while the
 * puzzle stays acceptable for the difficulty. The searches share `setFieldList` (cells fixed per
 * recursion depth) and `iterationCounter`, publish progress through
 * `GameConstants.generationProgress`, and stop once `destroy` sets `emergencyBreak`.
 */
package com.prilelix.sadventure;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Random;

/**
 * Cells are addressed as [x][y]. Row sets take a fixed y and column sets a fixed x, so x is the
 * column index and y the row index.
 */
public class playfield {
	Field field[][];
	/**
	 * Built by init in a fixed order: indices 0–8 are rows, 9–17 are columns and 18–26 are the 3×3
	 * squares.
	 */
	FieldSet fieldSet[];
	/**
	 * Set by init to maxX + maxY + rows, which is 9 + 9 + 9 = 27.
	 */
	int numberOfSets;	
	int numberOfFields;
	int maxX;
	int maxY;
	int maxFieldValue;
	/**
	 * Used only as a write cursor while init builds fieldSet; it is left at -1 afterwards.
	 */
	int currentSet;

	/**
	 * One list per recursion depth, sized numberOfFields (81). Each list records the coordinates
	 * of cells fixed at that depth by solve and by the search methods, so a failed guess can clear
	 * exactly those cells. Any search depth must therefore stay below 81.
	 */
	List setFieldList[];
	/**
	 * Step budget for one search. Callers reset it before each search, and the searches give up
	 * once it passes MAX_ITERATIONS or MAX_GENERATE_ITERATIONS.
	 */
	int iterationCounter;

	/**
	 * Number of 3×3 squares; it only feeds the set count in init.
	 */
	int rows;

	/**
	 * Set by actionDifficulty. When this flag or easySolve is true, removeValues re-propagates
	 * with hint level 0 instead of 1.
	 */
	boolean veryEasySolve=true;
	/**
	 * When true, removeValues accepts a board only if basic propagation alone completes it, rather
	 * than requiring exactly one solution.
	 */
	boolean easySolve=true;

	/**
	 * Set by destroy and never cleared in this class. Every search loop tests it, and
	 * consistencyCheck then reports false, so a running generation unwinds quickly and ends with
	 * no success.
	 */
	boolean emergencyBreak=false;
	
	/**
	 * Snapshot slots 0 to MAX_STORED_FIELDS-1 form the undo stack. The extra last slot is a spare
	 * that storedFields does not count.
	 */
	Field storedField[][][];
	int storedFields;
	
	long existingSolutions;
	
	private Random random = new Random();
	
	GraphicsConstants gc;
	private Level level;
	/**
	 * Counts removeValues calls during one removal attempt. The cap is three times the removal
	 * target for the difficulty.
	 */
	int removeValuesIterationCounter;
	
	/**
	 * -1/-1 means no cell is selected. init sets this state and restoreField returns to it.
	 */
	int selectedFieldX,selectedFieldY;
	/**
	 * While true, number keys toggle exclusion marks on the selected cell instead of writing a
	 * value.
	 */
	boolean inExcludeMode;
	
	/**
	 * Expected to be 1 to 3. It selects the removal target in generation, and toString writes it
	 * as the first character.
	 */
	int difficulty;
	
	/**
	 * init must run first because actionDifficulty ends in reset, which touches every Field. gc
	 * and level are assigned only afterwards, so nothing on this path may use them. The random
	 * fade type is drawn from 0 to 5.
	 */
	public playfield(GraphicsConstants gc,Level level) {
		 super();
		 
		 random.setSeed(System.currentTimeMillis());
		 GameConstants.currentFadeType=random.nextInt(6);
		
		 this.init();
		 this.setDifficulty(2);
		 this.actionDifficulty();
		 
		 this.gc=gc;
		 this.level=level;
	}
	
	/**
	 * emergencyBreak is set before the arrays are dropped so that a search still in progress stops
	 * at its next check. Any method that indexes `field` afterwards throws a NullPointerException.
	 */
	public void destroy() {
		emergencyBreak=true;
		fieldSet=null;
		field=null;
		storedField=null;
		setFieldList=null;		
	}
	
	/**
	 * Marks all 81 cells as changed so they are drawn again.
	 */
	public void setRefresh() {
		for (int x=0; x<9; x++) {
			for (int y=0; y<9; y++) {
				field[x][y].wasChanged=true;
			}
		}		
	}
	
	/**
	 * Preset cells start fully opaque at 255. Every other cell gets a random alphaFade from -179
	 * to 0, so the non-preset cells start at different offsets.
	 */
	public void setRandomFadeIn() {
		if (GameConstants.playSound) {
			   gc.soundPool.play(gc.soundPoolMap.get(GraphicsConstants.HINT_SOUND), gc.defaultVolume, gc.defaultVolume, 1, 0, 1f);
			}
					
		for (int x=0; x<9; x++) {
			for (int y=0; y<9; y++) {
				if (field[x][y].isPreSet()) {
					field[x][y].alphaFade=255;
				} else {
					field[x][y].alphaFade=-this.random.nextInt(
							180);
				}
				field[x][y].wasChanged=true;
			}
		}
	}
	
	/**
	 * Sets each cell's alphaFade to a negative offset that depends on its position, so cells reach
	 * visibility in a pattern. LOWER_RIGHT gives -180 at (0,0) and -20 at (8,8). UPPER_LEFT gives
	 * 0 at (0,0) and -160 at (8,8). CENTER gives 0 at (4,4) and -160 at the corners. OUTER gives
	 * -80 at the center and +80 at the corners. UP gives -20 per row. If the drawn type matches no
	 * constant, the offsets stay unchanged.
	 */
	public void setRandomFade() {
		if (GameConstants.playSound) {
		   gc.soundPool.play(gc.soundPoolMap.get(GraphicsConstants.SHUFFLE_SOUND), gc.defaultVolume, gc.defaultVolume, 1, 0, 1f);
		}
		GameConstants.currentFadeType=random.nextInt(6);
		
		for (int x=0; x<9; x++) {
			for (int y=0; y<9; y++) {
			  field[x][y].wasChanged=true;
			}
		} 
		
		
		if (GameConstants.currentFadeType==GameConstants.FADE_TYPE_LOWER_RIGHT) {
			for (int x=0; x<9; x++) {
				for (int y=0; y<9; y++) {
					field[x][y].alphaFade=-((9-x)*10+(9-y)*10);
				}
			}
		} else if (GameConstants.currentFadeType==GameConstants.FADE_TYPE_UPPER_LEFT) {
			for (int x=0; x<9; x++) {
				for (int y=0; y<9; y++) {
					field[x][y].alphaFade=-((x)*10+(y)*10);
				}
			}		
		} else if (GameConstants.currentFadeType==GameConstants.FADE_TYPE_CENTER) {
			for (int x=0; x<9; x++) {
				for (int y=0; y<9; y++) {
					field[x][y].alphaFade=-(Math.abs(x-4)*20+Math.abs(y-4)*20);
				}
			}		
		} else if (GameConstants.currentFadeType==GameConstants.FADE_TYPE_OUTER) {
			for (int x=0; x<9; x++) {
				for (int y=0; y<9; y++) {
					field[x][y].alphaFade=-(80-Math.abs(x-4)*20-Math.abs(y-4)*20);
				}
			}		
		} else if (GameConstants.currentFadeType==GameConstants.FADE_TYPE_UP) {
			for (int x=0; x<9; x++) {
				for (int y=0; y<9; y++) {
					field[x][y].alphaFade=-(y*20);
				}
			}	
		} else if (GameConstants.currentFadeType==GameConstants.FADE_TYPE_RANDOM) {
			for (int x=0; x<9; x++) {
				for (int y=0; y<9; y++) {
					field[x][y].alphaFade=-this.random.nextInt(
							180);
				}
			}				
		}

	}
	
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
	    float y = event.getY();
	
	    // Pixel coordinates become a cell index by flooring the offset distance divided by the
	    // cell size. With fieldXOffset 10 and oneFieldWidth 50, x = 135 gives floor(2.5) = 2. A
	    // touch left of or above the grid gives a negative index, which moveCursorAbsolute
	    // ignores.
	    int gridX=(int) Math.floor ((x-gc.fieldXOffset) / gc.oneFieldWidth);
	    int gridY=(int) Math.floor ((y-gc.fieldYOffset) / gc.oneFieldHeight);
	    
		 switch (event.getAction())
	   {
	    	case MotionEvent.ACTION_MOVE:
	    		moveCursorAbsolute(gridX,gridY);
	    		break;
	    	case MotionEvent.ACTION_DOWN:
	    		 moveCursorAbsolute(gridX,gridY);
	    		 
	    		 
	    		 break;
	    	default:
	    		break;
	    		 
	   }
		
		
		// The event is always reported as consumed, even when it fell outside the grid.
		return true;
	}
	
	/**
	 * Keys are handled only while GameConstants.gameStatus is 3; in any other state nothing
	 * happens and the result is false. The result tells whether the key was consumed.
	 */
	public boolean actionKeyCode(int keyCode) {
		if (GameConstants.gameStatus==3) {
		  if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			    return moveCursor(0,1);
			  } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				  return moveCursor(0,-1);
			  } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				  return moveCursor(-1,0);
			  } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				  return moveCursor(1,0);
			  } else if (keyCode == KeyEvent.KEYCODE_0 || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_X) {
				  // A failed clear plays the failure sound and then falls through to return false.
				  if (clearSelectedField()) {
					if (GameConstants.playSound) {
					   gc.soundPool.play(gc.soundPoolMap.get(GraphicsConstants.BUTTON_SOUND), gc.defaultVolume, gc.defaultVolume, 1, 0, 1f);
					}
					    
					  return true;
				  } else {
					  if (GameConstants.playSound) {
						  gc.soundPool.play(gc.soundPoolMap.get(GraphicsConstants.FAILURE_SOUND), gc.defaultVolume, gc.defaultVolume, 1, 0, 1f);
					  }
				  }
				  
			  } else if (isValidNumberKey(keyCode)) {				  
				  return fillSelectedField(keyCode);
			  } else if (keyCode == KeyEvent.KEYCODE_S) {
				  // Returns true even when the snapshot stack is full and storeField stored
				  // nothing. The restore key below behaves the same way with an empty stack.
				  storeField(false);
				  return true;
			  } else if (keyCode == KeyEvent.KEYCODE_R) {
				  restoreField(false);
				  return true;
			  } else if (keyCode == KeyEvent.KEYCODE_STAR || keyCode == KeyEvent.KEYCODE_P) {
				  // toggle exclude mode
				  if (GameConstants.playSound) {
				    gc.soundPool.play(gc.soundPoolMap.get(GraphicsConstants.BUTTON_SOUND), gc.defaultVolume, gc.defaultVolume, 1, 0, 1f);
				  }
				  inExcludeMode=!inExcludeMode;
			      return true;
			  }
		}
		return false;
	}
	
	/**
	 * Only records the value; actionDifficulty applies it.
	 */
	public void setDifficulty(int difficulty) {
			this.difficulty=difficulty;
	}
	
	/**
	 * An unknown value keeps the current solver flags. Every call still ends in reset, which wipes
	 * the whole board.
	 */
	public void actionDifficulty() {
		switch (this.difficulty) {
		  case 1:
			  this.easySolve=true;
			  this.veryEasySolve=true;
			  break;
		  case 2:
			  this.easySolve=true;
			  this.veryEasySolve=false;
			  break;
		  case 3:
			  this.easySolve=false;
			  this.veryEasySolve=false;			  
			  break;
		  default:
			  break;  			  
		
		}
		this.reset();
	}
	
	/**
	 * Empties every cell through Field.wipe. resetPlayfield instead calls Field.reset, which the
	 * generator uses between passes.
	 */
	public void wipe() {
		for (int x=0; x<this.maxX; x++) {
			for (int y=0; y<this.maxY; y++) {
				this.field[x][y].wipe();
			}
		}
	}
	
	public void resetPlayfield() {
		for (int x=0; x<this.maxX; x++) {
			for (int y=0; y<this.maxY; y++) {
				this.field[x][y].reset();
			}
		}
	}
	
	/**
	 * Returns false when no cell is selected or the cell is preset. Otherwise it returns true,
	 * even when the new value conflicts; a conflict only changes the sound. Key 1 is stored as
	 * value 0 (see translateNumberKey).
	 */
	public boolean fillSelectedField(int keyCode) {
		boolean doOperation=true;
		
		if (((this.selectedFieldX<0) || (this.selectedFieldX>=this.maxX)) || ((this.selectedFieldY<0) || (this.selectedFieldY>=this.maxY))) { 
			doOperation=false;
		}

		if (doOperation) {
			  if (this.field[this.selectedFieldX][this.selectedFieldY].isPreSet()) {
				  // not possible to fill a preset field
				  if (GameConstants.playSound) {
					  gc.soundPool.play(gc.soundPoolMap.get(GraphicsConstants.FAILURE_SOUND), gc.defaultVolume, gc.defaultVolume, 1, 0, 1f);
				  }
				  return false;
			  }
			  if (this.inExcludeMode) {
				  if (GameConstants.playSound) {
					   gc.soundPool.play(gc.soundPoolMap.get(GraphicsConstants.MARK2_SOUND), gc.defaultVolume, gc.defaultVolume, 1, 0, 1f);
					}
				  this.field[this.selectedFieldX][this.selectedFieldY].toggleUserExclusion(this.translateNumberKey(keyCode));
			  } else {
				  this.field[this.selectedFieldX][this.selectedFieldY].fill(this.translateNumberKey(keyCode));
				  boolean placeError=false;
				  // All 27 sets are checked, not only the three that contain the changed cell.
				  for (int a=0; a<numberOfSets;a++) {
					  if (fieldSet[a].hasConflict()) {
						  placeError=true;
					  }
				  }
				  if (placeError) {
					  if (GameConstants.playSound) {
						   gc.soundPool.play(gc.soundPoolMap.get(GraphicsConstants.FAILURE_SOUND), gc.defaultVolume, gc.defaultVolume, 1, 0, 1f);
						}
				  } else {
					  if (GameConstants.playSound) {
					   gc.soundPool.play(gc.soundPoolMap.get(GraphicsConstants.MARK_SOUND), gc.defaultVolume, gc.defaultVolume, 1, 0, 1f);
					  }
				  }
			  }
		      return true;
		}
		return false;
	}

	/**
	 * Clearing works in two stages: the first call removes the cell's value, and a call on an
	 * empty cell removes its exclusion marks instead.
	 */
	public boolean clearSelectedField() {
		boolean doOperation=true;
		
		if (((this.selectedFieldX<0) || (this.selectedFieldX>=this.maxX)) || ((this.selectedFieldY<0) || (this.selectedFieldY>=this.maxY))) { 
			doOperation=false;
		}

		
		if (doOperation) {
			if (this.field[this.selectedFieldX][this.selectedFieldY].isSet()) {
				this.field[this.selectedFieldX][this.selectedFieldY].clear();
				
			} else {
				this.field[this.selectedFieldX][this.selectedFieldY].clearUserExclude();
			}
			return true;
		}
		return false;		
	}
	
	/**
	 * Stores three keys: `fields` (difficulty digit plus cell values), `difficulty`, and
	 * `excludes`. restoreState reads the same keys back.
	 */
	public Bundle saveState() {
		Bundle bundle=new Bundle();
		bundle.putString("fields", this.toString());
		bundle.putInt("difficulty", this.difficulty);
		bundle.putString("excludes", this.excludesToString());
		return bundle;
	}
	
	public void restoreState(Bundle bundle) {
		// fromString only validates the leading difficulty digit and does not store it. The
		// difficulty therefore comes from its own key, read afterwards.
		this.fromString(bundle.getString("fields"));
		this.difficulty=bundle.getInt("difficulty");
		this.excludesFromString(bundle.getString("excludes"));		
	}
	
	/**
	 * Produces the difficulty digit followed by each cell's string in x-major order. fromString
	 * reads this back only if every cell contributes exactly one character, for 82 characters in
	 * total.
	 */
	public String toString() {
		// write difficulty
		String out=String.valueOf(this.difficulty);
		for (int x=0; x<this.maxX; x++) {
			for (int y=0; y<this.maxY; y++) {
				out+=field[x][y].toString();
			}
		}		
		return out;
	}
	
	/**
	 * Per-cell strings are joined with no separator. excludesFromString finds the boundaries from
	 * the '+' marker or from each cell's getMaxValue.
	 */
	public String excludesToString() {
		String out="";
		for (int x=0; x<this.maxX; x++) {
			for (int y=0; y<this.maxY; y++) {
				out+=field[x][y].excludesToString();
			}
		}		
		return out;		
	}
	
	/**
	 * Each cell consumes either one '+' character, which clears its marks, or getMaxValue()
	 * characters (9 here) of exclusion data. Example: "+" followed by 9 characters covers cells
	 * (0,0) and (0,1). At the first shortfall it returns false; earlier cells keep what was
	 * applied and later cells stay unchanged. A null string returns true and changes nothing.
	 */
	public boolean excludesFromString(String excludes) {
		boolean ok=true;
		
		if (excludes!=null) {
			int stringPointer=0;
		for (int x=0; x<this.maxX;x++) {
			for (int y=0; y<this.maxY;y++) {
		        if (ok) {
		        	if (stringPointer<excludes.length()) {
		        		if (excludes.charAt(stringPointer)=='+') {
		        			field[x][y].clearUserExclude();
		        			stringPointer++;
		        		} else if (excludes.length()>=(stringPointer+field[x][y].getMaxValue())) {
		        			String exclude=excludes.substring(stringPointer,stringPointer+field[x][y].getMaxValue());
		        			this.field[x][y].excludesFromString(exclude);
		        			stringPointer+=field[x][y].getMaxValue();
		        		} else {
		        			ok=false;
		        		}
		        	} else {
		        		ok=false;
		        	}
		        }
			}
		}
	   }
		
		return ok;	
	}
	
	public boolean fromString(String stringToParse) {
		boolean ok=true;
		// Strings shorter than 17 characters are rejected before anything else is checked.
		if (stringToParse.length()<17) {
			ok=false;
		} else {
			int difficulty=0;
			String firstChar=stringToParse.substring(0,1);
			try {
				// A non-digit first character leaves difficulty at 0, so the range check below
				// rejects the string.
				difficulty=Integer.valueOf(firstChar);
			} catch (NumberFormatException e) {}
			
			if ((difficulty>=1) && (difficulty<=6)) {
			  // The string must hold exactly one character per cell after the digit: 1 + 9 × 9 =
			  // 82.
			  if (stringToParse.length()!=(1+(this.maxX*this.maxY))) {
				  ok=false;
			  } else {		  
			 ok=true;
			 for (int x=0;x<this.maxX;x++) {
				 for (int y=0; y<this.maxY;y++) {
					 // Cell (x,y) is at index 1 + x·maxX + y; for example, (2,3) is at 1 + 18 + 3
					 // = 22. Using maxX as the stride works only because maxX equals maxY. The
					 // loop keeps parsing after a failure, so some cells may already be written.
					 boolean state=this.field[x][y].fromString(stringToParse.substring(1+x*this.maxX+y,1+x*this.maxX+y+1));
					 if (ok && state) {
						 ok=true;
					 } else {
						 ok=false; 
					 }
				 }
			 }
			  }
			} else {
				ok=false;
			}
		}
		
		if (!ok) {
			// Any failure wipes the whole board, including cells that parsed correctly.
			this.reset();
		}

		return ok;
	}

	 /**
	  * The normal path pushes a copy of every cell onto the stack and refuses when the stack is
	  * full. With spare true it overwrites the extra slot, ignores the limit and leaves the
	  * counter alone.
	  */
	 public boolean storeField(boolean spare) {
			if ((this.storedFields>=GameConstants.MAX_STORED_FIELDS) && (!spare)) { 
				return false;
			}
			// Store current field
			for (int x=0; x<this.maxX; x++) {
				for (int y=0; y<this.maxY; y++) {
					if (spare) {
						this.storedField[GameConstants.MAX_STORED_FIELDS][x][y]=this.field[x][y].copy();	
					} else {
					  this.storedField[this.storedFields][x][y]=this.field[x][y].copy();
					}
				}
			}
			if (!spare) {
				this.storedFields++;
			}
			return true;
		}

		public boolean restoreField(boolean spare) {
			// A normal restore pops the top snapshot and refuses when the stack is empty. A spare
			// restore reads the extra slot without checking the counter.
			if ((this.storedFields<=0) && (!spare)) { 
				return false;
			}
			// The spare slot is not counted in storedFields.
			if (!spare) {
				this.storedFields--;
			}
			// The selection is cleared because the restored board may no longer match what was
			// selected.
			this.selectedFieldX=-1;
			this.selectedFieldY=-1;
			
			for (int x=0; x<this.maxX; x++) {
				for (int y=0; y<this.maxY; y++) {
					if (spare) {	
					    this.field[x][y].copy(this.storedField[GameConstants.MAX_STORED_FIELDS][x][y]);
					} else {
						this.field[x][y].copy(this.storedField[this.storedFields][x][y]);
					}
				}
			}
			return true;
		}
	 
	 /**
	  * Rejects out-of-range coordinates and leaves the current selection unchanged.
	  */
	 public boolean selectField(int x,int y) {
		 if ((x<0) || (x>=this.maxX) || (y<0) || (y>=this.maxY)) {
			 return false;
		 }
		 
		 this.selectedFieldX=x;
		 this.selectedFieldY=y;
		 
		 return true;
	 }

	 /**
	  * Out-of-range targets, such as negative indices from touches outside the grid, are ignored
	  * without any signal.
	  */
	 public void moveCursorAbsolute(int newX,int newY) {
		 if ((newX >=0) && (newX<this.maxX) && (newY >=0) && (newY<this.maxY)) {
			 this.selectedFieldX=newX;
			 this.selectedFieldY=newY;
		 }
	 }
	 
	 public boolean moveCursor(int moveX,int moveY) {
		 // With no selection, the first move selects (0,0), whatever the direction.
		 if (((this.selectedFieldX<0) || (this.selectedFieldX>=this.maxX)) || ((this.selectedFieldY<0) || (this.selectedFieldY>=this.maxY))) {
			 this.selectedFieldX=0;
			 this.selectedFieldY=0;
			 return true;
		 }
		 
		 // Moves that would leave the grid are refused; the cursor does not wrap around.
		 if (((this.selectedFieldX+moveX)<0) || ((this.selectedFieldX+moveX)>=this.maxX) || ((this.selectedFieldY+moveY)<0) || ((this.selectedFieldY+moveY)>=this.maxY)) {
			 return false;
		 }
		 
		 this.selectedFieldX+=moveX;
		 this.selectedFieldY+=moveY;
		 
		 return true;
	 }
	 
	/**
	 * Runs the same loop as wipe(), calling Field.wipe on each cell. It does not call Field.reset;
	 * resetPlayfield does that.
	 */
	public void reset() {
		 for (int x=0; x<this.maxX;x++) {
			 for (int y=0; y<this.maxY;y++) {
				 this.field[x][y].wipe();
			 }
		 }		 
	}	
	
	/**
	 * Builds the whole board: dimensions, per-depth lists, snapshot storage, cells, then the 27
	 * sets. The cells must exist before the sets are built from them.
	 */
	public void init() {
		this.rows=9;
		selectedFieldX=-1;
		selectedFieldY=-1;
		inExcludeMode=false;
		
		this.maxX=9;
		this.maxY=9;
		this.maxFieldValue=9;
		this.numberOfFields=maxX*maxY;

		this.numberOfSets=0;
		this.numberOfSets+=this.maxX;
		this.numberOfSets+=this.maxY;
		this.numberOfSets+=this.rows;

		// create list within fields of 2D playfield	
		setFieldList=new List[this.numberOfFields];
		for (int a=0; a<numberOfFields;a++) {
			setFieldList[a]=new List();
		}
		
		this.storedFields=0;
		// One slot more than MAX_STORED_FIELDS, for the spare snapshot.
		this.storedField=new Field[GameConstants.MAX_STORED_FIELDS+1][maxX][maxY];
		
		this.field=new Field[this.maxX][this.maxY];
		for (int x=0; x<this.maxX;x++) {
			for (int y=0; y<this.maxY;y++) {
				this.field[x][y]=new Field(x,y,this.maxFieldValue);
			}
		}		
		
		this.fieldSet=new FieldSet[this.numberOfSets];
		this.currentSet=0;
		for (int a=0; a<this.maxY;a++) {
			this.fieldSet[this.currentSet]=new FieldSet(this.maxFieldValue);
			this.fieldSet[this.currentSet].type=GameConstants.ROW;
			this.fieldSet[this.currentSet].startX=0;
			this.fieldSet[this.currentSet].startY=a;
			

			for (int b=0; b<this.maxX; b++) {
				this.fieldSet[this.currentSet].addField(this.field[b][a]);
			}
			this.currentSet++;				
		}

		for (int a=0; a<this.maxX;a++) {
			this.fieldSet[this.currentSet]=new FieldSet(this.maxFieldValue);
			this.fieldSet[this.currentSet].type=GameConstants.COLUMN;
			this.fieldSet[this.currentSet].startX=a;
			this.fieldSet[this.currentSet].startY=0;

			for (int b=0; b<this.maxY; b++) {
				this.fieldSet[this.currentSet].addField(this.field[a][b]);
			}
			this.currentSet++;				
		}
		
		int startX,startY,endX,endY;
		// a selects the x block and b the y block. Square index 18 + a·3 + b covers x from a·3 to
		// a·3+2 and y from b·3 to b·3+2; for example, a=1, b=2 covers x 3–5 and y 6–8.
		for (int a=0; a<3;a++) {
			for (int b=0; b<3;b++) {
				this.fieldSet[this.currentSet]=new FieldSet(this.maxFieldValue);
				this.fieldSet[this.currentSet].type=GameConstants.SQUARE;
				this.fieldSet[this.currentSet].startX=a*3;
				this.fieldSet[this.currentSet].startY=b*3;
				startX=a*3;
				startY=b*3;
				endX=(a+1)*3;
				endY=(b+1)*3;
				for (int x=startX; x<endX;x++) {
					for (int y=startY; y<endY;y++) {
						this.fieldSet[this.currentSet].addField(this.field[x][y]);
					}
				}
				this.currentSet++;					
			}
		}
		
		this.currentSet=-1;
	}
	
	/**
	 * Only delegates to consistencyCheck, so what counts as solved depends on
	 * FieldSet.isConsistent.
	 */
	public boolean isSolved() {
		return this.consistencyCheck();
	}
	
	/**
	 * Reports false as soon as any cell has no possible value left; the remaining cells are not
	 * tested.
	 */
	public boolean solutionIsPossible() {
		// check all fields if there is an possible field remaining. something's wrong if not!
		boolean possible=true;
		for (int x=0;x<this.maxX;x++) {
			for (int y=0; y<this.maxY;y++) {
				if (possible) {
					possible=this.field[x][y].isPossible();
				}
			}
		}		
		return possible;
	}
	
	public boolean isFilled() {
		boolean allSet=true;
		for (int x=0;x<this.maxX;x++) {
			for (int y=0; y<this.maxY;y++) {
				if (allSet) {
				  allSet=this.field[x][y].isSet();
				}
			}
		}	
		return allSet;
	}
	
	/**
	 * Checks every set without stopping early. Once emergencyBreak is set it reports false, which
	 * makes every search treat the board as unsolved and back out.
	 */
	public boolean consistencyCheck() {
		boolean consistency=true;
		for (int a=0; (a<this.numberOfSets && !emergencyBreak); a++) {
			if (!this.fieldSet[a].isConsistent()) {
				consistency=false;
			}
		}
		if (emergencyBreak) {
			  consistency=false;			
		}
		return consistency;
	}	
	
	/**
	 * Recursively blanks cells in shuffled order while the board stays acceptable. The board is
	 * accepted when basic propagation completes it (easy mode), or otherwise when it has exactly
	 * one solution. At the final depth, harder modes also require that the board is not already
	 * solved without search. Each level blanks one more cell and stops once depth exceeds
	 * maxDepth, so maxDepth + 1 cells end up blank; for example, maxDepth 2 blanks cells at depths
	 * 0, 1 and 2.
	 */
	public boolean removeValues(int depth,int maxDepth,List shuffledList,int startWithValue) {
		int max=0;
		if (this.difficulty==1) {max=GameConstants.FIELD_REMOVE_EASY;} else if (this.difficulty==2) {max=GameConstants.FIELD_REMOVE;} else if (this.difficulty==3) {max=GameConstants.FIELD_REMOVE_HARD; }
		max=max*3;
		if ((removeValuesIterationCounter>max) || (emergencyBreak)) {
			return false;
		}
		removeValuesIterationCounter++;
		
		// numberOfSolutions needs a fresh budget for each check. A result of -1 (budget exceeded)
		// is not 1, so that board is rejected.
		this.iterationCounter=0;
		float completionRate=((depth-5.0f)/maxDepth);		
		
		// The squared rate pushes progress toward 10000 as depth grows. With depth 25 and maxDepth
		// 40 the rate is 0.5, giving 5000 + 5000 × 0.25 = 6250.
		GameConstants.generationProgress=Math.round(5000.0f+5000.0f*completionRate*completionRate);
		
		boolean solutionFound=false;
		if (this.easySolve) {
			if (this.isSolved()) {
				solutionFound=true;
			}
		} else {
		  if  (depth>maxDepth) {
		    // solution must be perfect -> only one possible solution allowed
		    if (!this.isSolved() && this.numberOfSolutions(0)==1) {
		    	solutionFound=true;
		    }
		  } else {
			if ((this.numberOfSolutions(0)==1)) {
				solutionFound=true;
			}
		  }
		}
		
		// stop at the target depth or when the current board is not usable
		if ((depth>maxDepth) || (!solutionFound)) {
			return solutionFound;
		}
		solutionFound=false;

		int x=0;
		int y=0;

		// Only positions after the one that led here are tried, so each set of removed cells is
		// considered in a single order.
		int spielfeldPosition=startWithValue;

		while ((!solutionFound) && (spielfeldPosition<this.numberOfFields) && (!emergencyBreak) && (removeValuesIterationCounter<=max)) {
			for (int xx=0; xx<this.maxX; xx++) {
				for (int yy=0; yy<this.maxY; yy++) {
					// Returns every cell to its pre-propagation state before the next candidate
					// cell is tried.
					this.field[xx][yy].reset();
				}
			}

			boolean fieldGefunden=false;
			while ((!fieldGefunden) && (spielfeldPosition<this.numberOfFields)) {
				x=shuffledList.elements[spielfeldPosition].getX();
				y=shuffledList.elements[spielfeldPosition].getY();
				spielfeldPosition++;
				// Cells that are already empty are skipped. If none remain, the position reaches
				// 81 and the outer loop ends.
				fieldGefunden=this.field[x][y].isSet();
			}
			
			if (fieldGefunden) {
				int ursprünglicherWert=this.field[x][y].getContent();
				// remove value of current field
				this.field[x][y].wipe();
				
				// init current playfield after removal of the current field
				if (this.veryEasySolve || this.easySolve) {
					// Re-propagates from depth 0 on the board with the candidate cell removed.
					this.solve(true,0,0);
				} else {
					this.solve(true,0,1);
				}
				solutionFound=this.removeValues(depth+1,maxDepth,shuffledList,spielfeldPosition);

				// bei fehlschlag: alter wert wieder setzen
				if (!solutionFound) {
					// If the smaller board cannot be completed, the original value is preset again
					// before the next candidate cell is tried.
					this.field[x][y].preset(ursprünglicherWert);
				}
			}
		}
		return solutionFound;
	}
	
	/**
	 * -1 requests a generated puzzle. Any other number loads that stored level and returns false
	 * if its string does not parse.
	 */
	public boolean loadLevel(int level) {
	   if (level==-1) {
		   // Generate a playable field (and write curr. progress indicator) 
		   return this.generatePlayableField();
	   } else {
		  // fill playfield with preset values from given level string
		  this.wipe();
		  return this.fromString(this.level.getLevel(level));
	   }
	}
	
	public boolean generatePlayableField() {
		boolean success=false;
		List shuffledList;

		// Repeats until a complete board passes a solving check; this loop ends without success
		// only after emergencyBreak.
		while (!success && !emergencyBreak) {
			GameConstants.generationProgress=100;
			
			this.generateSolveableField();
			
			GameConstants.generationProgress=4800;
			
			if (!emergencyBreak) {
				// reset all fields to their preset values
				for (int x=0; x<this.maxX; x++) {
				  for (int y=0; y<this.maxY; y++) {
					this.field[x][y].reset();
				  }
				}

				// init current playfield
				this.solve(false,0,1);
				// showOneSolution starts with a fresh step budget.
				this.iterationCounter=0;
				
				success=this.showOneSolution(0,false);
			}
		}
		
		if (success && !emergencyBreak) {
			GameConstants.generationProgress=5000;
			// presetze alles
			for (int x=0; x<this.maxX; x++) {
				for (int y=0; y<this.maxY; y++) {
					// Every cell's current value becomes a preset, so the full solution is the
					// starting point for removal.
					this.field[x][y].preset(this.field[x][y].getContent());
				}
			}
			boolean valuesRemoved=false;
	
			while ((!valuesRemoved) && (!this.emergencyBreak)) {
				// Reset fehlender felder.
				shuffledList=new List();
				// Each attempt reshuffles all 81 coordinates and resets the call budget, so a
				// failed attempt tries a different removal order.
				for (int x=0; x<this.maxX; x++) {
					for (int y=0; y<this.maxY; y++) {
						shuffledList.addCoordinates(x,y);
					}
				}
				shuffledList.shuffleList();
				this.removeValuesIterationCounter=0;
	
				if (this.difficulty==1) {
					valuesRemoved=this.removeValues(0,GameConstants.FIELD_REMOVE_EASY,shuffledList,0);
				} else if (this.difficulty==2) {
					valuesRemoved=this.removeValues(0,GameConstants.FIELD_REMOVE,shuffledList,0);
				} else if (this.difficulty==3) {
					valuesRemoved=this.removeValues(0,GameConstants.FIELD_REMOVE_HARD,shuffledList,0);
				}
			}
			
			// Reset playfield
			for (int x=0; x<this.maxX; x++) {
				  for (int y=0; y<this.maxY; y++) {
					// Afterwards each cell is reset, leaving the board as removeValues left its
					// presets.
					this.field[x][y].reset();
				  }
			}		
		}
		
		return success;
	}
	
	/**
	 * Each attempt wipes the board, shuffles the 81 coordinates, and places values by backtracking
	 * down to FIELD_SEED depth. showOneSolution then completes the rest. There are at most
	 * MAX_GENERATION_ATTEMPTS attempts.
	 */
	public boolean generateSolveableField() {
		List shuffledList;
		boolean solveableFieldIsGenerated=false;
		
		for (int versuch=0; ((versuch<GameConstants.MAX_GENERATION_ATTEMPTS) && (!solveableFieldIsGenerated)) && (!emergencyBreak); versuch++) {
			for (int x=0; x<this.maxX; x++) {
				for (int y=0; y<this.maxY; y++) {
					this.field[x][y].wipe();
				}
			}
			shuffledList=new List();
			for (int x=0; x<this.maxX; x++) {
				for (int y=0; y<this.maxY; y++) {
					shuffledList.addCoordinates(x,y);
				}
			}
			shuffledList.shuffleList();

			this.iterationCounter=0;

			if (this.generateField(GameConstants.FIELD_SEED,0,shuffledList)) {
				this.iterationCounter=0;
				solveableFieldIsGenerated=showOneSolution(0,false);
			}
		}
		// presetze alles
		for (int x=0; x<this.maxX; x++) {
			for (int y=0; y<this.maxY; y++) {
				this.field[x][y].preset(this.field[x][y].getContent());
			}
		}
		
		
		return solveableFieldIsGenerated;
	}
	
	private boolean generateField(int maxDepth,int depth,List shuffledList) {	
	  // Progress moves from 200 to 4800 over the first 27 depths and then stays there. Depth 9
	  // gives 200 + 0.333 × 4600 ≈ 1733.
	  float completionPercentage=depth/27.0f;		
		
	  if (completionPercentage>1.0f) {
		  completionPercentage=1.0f;
	  }
	
	  // update the generation progress
	  GameConstants.generationProgress=(int)(200.0f+(completionPercentage*4600.0f));
	
	
	  this.iterationCounter++;
	  // At the target depth or the iteration limit it stops guessing and accepts the partly filled
	  // board if it can still be completed.
	  if ((this.iterationCounter>GameConstants.MAX_GENERATE_ITERATIONS) || (depth==maxDepth)||emergencyBreak) {
		// kein geschwenm. lösen mehr. Feld soll voller sein als nötig. Nun dauert das generieren zu lange!
		// test: ist die lösung int erreichbar?
	    if (!this.solutionIsPossible()) {
		  return false;
	    }
		return true;
	  }
	
	  // Hints are recomputed without fixing values, so the possibility check below sees the
	  // current board.
	  this.solve(false,depth,1);
	
	  // test: ist die lösung int erreichbar?
	  if (!this.solutionIsPossible()) {
		return false;
	  }
	
	  // override, if full solve is already achieved
	  if  (this.isSolved()) {
		return true;
	  }

	  // search the first field currently not set
	  boolean foundField=false;
	  int position=0;  
	  while (!foundField) {
		// Takes the first unset cell in the shuffled order, which makes the placement order
		// random.
		foundField=!this.field[shuffledList.elements[position].getX()][shuffledList.elements[position].getY()].isSet();
		if (!foundField) {
		  position++;
		}
	  }
	
	  int fieldX=shuffledList.elements[position].getX();
	  int fieldY=shuffledList.elements[position].getY();
	
	  foundField=false;
	  // Tries each value the cell does not exclude, propagates, and recurses one depth deeper.
	  for (int possibility=0; ((possibility<this.maxFieldValue) && (!foundField) && (!emergencyBreak) && (this.iterationCounter<=GameConstants.MAX_GENERATE_ITERATIONS)); possibility++) {
		if (!this.field[fieldX][fieldY].isUserExcluded(possibility)) {
		  this.field[fieldX][fieldY].fill(possibility);
	
		  // init current playfield
		  this.solve(true,depth,1);
	
		  foundField=generateField(maxDepth,depth+1,shuffledList);
		  if (!foundField) {
			// remove temporary set field
			this.field[fieldX][fieldY].clear();
	
			// also remove all fields which have been set automatically
			for (int xx=0; xx<this.setFieldList[depth].getNumberOfElements(); xx++) {				
			  // Propagation recorded the cells it fixed in `setFieldList[depth]`; clearing them
			  // together with the guessed cell undoes the whole guess.
			  this.field[this.setFieldList[depth].elements[xx].getX()][this.setFieldList[depth].elements[xx].getY()].clear();
			}
	
			// recompute the hints of the current play board
              this.solve(false,depth,1);
		  }
		}
	  }
	  
	  return foundField;
	}

	
	/**
	 * Depth-first search for one complete solution; on success the solution is left on the board.
	 * The branching cell is the first unset one in x-major order. Each guess is propagated, and
	 * the guessed cell is added to that depth's list, so a failure clears the guess and everything
	 * it caused. With sleep true it pauses 50 ms after each guess.
	 */
	public boolean showOneSolution(int depth,boolean sleep) {
		if (this.iterationCounter>GameConstants.MAX_ITERATIONS) {
			return false;
		} else if (this.emergencyBreak) {
			 return false;
		}

		// Break conditions
		// all fields filled
		if (this.isSolved()) {
			return true;
		}

		// no more solution possible
		if (!this.solutionIsPossible()) {
			return false;
		}
		
		boolean loesungGefunden=false;
		
		// search the first field not yet set
		int fieldX=-1;
		int fieldY=-1;
		for (int x=0; ((x<this.maxX) && (fieldX==-1)); x++) {
			// The `fieldY == -1` test stops the inner loop at the first empty cell, and the outer
			// test then stops at that column.
			for (int y=0; ((y<this.maxY) && (fieldY==-1)); y++) {
				if (!this.field[x][y].isSet()) {
					fieldX=x;
					fieldY=y;
				}
			}
		}

		if (fieldX>-1) {

			// test all possible field solutions
			for (int possibility=0; ((possibility<this.maxFieldValue) && (!loesungGefunden) && (!this.emergencyBreak)); possibility++) {

				if (!this.field[fieldX][fieldY].isUserExcluded(possibility)) {
					
					this.field[fieldX][fieldY].fill(possibility);

					// try to solve the board as far as possible (without recursion)
					this.solve(true,depth,1);

					// again sleep, for User signals
					if ((sleep) && (!this.emergencyBreak)) {
						try {
						  Thread.sleep(50);
						} catch (InterruptedException e) {}
					}
				

					// The guessed cell is recorded after propagation, because solve clears this
					// list when it starts.
					this.setFieldList[depth].addCoordinates(fieldX,fieldY);
				
					// recurisve call
					this.iterationCounter++;
					// Each guess uses one step of the budget, which is checked at entry.
					loesungGefunden=this.showOneSolution(depth+1,sleep);

					// solution is not at the current board. remove all the stuff												
					if (!loesungGefunden) {
						// remove temporary set field
						if (this.setFieldList[depth].getNumberOfElements()>0) {
						  for (int a=0; a<this.setFieldList[depth].getNumberOfElements();a++) {
							  this.field[this.setFieldList[depth].elements[a].getX()][this.setFieldList[depth].elements[a].getY()].clear();
					      }
						}
					}
					
                    // reset the current play board to the start reference defined by param 'depth'
                    this.solve(false,depth,1);
				}
			}
		}
		return loesungGefunden;
	}
	
	/**
	 * Explores every allowed value at each branch and always undoes it, so the board ends as it
	 * started. It returns the number of solutions found, 0 when the board is already impossible,
	 * and -1 when the step budget is exceeded at entry. A -1 from a branch overwrites the running
	 * total. Callers compare the result with 1.
	 */
	public long numberOfSolutions(int depth) {
		if (this.iterationCounter>GameConstants.MAX_ITERATIONS) {
			return -1;
		}
	

		// Abbruchbedingung: spielfeld vollständig gelöst
		if (this.isSolved()) {
			return 1;
		}

		if (!this.solutionIsPossible()) {
			return 0;
		}
		
		long solutionsFound=0;

		// search the first field not yet set
		int fieldX=-1;
		int fieldY=-1;
		for (int x=0; ((x<this.maxX) && (fieldX==-1)); x++) {
			for (int y=0; ((y<this.maxY) && (fieldY==-1)); y++) {
				if (!this.field[x][y].isSet()) {
					fieldX=x;
					fieldY=y;
				}
			}
		}

		if (fieldX>-1) {

			// test all possible field solutions
			for (int possibility=0; possibility<this.maxFieldValue; possibility++) {

				if (!this.field[fieldX][fieldY].isUserExcluded(possibility)) {
					
					this.field[fieldX][fieldY].fill(possibility);

					// try to solve the board as far as possible (without recursion)
					this.solve(true,depth,1);

					this.setFieldList[depth].addCoordinates(fieldX,fieldY);
				
					// recurisve call
					this.iterationCounter++;
					long solutionsLocal=this.numberOfSolutions(depth+1);
					
					if (solutionsLocal==-1) {
						solutionsFound=-1;
					} else {
					  solutionsFound+=solutionsLocal;
					}
									

						// remove temporary set field
						for (int a=0; a<this.setFieldList[depth].getNumberOfElements();a++) {
							  this.field[this.setFieldList[depth].elements[a].getX()][this.setFieldList[depth].elements[a].getY()].clear();
						}
						
	                    // reset the current play board to the start reference defined by param 'depth'
	                    this.solve(false,depth,1);
				}
			}
		}
		return solutionsFound;
	}

	/**
	 * hintLevel picks the hint strategy. 0 uses only the basic set hints, 1
	 * adds soleSurvivorHint, and a larger value is passed on to tupelSurvivorHint. With fixValues
	 * false it computes hints once and stops. Otherwise it fixes one deducible field per pass and
	 * recomputes, until no field can be set.
	 */
	public void solve(boolean fixValues,int depth,int hintLevel) {

		// This depth's list is emptied first; afterwards it holds only the cells fixed during this
		// call.
		this.setFieldList[depth].clearList();

				// loop as long as field values can be set
				while (!this.emergencyBreak) {
					
					// clear user excluded values at first
					for (int xx=0; xx<this.maxX; xx++) {
						for (int yy=0; yy<this.maxY; yy++) {
							// Player exclusion marks are cleared on every pass, so the solver
							// never uses them.
							this.field[xx][yy].clearUserExclude();
						}
					}
					
					// compute the hints of all sets
					for (int a=0; a<this.numberOfSets;a++) {
						fieldSet[a].hint();
					}

					// solve the current playfield
					// locate only one free field and search for sole survivor
					if ((hintLevel==1) && (!this.emergencyBreak)) {
						for (int a=0; a<this.numberOfSets;a++) {
							fieldSet[a].soleSurvivorHint();
						}
					} else if ((hintLevel>1) && (!this.emergencyBreak)) {
						for (int a=0; a<this.numberOfSets;a++) {
							fieldSet[a].tupelSurvivorHint(hintLevel);
						}
					}

					if (!fixValues || this.emergencyBreak) {
						// no folgemove to the found possibilities
						break;
					} else {
						// try to find a possibility
						boolean fieldIsSet=false;
						
						int fieldX=-1;
						int fieldY=-1;
						for (int x=0; ((x<this.maxX) && (!fieldIsSet)); x++) {
							for (int y=0; ((y<this.maxY) && (!fieldIsSet)); y++) {
								// Only the first deducible cell in x-major order is fixed per
								// pass. The hints are then recomputed, because each fixed value
								// can enable new deductions.
								if (this.field[x][y].setIfPossible()) {
									fieldX=x;
									fieldY=y;
									fieldIsSet=true;
									setFieldList[depth].addCoordinates(fieldX,fieldY);
								}
							}
						}
						if (!fieldIsSet) {
							break;
						}
					}
				}

	}
	
	 /**
	  * Only keys 1 to 9 pass this check.
	  */
	 public boolean isValidNumberKey(int keyCode) {
		 // keys 1 to 9 are mapped to the field values 0 to 8
		 if ((keyCode>=KeyEvent.KEYCODE_1) && (keyCode<=KeyEvent.KEYCODE_9)) {
			 return true;
		 }
		 return false;
	 }
	 
	 /**
	  * Key n is stored as value n-1. The letter cases are not reached through actionKeyCode,
	  * because isValidNumberKey admits only digits. Any other key maps to 0.
	  */
	 public int translateNumberKey(int keyCode) {
		 switch(keyCode) {
		 	case KeyEvent.KEYCODE_1:
		 		return 0;
		 	case KeyEvent.KEYCODE_2:
		 		return 1;
		 	case KeyEvent.KEYCODE_3:
		 		return 2;
		 	case KeyEvent.KEYCODE_4:
		 		return 3;
		 	case KeyEvent.KEYCODE_5:
		 		return 4;
		 	case KeyEvent.KEYCODE_6:
		 		return 5;
		 	case KeyEvent.KEYCODE_7:
		 		return 6;
		 	case KeyEvent.KEYCODE_8:
		 		return 7;
		 	case KeyEvent.KEYCODE_9:
		 		return 8;
		 	case KeyEvent.KEYCODE_A:
		 		return 9;
		 	case KeyEvent.KEYCODE_B:
		 		return 10;
		 	case KeyEvent.KEYCODE_C:
		 		return 11;
		 	case KeyEvent.KEYCODE_D:
		 		return 12;
		 	case KeyEvent.KEYCODE_E:
		 		return 13;
		 	case KeyEvent.KEYCODE_F:
		 		return 14;
		 	case KeyEvent.KEYCODE_G:
		 		return 15;
		 }
		 return 0;
	 }
		 	
}
