/*
 * Exercises playfield directly, with no game loop: before each test a fresh board over one shared
 * Level is built with sound turned off. Tests load level 0 or 1 or generate a puzzle, call the
 * board's input, note, snapshot and solver methods, and read the results through toString, field
 * and fieldSet.
 */
package com.prilelix.sadventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;

/**
 * The board's rules through playfield, as the game uses it: generation, level strings, input,
 * notes, snapshots and the solver.
 */
public class PlayfieldTest extends Host {
	/**
	 * Shared by every board in a test, so a resumed board reads the same level table.
	 */
	private final Level level = new Level();
	private playfield board;

	@Before
	public void quiet() {
		GameConstants.playSound = false;
		board = new playfield(null, level);
	}

	/**
	 * Counts the given cells over all 81 positions.
	 */
	private int givens() {
		int count = 0;
		for (int x = 0; x < 9; x++)
			for (int y = 0; y < 9; y++)
				if (board.field[x][y].isPreSet()) count++;
		return count;
	}

	/** The givens stay, and the solver completes the board to a consistent one. */
	private void assertSolvable() {
		String givens = board.toString();
		// Reset so an earlier count does not carry into this search.
		board.iterationCounter = 0;
		assertTrue(board.showOneSolution(0, false));
		assertTrue(board.isSolved());
		String solved = board.toString();
		// Index 0 is not a cell, so the comparison starts at 1; (0,0) is at 1 and (0,1) at 2, as
		// the checks below show.
		for (int i = 1; i < givens.length(); i++) {
			if (givens.charAt(i) != '0') assertEquals(givens.charAt(i), solved.charAt(i));
		}
	}

	@Test
	public void generatedPuzzlesHaveGivensThatLeadToASolution() {
		// 1 and 3 are the Easy and Hard difficulties; setDifficulty and then actionDifficulty come
		// before generation.
		for (int difficulty : new int[] {1, 3}) {
			board.setDifficulty(difficulty);
			board.actionDifficulty();
			assertTrue(board.generatePlayableField());
			assertFalse(board.isFilled());
			// 17 is the minimum number of givens checked for a generated puzzle.
			assertTrue(givens() >= 17);
			assertSolvable();
		}
	}

	@Test
	public void levelStringsLoadAndRoundTripKeepingGivensAndPlayersDigitsApart() {
		assertTrue(board.loadLevel(0));
		// Level 0 has 45 givens.
		assertEquals(45, givens());
		assertEquals(level.getLevel(0), board.toString());
		// a player's digit in the first empty cell, (0,1)
		board.selectField(0, 1);
		assertTrue(board.fillSelectedField(KeyEvent.KEYCODE_4));
		String saved = board.toString();
		// 'D' is 'A' + 3, a player's value 3 from key 4.
		assertEquals('D', saved.charAt(2));

		playfield resumed = new playfield(null, level);
		assertTrue(resumed.fromString(saved));
		assertEquals(saved, resumed.toString());
		assertFalse(resumed.field[0][1].isPreSet());
		assertTrue(resumed.field[0][0].isPreSet());
		// not a level string: the board is wiped
		assertFalse(resumed.fromString("2" + saved.substring(2)));
		assertFalse(resumed.fromString("9" + saved.substring(1)));
		assertFalse(resumed.field[0][0].isSet());
		// An index past the level table gives "", and loadLevel then returns false.
		assertEquals("", level.getLevel(30));
		assertFalse(board.loadLevel(30));
	}

	@Test
	public void givensRefuseInputAndClashesAreReported() {
		board.loadLevel(0);
		// (0,0) is the given 1
		board.selectField(0, 0);
		assertFalse(board.fillSelectedField(KeyEvent.KEYCODE_5));
		// Returns true even on a given, but the value stays.
		assertTrue(board.clearSelectedField());
		assertEquals(0, board.field[0][0].getContent());
		// a 1 in (0,1) clashes in column 0 and box 0, and not in row 1
		board.selectField(0, 1);
		board.fillSelectedField(KeyEvent.KEYCODE_1);
		assertTrue(board.fieldSet[9].hasConflict());
		assertTrue(board.fieldSet[18].hasConflict());
		assertFalse(board.fieldSet[1].hasConflict());
		assertTrue(board.clearSelectedField());
		assertFalse(board.field[0][1].isSet());
		assertFalse(board.fieldSet[9].hasConflict());
		// a 3 there clashes in row 1 only
		board.fillSelectedField(KeyEvent.KEYCODE_3);
		assertTrue(board.fieldSet[1].hasConflict());
		assertFalse(board.fieldSet[9].hasConflict());
		// no selection: nothing to fill or clear
		board.selectedFieldX = -1;
		assertFalse(board.fillSelectedField(KeyEvent.KEYCODE_1));
		assertFalse(board.clearSelectedField());
	}

	@Test
	public void notesToggleAndSurviveTheirStringForm() {
		board.loadLevel(0);
		board.selectField(0, 1);
		GameConstants.gameStatus = GameConstants.IN_GAME;
		// P switches to note mode here, with gameStatus set to IN_GAME just before.
		assertTrue(board.actionKeyCode(KeyEvent.KEYCODE_P));
		board.fillSelectedField(KeyEvent.KEYCODE_2);
		board.fillSelectedField(KeyEvent.KEYCODE_9);
		board.fillSelectedField(KeyEvent.KEYCODE_9);
		assertFalse(board.field[0][1].isSet());
		assertTrue(board.field[0][1].isUserExcluded(1));
		assertFalse(board.field[0][1].isUserExcluded(8));

		String notes = board.excludesToString();
		// (0,0) has no notes, so it gives "+"; (0,1) follows with nine flags: key 2 marked value
		// 1, and key 9 twice left value 8 clear.
		assertEquals("+010000000", notes.substring(0, 10));
		playfield resumed = new playfield(null, level);
		resumed.fromString(board.toString());
		assertTrue(resumed.excludesFromString(notes));
		assertEquals(notes, resumed.excludesToString());
		assertTrue(resumed.field[0][1].isUserExcluded(1));
		// clearing an empty cell clears its notes
		board.clearSelectedField();
		assertFalse(board.field[0][1].isUserExcluded(1));
	}

	@Test
	public void snapshotsBringABoardBack() {
		board.loadLevel(0);
		String start = board.toString();
		assertTrue(board.storeField(false));
		board.selectField(0, 1);
		board.fillSelectedField(KeyEvent.KEYCODE_4);
		assertTrue(board.restoreField(false));
		assertEquals(start, board.toString());
		// The only snapshot was used up by the restore above, so nothing is left to restore.
		assertFalse(board.restoreField(false));
		// the spare snapshot that Show solution uses is not one of the player's
		assertTrue(board.storeField(true));
		assertTrue(board.restoreField(true));
		// The player's snapshots, now empty, take ten stores; the eleventh is refused.
		for (int i = 0; i < 10; i++) assertTrue(board.storeField(false));
		assertFalse(board.storeField(false));
	}

	@Test
	public void theSolverCompletesAStoryLevelAndResetGoesBackToTheGivens() {
		board.loadLevel(1);
		String givens = board.toString();
		assertSolvable();
		// After the solver has filled the board, a reset brings back exactly the givens.
		board.resetPlayfield();
		assertEquals(givens, board.toString());
	}
}
