/*
 * Runs the game's logic and drawing loop for an Android Sudoku story game on its own thread. Each
 * pass of run() checks the puzzle and the timers for the current GameConstants.gameStatus and
 * switches screens through app. It then locks the SurfaceHolder canvas, calls doDraw() while
 * holding the holder's lock, and posts the frame. doDraw() times the frame and picks what to show:
 * a logo while images are being built, black during an interstitial, the generation animation,
 * background blends and map fades, or the board. Board cells are redrawn into an off-screen buffer
 * only when they change. State is shared through public fields, app.gc and static GameConstants,
 * and init() must run before the first frame because it creates the reused rects.
 */
package com.prilelix.sadventure;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.prilelix.framework.Storage;

import java.util.Random;

/**
 * The owner must assign gameView and surfaceHolder before start(), since run() dereferences both;
 * the loop ends only when dropDead becomes true.
 */
class GameThread extends Thread {
	/**
	 * Set true after the first successful lock and never cleared here; while false, each pass
	 * sleeps 100 ms before trying to lock.
	 */
	public boolean gotSurface;

	public SurfaceHolder surfaceHolder;

    /**
     * Transition kinds; 0 in transitionType means no transition, and only TRANSITION_BLEND_OVER is
     * acted on in doDraw().
     */
    public static final int TRANSITION_BLEND_OVER = 100;
    public static final int TRANSITION_FADE_OUT = 101;
    public static final int TRANSITION_FADE_IN = 102;

    /**
     * Starting value of transitionCounter and the divisor of the blend alpha, so it must be
     * nonzero while a blend runs.
     */
    public int transitionStartCounter;
    /**
     * Counts down by elapsed/3 each frame; from 300, a 30 ms frame takes off 10.
     */
    public int transitionCounter;
    public int transitionType;
    public int transitionTargetState;

    /**
     * Loop counters kept as fields; run() and doDraw() both reuse rowIndex in turn on this thread.
     */
    private int rowIndex;
    private int colIndex;
    private int noteIndex;
    public int width;
    public int height;
    /**
     * When true, the first run() asks storage for a newer version once and then clears the flag.
     */
    private boolean checkUpdate;
    public Storage storage;
    private String appName;
    private Rect rect1;
    private Rect rect2;
    private boolean result;
    /**
     * Base of secondsRun; 0 means unset and makes run() call resetTime(). It is also set to now
     * when a puzzle is solved, so the after-game delay counts from that moment.
     */
    private long startTimestamp;
    /**
     * Stamped at the start of each doDraw(); run() reads the previous frame's value.
     */
    private long now;
    /**
     * Band positions for the generation animation, recomputed each frame.
     */
    private int y1;
    private int y2;
    private int y3;
    private int ySize;
    private int yr1;
    private int yr2;
    private int yrn1;
    private int yrn2;
    public boolean dropDead = false;

    private int size;
    /**
     * Running frame-time average; because runs stops at 20, each new frame weighs 1/21 once warmed
     * up.
     */
    private long averageElapsed;
    private long runs;
    /**
     * Zero tells doDraw() to restart frame timing on its next call.
     */
    private long previousTimestamp;
    private long elapsed;
    /**
     * Whole seconds since startTimestamp, used for the 5-second screen switches.
     */
    public long secondsRun;

    public GameView gameView;

    public aSudoku app;

    private Random random;

	private Canvas lockedCanvas;

	private ShowToast showToast;

    /**
     * Alpha of the current level's map piece; 255 means no fade is running.
     */
    private float levelFadeIn;

    /**
     * Only stores references; drawing objects are created later in init().
     */
    GameThread(aSudoku app, Storage storage, String appName, boolean update){
	    this.storage = storage;
	    this.appName = appName;
	    this.app=app;
	    this.checkUpdate=update;
	}

	/**
	 * Creates the rects reused by every frame so doDraw() allocates none per frame, and sets the
	 * fade to finished.
	 */
	public void init(){
		random = new Random();

		random.setSeed(System.currentTimeMillis());

		rect1 = new Rect();
		rect2 = new Rect();

        levelFadeIn = 255f;
	}

	/**
	 * Clearing previousTimestamp makes the next doDraw() report 0 elapsed and restart the average.
	 */
	public void resetTime(){
		startTimestamp = System.currentTimeMillis();
		previousTimestamp = 0;
	}

