/*
 * Robolectric tests that play story mode from the title: the four story pages, the map, entering,
 * leaving and solving story levels, interstitials and banner visibility, the rating prompt from
 * level ten on, and the two ending screens. startAtLevel writes the story level to preferences
 * before launch, so a test can begin mid-story. Puzzles are solved with the inherited solveByHand,
 * and progress is checked both in the running app and in preferences after leave.
 */
package com.prilelix.sadventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.prilelix.framework.InGameDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Story mode: story pages, the map, story levels, interstitials, the rate prompt and the ending.
 */
public class StoryTest extends Host {

	/**
	 * Uses commit, so the level is written before the launch reads it; startAtLevel(30) reaches
	 * the end of the story.
	 */
	private void startAtLevel(int storyLevel) {
		preferences().edit().putInt("currentStoryLevel", storyLevel).commit();
		startAtTitle();
	}

	@Test
	public void storyPagesLeadToTheMapWhoseLevelIsPlayedSavedResumedAndSolved() {
		startAtTitle();
		tap(app.gc.Button_Story);
		// Relies on IN_STORY1 to IN_STORY4 being consecutive values; each tap on the centre cell
		// turns one page.
		for (int page = GameConstants.IN_STORY1; page <= GameConstants.IN_STORY4; page++) {
			assertEquals(page, GameConstants.gameStatus);
			tap(cell(4, 4));
		}
		assertEquals(GameConstants.IN_MAP, GameConstants.gameStatus);
		tap(cell(4, 4));
		assertEquals(GameConstants.IN_GAME, GameConstants.gameStatus);
		assertEquals(GameConstants.GAMETYPE_STORY, GameConstants.gameType);
		// A new player starts at level 0.
		assertEquals(app.level.getLevel(0), app.gameView.playfield.toString());

		// the solution is for free play only
		tap(app.gc.menuButtonRect);
		// Item 1 is the solution, which is refused outside free play with a toast.
		shown(InGameDialog.class).listView.performItemClick(null, 1, 1);
		assertEquals(app.getString(R.string.onlyInFreePlay), ShadowToast.getTextOfLatestToast());
		assertEquals(GameConstants.IN_GAME, GameConstants.gameStatus);

		tap(cell(0, 1));
		key(KeyEvent.KEYCODE_6);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(GameConstants.IN_MAP, GameConstants.gameStatus);
		// Leaving records the level just left, 0.
		assertEquals(0, GameConstants.lastStoryLevelNumber);
		tap(cell(4, 4));
		// The 6 typed at cell(0, 1) comes back as content 5 and as the player's own entry, not a
		// preset one, so the unfinished level was saved and resumed.
		assertEquals(5, app.gameView.playfield.field[0][1].getContent());
		assertFalse(app.gameView.playfield.field[0][1].isPreSet());

		solveByHand();
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_AFTERGAME, 5000);
		long solved = System.currentTimeMillis();
		// Solving advances the story level at once, while the after-game screen is still showing.
		assertEquals(1, app.currentStoryLevel);
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_MAP, 10000);
		// The after-game screen lasts at least 4 s before the map returns.
		assertTrue(System.currentTimeMillis() - solved >= 4000);
		leave();
		assertEquals(1, preferences().getInt("currentStoryLevel", 0));
		// Below level 10 the rating prompt is not marked as shown.
		assertFalse(preferences().getBoolean("ratingShown2", true));
	}

	@Test
	public void interstitialsAfterLevelThreeAndOnLeavingTheMapBannerOnlyOnMenuScreens() {
		startAtLevel(2);
		answerAge(false);
		waitFor(() -> app.adView.getVisibility() == View.VISIBLE, 5000);
		tap(app.gc.Button_Story);
		// With a saved level above 0, the story button goes straight to the map.
		assertEquals(GameConstants.IN_MAP, GameConstants.gameStatus);
		tap(cell(4, 4));
		assertEquals(app.level.getLevel(2), app.gameView.playfield.toString());
		// The banner is hidden during play.
		assertEquals(View.INVISIBLE, app.adView.getVisibility());

		// timesShown counts across the whole process, so only differences from this baseline are
		// checked.
		int interstitials = InterstitialAd.timesShown();
		solveByHand();
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_MAP && app.currentStoryLevel == 3, 15000);
		// Finishing level index 2 shows one interstitial.
		assertEquals(interstitials + 1, InterstitialAd.timesShown());
		assertEquals(View.VISIBLE, app.adView.getVisibility());

		key(KeyEvent.KEYCODE_BACK);
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_INTRO, 5000);
		// Leaving the map shows another interstitial, and then no internal ad alert.
		assertEquals(interstitials + 2, InterstitialAd.timesShown());
		assertFalse(alertShowing(app.getString(R.string.advertisement)));
	}

	@Test
	public void fromLevelTenReturningToTheMapAsksForARatingOnce() {
		startAtLevel(10);
		tap(app.gc.Button_Story);
		tap(cell(4, 4));
		assertEquals(app.level.getLevel(10), app.gameView.playfield.toString());
		solveByHand();
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_MAP && app.currentStoryLevel == 11, 15000);
		// Leaves time for the rating flow, which completes at once here.
		run(300);
		leave();
		// The prompt is now marked as shown, so it is asked only once.
		assertTrue(preferences().getBoolean("ratingShown2", false));
	}

	@Test
	public void afterTheLastLevelTheTwoEndingScreensThenTheIntro() {
		startAtLevel(30);
		tap(app.gc.Button_Story);
		assertEquals(GameConstants.IN_MAP, GameConstants.gameStatus);
		// a tap or back on the map at the end of the story shows the ending; back returns to the map
		tap(cell(4, 4));
		assertEquals(GameConstants.IN_ENDE1, GameConstants.gameStatus);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(GameConstants.IN_MAP, GameConstants.gameStatus);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(GameConstants.IN_ENDE1, GameConstants.gameStatus);
		key(KeyEvent.KEYCODE_BACK);
		// left alone, the map moves on to the ending after 5 s
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_ENDE1, 10000);
		tap(cell(4, 4));
		assertEquals(GameConstants.IN_ENDE2, GameConstants.gameStatus);
		tap(cell(4, 4));
		// Leaving the second ending screen resets the story to level 0.
		assertEquals(0, app.currentStoryLevel);
		waitFor(() -> alertShowing(app.getString(R.string.advertisement)), 5000);
		// Declining the internal ad leads to the intro.
		click(latestAlert(app.getString(R.string.advertisement)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(GameConstants.IN_INTRO, GameConstants.gameStatus);
	}
}
