/*
 * Robolectric tests of what happens between launch and play: the loading image and the splash
 * timing, scaling of the game background, the age answer that chooses child-directed or
 * consent-based ads, the About menu, the EULA on a device without a browser, the cross-promotion
 * dialog and the full-version dialogs. The consent classes used here finish on the main looper and
 * count each shown form as one consent. Each test launches through the inherited helpers and
 * checks the resulting dialogs, intents, static game state and stored preferences.
 */
package com.prilelix.sadventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.ConsentInformation;
import com.prilelix.framework.AboutDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Start, age check, consent, EULA, cross-promotion and full-version dialogs.
 */
public class StartTest extends Host {

	@Test
	public void loadingImageUntilImagesExistThenSplashThenTitleAfterFiveSeconds() {
		// Taken before build, so the check at the end proves the intro comes at least 5 s after
		// the launch began.
		long started = System.currentTimeMillis();
		build();
		// The splash state is set on creation, before any surface exists.
		assertEquals(GameConstants.IN_SPLASH, GameConstants.gameStatus);
		giveSurface(true, false);
		// no size yet: the loading image (a blue box) is drawn, the scaled images don't exist
		waitFor(() -> Color.blue(holder().screen.getPixel(100, 400)) > 150
				&& Color.red(holder().screen.getPixel(100, 400)) < 60, 5000);
		// The loading image is drawn while the scaled images are still missing.
		assertFalse(app.gc.imagesCreated);
		// The surface now has a size, so the scaled images can be generated.
		giveSurface(false, true);
		waitFor(() -> app.gc.imagesCreated, 10000);
		// Generating the images does not by itself leave the splash.
		assertEquals(GameConstants.IN_SPLASH, GameConstants.gameStatus);
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_INTRO, 10000);
		assertTrue(System.currentTimeMillis() - started >= 5000);
	}

	@Test
	public void aScreenOfTheBackgroundsOwnSizeGetsTheGridOnItsGameBackground() {
		build();
		// Scales the images for a 240 x 400 screen, the size this test treats as the background's
		// own.
		app.gc.GenerateScaledImages(240, 400, app, app.currentStoryLevel);
		GraphicsConstants gc = app.gc;
		// The grid's centre pixel must equal the background pixel at the grid's offset plus half
		// its size. For example, with outerFieldWidth 200 and outerFieldXOffset 20, grid x 100
		// meets background x 120.
		assertEquals(gc.sudokuGridImage.getPixel(gc.outerFieldWidth / 2, gc.outerFieldHeight / 2),
				gc.gameBackgroundImage.getPixel(gc.outerFieldXOffset + gc.outerFieldWidth / 2,
						gc.outerFieldYOffset + gc.outerFieldHeight / 2));
	}

	@Test
	public void aKidGetsChildDirectedNonPersonalisedAdsWithoutTheConsentForm() {
		startAtTitle();
		answerAge(false);
		// No consent information object exists: a kid never enters the consent flow.
		assertNull(app.consentInformation);
		assertTrue(app.okToShowAds());
		assertEquals(app.rootLayout, app.adView.getParent());
		// Child-directed treatment is tagged on the global request configuration.
		assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
				MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
		// npa 1, in the extras keyed by the adapter class, asks for non-personalised ads.
		assertEquals("1", app.adView.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
		// a kid is offered no ad choices in the About menu
		tap(app.gc.Button_Menu);
		// A kid gets three entries; an adult gets a fourth, ad choices, at position 3.
		assertEquals(3, shown(AboutDialog.class).listView.getCount());
		leave();
		assertFalse(preferences().getBoolean("isAdult", true));
		// lastConfirmed holds the time of the answer, so it falls within the last minute.
		assertTrue(System.currentTimeMillis() - preferences().getLong("lastConfirmed", 0) < 60000);
	}

	@Test
	public void anAdultGoesThroughConsentToABannerAndIsNotAskedAgain() {
		startAtTitle();
		answerAge(true);
		// Showing the form here marks consent as obtained and counts one show.
		assertEquals(ConsentInformation.ConsentStatus.OBTAINED, app.consentInformation.getConsentStatus());
		assertEquals(1, app.consentInformation.getFormShowCount());
		// the banner lies above the game view
		assertEquals(app.adView, app.rootLayout.getChildAt(app.rootLayout.getChildCount() - 1));
		// With no npa extra, an adult who consented gets personalised requests.
		assertNull(app.adView.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
		// "Ad choices" in the About menu opens the consent form again
		tap(app.gc.Button_Menu);
		AboutDialog menu = shown(AboutDialog.class);
		assertEquals(4, menu.listView.getCount());
		// Position 3 is ad choices. It closes the menu and shows the form a second time.
		menu.listView.performItemClick(null, 3, 3);
		waitFor(() -> app.consentInformation.getFormShowCount() == 2, 5000);
		assertFalse(menu.isShowing());
		leave();
		assertTrue(preferences().getBoolean("isAdult", false));

		// Counts the dialogs shown so far; the relaunch below must add none, because the age
		// answer is already stored.
		int dialogs = ShadowDialog.getShownDialogs().size();
		build();
		waitFor(() -> app.adView != null, 5000);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aboutMenuShowsAboutMoreGamesAndTheAgeCheck() {
		startAtTitle();
		answerAge(false);
		tap(app.gc.Button_Menu);
		shown(AboutDialog.class).listView.performItemClick(null, 0, 0);
		View ok = latestDialog().findViewById(R.id.button_about_ok);
		assertTrue(latestDialog().isShowing());
		ok.performClick();
		assertFalse(latestDialog().isShowing());

		tap(app.gc.Button_Menu);
		shown(AboutDialog.class).listView.performItemClick(null, 1, 1);
		// No server runs in this test, so more games opens the default publisher page.
		assertEquals(app.getString(R.string.defaultPublisher), nextIntent(app).getDataString());

		tap(app.gc.Button_Menu);
		shown(AboutDialog.class).listView.performItemClick(null, 2, 2);
		// Item 2 opens the age check again, recognised by its adult button.
		assertNotNull(latestDialog().findViewById(R.id.button_adult));
		assertTrue(latestDialog().isShowing());
	}

	@Test
	public void withoutABrowserTheEulaIsShownDeclineFinishesAcceptGoesOn() {
		UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
		// A television device counts as one without a browser, so the EULA is shown as a dialog.
		shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		start();
		click(latestAlert(app.getString(R.string.eula)), DialogInterface.BUTTON_NEGATIVE);
		// Declining finishes the activity and is not stored, so the next launch asks again.
		assertTrue(app.isFinishing());
		leave();

		startAtTitle();
		click(latestAlert(app.getString(R.string.eula)), DialogInterface.BUTTON_POSITIVE);
		assertFalse(app.isFinishing());
		// No banner exists right after accepting.
		assertNull(app.adView);
		// no browser: the About menu is the plain About dialog
		tap(app.gc.Button_Menu);
		assertNotNull(latestDialog().findViewById(R.id.aboutDialogContent));
		leave();
		// Acceptance is stored under eula2Accepted.
		assertTrue(preferences().getBoolean("eula2Accepted", false));
	}

	@Test
	public void crossPromotionOnOddIntroEntriesYesLaterAndNoForGood() {
		startAtTitle();
		// first animated entry to the intro (from the splash)
		click(latestAlert(app.getString(R.string.vampire)), DialogInterface.BUTTON_POSITIVE);
		// Yes opens the promoted game's store page.
		assertTrue(nextIntent(app).getDataString().startsWith("https://play.google.com/store/apps/details"));

		// Neutral means later and negative means no for good.
		int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
		for (int button : buttons) {
			// Each round adds two entries to the intro, making the count odd again: entries 2 and
			// 3 in the first round, 4 and 5 in the second, so the dialog is up after the third and
			// the fifth.
			for (int entry = 0; entry < 2; entry++) {
				tap(app.gc.Button_Freeplay);
				assertEquals(GameConstants.IN_LEVEL_SELECT, GameConstants.gameStatus);
				key(android.view.KeyEvent.KEYCODE_BACK);
				assertEquals(GameConstants.IN_INTRO, GameConstants.gameStatus);
			}
			AlertDialog promotion = latestAlert(app.getString(R.string.vampire));
			assertTrue(promotion.isShowing());
			click(promotion, button);
		}
		// No for good clears the flag, and leave stores it.
		assertFalse(GameConstants.showVampireDialog);
		leave();
		assertFalse(preferences().getBoolean("showVampireDialog", true));
	}

	@Test
	public void fullVersionDialogsOpenTheFullVersionsStorePage() {
		startAtTitle();
		app.showAdFreeDialog();
		click(latestAlert(app.getString(R.string.getFullVersion)), DialogInterface.BUTTON_POSITIVE);
		// The full version's package-name string serves as the intent's data.
		assertEquals(app.getString(R.string.packageNameFull), nextIntent(app).getDataString());

		// staying with ads asks for consent again
		app.showMandatoryAdFreeDialog();
		// Staying with ads starts the consent flow, which completes here with one form show.
		click(latestAlert(app.getString(R.string.getFullVersion)), DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> app.consentInformation != null && app.consentInformation.getFormShowCount() == 1, 5000);

		app.showMandatoryAdFreeDialog();
		click(latestAlert(app.getString(R.string.getFullVersion)), DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.packageNameFull), nextIntent(app).getDataString());
		// Choosing the full version from the mandatory dialog also finishes the activity.
		assertTrue(app.isFinishing());
	}
}
