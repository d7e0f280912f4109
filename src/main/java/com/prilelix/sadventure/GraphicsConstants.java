/*
 * Builds and keeps the bitmaps, screen rectangles, paints and sounds the game draws with, sized to
 * the current screen. Callers run init once to set up decode options, paints, sounds and the
 * unscaled menu rects. They then run GenerateScaledImages whenever a positive screen size is
 * known; it computes the grid and button layout, scales the images in a fixed order, picks the
 * current background, and sets imagesCreated only after all of that has finished. The public
 * fields are shared state that the drawing code reads, and clear, whiten and blacken repaint
 * regions of a canvas, clear doing so from the cached backgrounds. releaseSounds and releaseAll
 * give audio and bitmaps back, after which init has to run again before anything is drawn.
 */
package com.prilelix.sadventure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.prilelix.framework.Sound;

import java.util.HashMap;

/**
 * A single mutable holder whose constructor does nothing, so init has to run first and
 * GenerateScaledImages second before the bitmap and layout fields hold anything usable.
 */
public class GraphicsConstants {

	//controls, if the images have been already created
	public boolean imagesCreated = false;
	
	/**
	 * Column indices into the second dimension of numberBitmap: ROT holds the digit scaled from
	 * the *_rot resource and SCHWARZ the one from the *_sch resource. Button digits and pencil
	 * digits reuse only the ROT source.
	 */
	public final int ROT = 0;
	public final int SCHWARZ = 1;
	
	
	/**
	 * Created in initSounds and released by releaseSounds; stopSounds checks it for null,
	 * stopSongs does not.
	 */
	public Sound welcomeSound;
	/**
	 * volatile, so a write on one thread is visible to any other thread that reads it; in this
	 * class only initSounds writes it, setting it to false.
	 */
	public volatile boolean stopAllSounds;
	/**
	 * Effects pool, rebuilt by initSounds and set to null by releaseSounds(true), so code playing
	 * from it after a full release finds null.
	 */
	public SoundPool soundPool;
	/**
	 * Maps the *_SOUND keys to the sample ids that SoundPool.load returned; releaseSounds looks
	 * the ids up here to unload them.
	 */
	public HashMap<Integer, Integer> soundPoolMap;
	/**
	 * Only used to read the music stream volume into defaultVolume, and set to null together with
	 * the pool.
	 */
	private AudioManager audioManager;
	
	/**
	 * Keys into soundPoolMap. releaseSounds unloads each key by name, so a new sound needs a
	 * matching unload there as well.
	 */
	public static final int WIN_SOUND = 1;
	public static final int SHUFFLE_SOUND = 2;
	public static final int FAILURE_SOUND = 3;
	public static final int MARK_SOUND = 4;
	public static final int BUTTON_SOUND = 5;
	public static final int HINT_SOUND = 6;
	public static final int MARK2_SOUND = 7;
	public static final int BELL_SOUND = 8;

	/**
	 * Music-stream volume index as read from AudioManager the last time initSounds ran.
	 */
	public int defaultVolume;	
	
	/**
	 * Screen size last passed to GenerateScaledImages; init sets both to -1. The two-argument
	 * actionScenarioSelection reuses them, so before the first scaling pass it sees a non-positive
	 * size and sets backImage to null.
	 */
	public int old_width = 0;
	public int old_height = 0;
	
	//index of the last background image
	public int oldBackgroundPic =-1;
	
	/**
	 * Layout in pixels, written only by GenerateScaledImages. The outer field is the grid image
	 * frame, 10 cells wide and 11 tall; the field is the 9x9 playing area inside it; the board is
	 * the button strip below. For a 480x800 screen: outer 480x528 at (0, 36), field 432x432 at
	 * (24, 84), cell 48x48, board 432x200 at (24, 600).
	 */
	public int outerFieldWidth=0;
	public int outerFieldHeight=0;
	public int outerFieldXOffset=0;
	public int outerFieldYOffset=0;
	public int fieldWidth=0;
	public int fieldHeight=0;
	public int fieldXOffset=0;
	public int fieldYOffset=0;
	public int oneFieldWidth=0;
	public int oneFieldHeight=0;
	public int boardWidth=0;
	public int boardHeight=0;
	public int boardXOffset=0;
	public int boardYOffset=0;
	
	/**
	 * Top-right sound toggle area. createTitleScreen draws soundOnBitmap or soundOffBitmap at its
	 * corner, so it must be set before the title screen is built.
	 */
	public Rect Button_Sound;
	
	/**
	 * Top-left menu button area on the title screen; bigMenuBitmap is scaled to exactly its size.
	 */
	public Rect Button_Menu;
	/**
	 * Drawn only by createTitleScreen, at Button_Menu's top-left corner.
	 */
	public Bitmap bigMenuBitmap;

	/**
	 * The menu-screen button rects start in init as copies of their *_SOURCE rects and are
	 * rescaled to the screen in generateMapBitmaps.
	 */
	public Rect Button_Freeplay;
	/**
	 * Coordinates in a 480x800 reference layout, scaled by screenWidth/480 and screenHeight/800;
	 * they are only ever read.
	 */
	private static final Rect BUTTON_FREEPLAY_SOURCE = new Rect(260, 446, 460, 536);

	
	public Rect Button_Story;
	private static final Rect BUTTON_STORY_SOURCE = new Rect(17, 446, 217, 536);
	
	public Rect Button_Help;
	private static final Rect BUTTON_HELP_SOURCE = new Rect(145, 560, 355, 650);


	public Rect Button_Easy;
	private static final Rect BUTTON_EASY_SOURCE = new Rect(42, 400, 212, 460);
	
	public Rect Button_Medium;
	private static final Rect BUTTON_MEDIUM_SOURCE = new Rect(270, 400, 440, 460);
	
	public Rect Button_Hard;
	private static final Rect BUTTON_HARD_SOURCE = new Rect(156, 487, 326, 547);
	
	
	/**
	 * Screen-sized background for every mode except the game itself; clear copies regions back
	 * from it while gameStatus is not IN_GAME.
	 */
	public Bitmap backImage;
	public Bitmap newBackImage;

	/**
	 * Both are scaled to Button_Sound's size; createTitleScreen bakes one of them into the title
	 * background according to GameConstants.playSound.
	 */
	public Bitmap soundOnBitmap;
	public Bitmap soundOffBitmap;
	
	// additional images
	public Bitmap prilelixBitmap;

	/**
	 * Nine digit-button areas in two rows below the grid: indices 0..4 on the top row and 5..8 on
	 * the bottom row, with the menu button in the fifth bottom slot.
	 */
	public Rect[] numberButtonRect;
	/**
	 * Digits for the buttons, scaled to the button size less padding on each side and drawn inset
	 * by small_padding and padding.
	 */
	public Bitmap[] numberButtonBitmap;
	/**
	 * Indexed [0..8][ROT or SCHWARZ]; each is scaled to one cell less mini_padding on every side.
	 */
	public Bitmap[][] numberBitmap;
	
	//mini numbers
	public Bitmap[] pencilNumberBitmap; 
	/**
	 * Board button images. GenerateNumbers recycles these and builds them again at the sizes of
	 * their rects on every call.
	 */
	public Bitmap delButtonBitmap;
	public Bitmap noteButtonBitmap;
	public Bitmap menuButtonBitmap;
	/**
	 * Alternate image for the note button, the same size as noteButtonRect; it is not drawn into
	 * either background.
	 */
	public Bitmap noteButtonMarkedBitmap;
	/**
	 * fieldWidth wide and a tenth of fieldHeight tall, built in GenerateScaledImages rather than
	 * GenerateNumbers.
	 */
	public Bitmap rollBitmap;
	public Bitmap smallButtonBackground;
	
	/**
	 * Set in GenerateScaledImages, then made square by squareRect.
	 */
	public Rect delButtonRect;
	public Rect noteButtonRect;
	public Rect menuButtonRect;
	
	//field and buttons
	public Bitmap sudokuGridImage;
	
	// share of the screen height used by the button board
	private static final float BOARD_PERCENTAGE = .25f;

	/**
	 * gameBackground has the grid plus the delete, menu and digit buttons painted in.
	 * gameBackground2 has the buttons including the note button, but no grid. clearGameImage
	 * restores only from gameBackgroundImage.
	 */
	public Canvas gameBackground;
	public Bitmap gameBackgroundImage;
	