    /**
     * Draws one frame on the locked canvas and advances every time-based animation by the real
     * milliseconds since the last frame.
     */
    protected void doDraw(Canvas canvas) {
		now = System.currentTimeMillis();

		// First frame after a reset: no prior stamp, so elapsed becomes 0 and the average starts
		// over.
		if (previousTimestamp == 0){
			previousTimestamp = now;
			averageElapsed = 0;
			runs = 0;
		}

		elapsed = now - previousTimestamp;
		previousTimestamp = now;

	    // calculate the running average elapsed time
		averageElapsed = Math.round((float)(averageElapsed * runs + elapsed) / (runs + 1));
		if (runs < 20) runs++;

		// A size change with images already built marks them stale and asks the helper thread to
		// rebuild; the loading screen shows until they exist again.
		if ((canvas.getWidth() != app.gc.old_width || canvas.getHeight() != app.gc.old_height) && app.gc.imagesCreated){
			app.gc.imagesCreated = false;
			app.gameView.helperThread.resize = true;
		}

if(!app.gc.imagesCreated){
    // loading screen until the images are created
    app.gc.whiten(canvas, canvas.getWidth(), canvas.getHeight(), 0, 0);

    // Logo width is the canvas width capped at the bitmap width, so it is never scaled up. Height
    // keeps the aspect ratio: a 1000x500 logo on a 720-wide canvas becomes 720x360, centred.
    size = Math.round(canvas.getWidth());
    if (size > app.gc.prilelixBitmap.getWidth()) size = app.gc.prilelixBitmap.getWidth();

    rect1.set(0,0,app.gc.prilelixBitmap.getWidth(),app.gc.prilelixBitmap.getHeight());
    rect2.set((canvas.getWidth()-size)/2, canvas.getHeight()/2-Math.round(((float)size*app.gc.prilelixBitmap.getHeight())/app.gc.prilelixBitmap.getWidth())/2,
        canvas.getWidth()-(canvas.getWidth()-size)/2,canvas.getHeight()/2+Math.round(((float)size*app.gc.prilelixBitmap.getHeight())/app.gc.prilelixBitmap.getWidth())/2);

    app.gc.loadingPaint.setAlpha(255);
    canvas.drawBitmap(app.gc.prilelixBitmap, rect1, rect2, app.gc.loadingPaint);
} else
			if (GameConstants.gameStatus == GameConstants.IN_INTERSTITIAL){
				app.gc.blacken(canvas, canvas.getWidth(), canvas.getHeight(), 0, 0);
			} else
			if (!((GameConstants.gameStatus == GameConstants.IN_GAME || GameConstants.gameStatus == GameConstants.IN_AFTERGAME)
					&& gameView.playfieldIsValid && gameView.playfield != null)){
			// During the solution search only the last buffered board is shown, with the note
			// button refreshed.
			if (GameConstants.gameStatus == GameConstants.IN_SOLUTION_SEARCH){
	            canvas.drawBitmap(app.gc.gameBufferBitmap, 0, 0, app.gc.cPaint);
				if (gameView.playfield.inExcludeMode){
			        canvas.drawBitmap(app.gc.noteButtonMarkedBitmap, app.gc.noteButtonRect.left, app.gc.noteButtonRect.top, app.gc.cPaint);
	            } else {
	                canvas.drawBitmap(app.gc.noteButtonBitmap, app.gc.noteButtonRect.left, app.gc.noteButtonRect.top, app.gc.cPaint);
	            }
            } else
            if (GameConstants.gameStatus == GameConstants.IN_GENERATION){
		        canvas.drawBitmap(app.gc.gameBackgroundImage2, 0, 0, app.gc.cPaint);

				// generationProgress runs 0..10000 over the grid height. For a 900-pixel grid at
				// 5000: y1 = 450, and y3 and y2 end at 540, a 90-pixel band.
				y1 = Math.round(app.gc.sudokuGridImage.getHeight()*(GameConstants.generationProgress/10000f));
				y2 = y1+app.gc.sudokuGridImage.getHeight()/10;
				y3 = y1+app.gc.sudokuGridImage.getHeight()/10;

				if (y2 > app.gc.sudokuGridImage.getHeight()*10f/11f) y2 = Math.round(app.gc.sudokuGridImage.getHeight()*10f/11f);
				if (y3 > app.gc.sudokuGridImage.getHeight()) y3 = app.gc.sudokuGridImage.getHeight();
				y2 = y3;

	            // The grid is revealed from the top down to the bottom of the band.
	            rect1.set(0, 0, app.gc.sudokuGridImage.getWidth(), y3);
				rect2.set(app.gc.outerFieldXOffset, app.gc.outerFieldYOffset, app.gc.outerFieldXOffset + app.gc.sudokuGridImage.getWidth(),app.gc.outerFieldYOffset + y3);
	            canvas.drawBitmap(app.gc.sudokuGridImage, rect1, rect2, app.gc.cPaint);


				// yr1 and yr2 are the band edges measured from the bottom of the image; in the
				// example 360 and 450, with ySize/5 = 18.
				ySize = y2-y1;
				yr1 = app.gc.sudokuGridImage.getHeight()-y2;
				yr2 = app.gc.sudokuGridImage.getHeight()-y1;

				// The source strip around yr2 (432..468, 36 rows) is squeezed into the top 18 rows
				// of the band.
				yrn1 = yr2-(ySize/5);
				yrn2 = yr2+(ySize/5);

	            rect1.set(0, yrn1, app.gc.sudokuGridImage.getWidth(), yrn2);
				rect2.set(app.gc.outerFieldXOffset, app.gc.outerFieldYOffset+y1, app.gc.outerFieldXOffset + app.gc.sudokuGridImage.getWidth(),app.gc.outerFieldYOffset + y1 + (ySize/5));
	            canvas.drawBitmap(app.gc.sudokuGridImage, rect1, rect2, app.gc.cPaint);

				// The strip around yr1 (342..378) is squeezed into the bottom 18 rows of the band,
				// ending at y2.
				yrn1 = yr1-(ySize/5);
				yrn2 = yr1+(ySize/5);

				rect1.set(0, yrn1, app.gc.sudokuGridImage.getWidth(), yrn2);
				rect2.set(app.gc.outerFieldXOffset, app.gc.outerFieldYOffset+y2-(ySize/5), app.gc.outerFieldXOffset + app.gc.sudokuGridImage.getWidth(),app.gc.outerFieldYOffset + y2);
	            canvas.drawBitmap(app.gc.sudokuGridImage, rect1, rect2, app.gc.cPaint);

				// Rest
				rect1.set(0, yr1+(ySize/5), app.gc.sudokuGridImage.getWidth(), yr2-(ySize/5));
				rect2.set(app.gc.outerFieldXOffset, app.gc.outerFieldYOffset+y1+(ySize/5), app.gc.outerFieldXOffset + app.gc.sudokuGridImage.getWidth(),app.gc.outerFieldYOffset + y2-(ySize/5));
	            canvas.drawBitmap(app.gc.sudokuGridImage, rect1, rect2, app.gc.cPaint);


				// The roll bitmap covers the band, inset by a twentieth of the grid width on each
				// side, at alpha 150. The alpha is restored afterwards because cPaint is shared by
				// all drawing.
				rect1.set(0,0,app.gc.rollBitmap.getWidth(),app.gc.rollBitmap.getHeight());
				rect2.set(app.gc.outerFieldXOffset+app.gc.sudokuGridImage.getWidth()/20, app.gc.outerFieldYOffset+y1, app.gc.outerFieldXOffset + app.gc.sudokuGridImage.getWidth()-app.gc.sudokuGridImage.getWidth()/20, app.gc.outerFieldYOffset + y2);

				app.gc.cPaint.setAlpha(150);
	            canvas.drawBitmap(app.gc.rollBitmap, rect1, rect2, app.gc.cPaint);
				app.gc.cPaint.setAlpha(255);
			} else {

                if (transitionType != 0){
                    if (transitionType == TRANSITION_BLEND_OVER){
                        // Once the counter drops below zero the blend ends. The old backImage is
                        // recycled and replaced, so later frames draw the new image through
                        // clear().
                        transitionCounter = Math.round(transitionCounter - (elapsed/3));
                        if (transitionCounter < 0){
                            transitionCounter = 0;
                            transitionType = 0;

                            app.gc.backImage.recycle();
                            app.gc.backImage = app.gc.newBackImage;
                        }
                        app.gc.blacken(canvas);

                        // fullImagePaint gets the remaining fraction before clear() and the
                        // complement before newBackImage. With start 300 and counter 150, the new
                        // image is drawn at 128.
                        app.gc.fullImagePaint.setAlpha(Math.round(((float)transitionCounter / transitionStartCounter) * 255f));
                        app.gc.clear(canvas, canvas.getWidth(), canvas.getHeight(), 0, 0);
                        app.gc.fullImagePaint.setAlpha(Math.round((float)(transitionStartCounter -transitionCounter) /
                            transitionStartCounter * 255f));
                        canvas.drawBitmap(app.gc.newBackImage, 0, 0, app.gc.fullImagePaint);
                    }
                } else {
                    // No transition: the background is drawn at full alpha.
                    app.gc.fullImagePaint.setAlpha(255);
                    app.gc.clear(canvas, canvas.getWidth(), canvas.getHeight(), 0, 0);
                }

                if (GameConstants.gameStatus == GameConstants.IN_MAP){
                    // run() sets goToNextChapter on a solve; here the level fade restarts from 0
                    // with a bell sound.
                    if (GameConstants.goToNextChapter){
                        GameConstants.goToNextChapter = false;
                        levelFadeIn = 0f;

                        if (GameConstants.playSound) {
		                    app.gc.soundPool.play(app.gc.soundPoolMap.get(GraphicsConstants.BELL_SOUND), app.gc.defaultVolume,
                                    app.gc.defaultVolume, 1, 0, 1f);
	                    }
                    } else if (levelFadeIn < 255f && app.currentStoryLevel > 0) {
                            // fade in the map part of the current level
                            levelFadeIn += (((int)elapsed)/10);
                            // At the end the map piece is painted into backImage itself, so later
                            // frames get it from the background. The index uses
                            // currentStoryLevel-1, which the > 0 test keeps in range.
                            if (levelFadeIn >= 255f) {
                                levelFadeIn = 255f;
                                final Canvas canvas2 = new Canvas(app.gc.backImage);
                                app.gc.cPaint.setAlpha(255);
                                canvas2.drawBitmap(app.gc.mapBitmap[app.currentStoryLevel -1], app.gc.mapDestX[app.currentStoryLevel -1],
                                        app.gc.mapDestY[app.currentStoryLevel -1], app.gc.cPaint);

                            } else {
                            app.gc.cPaint.setAlpha(Math.round(levelFadeIn));
                            canvas.drawBitmap(app.gc.mapBitmap[app.currentStoryLevel -1], app.gc.mapDestX[app.currentStoryLevel -1],
                                    app.gc.mapDestY[app.currentStoryLevel -1], app.gc.cPaint);
                            app.gc.cPaint.setAlpha(255);
                            }
                    }
                }
			}
			} else {

			// The first index picks the x position of a cell and the second the y position. In
			// IN_GAME, the after-game alpha is forced back to 255, and cells still fading in are
			// marked for redraw.
			for (rowIndex=0;rowIndex<9;rowIndex++){
				for (colIndex=0;colIndex<9;colIndex++){
					if (GameConstants.gameStatus == GameConstants.IN_GAME){
						if (gameView.playfield.field[rowIndex][colIndex].alphaFade2 != 255){
							gameView.playfield.field[rowIndex][colIndex].alphaFade2 = 255;
							gameView.playfield.field[rowIndex][colIndex].wasChanged = true;
						}

						if (gameView.playfield.field[rowIndex][colIndex].alphaFade != 255)
							gameView.playfield.field[rowIndex][colIndex].wasChanged = true;
					}

					// Only changed cells are redrawn, except in after-game where all 81 cells
					// animate each frame.
					if (gameView.playfield.field[rowIndex][colIndex].wasChanged
						|| GameConstants.gameStatus == GameConstants.IN_AFTERGAME){

						if (GameConstants.gameStatus == GameConstants.IN_AFTERGAME && !GameConstants.solutionShown){
                            // After-game wave: run() sets the direction to -1 and the start to 255
                            // plus 10 per step from the centre, so the centre dims first (corner
                            // 335, centre 255). Below 10 the value clamps at 0 and the direction
                            // flips so the cell brightens again.
                            gameView.playfield.field[rowIndex][colIndex].alphaFade2 += ((int)(elapsed/2))*
                                    gameView.playfield.field[rowIndex][colIndex].alphaFadeDirection;
							if (gameView.playfield.field[rowIndex][colIndex].alphaFade2 < 10){
								if (gameView.playfield.field[rowIndex][colIndex].alphaFade2 < 0)
                                    gameView.playfield.field[rowIndex][colIndex].alphaFade2 = 0;
								gameView.playfield.field[rowIndex][colIndex].alphaFadeDirection = 1;
							}

						} else {


							// A cell already at full alpha is drawn once more and then stops being
							// marked changed. Otherwise alphaFade grows by elapsed/4, capped at
							// 255.
							if (gameView.playfield.field[rowIndex][colIndex].alphaFade == 255){
								gameView.playfield.field[rowIndex][colIndex].wasChanged = false;
							} else {
								gameView.playfield.field[rowIndex][colIndex].alphaFade += (int)elapsed/4;

								if (gameView.playfield.field[rowIndex][colIndex].alphaFade > 255)
									gameView.playfield.field[rowIndex][colIndex].alphaFade = 255;
							}
						}

						// The cell's area in the buffer is cleared before its content is drawn
						// again.
						app.gc.clearGameImage(app.gc.gameBuffer, app.gc.oneFieldWidth, app.gc.oneFieldHeight,
								app.gc.fieldXOffset+(rowIndex*app.gc.oneFieldWidth),
								app.gc.fieldYOffset+(colIndex*app.gc.oneFieldHeight));

						// && binds before ||, so this draws when in game with alphaFade above 0,
						// or whenever in after-game.
						if (GameConstants.gameStatus == GameConstants.IN_GAME &&
                                gameView.playfield.field[rowIndex][colIndex].alphaFade > 0 ||
                                GameConstants.gameStatus == GameConstants.IN_AFTERGAME){
							if (GameConstants.gameStatus == GameConstants.IN_GAME ||
                                    GameConstants.gameStatus == GameConstants.IN_AFTERGAME && GameConstants.solutionShown) {
								app.gc.numberPaint.setAlpha(gameView.playfield.field[rowIndex][colIndex].alphaFade);
							} else {
                                if (GameConstants.gameStatus == GameConstants.IN_AFTERGAME
                                        && gameView.playfield.field[rowIndex][colIndex].alphaFade2 < 255){
                                    app.gc.numberPaint.setAlpha(gameView.playfield.field[rowIndex][colIndex].alphaFade2);
                                } else {
                                    app.gc.numberPaint.setAlpha(255);
                                }
                            }

                            // Preset digits use the SCHWARZ bitmap variant and player-set digits
                            // the ROT variant. Empty cells show their notes.
                            if (gameView.playfield.field[rowIndex][colIndex].isPreSet()) {
                                app.gc.gameBuffer.drawBitmap(app.gc.numberBitmap[gameView.playfield.field[rowIndex][colIndex].getContent()][app.gc.SCHWARZ],
                                        app.gc.fieldXOffset + (rowIndex * app.gc.oneFieldWidth) + app.gc.mini_padding,
                                        app.gc.fieldYOffset + (colIndex * app.gc.oneFieldHeight) + app.gc.mini_padding, app.gc.numberPaint);
                            } else {
                                if (gameView.playfield.field[rowIndex][colIndex].isSet()) {
                                    app.gc.gameBuffer.drawBitmap(app.gc.numberBitmap[gameView.playfield.field[rowIndex][colIndex].getContent()][app.gc.ROT],
                                            app.gc.fieldXOffset + (rowIndex * app.gc.oneFieldWidth) + app.gc.mini_padding,
                                            app.gc.fieldYOffset + (colIndex * app.gc.oneFieldHeight) + app.gc.mini_padding, app.gc.numberPaint);
                                } else {
                                    // Note n sits in a 3x3 grid inside the cell: column n%3, row
                                    // n/3, so note 4 is in the centre third.
                                    for (noteIndex = 0; noteIndex < 9; ++noteIndex) {
                                        if (gameView.playfield.field[rowIndex][colIndex].userExcluded[noteIndex]) {
                                            app.gc.gameBuffer.drawBitmap(app.gc.pencilNumberBitmap[noteIndex],
                                                    app.gc.fieldXOffset + (rowIndex * app.gc.oneFieldWidth) + (noteIndex % 3) * app.gc.oneFieldWidth / 3,
                                                    app.gc.fieldYOffset + (colIndex * app.gc.oneFieldHeight) + (noteIndex / 3) * app.gc.oneFieldHeight / 3,
                                                    app.gc.numberPaint);
                                        }
                                    }
                                }
                            }
                            app.gc.numberPaint.setAlpha(255);
						}
					}
				}
			}

			// Cursor, note button and conflict marks are drawn over the buffer each frame, not
			// into it, so they can move without redrawing cells.
			canvas.drawBitmap(app.gc.gameBufferBitmap, 0, 0, app.gc.cPaint);

			// A negative selectedFieldX means no cell is selected.
			if (gameView.playfield.selectedFieldX >= 0){
		        canvas.drawBitmap(app.gc.cursorBitmap,
                        app.gc.fieldXOffset + (gameView.playfield.selectedFieldX *app.gc.oneFieldWidth),
		        		app.gc.fieldYOffset + (gameView.playfield.selectedFieldY *app.gc.oneFieldHeight),
		        		app.gc.cPaint);
			}

			if (gameView.playfield.inExcludeMode){
		        canvas.drawBitmap(app.gc.noteButtonMarkedBitmap, app.gc.noteButtonRect.left, app.gc.noteButtonRect.top, app.gc.cPaint);
            } else {
                canvas.drawBitmap(app.gc.noteButtonBitmap, app.gc.noteButtonRect.left, app.gc.noteButtonRect.top, app.gc.cPaint);
            }

			// rowIndex is reused as the set index; each conflicting set gets the overlay matching
			// its type.
			for (rowIndex=0;rowIndex<gameView.playfield.numberOfSets;rowIndex++){
				if (gameView.playfield.fieldSet[rowIndex].hasConflict()){
					if (gameView.playfield.fieldSet[rowIndex].type == GameConstants.ROW) {
						canvas.drawBitmap(app.gc.errorRow, app.gc.fieldXOffset,
								app.gc.fieldYOffset+(gameView.playfield.fieldSet[rowIndex].startY *app.gc.oneFieldHeight),
								app.gc.cPaint);
					} else
					if (gameView.playfield.fieldSet[rowIndex].type == GameConstants.COLUMN) {
						canvas.drawBitmap(app.gc.errorColumn,
								app.gc.fieldXOffset+(gameView.playfield.fieldSet[rowIndex].startX *app.gc.oneFieldWidth),
								app.gc.fieldYOffset,
								app.gc.cPaint);
					} else
	                if (gameView.playfield.fieldSet[rowIndex].type == GameConstants.SQUARE) {
	                    canvas.drawBitmap(app.gc.errorSquare,
	                    		app.gc.fieldXOffset+(gameView.playfield.fieldSet[rowIndex].startX*app.gc.oneFieldWidth),
	                    		app.gc.fieldYOffset+(gameView.playfield.fieldSet[rowIndex].startY*app.gc.oneFieldHeight),
	                            app.gc.cPaint);
	                }
	            }
	        }

            }
	}

