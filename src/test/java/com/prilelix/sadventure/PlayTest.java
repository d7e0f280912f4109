/*
 * Drives the running game through Host. Each test starts at the title screen and enters free play,
 * either by a tap or by resumeFreeplay. It then sends taps and key events and checks
 * GameConstants' status, the board string, toasts, played sounds and drawn pixels. GameConstants
 * is static, so each test sets up the state it needs.
 */
package com.prilelix.sadventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;

import com.prilelix.framework.InGameDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Free play: resuming, level select and generation, playing a board, the in-game menu, the
 * solver and a solved board.
 */
public class PlayTest extends Host {

	/**
	 * Read through gameView on every call rather than cached in a field.
	 */
	private playfield board() {
		return app.gameView.playfield;
	}

	@Test
	public void freeplayOpensLevelSelectOrResumesTheStoredPuzzle() {
		startAtTitle();
		// Nothing has been stored at this point, so Freeplay opens level select; only after
		// resumeFreeplay stores a level does it resume that level.
		tap(app.gc.Button_Freeplay);
		assertEquals(GameConstants.IN_LEVEL_SELECT, GameConstants.gameStatus);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(GameConstants.IN_INTRO, GameConstants.gameStatus);

		resumeFreeplay(app.level.getLevel(0));
		assertEquals(GameConstants.GAMETYPE_FREE, GameConstants.gameType);
		assertEquals(app.getString(R.string.resumingLastLevel), ShadowToast.getTextOfLatestToast());
		assertEquals(app.level.getLevel(0), board().toString());
		// back stores the game and returns to level select, through an ad
		tap(cell(0, 1));
		// Digit keys store one less than the digit: key 6 stores value 5.
		key(KeyEvent.KEYCODE_6);
		key(KeyEvent.KEYCODE_BACK);
		// Back writes the board, including the 6 just entered, into lastFreeplayLevel.
		assertEquals(board().toString(), GameConstants.lastFreeplayLevel);
		// Only the target status is checked here; gameStatus itself is left unasserted.
		assertEquals(GameConstants.IN_LEVEL_SELECT, GameConstants.desiredGameStatus);
	}

