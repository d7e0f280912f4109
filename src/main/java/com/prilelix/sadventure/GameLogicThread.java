/*
 * Runs puzzle generation and solving off the UI thread. It wakes every 100 ms and acts when
 * gameStatus and the matching start flag agree, posting messages to gameView through one reused
 * ShowToast. Setting dropDead ends the loop.
 */
package com.prilelix.sadventure;

class GameLogicThread extends Thread
{
	public playfield playfield;
	public aSudoku app;  
	private ShowToast showToast;
	public volatile boolean dropDead = false;
	
	class ShowToast implements Runnable 
	{
		String message;

		@Override
		public void run() 
		{
			app.showToast(message);
		}
	}	
	
	@Override
	public void run() 
	{
		if (showToast==null)
		{
			showToast = new ShowToast();
		}
		
		while (!dropDead)
		{
			try
			{
				sleep(100);
			}
			catch (Exception e)
			{}
						
			if ((GameConstants.gameStatus == GameConstants.IN_GENERATION) && (GameConstants.startGeneration))
			{
				// Cleared first so the next poll does not start the same request again.
				GameConstants.startGeneration = false;
				GameConstants.generationProgress = 0;
				GameConstants.gameType = GameConstants.GAMETYPE_FREE;
				playfield.wipe();
				showToast.message = app.getRString(R.string.generatingField);
				if (!app.level.isDemo())
				{app.gameView.post(showToast);}
				playfield.generatePlayableField();

				// If generation hit its emergency break, the game view is not switched.
				if (!playfield.emergencyBreak)
				{
					playfield.setRandomFade();
					app.switchToGame(true, GameConstants.GAMETYPE_FREE);				
				}
			}
			else if ((GameConstants.gameStatus == GameConstants.IN_SOLUTION_SEARCH) && (GameConstants.startSolve))
			{
				GameConstants.startSolve = false;
				// Saved before the reset so restoreField can bring the player's board back if no
				// solution is found.
				playfield.storeField(true);
				playfield.resetPlayfield();
				if (playfield.showOneSolution(0, true))
				{
					playfield.setRandomFadeIn();
					GameConstants.solutionShown = true;
					showToast.message = app.getRString(R.string.tapScreenToPlayAgain);
					app.gameView.post(showToast);
					app.switchToAfterGame();					
				}
				else
				{
					playfield.restoreField(true);
					GameConstants.gameStatus = GameConstants.IN_GAME;					
				}
			}
		}
	}
}