    @Override
    public void run() {
    	// The version check runs at most once per thread, before the loop starts.
    	if (checkUpdate){
    		checkUpdate = false;
    		if (storage.getVersion(appName)) gameView.post(new ShowUpdateDialog(app));
    	}
    	if (showToast == null) showToast = new ShowToast();

    	while (!dropDead) {
    		// Ad URLs are reloaded whenever app raises the flag, and the flag is cleared first.
    		if (app.reloadAdUrls){
    			app.reloadAdUrls = false;
    			app.storage.getAdUrls(appName);
    			app.outerLoadInternalAd();
    		}

	        if (startTimestamp == 0) resetTime();

            // This uses now from the previous frame, so it is stale by one frame.
            secondsRun = (now-startTimestamp)/(1000);

	        // A puzzle counts as solved when every field set reports itself consistent.
	        if (GameConstants.gameStatus == GameConstants.IN_GAME){
	        	result = true;
	        	for (rowIndex=0; rowIndex<gameView.playfield.numberOfSets;rowIndex++)
	        		result = result && gameView.playfield.fieldSet[rowIndex].isConsistent();

	        	if (result){
                    // Prepares the after-game wave for all 81 cells and restarts the timer at the
                    // moment of solving.
                    for(int row=0;row<9;row++){
                        for(int col=0;col<9;col++){
                            gameView.playfield.field[row][col].alphaFadeDirection = -1;
                            gameView.playfield.field[row][col].alphaFade2 = 255 + (Math.abs(row-4)*10) +
                                (Math.abs(col-4)*10);
                            startTimestamp = now;
                        }
                    }
		            // Advancing the level and raising goToNextChapter makes the map fade in the
		            // new level's piece.
		            app.currentStoryLevel++;
                    GameConstants.goToNextChapter = true;

		            GameConstants.solutionShown = false;
					showToast.message = app.getRString(R.string.levelSolved);
					gameView.post(showToast);

                    if (GameConstants.playSound) {
                        app.gc.soundPool.play(app.gc.soundPoolMap.get(GraphicsConstants.WIN_SOUND), app.gc.defaultVolume,
                                app.gc.defaultVolume, 1, 0, 1f);
                    }
                    app.switchToAfterGame();
	        	}
	        } else if (GameConstants.gameStatus == GameConstants.IN_SPLASH){
                if (secondsRun >= 5){
                        app.switchToIntro();
                }
            } else if (GameConstants.gameStatus == GameConstants.IN_AFTERGAME){
                // Only story games leave the after-game screen, 5 s after the solve.
                // desiredGameStatus is set to the map first, whether an interstitial is shown or
                // the map directly.
                if (secondsRun >= 5 && GameConstants.gameType == GameConstants.GAMETYPE_STORY){
                    GameConstants.desiredGameStatus = GameConstants.IN_MAP;
                    if (GameConstants.isInterstitialLevel(app.currentStoryLevel)){
                        app.displayInterstitial();
                    } else {
                        app.switchToMap();
                    }
                }
            } else if (GameConstants.gameStatus == GameConstants.IN_MAP){
                // On the map at level 30, the ending screen follows after 5 s.
                if (app.currentStoryLevel == 30 && secondsRun >= 5){
                    app.switchToEnde();
                }
            }

	        if (!gotSurface){
		        try {
		    		sleep(100);
		    	} catch (Exception e) {}
	        }

	        lockedCanvas = null;

	        try {
	        	// A null canvas means no surface yet, so the holder is fetched again and gameView
	        	// is registered as its callback.
	        	lockedCanvas = surfaceHolder.lockCanvas(null);
	        	if (lockedCanvas == null){
	        		surfaceHolder = gameView.getHolder();
	                surfaceHolder.addCallback(gameView);
	        	} else {
			        // Drawing holds the holder's lock so other code synchronizing on it waits for
			        // the frame.
			        synchronized (surfaceHolder) {
			        	gotSurface = true;
				        doDraw(lockedCanvas);
			        }
	        	}
	        } finally {
	        	// do this in a finally so that if an exception is thrown
	        	// during the above, we don't leave the Surface in an
	        	// inconsistent state
	        	if (lockedCanvas != null){
	        		// The canvas is posted even if doDraw() throws, so the surface does not stay
	        		// locked.
	        		surfaceHolder.unlockCanvasAndPost(lockedCanvas);
	        	}
	        }
        }
    }

    /**
     * One instance is reused, and message is overwritten before each post, which runs it on the UI
     * thread.
     */
    class ShowToast implements Runnable {
		/**
		 * Written by run() just before each post.
		 */
		String message;
    	@Override
    	public void run(){
    		app.showToast(message);
    	}
    }

    /**
     * Posted once from run() when storage.getVersion() returns true; post() runs it on the UI
     * thread.
     */
    class ShowUpdateDialog implements Runnable {
    	aSudoku app;
    	ShowUpdateDialog(aSudoku app){
    		this.app = app;
    	}
    	@Override
    	public void run(){
    		app.showUpdateDialog();
    	}
    }
}
