/*
 * Holds constants and mutable static state shared by the UI and GameLogicThread. This covers the
 * screen-state codes in gameStatus, the request flags for generation and solving, and the last
 * saved freeplay and story levels. saveLevel and clearStoredLevel choose the freeplay or story
 * slots by gameType, so gameType must be set before they are called.
 */
package com.prilelix.sadventure;

public class GameConstants 
{
	public static final String PREFERENCES_FILE 			= "rokapublish_sudoku_preferences.txt";

	public static boolean showVampireDialog 				= true;
	public static boolean goToNextChapter 					= false;
	public static boolean SHOW_LOG 							= true;
	public static boolean playSound 						= false;
	public static boolean startTest 						= false;
	/**
	 * Set to request work; GameLogicThread polls these every 100 ms and clears them before
	 * starting, and volatile lets that thread see the write.
	 */
	public static volatile boolean startGeneration			= false;
	public static volatile boolean startSolve				= false;
	public static boolean solutionShown 					= false;
	
	//vampire message counter
	public static int vampireCounter						= 0;
	
	public static final String LOG_NAME 					= "SudokuAdventure";
    
	public static final int SQUARE							= 3;
	public static final int ROW								= 1;
	public static final int COLUMN							= 2;
	public static final int MAXIMUM_SET_CONTENT				= 16;
	public static final int MAX_ITERATIONS					= 50;
	public static final int MAX_FIELD_SET_ATTEMPTS			= 50;
	public static final int MAX_GENERATION_ATTEMPTS			= 50;
	public static final int MAX_GENERATE_ITERATIONS			= 200;
	public static final int MAXIMUM_TUPEL_CARDINALITY 		= 3;
	/**
	 * Size of the possibleTupels array in FieldSet.tupelSurvivorHint.
	 */
	public static final int MAXIMUM_TUPELS 					= 3360;
	public static final int MAX_STORED_FIELDS				= 10;
			
	public static final int FIELD_SEED 						= 28;
	
	public static final int FIELD_REMOVE 					= 45;
	public static final int FIELD_REMOVE_HARD 				= 50;
	public static final int FIELD_REMOVE_EASY 				= 35;

	public static final int IN_VOID						= 0;
	public static final int IN_SPLASH  						= 1;
	public static final int IN_INTRO   						= 2;
	public static final int IN_GAME  						= 3;
	public static final int IN_AFTERGAME   					= 4;
	/**
	 * GameLogicThread acts only when gameStatus is IN_GENERATION or IN_SOLUTION_SEARCH together
	 * with the matching start flag.
	 */
	public static final int IN_SOLUTION_SEARCH				= 11;
	public static final int IN_GENERATION   				= 8;
	public static final int IN_INTERSTITIAL					= 20;

	public static final int IN_MAP							= 100;
	public static final int IN_LEVEL_SELECT					= 101;

	public static final int IN_STORY1						= 201;
	public static final int IN_STORY2						= 202;
	public static final int IN_STORY3						= 203;
	public static final int IN_STORY4						= 204;

	public static final int IN_ENDE1						= 301;
	public static final int IN_ENDE2						= 302;
	
	public static final int FADE_TYPE_UPPER_LEFT			= 0;
	public static final int FADE_TYPE_LOWER_RIGHT			= 1;
	public static final int FADE_TYPE_CENTER				= 2;
	public static final int FADE_TYPE_OUTER					= 3;
	public static final int FADE_TYPE_UP					= 4;
	public static final int FADE_TYPE_RANDOM				= 5;
	
	public static final int GAMETYPE_FREE					= 1;
	public static final int GAMETYPE_STORY					= 2;

	
	public static int backgroundPic							= 1;

	// Control
	public static int gameType;
	/**
	 * Read in GameLogicThread's polling loop, which also sets it back to IN_GAME after a failed
	 * solve.
	 */
	public static volatile int gameStatus  = 0;
	public static int generationProgress;
	public static int desiredGameStatus;
	public static int currentFadeType;

	public static String lastFreeplayLevel = "", lastFreeplayExcludes = "", lastStoryLevel = "", lastStoryExcludes = "";
	public static int lastStoryLevelNumber = -1;

	public GameConstants() 
	{}
	
	/**
	 * Overwrites only the current game type's slots with "XX"; the story branch also resets the
	 * level number to -1.
	 */
	public static void clearStoredLevel()
	{
		if (GameConstants.gameType == GAMETYPE_FREE)
		{
			lastFreeplayLevel = "XX";
			lastFreeplayExcludes = "XX";
		}
		else
		{
			lastStoryLevel = "XX";
			lastStoryExcludes = "XX";
			lastStoryLevelNumber = -1;
		}
	}
	
	/**
	 * Stores the board and its excludes as strings; level is kept only for story games.
	 */
	public static void saveLevel(playfield playfield, int level)
	{
		if (GameConstants.gameType == GAMETYPE_FREE)
		{
			lastFreeplayLevel = playfield.toString();
			lastFreeplayExcludes = playfield.excludesToString();
		}
		else
		{
			lastStoryLevel = playfield.toString();
			lastStoryExcludes = playfield.excludesToString();
			lastStoryLevelNumber = level;
		}
	}
	
	/**
	 * True for every third level from 3 to 27: 12 gives true, while 13 and 30 give false.
	 */
	public static boolean isInterstitialLevel(int level)
	{
		return ((level==3) || (level==6) || (level==9) || (level==12) || (level==15) || (level==18) || (level==21) || (level==24) || (level==27));
	}
}