	/**
	 * Created from gameBackgroundImage once its grid and buttons are painted.
	 */
	public Canvas gameBuffer;
	public Bitmap gameBufferBitmap;
	
	public Canvas gameBackground2;
	public Bitmap gameBackgroundImage2;
	
	// paints
	public Paint cPaint;
	/**
	 * Default paints created in init. releaseAll sets them to null, so drawing after a release
	 * needs init again.
	 */
	public Paint fullImagePaint;
	public Paint numberPaint;
	public Paint loadingPaint;
	public Paint highlightPaint;
	/**
	 * One cell in size.
	 */
	public Bitmap cursorBitmap;
	
	/**
	 * Error overlays: a 3x3-cell block, a 9-cell row and a 9-cell column, sized from oneFieldWidth
	 * and oneFieldHeight so they line up with the grid.
	 */
	public Bitmap errorSquare;
	public Bitmap errorRow;
	public Bitmap errorColumn;
	
	/**
	 * Shared by every decode. RGB_565 stores 2 bytes per pixel and no alpha, and inMutable lets a
	 * decoded bitmap back a Canvas directly.
	 */
	private BitmapFactory.Options bitmapOptions;
	/**
	 * Scratch rect reused by clear and clearGameImage so they allocate nothing; it is null before
	 * init and after releaseAll, which turns both into no-ops.
	 */
	private Rect rect;
	
	
	/**
	 * volatile flag; initSounds and releaseSounds both reset it to false.
	 */
	public volatile boolean playWelcomeSound=false;
	
	public final Typeface FONT_ARIAL_BOLD = Typeface.create("Arial", Typeface.BOLD);
	public final int textSize = 10;
	public boolean surfaceExists = false;
	
	/**
	 * Stops only the welcome track, with a null check; effects in the pool are left alone.
	 */
	public void stopSounds() {
		if (welcomeSound!=null) welcomeSound.stop();
	  
	}

	/**
	 * With stopAll false, only the welcome track is released and the pool stays usable. With
	 * stopAll true, every sample is unloaded, the pool is released, and the pool, map and audio
	 * manager are set to null, so initSounds must run before any effect plays again. The true path
	 * needs a pool from initSounds, since it uses soundPool and soundPoolMap without checks.
	 */
	public void releaseSounds(boolean stopAll) {
		// Cleared whether or not stopAll is set.
		playWelcomeSound=false;
		
		if (welcomeSound != null)
			welcomeSound.release();
		
		if (stopAll) {
		soundPool.unload(soundPoolMap.get(WIN_SOUND));
		soundPool.unload(soundPoolMap.get(SHUFFLE_SOUND));
		soundPool.unload(soundPoolMap.get(FAILURE_SOUND));
		soundPool.unload(soundPoolMap.get(MARK_SOUND));
		soundPool.unload(soundPoolMap.get(BUTTON_SOUND));
		soundPool.unload(soundPoolMap.get(HINT_SOUND));
		soundPool.unload(soundPoolMap.get(MARK2_SOUND));
		soundPool.unload(soundPoolMap.get(BELL_SOUND));
		// Released only after every unload; the references are cleared afterwards so no later call
		// reaches the released pool.
		soundPool.release();
	
		soundPool=null;
		soundPoolMap=null;
		audioManager=null;
		}
	}
	
	//stops the welcomesong
	public void stopSongs() 
	{
		// Unlike stopSounds, this has no null check, so it needs initSounds to have run.
		welcomeSound.stop();
	}
	