	@Test
	public void levelSelectGeneratesAPuzzleAndBackStopsAGeneration() {
		startAtTitle();
		tap(app.gc.Button_Freeplay);
		tap(app.gc.Button_Hard);
		assertEquals(GameConstants.IN_GENERATION, GameConstants.gameStatus);
		// Hard gives difficulty 3, and Easy gives 1 below.
		assertEquals(3, board().difficulty);
		// back while generating: the internal ad, then level select again
		key(KeyEvent.KEYCODE_BACK);
		// Back sets the board's emergencyBreak flag to stop the generation.
		assertTrue(board().emergencyBreak);
		waitFor(() -> alertShowing(app.getString(R.string.advertisement)), 5000);
		// The negative button dismisses the ad, after which level select shows.
		click(latestAlert(app.getString(R.string.advertisement)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(GameConstants.IN_LEVEL_SELECT, GameConstants.gameStatus);

		tap(app.gc.Button_Easy);
		assertEquals(GameConstants.IN_GENERATION, GameConstants.gameStatus);
		// Generation can be slow under Robolectric, so the wait is allowed up to 60 s.
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_GAME, 60000);
		assertEquals(1, board().difficulty);
		assertEquals(GameConstants.GAMETYPE_FREE, GameConstants.gameType);
		assertTrue(GameConstants.generationProgress >= 5000);
		// Characters from 'a' upward are givens in the board's encoding, so the new puzzle has
		// some.
		assertTrue(board().toString().chars().anyMatch(c -> c >= 'a'));
		assertFalse(board().isFilled());
	}

	@Test
	public void cellsAreSelectedByTouchAndDpadDigitsComeFromButtonsAndKeys() {
		startAtTitle();
		resumeFreeplay(app.level.getLevel(0));
		tap(cell(0, 1));
		assertEquals(0, board().selectedFieldX);
		assertEquals(1, board().selectedFieldY);
		// Dpad down moves the selection from y 1 to y 2.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(2, board().selectedFieldY);
		// A number button's index is the stored value itself (button 3 stores 3), whereas key 5
		// below stores 4.
		tap(app.gc.numberButtonRect[3]);
		assertEquals(3, board().field[0][2].getContent());
		key(KeyEvent.KEYCODE_5);
		assertEquals(4, board().field[0][2].getContent());
		assertFalse(board().field[0][2].isPreSet());
		// DEL by key and by the board's button
		key(KeyEvent.KEYCODE_DEL);
		assertFalse(board().field[0][2].isSet());
		key(KeyEvent.KEYCODE_7);
		// Key 7 fills the cell first, so the delete button has something to clear.
		tap(app.gc.delButtonRect);
		assertFalse(board().field[0][2].isSet());
	}

	@Test
	public void givensRefuseDigitsAndConflictsAreMarked() {
		startAtTitle();
		resumeFreeplay(app.level.getLevel(0));
		tap(cell(0, 0));
		key(KeyEvent.KEYCODE_5);
		// The given at (0,0) keeps value 0 (digit 1), and the failure sound plays.
		assertEquals(0, board().field[0][0].getContent());
		assertTrue(shadowOf(app.gc.soundPool).wasResourcePlayed(R.raw.failure));
		// Cleared so the next sound check sees only what the clash causes.
		shadowOf(app.gc.soundPool).clearPlayed();

		// an empty cell of column 0, where the clash will be marked
		int px = cell(0, 7).left + 4, py = cell(0, 7).top + 4;
		// Gives the frame time to settle before the baseline pixel is sampled.
		run(300);
		// A pixel 4 px inside the corner of (0,7); its green channel drops when column 0 is
		// marked.
		int before = Color.green(holder().screen.getPixel(px, py));
		tap(cell(0, 1));
		key(KeyEvent.KEYCODE_1);
		// Index 9 is column 0, as in PlayfieldTest; the 1 clashes with the given 1 at (0,0).
		assertTrue(board().fieldSet[9].hasConflict());
		assertTrue(shadowOf(app.gc.soundPool).wasResourcePlayed(R.raw.failure));
		// The mark is drawn gradually, so the test waits until green is more than 30 below the
		// baseline.
		waitFor(() -> Color.green(holder().screen.getPixel(px, py)) < before - 30, 5000);
		// Key 0 empties the cell, which removes the clash.
		key(KeyEvent.KEYCODE_0);
		assertFalse(board().fieldSet[9].hasConflict());
		key(KeyEvent.KEYCODE_6);
		// A 6 there is legal and plays mark1 instead of failure.
		assertTrue(shadowOf(app.gc.soundPool).wasResourcePlayed(R.raw.mark1));
	}

	@Test
	public void notesToggleMarksAndSnapshotsAreStoredAndRestored() {
		startAtTitle();
		resumeFreeplay(app.level.getLevel(0));
		tap(app.gc.noteButtonRect);
		assertTrue(board().inExcludeMode);
		tap(cell(0, 1));
		tap(app.gc.numberButtonRect[1]);
		// In note mode, button 1 marked value 1; key 3 twice marks value 2 and then unmarks it.
		key(KeyEvent.KEYCODE_3);
		key(KeyEvent.KEYCODE_3);
		assertTrue(board().field[0][1].isUserExcluded(1));
		assertFalse(board().field[0][1].isUserExcluded(2));
		assertFalse(board().field[0][1].isSet());
		key(KeyEvent.KEYCODE_STAR);
		assertFalse(board().inExcludeMode);

		// S stores a snapshot and R restores it, notes included.
		key(KeyEvent.KEYCODE_S);
		String stored = board().toString();
		key(KeyEvent.KEYCODE_4);
		// Key 4 fills the cell with value 3 even though it has notes.
		assertEquals(3, board().field[0][1].getContent());
		key(KeyEvent.KEYCODE_R);
		assertEquals(stored, board().toString());
		assertTrue(board().field[0][1].isUserExcluded(1));
	}

	@Test
	public void menuResetsShowsTheSolutionAndATapStartsANewPuzzle() {
		startAtTitle();
		String givens = app.level.getLevel(0);
		resumeFreeplay(givens);
		tap(cell(0, 1));
		key(KeyEvent.KEYCODE_4);
		tap(app.gc.menuButtonRect);
		// Menu item 0 resets the board to the givens.
		shown(InGameDialog.class).listView.performItemClick(null, 0, 0);
		assertEquals(givens, board().toString());

		// back during the solution search stops it and the game goes on
		tap(app.gc.menuButtonRect);
		// Menu item 1 starts the solution search.
		shown(InGameDialog.class).listView.performItemClick(null, 1, 1);
		assertEquals(GameConstants.IN_SOLUTION_SEARCH, GameConstants.gameStatus);
		key(KeyEvent.KEYCODE_BACK);
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_GAME, 10000);
		assertEquals(givens, board().toString());
		key(KeyEvent.KEYCODE_S);
		key(KeyEvent.KEYCODE_R);

		tap(app.gc.menuButtonRect);
		shown(InGameDialog.class).listView.performItemClick(null, 1, 1);
		assertEquals(GameConstants.IN_SOLUTION_SEARCH, GameConstants.gameStatus);
		// An uninterrupted search ends on the after-game screen with solutionShown set.
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_AFTERGAME, 30000);
		assertTrue(board().isFilled());
		assertTrue(GameConstants.solutionShown);
		assertEquals(app.getString(R.string.tapScreenToPlayAgain), ShadowToast.getTextOfLatestToast());
		// Any board tap on the after-game screen starts generating a new puzzle.
		tap(cell(4, 4));
		assertEquals(GameConstants.IN_GENERATION, GameConstants.gameStatus);
	}

	@Test
	public void aSolvedBoardIsAnnouncedAndLeadsToTheAfterGameScreen() {
		startAtTitle();
		resumeFreeplay(app.level.getLevel(0));
		// Solves a copy of the board with the solver, then enters each empty cell by tap and key.
		solveByHand();
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_AFTERGAME, 5000);
		assertEquals(app.getString(R.string.levelSolved), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app.gc.soundPool).wasResourcePlayed(R.raw.win));
		// back on the after-game screen of free play: level select
		key(KeyEvent.KEYCODE_BACK);
		// Back goes through the interstitial state, with level select as the target.
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_INTERSTITIAL, 5000);
		assertEquals(GameConstants.IN_LEVEL_SELECT, GameConstants.desiredGameStatus);
	}
}