	//initializes the sounds
	public void initSounds(Context context)
	{		
		// Builds a fresh welcome track and sound pool each time; the previous pool is released, the
		// previous track is dropped without being released here.
		if (soundPool != null) soundPool.release();
		// Both flags start false for the new pool and track.
		stopAllSounds=false;
		playWelcomeSound=false;
		welcomeSound = new  Sound(context, R.raw.track1, true,1f);
		
		// At most 4 effects play at once, all on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	    soundPoolMap = new HashMap<Integer, Integer>();
	    
	    // load returns a sample id at once and decodes in the background, so a play right after
	    // initSounds may find the sample not ready yet. Every sample is loaded with priority 1.
	    soundPoolMap.put( WIN_SOUND, soundPool.load(context, R.raw.win, 1) );
	    soundPoolMap.put( SHUFFLE_SOUND, soundPool.load(context, R.raw.shuffle, 1) );
	    soundPoolMap.put( FAILURE_SOUND, soundPool.load(context, R.raw.failure, 1) );
	    soundPoolMap.put( MARK_SOUND, soundPool.load(context, R.raw.mark1, 1) );
	    soundPoolMap.put( BUTTON_SOUND, soundPool.load(context, R.raw.button1, 1) );
	    soundPoolMap.put( HINT_SOUND, soundPool.load(context, R.raw.hint, 1) );
	    soundPoolMap.put( MARK2_SOUND, soundPool.load(context, R.raw.mark2, 1) );
	    soundPoolMap.put( BELL_SOUND, soundPool.load(context, R.raw.bell1, 1) );
	    
	    
	    // getStreamVolume gives the current volume index of the music stream, between 0 and that
	    // stream's maximum.
	    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    defaultVolume = Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));	    
	    
	}
	
	// blackens the screen
	public void blacken(Canvas c) {
		// Paints the canvas opaque black within whatever clip the caller has set.
		c.drawRGB(0, 0, 0);
	}

	/**
	 * Restores a width x height region at (x, y) from the cached background of the current mode.
	 * The source and destination rects are the same because the backgrounds are screen-sized: the
	 * on-screen region (10, 20)-(60, 70) is copied from (10, 20)-(60, 70) of the bitmap.
	 */
	public void clear(Canvas c, int width, int height, int x, int y) {
		// gameStatus is a static in GameConstants, so the choice follows the global mode at the
		// moment of the call.
		if (GameConstants.gameStatus==GameConstants.IN_GAME)
			clearGameImage(c,width,height,x,y);
		else 
		{
		// drawBitmap also needs backImage, which actionScenarioSelection sets only when it was
		// given a positive size.
		if (rect!=null) {
			rect.set(x, y, x + width, y + height );
			c.drawBitmap(backImage, rect, rect, fullImagePaint);
		}
		}
	}
	
	/**
	 * Restores from gameBackgroundImage, which has the grid and buttons painted in, so a cleared
	 * cell comes back empty but with its grid lines.
	 */
	public void clearGameImage(Canvas c, int width, int height, int x, int y)
	{
		if (rect!=null) {
			rect.set(x, y, x + width, y + height );
			c.drawBitmap(gameBackgroundImage, rect, rect, fullImagePaint);
		}
		
	}

	/**
	 * Does nothing; every field keeps its default until init runs.
	 */
	public GraphicsConstants() {
		
	}

	/**
	 * First setup step: allocates the map arrays, decode options, paints, sounds, scratch rect,
	 * unscaled menu rects and digit arrays, and converts the paddings to pixels. screen_width,
	 * screen_height and backPic are not read here.
	 */
	public void init(Context context, int screen_width, int screen_height, int backPic) {
		imagesCreated=false;

		mapBitmap = new Bitmap[NUMBER_OF_MAP_PIECES];
		mapSourceX = new int[NUMBER_OF_MAP_PIECES];
		mapSourceY = new int[NUMBER_OF_MAP_PIECES];
		mapDestX = new int[NUMBER_OF_MAP_PIECES];
		mapDestY = new int[NUMBER_OF_MAP_PIECES];

		bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		// Mutable, because a decode that already has the screen size is drawn on directly.
		bitmapOptions.inMutable = true;

		// -1 marks that no scaling pass has run since init.
		old_width = -1;
		old_height = -1;
		
		// Decoded at the resource's own size, not scaled to the screen.
		prilelixBitmap = BitmapFactory.decodeResource(context.getResources(),
	            R.drawable.apptebo, bitmapOptions);
		
		
		oldBackgroundPic = -1;

		cPaint = new Paint();
		cPaint.setAntiAlias(true);

		loadingPaint = new Paint();
		loadingPaint.setAntiAlias(false);
		loadingPaint.setDither(true);
		loadingPaint.setFilterBitmap(true);
		
		
		numberPaint = new Paint();
		fullImagePaint = new Paint();
		highlightPaint = new Paint();
		
		// Creates the welcome track and the effects pool, releasing any pool left from earlier.
		initSounds(context);
		
		
		

		rect = new Rect();
		

		// Copies, so the set calls in generateMapBitmaps change these rects and never the static
		// sources.
		Button_Freeplay = new Rect(BUTTON_FREEPLAY_SOURCE);
		Button_Story = new Rect(BUTTON_STORY_SOURCE);
		Button_Help = new Rect(BUTTON_HELP_SOURCE);
		Button_Easy = new Rect(BUTTON_EASY_SOURCE);
		Button_Medium = new Rect(BUTTON_MEDIUM_SOURCE);
		Button_Hard = new Rect(BUTTON_HARD_SOURCE);
		
		// Only the arrays are made here; GenerateNumbers fills them once the layout is known.
		numberButtonBitmap= new Bitmap[9];		
		numberBitmap= new Bitmap[9][2];
		pencilNumberBitmap= new Bitmap[9];		

		// Converts dp to px with rounding. At density 1.5, padding 10 becomes (int)(15 + 0.5) =
		// 15, small_padding 8 becomes (int)12.5 = 12, and mini_padding 4 becomes (int)6.5 = 6.
		padding = (int) (padding * context.getResources().getDisplayMetrics().density + 0.5f); // dp to px
		small_padding = (int) (small_padding * context.getResources().getDisplayMetrics().density + 0.5f); // dp to px
		mini_padding = (int) (mini_padding * context.getResources().getDisplayMetrics().density + 0.5f); // dp to px
		
		Log.i("Sudoku", "Graphics Initialized");
	}
	
	/**
	 * Rebuilds backImage for the current GameConstants.backgroundPic at the size from the last
	 * scaling pass, passing pieces on to the map screen.
	 */
	public void actionScenarioSelection(Context context, int pieces) {
		actionScenarioSelection(old_width, old_height, context, pieces);
	}
		
	/**
	 * Clip, fill, restore. The SRC mode replaces the pixels in the region, alpha included, and
	 * restore drops the clip so later drawing on this canvas is not limited to the region.
	 */
	public void whiten(Canvas c, int width, int height, int x, int y) {
		c.save();
		c.clipRect(x, y, x + width, y + height );
		c.drawColor(0xffffffff, PorterDuff.Mode.SRC );
		c.restore();
	}
	
	/**
	 * Same steps as whiten, with opaque black.
	 */
	public void blacken(Canvas c, int width, int height, int x, int y) {
		c.save();
		c.clipRect(x, y, x + width, y + height );
		c.drawColor( 0xff000000, PorterDuff.Mode.SRC );
		c.restore();
	}
	
	/**
	 * Returns a new screen-sized image for backPic without touching backImage. Code 2 builds the
	 * map showing its first pieces pieces, code 1 builds the title screen, and the other listed
	 * codes each decode one drawable and stretch it to the screen. A non-positive width or height
	 * returns null.
	 */
	public Bitmap getBackImage(int backPic, int screenWidth, int screenHeight, Context context, int pieces)
	{
		Bitmap bmp =null;
		
		if (screenWidth>0 && screenHeight>0) {
			if (backPic==2) {
				return createMapScreen(screenWidth, screenHeight, pieces,context);
			} else
			if (backPic==1)
			{
				return createTitleScreen(screenWidth, screenHeight, context);
			} else
			{		
				if (backPic == 100) {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.icon, bitmapOptions);
				} else if (backPic == 1) {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.title, bitmapOptions);
				} else if (backPic == 2) {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.karte, bitmapOptions);
				} else if (backPic == 3) {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.levelauswahl, bitmapOptions);
				} else if (backPic == 201) {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.story1, bitmapOptions);
				} else if (backPic == 202) {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.story2, bitmapOptions);
				} else if (backPic == 203) {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.story3, bitmapOptions);
				} else if (backPic == 204) {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.story4, bitmapOptions);
				} else if (backPic == 301) {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.ende1, bitmapOptions);
				} else if (backPic == 302) {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.ende2, bitmapOptions);
				}  
				
				return Bitmap.createScaledBitmap(bmp, screenWidth, screenHeight, true);
			}			
		}		
		return null;
	}
	
	/**
	 * Same choice as getBackImage, but driven by GameConstants.backgroundPic and stored in
	 * backImage.
	 */
	public void actionScenarioSelection(int screenWidth, int screenHeight, Context context, int pieces) {		
		// Unlike getBackImage, this stores its result in backImage and records oldBackgroundPic,
		// but only on the decode path, not for the title or map screen. A non-positive size sets
		// backImage to null.
		Bitmap bmp =null;
		
		if (screenWidth>0 && screenHeight>0) {
			if (GameConstants.backgroundPic==2) {
				// The map and title screens are composed fresh on each call, so they reflect the
				// current piece count and sound setting.
				backImage = createMapScreen(screenWidth, screenHeight, pieces,context);
			} else
			if (GameConstants.backgroundPic==1)
			{
				backImage = createTitleScreen(screenWidth, screenHeight, context);
			} else
			{			
				
			oldBackgroundPic = GameConstants.backgroundPic;

			if (GameConstants.backgroundPic == 100) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.icon, bitmapOptions);
			} else if (GameConstants.backgroundPic == 1) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.title, bitmapOptions);
			} else if (GameConstants.backgroundPic == 2) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.karte, bitmapOptions);
			} else if (GameConstants.backgroundPic == 3) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.levelauswahl, bitmapOptions);
			} else if (GameConstants.backgroundPic == 201) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.story1, bitmapOptions);
			} else if (GameConstants.backgroundPic == 202) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.story2, bitmapOptions);
			} else if (GameConstants.backgroundPic == 203) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.story3, bitmapOptions);
			} else if (GameConstants.backgroundPic == 204) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.story4, bitmapOptions);
			} else if (GameConstants.backgroundPic == 301) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ende1, bitmapOptions);
			} else if (GameConstants.backgroundPic == 302) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ende2, bitmapOptions);
			}  

			
			backImage = Bitmap.createScaledBitmap(bmp, screenWidth, screenHeight, true);
			}			
		} else {
			backImage = null;
		}		
	}
	
	/**
	 * Needs GenerateScaledImages to have set Button_Sound, Button_Menu and their bitmaps first.
	 * The sound icon follows GameConstants.playSound at build time, so changing that setting later
	 * alters this bitmap only when it is built again.
	 */
	private Bitmap createTitleScreen(int screenWidth, int screenHeight, Context context) {		
		Bitmap basicBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.title, bitmapOptions);
		
		Bitmap returnBitmap = Bitmap.createScaledBitmap(basicBitmap, screenWidth, screenHeight, true);
		
		// createScaledBitmap can return the source itself when the size already matches; recycling
		// it then would destroy the result, hence the identity check. The same pattern recurs for
		// every decode below.
		if (basicBitmap != returnBitmap) {
			basicBitmap.recycle();	
		}

		Canvas c = new Canvas(returnBitmap);
		
		//if the sound is activated, then show the according sound image
		if (GameConstants.playSound)
			c.drawBitmap(soundOnBitmap, Button_Sound.left, Button_Sound.top, cPaint);
		else
			c.drawBitmap(soundOffBitmap, Button_Sound.left, Button_Sound.top, cPaint);
		
		//draws the menubutton
		c.drawBitmap(bigMenuBitmap, Button_Menu.left, Button_Menu.top, cPaint);

		
		return returnBitmap;
	}
	
	//Creates the scaled map image according to the screenresolution
	private Bitmap createMapScreen(int screenWidth, int screenHeight, int pieces, Context context)
	{
		// Scales the map background to the screen and stamps the first pieces map pieces at their
		// scaled positions; those pieces must already exist from generateMapBitmaps.
		Bitmap basicBitmap, returnBitmap;
		
		basicBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.karte, bitmapOptions);
		
		returnBitmap = Bitmap.createScaledBitmap(basicBitmap, screenWidth, screenHeight, true);
		
		if (basicBitmap != returnBitmap) {
			basicBitmap.recycle();	
		}
	    
	    Canvas c = new Canvas(returnBitmap);
	    
		// pieces 0 gives the bare map and 30 gives every piece. Because the try is inside the
		// loop, a failed draw, such as an index past the 30 pieces or a null piece, prints its
		// stack trace and the loop moves on to the next index.
		for (int i=0; i < pieces; i++) {				
			try {		
				c.drawBitmap(mapBitmap[i], mapDestX[i], mapDestY[i], cPaint);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		return returnBitmap;		
	}
	
	//Creates the gamescreen with some basic elements
	private void createGameScreen(int screenWidth, int screenHeight, Context context) {
		// Builds both game backgrounds from the layout fields and board bitmaps, so it must run
		// after the layout is computed and after GenerateNumbers.
		Bitmap basicBitmap;
			
			basicBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.background, bitmapOptions);	

			/*reuses the decoded bitmap if it already has the screen size*/ 
			if ((basicBitmap.getWidth() == screenWidth) && (basicBitmap.getHeight() == screenHeight)) {
				// Used as is, since the decode options make it mutable and the Canvas below can
				// wrap it. A second decode gives gameBackgroundImage2 its own pixels, because the
				// two canvases are painted differently.
				gameBackgroundImage = basicBitmap;
				
				gameBackgroundImage2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.background, bitmapOptions);
			} else {
				// Two separate scaled copies are made from the one decode, and the source is
				// recycled unless it is the first copy.
				gameBackgroundImage = Bitmap.createScaledBitmap(basicBitmap, screenWidth, screenHeight, true);
				gameBackgroundImage2 = Bitmap.createScaledBitmap(basicBitmap, screenWidth, screenHeight, true);
				
				if (basicBitmap != gameBackgroundImage) {					
					basicBitmap.recycle();
				}
			}			
			gameBackground = new Canvas(gameBackgroundImage);
			gameBackground2 = new Canvas(gameBackgroundImage2);

			
			// creates the sudoku field
			
			basicBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.spielfeld, bitmapOptions);
			// The grid image fills the outer frame: for 480x800, a 480x528 image drawn at (0, 36).
			sudokuGridImage = Bitmap.createScaledBitmap(basicBitmap, outerFieldWidth, outerFieldHeight, true);
			gameBackground.drawBitmap(sudokuGridImage, outerFieldXOffset, outerFieldYOffset, cPaint);
			
			if (basicBitmap != sudokuGridImage) {
				basicBitmap.recycle();
			}
						
			
			//creates the buttons
			gameBackground.drawBitmap(delButtonBitmap, delButtonRect.left, delButtonRect.top, cPaint);
			// Only gameBackground2 gets the note button; both backgrounds get delete and menu.
			gameBackground2.drawBitmap(delButtonBitmap, delButtonRect.left, delButtonRect.top, cPaint);
			gameBackground2.drawBitmap(noteButtonBitmap, noteButtonRect.left, noteButtonRect.top, cPaint);
			gameBackground.drawBitmap(menuButtonBitmap, menuButtonRect.left, menuButtonRect.top, cPaint);
			gameBackground2.drawBitmap(menuButtonBitmap, menuButtonRect.left, menuButtonRect.top, cPaint);

			//draws the numberbuttons
			for (int i = 0; i < 9; i++) {
				// Each digit button is the shared button background at the rect corner, then the
				// digit inset by small_padding horizontally and padding vertically. For the first
				// button at 480x800 and density 1, that is (120, 616) and then (128, 626).
				gameBackground.drawBitmap(smallButtonBackground, numberButtonRect[i].left, numberButtonRect[i].top, cPaint);
				gameBackground.drawBitmap(numberButtonBitmap[i], numberButtonRect[i].left+small_padding, numberButtonRect[i].top + padding, cPaint);
				gameBackground2.drawBitmap(smallButtonBackground, numberButtonRect[i].left, numberButtonRect[i].top, cPaint);
				gameBackground2.drawBitmap(numberButtonBitmap[i], numberButtonRect[i].left+small_padding, numberButtonRect[i].top + padding, cPaint);
			
				}
			
			// Built last, so the buffer starts from the finished first background.
			gameBufferBitmap = Bitmap.createBitmap(gameBackgroundImage);
			gameBuffer=new Canvas(gameBufferBitmap);		
	}
	
	// creates the sudoku numbers
	private void GenerateNumbers(int boardWidth, int boardHeight, Context context)
	{
		// releases all bitmaps
		try {		
		// Frees the previous board bitmaps before replacing them. Any exception while recycling,
		// such as arrays not allocated yet, is swallowed and the decodes below still run.
		for (int i = 0; i < 9; i++) {			
			if (numberButtonBitmap[i] != null)
				numberButtonBitmap[i].recycle();			
		}
		
		if (delButtonBitmap != null)
			delButtonBitmap.recycle();
		
		if (noteButtonBitmap != null)
			noteButtonBitmap.recycle();
		
		if (menuButtonBitmap != null)
			menuButtonBitmap.recycle();
		
		if (noteButtonMarkedBitmap != null)
			noteButtonMarkedBitmap.recycle();
		
		if (smallButtonBackground != null)
			smallButtonBackground.recycle();
		
		} catch (Exception e) {			
		}

		Bitmap basicBitmap;
		Bitmap returnBitmap;

		basicBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.del, bitmapOptions);
		// Each board image is decoded at resource size and scaled straight to its rect, so it
		// follows the squared layout.
		returnBitmap = Bitmap.createScaledBitmap(basicBitmap, delButtonRect.width(),
				delButtonRect.height(), true);

		delButtonBitmap = returnBitmap;

		if (basicBitmap != returnBitmap) {
			basicBitmap.recycle();
		}
		
		// -------------------------------------------------------
		basicBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.notiz, bitmapOptions);
		returnBitmap = Bitmap.createScaledBitmap(basicBitmap, noteButtonRect.width(),
				noteButtonRect.height(), true);

		noteButtonBitmap = returnBitmap;
		
		if (basicBitmap != returnBitmap) {
			basicBitmap.recycle();
		}
		// -------------------------------------------------------
		
		basicBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.menubutton, bitmapOptions);
		returnBitmap = Bitmap.createScaledBitmap(basicBitmap, menuButtonRect.width(),
				menuButtonRect.height(), true);

		menuButtonBitmap = returnBitmap;
		if (basicBitmap != returnBitmap) {
			basicBitmap.recycle();
		}
		
		// -------------------------------------------------------

		basicBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.notiz_markiert, bitmapOptions);
		returnBitmap = Bitmap.createScaledBitmap(basicBitmap, noteButtonRect.width(),
				noteButtonRect.height(), true);

		noteButtonMarkedBitmap = returnBitmap;
		if (basicBitmap != returnBitmap) {
			basicBitmap.recycle();
		}
		
		// -------------------------------------------------------

		basicBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.button1, bitmapOptions);
		// Sized from numberButtonRect[0]. All nine buttons share one width, and after squaring the
		// two rows also share a height whenever boardHeight is even.
		returnBitmap = Bitmap.createScaledBitmap(basicBitmap, numberButtonRect[0].width(),
				numberButtonRect[0].height(), true);

		smallButtonBackground = returnBitmap;
		if (basicBitmap != returnBitmap) {
			basicBitmap.recycle();
		}
		
		// Cell size less mini_padding on each side: a 48-pixel cell with mini_padding 4 gives
		// 40x40 digits.
		int tempWidth = oneFieldWidth - (mini_padding*2);
		int tempHeight = oneFieldHeight - (mini_padding*2);
		
		
		// -------------------------------------------------------
		// BITMAP 0
		Bitmap basicImageRot = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.eins_rot, bitmapOptions);
		Bitmap basicImageSchwarz = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.eins_sch, bitmapOptions);

		// At 480x800 and density 1 the first button is 67x68, so the button digit becomes 47x48
		// after padding 10 on both sides.
		numberButtonBitmap[0]=Bitmap.createScaledBitmap(basicImageRot, numberButtonRect[0].width() - padding*2, numberButtonRect[0].height() - padding*2, true);
		numberBitmap[0][ROT] = Bitmap.createScaledBitmap(basicImageRot, tempWidth, tempHeight, true);
		numberBitmap[0][SCHWARZ] = Bitmap.createScaledBitmap(basicImageSchwarz, tempWidth, tempHeight, true);
		// Pencil digits are a third of a cell: 16 px in a 48 px cell.
		pencilNumberBitmap[0] = Bitmap.createScaledBitmap(basicImageRot,  oneFieldWidth / 3,
				oneFieldHeight / 3, true);
		
		// The source is recycled only when none of the three scaled results is the source itself.
		if ((basicImageRot != numberButtonBitmap[0]) && (basicImageRot != numberBitmap[0][ROT]) && (basicImageRot !=pencilNumberBitmap[0]))
			basicImageRot.recycle();
		
		if (basicImageSchwarz != numberBitmap[0][SCHWARZ]) {
			basicImageSchwarz.recycle();
		} 
		
		// -------------------------------------------------------

		// BITMAP 1

		basicImageRot = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.zwei_rot, bitmapOptions);
		basicImageSchwarz = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.zwei_sch, bitmapOptions);

		// The same four scalings repeat for indices 1 through 8, each from its own pair of
		// resources.
		numberButtonBitmap[1]=Bitmap.createScaledBitmap(basicImageRot, numberButtonRect[0].width() - padding*2, numberButtonRect[0].height() - padding*2, true);
		numberBitmap[1][ROT] = Bitmap.createScaledBitmap(basicImageRot, tempWidth,  tempHeight, true);
		numberBitmap[1][SCHWARZ] = Bitmap.createScaledBitmap(basicImageSchwarz, tempWidth, tempHeight, true);
		pencilNumberBitmap[1] = Bitmap.createScaledBitmap(basicImageRot,  oneFieldWidth / 3,
				oneFieldHeight / 3, true);
		
		if ((basicImageRot != numberButtonBitmap[1]) && (basicImageRot != numberBitmap[1][ROT]) && (basicImageRot !=pencilNumberBitmap[1]))
			basicImageRot.recycle();
				
		if (basicImageSchwarz != numberBitmap[1][SCHWARZ]) {
			basicImageSchwarz.recycle();
		}

		// -------------------------------------------------------

		// BITMAP2

		basicImageRot = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.drei_rot, bitmapOptions);
		basicImageSchwarz = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.drei_sch, bitmapOptions);

		numberButtonBitmap[2]=Bitmap.createScaledBitmap(basicImageRot, numberButtonRect[0].width() - padding*2, numberButtonRect[0].height() - padding*2, true);
		numberBitmap[2][ROT] = Bitmap.createScaledBitmap(basicImageRot, tempWidth, tempHeight, true);
		numberBitmap[2][SCHWARZ] = Bitmap.createScaledBitmap(basicImageSchwarz, tempWidth, tempHeight, true);
		pencilNumberBitmap[2] = Bitmap.createScaledBitmap(basicImageRot,  oneFieldWidth / 3,
				oneFieldHeight / 3, true);
				
		if ((basicImageRot != numberButtonBitmap[2]) && (basicImageRot != numberBitmap[2][ROT]) && (basicImageRot !=pencilNumberBitmap[2]))
			basicImageRot.recycle();		
				
		if (basicImageSchwarz != numberBitmap[2][SCHWARZ]) {			
			basicImageSchwarz.recycle();
		}		

		// -------------------------------------------------------

		// BITMAP3

		basicImageRot = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.vier_rot, bitmapOptions);
		basicImageSchwarz = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.vier_sch, bitmapOptions);

		numberButtonBitmap[3]=Bitmap.createScaledBitmap(basicImageRot, numberButtonRect[0].width() - padding*2, numberButtonRect[0].height() - padding*2, true);
		numberBitmap[3][ROT] = Bitmap.createScaledBitmap(basicImageRot, tempWidth, tempHeight, true);
		numberBitmap[3][SCHWARZ] = Bitmap.createScaledBitmap(basicImageSchwarz, tempWidth, tempHeight, true);
		pencilNumberBitmap[3] = Bitmap.createScaledBitmap(basicImageRot,  oneFieldWidth / 3,
				oneFieldHeight / 3, true);
		
		if ((basicImageRot != numberButtonBitmap[3]) && (basicImageRot != numberBitmap[3][ROT]) && (basicImageRot !=pencilNumberBitmap[3]))
			basicImageRot.recycle();

		if (basicImageSchwarz != numberBitmap[3][SCHWARZ]) {			
			basicImageSchwarz.recycle();
		}

		// -------------------------------------------------------

		// BITMAP4

		basicImageRot = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.fuenf_rot, bitmapOptions);
		basicImageSchwarz = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.fuenf_sch, bitmapOptions);

		numberButtonBitmap[4]=Bitmap.createScaledBitmap(basicImageRot, numberButtonRect[0].width() - padding*2, numberButtonRect[0].height() - padding*2, true);
		numberBitmap[4][ROT] = Bitmap.createScaledBitmap(basicImageRot, tempWidth, tempHeight, true);
		numberBitmap[4][SCHWARZ] = Bitmap.createScaledBitmap(basicImageSchwarz, tempWidth, tempHeight, true);
		pencilNumberBitmap[4] = Bitmap.createScaledBitmap(basicImageRot,  oneFieldWidth / 3,
				oneFieldHeight / 3, true);
		
		if ((basicImageRot != numberButtonBitmap[4]) && (basicImageRot != numberBitmap[4][ROT]) && (basicImageRot !=pencilNumberBitmap[4]))
			basicImageRot.recycle();		
		
		if (basicImageSchwarz != numberBitmap[4][SCHWARZ]) {
			 basicImageSchwarz.recycle();
			}

		// -------------------------------------------------------

		// BITMAP5

		basicImageRot = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.sechs_rot, bitmapOptions);
		basicImageSchwarz = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.sechs_sch, bitmapOptions);

		numberButtonBitmap[5]=Bitmap.createScaledBitmap(basicImageRot, numberButtonRect[0].width() - padding*2, numberButtonRect[0].height() - padding*2, true);
		numberBitmap[5][ROT] = Bitmap.createScaledBitmap(basicImageRot, tempWidth, tempHeight, true);
		numberBitmap[5][SCHWARZ] = Bitmap.createScaledBitmap(basicImageSchwarz, tempWidth, tempHeight, true);
		pencilNumberBitmap[5] = Bitmap.createScaledBitmap(basicImageRot,  oneFieldWidth / 3,
				oneFieldHeight / 3, true);
		
		if ((basicImageRot != numberButtonBitmap[5]) && (basicImageRot != numberBitmap[5][ROT]) && (basicImageRot !=pencilNumberBitmap[5]))
			basicImageRot.recycle();
				
		if (basicImageSchwarz != numberBitmap[5][SCHWARZ]) {
			 basicImageSchwarz.recycle();
			}

		// -------------------------------------------------------

		// BITMAP6

		basicImageRot = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.sieben_rot, bitmapOptions);
		basicImageSchwarz = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.sieben_sch, bitmapOptions);

		numberButtonBitmap[6]=Bitmap.createScaledBitmap(basicImageRot, numberButtonRect[0].width() - padding*2, numberButtonRect[0].height() - padding*2, true);
		numberBitmap[6][ROT] = Bitmap.createScaledBitmap(basicImageRot, tempWidth, tempHeight, true);
		numberBitmap[6][SCHWARZ] = Bitmap.createScaledBitmap(basicImageSchwarz, tempWidth, tempHeight, true);
		pencilNumberBitmap[6] = Bitmap.createScaledBitmap(basicImageRot,  oneFieldWidth / 3,
				oneFieldHeight / 3, true);
		
		if ((basicImageRot != numberButtonBitmap[6]) && (basicImageRot != numberBitmap[6][ROT]) && (basicImageRot !=pencilNumberBitmap[6]))
			basicImageRot.recycle();
				
		if (basicImageSchwarz != numberBitmap[6][SCHWARZ]) {
			basicImageSchwarz.recycle();
			}

		// -------------------------------------------------------

		// BITMAP7

		basicImageRot = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.acht_rot, bitmapOptions);
		basicImageSchwarz = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.acht_sch, bitmapOptions);

		numberButtonBitmap[7]=Bitmap.createScaledBitmap(basicImageRot, numberButtonRect[0].width() - padding*2, numberButtonRect[0].height() - padding*2, true);
		numberBitmap[7][ROT] = Bitmap.createScaledBitmap(basicImageRot, tempWidth, tempHeight, true);
		numberBitmap[7][SCHWARZ] = Bitmap.createScaledBitmap(basicImageSchwarz, tempWidth, tempHeight, true);
		pencilNumberBitmap[7] = Bitmap.createScaledBitmap(basicImageRot,  oneFieldWidth / 3,
				oneFieldHeight / 3, true);
		
		if ((basicImageRot != numberButtonBitmap[7]) && (basicImageRot != numberBitmap[7][ROT]) && (basicImageRot !=pencilNumberBitmap[7]))
			basicImageRot.recycle();
			
		if (basicImageSchwarz != numberBitmap[7][SCHWARZ]) {
			basicImageSchwarz.recycle();
			}

		// -------------------------------------------------------

		// BITMAP8

		basicImageRot = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.neun_rot, bitmapOptions);
		basicImageSchwarz = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.neun_sch, bitmapOptions);

		numberButtonBitmap[8]=Bitmap.createScaledBitmap(basicImageRot, numberButtonRect[0].width() - padding*2, numberButtonRect[0].height() - padding*2, true);
		numberBitmap[8][ROT] = Bitmap.createScaledBitmap(basicImageRot, tempWidth, tempHeight, true);
		numberBitmap[8][SCHWARZ] = Bitmap.createScaledBitmap(basicImageSchwarz, tempWidth, tempHeight, true);
		pencilNumberBitmap[8] = Bitmap.createScaledBitmap(basicImageRot,  oneFieldWidth / 3,
				oneFieldHeight / 3, true);
		
		if ((basicImageRot != numberButtonBitmap[8]) && (basicImageRot != numberBitmap[8][ROT]) && (basicImageRot !=pencilNumberBitmap[8]))
			basicImageRot.recycle();
				
		if (basicImageSchwarz != numberBitmap[8][SCHWARZ]) {
			 basicImageSchwarz.recycle();
			}

		// -------------------------------------------------------
		System.gc();

	}
	
	/**
	 * Shrinks the longer side equally from both ends so the rect becomes square about its centre.
	 * The halves use integer division: a 67x100 rect has difference 33, loses 16 at top and bottom
	 * and ends 67x68, so an odd difference leaves it one pixel off square.
	 */
	public void squareRect(Rect rect)
	{
		if (rect.width()>rect.height()) {
			int difference = rect.width() - rect.height();
			rect.left=rect.left + difference/2;
			rect.right=rect.right - difference/2;			
			
		} else
		if (rect.width()<rect.height())
		{
			int difference = rect.height() - rect.width();
			rect.top=rect.top + difference/2;
			rect.bottom=rect.bottom - difference/2;
		}
	}

	/**
	 * Values in dp until init rewrites each field in place as pixels.
	 */
	public int padding = 10, small_padding = 8, mini_padding = 4;
	
	//scales all images to the screen resolution
	public void GenerateScaledImages(int screenWidth, int screenHeight,
			Context context, int pieces) {

		// A zero or negative size only logs and leaves every image as it was.
		if (screenWidth>0 && screenHeight>0) {
			
			// Cleared first so readers of the flag treat the images as unusable during the
			// rebuild; it becomes true only after the final step.
			imagesCreated=false;
			
			System.gc();

		Log.i("Sudoku","Resizing Graphics to fit resolution: " + String.valueOf(screenWidth) + "/" + String.valueOf(screenHeight));
	
		// Stored so actionScenarioSelection(context, pieces) can rebuild the background later at
		// this size.
		old_width = screenWidth;
		old_height = screenHeight;
		
		outerFieldWidth=screenWidth;
		// The top 75% of the screen holds the grid frame and the bottom 25% the button board.
		outerFieldHeight=Math.round(screenHeight*(1-BOARD_PERCENTAGE));

		//in landschaftsformat:
		//boardfield muss kleiner sein als 1,1 x der outerformat (für buttons)
		if (outerFieldWidth>outerFieldHeight/1.1f) outerFieldWidth=Math.round(outerFieldHeight/1.1f);

		// Rounding the width down to a multiple of 10 makes outerFieldWidth/10 an exact cell
		// width. Landscape 800x480: height 360, width capped to round(360/1.1) = 327, then 320;
		// the frame becomes 320x352 at (240, 4).
		outerFieldWidth= outerFieldWidth-(outerFieldWidth % 10);
		
		// Height is 1.1 times width, which gives 11 cell rows for 10 cell columns.
		outerFieldHeight=Math.round(outerFieldWidth*1.1f);

		outerFieldXOffset=(screenWidth-outerFieldWidth)/2;
		outerFieldYOffset=Math.round((screenHeight*(1-BOARD_PERCENTAGE)-outerFieldHeight)/2.0f);		
		
		// The playing field spans 9 of the 10 columns, with half a column of margin on each side,
		// and 9 of the 11 rows starting one row down, leaving one row below it.
		fieldWidth=outerFieldWidth/10*9;
		fieldHeight=outerFieldHeight/11*9;
		fieldXOffset=outerFieldXOffset + outerFieldWidth/10/2;
		fieldYOffset=outerFieldYOffset + outerFieldHeight/11;
		
		oneFieldWidth=outerFieldWidth/10;
		oneFieldHeight=outerFieldHeight/11;
		boardWidth=fieldWidth;
		boardHeight=Math.round((screenHeight*BOARD_PERCENTAGE));
		boardXOffset=fieldXOffset;
		// The second term is always 0, since boardHeight is that same rounded value; the board
		// starts right at the 75% line.
		boardYOffset=Math.round(screenHeight*(1-BOARD_PERCENTAGE)) + (Math.round((screenHeight*BOARD_PERCENTAGE))-boardHeight)/2;

		// Note and delete stack in the leftmost 1.5-column slot, each half the board height. For
		// 480x800 each is 72x100 before squaring and 72x72 after.
		noteButtonRect = new Rect(boardXOffset, boardYOffset, boardXOffset + Math.round(1.5f*fieldWidth/9), boardYOffset + Math.round(0.5f*boardHeight));
		delButtonRect = new Rect(boardXOffset, boardYOffset + Math.round(0.5f*boardHeight), boardXOffset + Math.round(1.5f*fieldWidth/9), boardYOffset + boardHeight);
		
		//number buttons
		int padding_left = Math.round(fieldWidth/9)*2;
		numberButtonRect = new Rect[9];		 
		 // padding_left is two columns, with fieldWidth/9 divided as integers before the round,
		 // and five slots share the next 3.5 columns. For fieldWidth 432: padding_left 96,
		 // buttonwidth round(67.2) = 67, so the row runs from x = 120 to 455.
		 int buttonwidth = Math.round(padding_left*3.5f/5);
		 
		 for (int i=0; i<5; i++) {
		 numberButtonRect[i]=new Rect(boardXOffset+padding_left + i*buttonwidth, boardYOffset, boardXOffset+padding_left + (i+1)*buttonwidth, boardYOffset+Math.round(0.5f*boardHeight));
		 }
		 
		 for (int i=0; i<4; i++)
		 {
			 numberButtonRect[i+5]=new Rect(boardXOffset+padding_left + i*buttonwidth, boardYOffset+Math.round(0.5f*boardHeight), boardXOffset+padding_left + (i+1)*buttonwidth, boardYOffset+boardHeight);
			 
		 }
		 
		 // The menu button takes the fifth bottom slot, beside digit indices 5..8.
		 menuButtonRect=new Rect(boardXOffset+padding_left + 4*buttonwidth, boardYOffset+Math.round(0.5f*boardHeight), boardXOffset+padding_left + 5*buttonwidth, boardYOffset+boardHeight);

		 // Squaring happens after every rect is placed, so each button stays centred in its slot.
		 squareRect(noteButtonRect);
		 squareRect(delButtonRect);
		 squareRect(menuButtonRect);
		 for (int i=0; i<9; i++) squareRect(numberButtonRect[i]);
		
		 // cursor, error and roll images
		Bitmap tmpBitmap;
		Bitmap tmpReturnBitmap;
		
		// Each overlay follows the same decode, scale and recycle-if-different steps, and its size
		// is a whole number of cells.
		tmpBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.makierung, bitmapOptions);		
		tmpReturnBitmap = Bitmap.createScaledBitmap(tmpBitmap, oneFieldWidth,
				oneFieldHeight, true);
		if (tmpBitmap != tmpReturnBitmap) tmpBitmap.recycle();		
		cursorBitmap = tmpReturnBitmap;
		
		tmpBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.fehler3, bitmapOptions);
		tmpReturnBitmap = Bitmap.createScaledBitmap(tmpBitmap, oneFieldWidth,
				oneFieldHeight*9, true);
		if (tmpBitmap != tmpReturnBitmap) tmpBitmap.recycle();
		errorColumn = tmpReturnBitmap;
		
		tmpBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.fehler2, bitmapOptions);
		tmpReturnBitmap = Bitmap.createScaledBitmap(tmpBitmap, oneFieldWidth*9,
				oneFieldHeight, true);
		if (tmpBitmap != tmpReturnBitmap) tmpBitmap.recycle();
		errorRow = tmpReturnBitmap;
		
		tmpBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.fehler1, bitmapOptions);
		tmpReturnBitmap = Bitmap.createScaledBitmap(tmpBitmap, oneFieldWidth*3,
				oneFieldHeight*3, true);
		if (tmpBitmap != tmpReturnBitmap) tmpBitmap.recycle();
		errorSquare = tmpReturnBitmap;
		
		tmpBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.roll, bitmapOptions);
		// fieldWidth by a tenth of fieldHeight: 432x43 for 480x800.
		tmpReturnBitmap = Bitmap.createScaledBitmap(tmpBitmap, fieldWidth,
				fieldHeight/10, true);
		if (tmpBitmap != tmpReturnBitmap) tmpBitmap.recycle();
		rollBitmap = tmpReturnBitmap;
		
		//real button and gui graphics		
		float tmpWidth = screenWidth*0.3f+10;
		float tmpHeight = screenWidth*0.3f/2.21f;
		// Left and top margins are 10 dp and 5 dp, plus 0.5 and rounded. The bottom is tmpHeight
		// itself, not top plus tmpHeight. For 480 wide at density 1: tmpWidth 154 and tmpHeight
		// 65.16, giving (11, 6)-(165, 65), 154x59.
		Button_Menu = new Rect(Math.round(10 * context.getResources().getDisplayMetrics().density + 0.5f) , Math.round(5 * context.getResources().getDisplayMetrics().density + 0.5f),
				Math.round(10 * context.getResources().getDisplayMetrics().density + 0.5f) + Math.round(tmpWidth),  Math.round(tmpHeight));
		
		tmpBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.menubutton_big, bitmapOptions);
		tmpReturnBitmap = Bitmap.createScaledBitmap(tmpBitmap, Button_Menu.width(),
				Button_Menu.height(), true);
		if (tmpBitmap != tmpReturnBitmap) tmpBitmap.recycle();
		bigMenuBitmap = tmpReturnBitmap;
		
		// Mirror of Button_Menu at the right edge: for 480 wide at density 1 it is (315, 6)-(469,
		// 65).
		Button_Sound =  new Rect(screenWidth - Math.round(10 * context.getResources().getDisplayMetrics().density + 0.5f)-Math.round(tmpWidth) , Math.round(5 * context.getResources().getDisplayMetrics().density + 0.5f),
				screenWidth - Math.round(10 * context.getResources().getDisplayMetrics().density + 0.5f),  Math.round(tmpHeight));
		
		tmpBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.musik_an, bitmapOptions);
		tmpReturnBitmap = Bitmap.createScaledBitmap(tmpBitmap, Button_Sound.width(),
				Button_Sound.height(), true);
		if (tmpBitmap != tmpReturnBitmap) tmpBitmap.recycle();
		soundOnBitmap = tmpReturnBitmap;
		
		tmpBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.musik_aus, bitmapOptions);
		tmpReturnBitmap = Bitmap.createScaledBitmap(tmpBitmap, Button_Sound.width(),
				Button_Sound.height(), true);
		if (tmpBitmap != tmpReturnBitmap) tmpBitmap.recycle();
		soundOffBitmap = tmpReturnBitmap;
		
		
		// From here the order matters. GenerateNumbers needs the board rects; createGameScreen
		// needs its bitmaps; generateMapBitmaps scales the menu rects and map pieces; and
		// actionScenarioSelection needs those and the sound images to build the title or map
		// screen.
		GenerateNumbers(boardWidth, boardHeight, context);		
		
		createGameScreen(screenWidth,screenHeight, context);
		
		generateMapBitmaps(screenWidth, screenHeight,context);
		
		actionScenarioSelection(screenWidth, screenHeight,context, pieces);
		
		imagesCreated=true;
		} else {
			Log.i("Sudoku", "Graphics not initialized - width =0");	
		}
	}
	
	//releases the scaled bitmaps
	private void releaseScaledBitmaps() {
		
		// releases all bitmaps
		try {		
		// Recycles and sets to null the digit, map and board bitmaps. An exception inside the try,
		// such as arrays never allocated, silently skips every release after it.
		for (int i = 0; i < 9; i++) {			
			if (numberButtonBitmap[i] != null) numberButtonBitmap[i].recycle();
			numberButtonBitmap[i]=null;
			for (int j=0; j<2; j++) {
				if (numberBitmap[i][j] != null) numberBitmap[i][j].recycle();
				numberBitmap[i][j]=null;
			}
		}
		
		for (int i=0; i< NUMBER_OF_MAP_PIECES; i++) {
			// Checked inside the loop because mapBitmap stays null until init allocates it.
			if (mapBitmap!=null) {
			if (mapBitmap[i] != null) mapBitmap[i].recycle();			
			mapBitmap[i]=null;
			}
		}
		
		if (delButtonBitmap != null) delButtonBitmap.recycle();
		delButtonBitmap=null;
		
		if (menuButtonBitmap != null) menuButtonBitmap.recycle();
		menuButtonBitmap=null;
		
		if (noteButtonBitmap != null) noteButtonBitmap.recycle();		
		noteButtonBitmap=null;
		
		if (noteButtonMarkedBitmap != null) noteButtonMarkedBitmap.recycle();
		noteButtonMarkedBitmap=null;
		
		if (smallButtonBackground != null) smallButtonBackground.recycle();
		smallButtonBackground=null;
		
		if (cursorBitmap != null) cursorBitmap.recycle();
		cursorBitmap=null;
		
		} catch (Exception e) {
		}
	}

	/**
	 * Full teardown: imagesCreated goes false first, paints and the scratch rect become null,
	 * sounds are released with stopAll, then bitmaps are recycled. init and GenerateScaledImages
	 * must run again before drawing.
	 */
	public void releaseAll()
	{
		imagesCreated=false;
		
		//releases paints
		cPaint = null;
		numberPaint = null;
		fullImagePaint = null;
		highlightPaint = null;
		loadingPaint = null;		
		
		//release sounds
		releaseSounds(true);		
		
		rect = null;
		
		//releases bitmaps
		releaseScaledBitmaps();
		
		// backImage and the logo are recycled here because releaseScaledBitmaps does not touch
		// them.
		if (backImage!=null) backImage.recycle();
		backImage=null;

		newBackImage=null;
		
		if (prilelixBitmap!=null)  prilelixBitmap.recycle();
		prilelixBitmap=null;
		
		System.gc();
	}
	
	/**
	 * Piece positions in the 480x800 reference layout and their scaled screen positions, allocated
	 * by init with NUMBER_OF_MAP_PIECES entries and filled by generateMapBitmaps.
	 */
	public int[] mapSourceX;
	public int[] mapSourceY;
	public int[] mapDestX;
	public int[] mapDestY;
	public Bitmap[] mapBitmap;
	
	/**
	 * Length of every map array; the fixed tables in generateMapBitmaps fill exactly this many
	 * entries.
	 */
	public static final int NUMBER_OF_MAP_PIECES = 30;
	
	/**
	 * Scales the menu rects and all 30 map pieces from the 480x800 reference to the screen, each
	 * axis separately, so a different aspect ratio stretches them.
	 */
	private void generateMapBitmaps(int screenWidth, int screenHeight, Context context) {
		
		// For 720x1280, scalex is 1.5 and scaley is 1.6.
		float scalex = screenWidth/480.0f;
		float scaley = screenHeight/800.0f;
		
		//scales the menubuttons according to the resolution
		Button_Freeplay.set(Math.round(BUTTON_FREEPLAY_SOURCE.left*scalex), Math.round(BUTTON_FREEPLAY_SOURCE.top*scaley), 
				Math.round(BUTTON_FREEPLAY_SOURCE.right*scalex), Math.round(BUTTON_FREEPLAY_SOURCE.bottom*scaley));
		// At 720x1280, Button_Story goes from (17, 446)-(217, 536) to (26, 714)-(326, 858).
		Button_Story.set(Math.round(BUTTON_STORY_SOURCE.left*scalex), Math.round(BUTTON_STORY_SOURCE.top*scaley), 
				Math.round(BUTTON_STORY_SOURCE.right*scalex), Math.round(BUTTON_STORY_SOURCE.bottom*scaley));
		Button_Help.set(Math.round(BUTTON_HELP_SOURCE.left*scalex), Math.round(BUTTON_HELP_SOURCE.top*scaley), 
				Math.round(BUTTON_HELP_SOURCE.right*scalex), Math.round(BUTTON_HELP_SOURCE.bottom*scaley));
		Button_Easy.set(Math.round(BUTTON_EASY_SOURCE.left*scalex), Math.round(BUTTON_EASY_SOURCE.top*scaley), 
				Math.round(BUTTON_EASY_SOURCE.right*scalex), Math.round(BUTTON_EASY_SOURCE.bottom*scaley));
		Button_Medium.set(Math.round(BUTTON_MEDIUM_SOURCE.left*scalex), Math.round(BUTTON_MEDIUM_SOURCE.top*scaley), 
				Math.round(BUTTON_MEDIUM_SOURCE.right*scalex), Math.round(BUTTON_MEDIUM_SOURCE.bottom*scaley));
		Button_Hard.set(Math.round(BUTTON_HARD_SOURCE.left*scalex), Math.round(BUTTON_HARD_SOURCE.top*scaley), 
				Math.round(BUTTON_HARD_SOURCE.right*scalex), Math.round(BUTTON_HARD_SOURCE.bottom*scaley));
		
		//Start
		mapSourceX[0] = 55;				
		mapSourceY[0] = 144;	
		mapSourceX[1] = 61;				
		mapSourceY[1] = 108;
		mapSourceX[2] = 78;				
		mapSourceY[2] = 78;
		mapSourceX[3] = 96;				
		mapSourceY[3] = 56;		
		mapSourceX[4] = 116;				
		mapSourceY[4] = 42;
		mapSourceX[5] = 201;				
		mapSourceY[5] = 68;
		mapSourceX[6] = 218;				
		mapSourceY[6] = 87;
		mapSourceX[7] = 229;				
		mapSourceY[7] = 110;
		mapSourceX[8] = 237;				
		mapSourceY[8] = 132;
		mapSourceX[9] = 247;				
		mapSourceY[9] = 159;
		mapSourceX[10] = 252;				
		mapSourceY[10] = 188;
		mapSourceX[11] = 260;				
		mapSourceY[11] = 215;
		mapSourceX[12] = 270;				
		mapSourceY[12] = 243;
		mapSourceX[13] = 285;				
		mapSourceY[13] = 272;
		mapSourceX[14] = 300;				
		mapSourceY[14] = 300;
		mapSourceX[15] = 317;				
		mapSourceY[15] = 324;
		mapSourceX[16] = 332;				
		mapSourceY[16] = 353;
		mapSourceX[17] = 346;				
		mapSourceY[17] = 382;
		mapSourceX[18] = 360;				
		mapSourceY[18] = 421;
		mapSourceX[19] = 370;				
		mapSourceY[19] = 468;
		mapSourceX[20] = 372;				
		mapSourceY[20] = 503;
		mapSourceX[21] = 365;				
		mapSourceY[21] = 548;
		mapSourceX[22] = 343;				
		mapSourceY[22] = 589;
		mapSourceX[23] = 309;				
		mapSourceY[23] = 619;
		mapSourceX[24] = 265;				
		mapSourceY[24] = 620;		
		mapSourceX[25] = 228;				
		mapSourceY[25] = 607;
		mapSourceX[26] = 86;				
		mapSourceY[26] = 519;
		mapSourceX[27] = 66;				
		mapSourceY[27] = 493;
		mapSourceX[28] = 43;				
		mapSourceY[28] = 460;
		mapSourceX[29] = 15;				
		mapSourceY[29] = 395;
										
		for (int i=0; i<NUMBER_OF_MAP_PIECES; i++) {		 
			 
		        // At 720x1280, piece 0 at (55, 144) lands at round(82.5) = 83 and round(230.4) =
		        // 230.
		        mapDestX[i] = Math.round(mapSourceX[i]*scalex);
		        mapDestY[i] = Math.round(mapSourceY[i]*scaley);
		}
	
		Bitmap tempBitmap;
		Bitmap returnBitmap;

		// loads and scales the map pieces
		// a
		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_a, bitmapOptions);

		// Each piece is scaled to its reference size times the scale factors: piece 0 is 17x30 in
		// the reference and 26x48 at 720x1280.
		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(17*scalex), Math.round(30*scaley), true);

		// Index order must match mapSourceX and mapSourceY so each piece pairs with its own
		// position; createMapScreen draws them by index.
		mapBitmap[0] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// b

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_b, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(22*scalex), Math.round(37*scaley), true);

		mapBitmap[1] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// c

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_c, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(23*scalex), Math.round(31*scaley), true);

		mapBitmap[2] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// d

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_d, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(23*scalex), Math.round(27*scaley), true);

		mapBitmap[3] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// e

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_e, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(89*scalex), Math.round(59*scaley), true);

		mapBitmap[4] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// f

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_f, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(24*scalex), Math.round(24*scaley), true);

		mapBitmap[5] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// g

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_g, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(19*scalex), Math.round(27*scaley), true);

		mapBitmap[6] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// h

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_h, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(19*scalex), Math.round(24*scaley), true);

		mapBitmap[7] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// i

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_i, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(17*scalex), Math.round(25*scaley), true);

		mapBitmap[8] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// j

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_j, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(16*scalex), Math.round(30*scaley), true);

		mapBitmap[9] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// k

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_k, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(17*scalex), Math.round(28*scaley), true);

		mapBitmap[10] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// l

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_l, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(20*scalex), Math.round(33*scaley), true);

		mapBitmap[11] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// m

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_m, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(22*scalex), Math.round(34*scaley), true);

		mapBitmap[12] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// n

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_n, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(23*scalex), Math.round(28*scaley), true);

		mapBitmap[13] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// o

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_o, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(26*scalex), Math.round(27*scaley), true);

		mapBitmap[14] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// p

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_p, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(25*scalex), Math.round(31*scaley), true);

		mapBitmap[15] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// q

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_q, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(22*scalex), Math.round(30*scaley), true);

		mapBitmap[16] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// r

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_r, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(24*scalex), Math.round(39*scaley), true);

		mapBitmap[17] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// s

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_s, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(21*scalex), Math.round(44*scaley), true);

		mapBitmap[18] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// t

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_t, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(14*scalex), Math.round(35*scaley), true);

		mapBitmap[19] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// u

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_u, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(12*scalex), Math.round(40*scaley), true);

		mapBitmap[20] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// v

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_v, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(17*scalex), Math.round(38*scaley), true);

		mapBitmap[21] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// w

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_w, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(27*scalex), Math.round(32*scaley), true);

		mapBitmap[22] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// x

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_x, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(38*scalex), Math.round(20*scaley), true);

		mapBitmap[23] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// y

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_y, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(38*scalex), Math.round(16*scaley), true);

		mapBitmap[24] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();

		// -------------------------------------------------------
		// z

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_z, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(39*scalex), Math.round(21*scaley), true);

		mapBitmap[25] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();
		
		// -------------------------------------------------------
		// Za

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_za, bitmapOptions);

		// Index 26 is the largest piece, 141x95 in reference pixels.
		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(141*scalex), Math.round(95*scaley), true);

		mapBitmap[26] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();
		
		// -------------------------------------------------------
		// Zb

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_zb, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(27*scalex), Math.round(29*scaley), true);

		mapBitmap[27] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();
		
		// -------------------------------------------------------
		// Zc

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_zc, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(27*scalex), Math.round(32*scaley), true);

		mapBitmap[28] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();
		
		// -------------------------------------------------------
		// Zd

		tempBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_zd, bitmapOptions);

		returnBitmap = Bitmap.createScaledBitmap(tempBitmap,
				Math.round(39*scalex), Math.round(67*scaley), true);

		// Last of the 30 pieces; index 29 is NUMBER_OF_MAP_PIECES - 1.
		mapBitmap[29] = returnBitmap;

		if (tempBitmap != returnBitmap)
			tempBitmap.recycle();
	}
}
