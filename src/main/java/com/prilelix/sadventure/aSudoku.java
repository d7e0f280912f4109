/*
 * Runs the game's single activity: it hosts the game view with an optional bottom banner ad in one
 * RelativeLayout and moves the game between screens by writing the shared static fields in
 * GameConstants (gameStatus, desiredGameStatus and the start flags) that the game thread and
 * playfield read. onCreate reads saved preferences, runs the age and ad-consent checks, builds the
 * layout, and then shows the splash screen or restores the bundle saved by onSaveInstanceState.
 * Some moves into the intro or level select first pass through an interstitial. gameStatus becomes
 * IN_INTERSTITIAL and the target is kept in desiredGameStatus, and the ad's dismiss callback or
 * the internal ad dialog's buttons finish the move through switchToDesiredGameStatus. Progress is
 * written to SharedPreferences in onPause, to a bundle on save, and as the story level alone to a
 * private file.
 */
package com.prilelix.sadventure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prilelix.framework.AboutDialog;
import com.prilelix.framework.AgeVerification;
import com.prilelix.framework.InGameDialog;
import com.prilelix.framework.Storage;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.CharBuffer;

/**
 * Acts as the listener for every AlertDialog button and for the about dialog's OK button, so both
 * onClick overloads must tell their sources apart themselves.
 */
public class aSudoku extends Activity implements DialogInterface.OnClickListener, View.OnClickListener {

	public Level level;

	public GraphicsConstants gc;

	/**
	 * Each Dialog field holds the last dialog of its kind. onClick(DialogInterface, int) finds
	 * which one was pressed by reference comparison, so a dialog has to be stored here before its
	 * buttons can act.
	 */
	private Dialog eula;

	private Dialog about;

	private AboutDialog aboutDialog;

	private InGameDialog inGameDialog;

	private Dialog update;

	private Dialog vampireDialog;

	private Dialog goPaid;

	private Dialog goMandatoryPaid;

	private Dialog internalAd;

	public GameView gameView;

	public AgeVerification ageVerification;

	/**
	 * Stored in preferences under "adsAccepted" and set true by the age and consent paths. It is
	 * one of the three conditions in okToShowAds.
	 */
	private boolean adsAccepted = false;

	/**
	 * Not persisted, so it resets on each start until consent is evaluated again. While false,
	 * createAdRequest adds the "npa" extra so only non-personalized ads are requested.
	 */
	private boolean personalizedAdsAccepted = false;

	/**
	 * Limits showUpdateDialog to one showing per activity instance.
	 */
	public boolean updateDialogShown = false;

	/**
	 * Persisted under "ratingShown2". Once true, showRateDialog never launches the review flow
	 * again.
	 */
	private boolean ratingShown = false;

	private boolean eulaAccepted = false;

	/**
	 * Saved in preferences, in the instance bundle and in the unlocks file. A restored bundle that
	 * lacks it gives -1, and that value makes restoreState fall back to loadUnlocks.
	 */
	public int currentStoryLevel = 0;

	private ReviewManager manager;

	/**
	 * Filled in asynchronously by initializeRateDialog. It stays null until that request
	 * completes, and also if the request fails.
	 */
	private ReviewInfo reviewInfo;
	private int count = 0;

	public Storage storage;

	/**
	 * False when the UI mode is television. It then turns off ads, the age check, the rating flow
	 * and the link-based about dialog, and it forces the EULA dialog instead.
	 */
	public boolean browserAvailable;

	/**
	 * True only when the activity starts with no saved instance state.
	 */
	public boolean checkUpdate;

	/**
	 * True while the main ad web view has nothing fresh to show, either because no page has
	 * finished loading or because the loaded ad was already answered. loadInternalAd reloads only
	 * while it is true, and onPageFinished clears it.
	 */
	private boolean webviewUsed = true;

	/**
	 * Fallback ad view loaded from a packaged resource URL. showInternalAd uses it whenever the
	 * main web view is not ready.
	 */
	WebView defaultWebview;

	WebView webview;
	
	RelativeLayout.LayoutParams relativeParams;

	/**
	 * The three load flags below are reset by loadInternalAd before each load and then set by the
	 * WebViewClient callbacks in createWebView.
	 */
	private boolean webviewLoading;

	private boolean webviewLoaded;

	public boolean reloadAdUrls;

	private boolean webviewError;

	/**
	 * Obtained in determineAdConsentStatus. actionAdConsentStatus and the form callbacks in
	 * loadConsentForm read it, so they depend on determineAdConsentStatus having run first.
	 */
	public ConsentInformation consentInformation;

	/**
	 * Stays null until createAd builds a banner. The caller then adds it to rootLayout with the
	 * bottom-aligned relativeParams.
	 */
	public AdView adView;
	
	/**
	 * Root of the content view. It also serves as the queue for the Runnables posted below, so
	 * their view and dialog work runs on the UI thread.
	 */
	public RelativeLayout rootLayout;
	
	FrameLayout.LayoutParams frameParams;

	private DisplayInterstitial di;

	/**
	 * Stored in preferences and in the saved bundle alongside paidCounter.
	 */
	private int interstitialCounter;

	private int paidCounter;

	private LoadInternalAd li;

	/**
	 * Address opened by the internal ad's positive button. It is set when the ad page finishes
	 * loading or fails, and when it is null the default target URL from storage is used instead.
	 */
	private String currentTargetUrl;

	private ShowVampireDialog showVampireDialog;

	/**
	 * Hides the banner whatever the game status is. The reused Runnable is posted so the view
	 * change runs on the UI thread, whichever thread calls this method.
	 */
	public void handleHardChange() {
		if (hardVisibilityChange == null)
			hardVisibilityChange = new HardVisibilityChange();
		rootLayout.post(hardVisibilityChange);
	}

	/**
	 * The banner belongs only on menu-like screens: splash, intro, void, map and level select.
	 * During play, solving, story, end and interstitial screens it is hidden.
	 */
	public boolean shouldDisplayAd() {
		return GameConstants.gameStatus == GameConstants.IN_INTRO || GameConstants.gameStatus == GameConstants.IN_SPLASH ||
				GameConstants.gameStatus == GameConstants.IN_VOID ||
				GameConstants.gameStatus == GameConstants.IN_MAP || GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT;
	}

	/**
	 * Called at the end of every switchTo method. A single VisibilityChange instance is reused and
	 * its visible field is read only when it runs, so if two calls are posted before either runs,
	 * both runs use the value written last.
	 */
	public void handleStatusChange() {
		if (visibilityChange == null)
			visibilityChange = new VisibilityChange();
		if (shouldDisplayAd()) {
			visibilityChange.visible = true;
			rootLayout.post(visibilityChange);
			Log.i("Sudoku","Ad Changed to visible!");
		} else {
			visibilityChange.visible = false;
			rootLayout.post(visibilityChange);
			Log.i("Sudoku","Ad Changed to not visible!");
		}
	}

	public void showInGameDialog() {
		// Created on first use and then reused.
		if (inGameDialog == null)
			inGameDialog = new InGameDialog(this, this);
		inGameDialog.show();
	}

	/**
	 * The dialog cannot be cancelled, so the user has to pick a button. onClick then either opens
	 * the store or update page or simply dismisses it. The isFinishing check avoids showing a
	 * window on an activity that is being torn down, where Android can throw.
	 */
	public void showUpdateDialog() {
		if (updateDialogShown) return;
		updateDialogShown = true;
		update = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round)
				.setTitle(this.getRString(R.string.update))
				.setPositiveButton(this.getRString(R.string.updateNow), this)
				.setNegativeButton(this.getRString(R.string.noUpdate), this)
				.setCancelable(false).setMessage(this.getRString(R.string.updateText)).create();
		if (!isFinishing())
			update.show();
	}

	/**
	 * Builds a new AboutDialog on every call, unlike innerShowAbout, which caches its dialog.
	 */
	public void showAboutDialog() {
		aboutDialog = new AboutDialog(this, this);
		aboutDialog.show();
	}

	/**
	 * Builds the dialog once and reuses it. Without a browser the text is replaced by a variant
	 * without browser links. LinkMovementMethod makes any links in the text tappable, and the OK
	 * button is handled by onClick(View).
	 */
	public void innerShowAbout() {
		if (about == null) {
			about = new Dialog(aSudoku.this, R.style.TitleDialog);
			about.setContentView(R.layout.about_dialog);

			about.setCanceledOnTouchOutside(true);
			about.setCancelable(true);
			about.setTitle(R.string.about);

			TextView tv = about.findViewById(R.id.aboutDialogContent);
			if (!browserAvailable) {
				tv.setText(this.getRString(R.string.aboutTextNoBrowser));
			}

			tv.setMovementMethod(LinkMovementMethod.getInstance());

			View button = about.findViewById(R.id.button_about_ok);
			button.setOnClickListener(this);
		}
		if (!isFinishing())
			about.show();
	}

	public void showAbout() {
		if (browserAvailable) {
			showAboutDialog();
		} else {
			innerShowAbout();
		}
	}

	/**
	 * Posted rather than shown at once, so callers off the UI thread can request the dialog. The
	 * Runnable is created once and reused.
	 */
	public void showVampireDialog() {
		if (showVampireDialog == null)
			showVampireDialog = new ShowVampireDialog();
		rootLayout.post(showVampireDialog);
	}

	private class ShowVampireDialog implements Runnable {
		@Override
		public void run() {
			innerShowVampireDialog();
		}
	}

	/**
	 * Each call builds a fresh dialog. In onClick the positive button opens a store page and the
	 * negative button turns the prompt off for good. The neutral "later" button matches neither
	 * branch there, so it only closes the dialog.
	 */
	private void innerShowVampireDialog() {
		vampireDialog = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round)
				.setTitle(this.getRString(R.string.vampire))
				.setPositiveButton(R.string.vampireYes, this)
				.setNeutralButton(R.string.vampireLater,this)
				.setNegativeButton(R.string.vampireNo,this)
				.setCancelable(true).setMessage(this.getRString(R.string.vampireText)).create();
		if (!isFinishing())
			vampireDialog.show();
	}

	/**
	 * Opens the publisher page stored in storage, or the default one when none is stored. Any
	 * exception, such as no app able to handle the intent, ends in a toast.
	 */
	public void moreGames() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (storage.publisher==null)
				intent.setData(Uri.parse(storage.getDefaultPublisher()));
			else
				intent.setData(Uri.parse(storage.publisher));
			startActivity(intent);
		} catch (Exception e) {
			showToast(this.getRString(R.string.optionNotAvailable));
		}
	}

	/**
	 * Finishes a move that was interrupted by an interstitial or internal ad. At this point
	 * gameStatus is IN_INTERSTITIAL, so each target takes its immediate, non-blended path. Any
	 * desired status other than level select or map leads to the intro.
	 */
	private void switchToDesiredGameStatus() {
		if (GameConstants.desiredGameStatus==GameConstants.IN_INTRO)
			innerSwitchToIntro(true);
		else if (GameConstants.desiredGameStatus==GameConstants.IN_LEVEL_SELECT)
			innerSwitchToLevelSelect(true);
		else if (GameConstants.desiredGameStatus==GameConstants.IN_MAP)
			switchToMap();
		else
			innerSwitchToIntro(true);
	}

	/**
	 * Treats television UI mode as having no browser. Every other mode counts as having one.
	 */
	public boolean browserAvailable() {
		UiModeManager uiManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (uiManager.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION) {
			if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","App is running on a TV set");
			return false;
		}
		else {
			if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","App is not running on a TV set");
			return true;
		}
	}

    /**
     * Reports whether Google Play services are usable. Storage receives the result and uses it to
     * choose between store and download links.
     */
    private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if(result != ConnectionResult.SUCCESS)   {
			if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Google Play Services are NOT available");
		    return false;
		} else {
			if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Google Play Services are available");
		    return true;
		}
    }

    /**
     * The order of steps matters. Storage and ageVerification must exist before preferences are
     * read into them, the layout params and rootLayout must exist before createAd applies them to
     * the banner, and gameView is added before the banner so the banner draws on top at the bottom
     * edge.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SUDOKU","************************");
        Log.i("SUDOKU","*** SUDOKU ADVENTURE ***");
        Log.i("SUDOKU","************************");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        browserAvailable = browserAvailable();
        storage = new Storage(this,checkPlayServices(),browserAvailable);
        ageVerification = new AgeVerification(this);
    	reloadAdUrls = true;
        if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Browser available = "+String.valueOf(browserAvailable));
        // A saved bundle means the activity is being recreated rather than cold-started.
        checkUpdate = (savedInstanceState == null);
        initializeRateDialog();
        level = createLevel();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        int old_width = 0;
        int old_height = 0;
        if (preferences!=null) {
        	old_width = preferences.getInt("old_width", 0);
        	old_height = preferences.getInt("old_height", 0);
        	adsAccepted = preferences.getBoolean("adsAccepted",false);
        	eulaAccepted = preferences.getBoolean("eula2Accepted",false);
        	ratingShown = preferences.getBoolean("ratingShown2",false);
        	GameConstants.playSound = preferences.getBoolean("playSound",true);
		    currentStoryLevel = preferences.getInt("currentStoryLevel",0);
        	// "XX" is the default for the last played level strings when nothing was stored.
        	GameConstants.lastFreeplayLevel = preferences.getString("lastFreeplayLevel", "XX");
        	GameConstants.lastFreeplayExcludes = preferences.getString("lastFreeplayExcludes", "XX");
        	GameConstants.lastStoryLevel = preferences.getString("lastStoryLevel", "XX");
        	GameConstants.lastStoryExcludes = preferences.getString("lastStoryExcludes", "XX");
        	GameConstants.lastStoryLevelNumber = preferences.getInt("lastStoryLevelNumber",-1);
        	GameConstants.showVampireDialog = preferences.getBoolean("showVampireDialog",true);
        	GameConstants.vampireCounter = preferences.getInt("vampireCounter",0);
        	interstitialCounter = preferences.getInt("interstitialCounter", 0);
        	paidCounter = preferences.getInt("paidCounter", 0);
        	storage.retrievePreferences(preferences);
        	ageVerification.getFromPreferences(preferences);
        }
        else {
        	eulaAccepted = false;
        	ratingShown = false;
        	GameConstants.playSound = true;
        	GameConstants.lastFreeplayLevel = "XX";
			GameConstants.lastFreeplayExcludes = "XX";
			GameConstants.lastStoryLevel = "XX";
			GameConstants.lastStoryExcludes = "XX";
			GameConstants.lastStoryLevelNumber = -1;
        	currentStoryLevel = 0;
        	// Without preferences, the story level is read back from the separate unlocks file
        	// instead.
        	loadUnlocks();
        	interstitialCounter = 0;
        	paidCounter = 0;
        }
        // The ad gate runs only when a browser exists. Without a valid age confirmation the user
        // is asked. A confirmed adult goes through the consent flow, and a confirmed minor gets
        // ads accepted at once, with createAdRequest later tagging the requests for child-directed
        // treatment.
        if (browserAvailable) {
		    if (!ageVerification.confirmationIsValid()) {
		    	ageVerification.checkAge();
		    } else if (ageVerification.userIsAdult()) {
		    	determineAdConsentStatus();
		    } else
		    	adsAccepted = true;

        }
        gc = new GraphicsConstants();
        // Gets the screen size saved by an earlier run, or 0 and 0 when none was saved.
        gc.init(this,old_width,old_height,currentStoryLevel);
        // On devices without a browser the EULA dialog takes the place of the age and consent
        // flow.
        if (!browserAvailable) showEula();
        GameConstants.goToNextChapter = false;
		relativeParams = new RelativeLayout.LayoutParams(
		    		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The bottom-aligned params built next are shared by rootLayout and the banner, and
		// createAd applies them to adView.
		rootLayout = new RelativeLayout(this);
		relativeParams = new RelativeLayout.LayoutParams(
	    		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.setLayoutParams(relativeParams);
		adView = null;
		// If ads are not yet allowed, the banner is created later by the consent or age callbacks,
		// which also add it to rootLayout.
		if (okToShowAds()) {
			createAd();
		}
		gameView = new GameView(this,this);
		gameView.setVisibility(View.VISIBLE);
		// Marks the view as doing no drawing of its own, so the framework skips its onDraw.
		gameView.setWillNotDraw(true);
		gameView.setFocusable(true);
		gameView.setFocusableInTouchMode(true);
		gameView.setOnKeyListener( gameView );
		// From API 26 the default focus highlight would outline the focusable game view, so it is
		// turned off there.
		if (Build.VERSION.SDK_INT >= 26) {
 			gameView.setDefaultFocusHighlightEnabled(false);
		}
		rootLayout.addView(gameView);
		if (adView!=null)
			rootLayout.addView(adView, relativeParams);
		this.setContentView(rootLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // A fresh start goes to the splash screen. A recreation restores the nested bundle stored
        // by onSaveInstanceState, and falls back to the splash screen when that bundle is missing.
        if (savedInstanceState == null)
        	switchToSplash();
        else {
        	Log.i("Sudoku","Restoring game");
        	Bundle bundle = savedInstanceState.getBundle("SudokuAdventure");
			if (bundle != null) {
				restoreState(bundle);
			} else
				switchToSplash();
        }
    }

    public Level createLevel() {
    	return new Level();
    }

    /**
     * Overwrites the private file with currentStoryLevel as decimal text, so level 7 is stored as
     * "7". Any exception is swallowed and reported only by the false return value.
     */
    public boolean saveUnlocks() {
    	boolean ok = false;
		try {
			FileOutputStream outputStream = openFileOutput(GameConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
			outputStreamWriter.write(String.valueOf(currentStoryLevel));
			outputStreamWriter.close();
			outputStream.close();
			ok = true;
		} catch (Exception e) {
		} 
		return ok;
    }

    /**
     * Reads the whole file into a buffer sized one more than available(), then flips it so only
     * the characters read are parsed. For a file holding "12", currentStoryLevel becomes 12. A
     * missing file or non-numeric text throws, the exception is swallowed, currentStoryLevel keeps
     * its previous value and the method returns false.
     */
    public boolean loadUnlocks() {
    	boolean ok = false;
		try {
			FileInputStream inputStream = openFileInput(GameConstants.PREFERENCES_FILE);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
	        CharBuffer inputBuffer = CharBuffer.allocate(inputStream.available()+1);
	        inputStreamReader.read(inputBuffer);
	        // limit the buffer to the characters actually read
	        ((Buffer) inputBuffer).flip();
	        String input = "";
	        for (int i = 0; i < inputBuffer.length(); i++) {
	        	input+= inputBuffer.charAt(i);
	        }
	        currentStoryLevel = Integer.valueOf(input);
			inputStreamReader.close();
			inputStream.close();
		    ok = true;
		} catch (Exception e) {
		} 
		return ok;
    }

	/**
	 * Reads the keys written by saveState, then re-enters the saved screen through the normal
	 * switch methods. A saved generation resumes at level select rather than continuing, and every
	 * story or end status is handed to switchToStory or switchToEnde, which step from whatever
	 * gameStatus currently holds.
	 */
	public void restoreState(Bundle savedInstanceState) {
		int gameStatus = savedInstanceState.getInt("gameStatus");
		GameConstants.desiredGameStatus = savedInstanceState.getInt("desiredGameStatus",GameConstants.IN_INTRO);
		GameConstants.gameType = savedInstanceState.getInt("gameType");
		GameConstants.playSound = savedInstanceState.getBoolean("playSound",true);
	    currentStoryLevel = savedInstanceState.getInt("currentStoryLevel",-1);
	    GameConstants.lastFreeplayLevel = savedInstanceState.getString("lastFreeplayLevel");
		GameConstants.lastFreeplayExcludes = savedInstanceState.getString("lastFreeplayExcludes");
		GameConstants.lastStoryLevel = savedInstanceState.getString("lastStoryLevel");
		GameConstants.lastStoryExcludes = savedInstanceState.getString("lastStoryExcludes");
		GameConstants.lastStoryLevelNumber = savedInstanceState.getInt("lastStoryLevelNumber",-1);
    	GameConstants.vampireCounter = savedInstanceState.getInt("vampireCounter",0);
		GameConstants.showVampireDialog = savedInstanceState.getBoolean("showVampireDialog",false);
		// -1 is the default used above when the bundle has no "currentStoryLevel" key.
		if (currentStoryLevel==-1) {
			loadUnlocks();
		}
		eulaAccepted =savedInstanceState.getBoolean("eula2Accepted",false);
    	interstitialCounter = savedInstanceState.getInt("interstitialCounter", 0);
    	paidCounter = savedInstanceState.getInt("paidCounter", 0);
		ageVerification.restoreState(savedInstanceState.getBundle("ageVerification"));
		storage.restoreState(savedInstanceState.getBundle("storage"));
		// The playfield is restored before switchToGame is called with restored=true, so no stored
		// level is cleared and no new level is loaded.
		if (gameStatus == GameConstants.IN_GAME || gameStatus == GameConstants.IN_SOLUTION_SEARCH) {
			gameView.playfield.restoreState(savedInstanceState.getBundle("playfield"));
			this.switchToGame(true,GameConstants.gameType);
		}
		else if (gameStatus == GameConstants.IN_AFTERGAME) {
 			this.switchToAfterGame();
		}
 		else if (gameStatus == GameConstants.IN_GENERATION) {
 			this.switchToLevelSelect();
		}
		else if (gameStatus == GameConstants.IN_MAP) {
 			this.switchToMap();
		}
 		else if (gameStatus == GameConstants.IN_LEVEL_SELECT) {
 			this.switchToLevelSelect();
		}
		else if (gameStatus >= GameConstants.IN_STORY1 && gameStatus <= GameConstants.IN_STORY4) {
 			this.switchToStory();
		}
		else if (gameStatus >= GameConstants.IN_ENDE1 && gameStatus <= GameConstants.IN_ENDE2) {
 			this.switchToEnde();
		}
		else {
	    	this.switchToIntro();
		}
	}

	/**
	 * Every key written here must match a key read by restoreState. The playfield bundle is always
	 * included, even when no game is running.
	 */
	public Bundle saveState() {
		Bundle bundle = new Bundle();
		bundle.putBundle("storage", storage.saveState());
		bundle.putBundle("ageVerification",ageVerification.saveState());
		bundle.putBoolean("eula2Accepted", eulaAccepted);
    	bundle.putInt("vampireCounter", GameConstants.vampireCounter);
		bundle.putBoolean("showVampireDialog", GameConstants.showVampireDialog);
		bundle.putInt("interstitialCounter", interstitialCounter);
		bundle.putInt("paidCounter", paidCounter);
		bundle.putBundle("playfield",gameView.playfield.saveState());
		bundle.putInt("gameStatus",GameConstants.gameStatus);
		bundle.putInt("desiredGameStatus",GameConstants.desiredGameStatus);
		bundle.putInt("gameType", GameConstants.gameType);
		bundle.putBoolean("playSound", GameConstants.playSound);
		bundle.putInt("currentStoryLevel", currentStoryLevel);
		bundle.putString("lastFreeplayLevel",GameConstants.lastFreeplayLevel);
		bundle.putString("lastFreeplayExcludes",GameConstants.lastFreeplayExcludes);
		bundle.putString("lastStoryLevel",GameConstants.lastStoryLevel);
		bundle.putString("lastStoryExcludes",GameConstants.lastStoryExcludes);
		bundle.putInt("lastStoryLevelNumber",GameConstants.lastStoryLevelNumber);
		return bundle;
	}

	/**
	 * Pairs with onResume: the game threads run only while the activity is in the foreground.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		gameView.stopThreads();
	}


	@Override
	public void onResume(){
		super.onResume();
		gameView.startThreads(this);
	}

	/**
	 * Stops the game threads before touching shared state. It saves the running level only during
	 * play or solving, then writes all persistent fields to preferences and the story level to the
	 * unlocks file.
	 */
	@Override
	protected void onPause() {
		gameView.stopThreads();
		super.onPause();
		gc.stopSounds();
		gc.releaseSounds(false);
		if (GameConstants.gameStatus == GameConstants.IN_GAME || GameConstants.gameStatus == GameConstants.IN_SOLUTION_SEARCH) 
			GameConstants.saveLevel(gameView.playfield, currentStoryLevel);
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
	    // Store values between instances here
		editor.putInt("interstitialCounter", interstitialCounter);
		editor.putInt("paidCounter", paidCounter);
		editor.putBoolean("adsAccepted", adsAccepted);
	    editor.putBoolean("eula2Accepted", eulaAccepted);
	    editor.putBoolean("ratingShown2", ratingShown);
	    editor.putBoolean("playSound", GameConstants.playSound);
	    editor.putInt("currentStoryLevel", currentStoryLevel);
	    editor.putString("lastFreeplayLevel",GameConstants.lastFreeplayLevel);
	    editor.putString("lastFreeplayExcludes",GameConstants.lastFreeplayExcludes);
	    editor.putString("lastStoryLevel",GameConstants.lastStoryLevel);
	    editor.putString("lastStoryExcludes",GameConstants.lastStoryExcludes);
		editor.putInt("lastStoryLevelNumber",GameConstants.lastStoryLevelNumber);
		editor.putBoolean("DEMO",level.isDemo());
		editor.putBoolean("showVampireDialog",GameConstants.showVampireDialog);
		editor.putInt("vampireCounter",GameConstants.vampireCounter);
		ageVerification.saveToPreferences(editor);
		storage.storePreferences(editor);
    	// emergencyBreak is set here and cleared again by showSolution, switchToGenerate and
    	// switchToSolve before they start work. commit, unlike apply, writes the preferences
    	// synchronously before onPause returns.
    	saveUnlocks();
    	gameView.playfield.emergencyBreak = true;
	    // Commit to storage
	    editor.commit();
	}

	/**
	 * Stops sounds and threads before releasing resources, so nothing keeps using them after
	 * release.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		gc.stopSounds();
		gameView.stopThreads();
		gc.releaseAll();
        System.gc();
        Log.i("SUDOKU","************************");
        Log.i("SUDOKU","*** SUDOKU DESTROYED ***");
        Log.i("SUDOKU","************************");
	}

	/**
	 * Stores everything under the "SudokuAdventure" key, which is the key onCreate looks up when
	 * it restores.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("SudokuAdventure", saveState());
	}

	public String getRString(int stringID) {
		return super.getString(stringID);
	}

	/**
	 * Toast failures are swallowed, so this method never throws.
	 */
	public void showToast(String msg) {
		try {
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Does nothing outside active play.
	 */
	public void resetGame() {
		if (GameConstants.gameStatus==GameConstants.IN_GAME) {
			gameView.playfield.resetPlayfield();
		}
	}

	/**
	 * Allowed only during free play. Story games and every other status just get an explanatory
	 * toast.
	 */
	public void showSolution() {
		if (GameConstants.gameStatus==GameConstants.IN_GAME && GameConstants.gameType==GameConstants.GAMETYPE_FREE) {
			gameView.playfield.emergencyBreak = false;
			this.switchToSolve();
		}
		else
			this.showToast(this.getRString(R.string.onlyInFreePlay));
	}

	/**
	 * Turning sound off also stops any sound that is playing. On the intro, generation and level
	 * select screens the welcome-sound flag is raised again, so the change takes effect right
	 * away.
	 */
	public void toggleSound() {	
		GameConstants.playSound = !GameConstants.playSound;
		if (!GameConstants.playSound)
			gc.stopSounds();
		if (GameConstants.gameStatus==GameConstants.IN_GENERATION || GameConstants.gameStatus==GameConstants.IN_INTRO
				|| GameConstants.gameStatus==GameConstants.IN_LEVEL_SELECT) {
			gc.playWelcomeSound = true;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int arg) {
		if (arg == DialogInterface.BUTTON_POSITIVE) {
			// Accepting the EULA can be the first moment ads become allowed, so the banner is
			// created and attached here if it does not exist yet.
			if (dialog == this.eula) {
					eulaAccepted=true;
					if (adView==null && eulaAccepted) {
						createAd();
						if (adView!=null)
							rootLayout.addView(adView, relativeParams);
					}
			}
			else if (dialog ==  vampireDialog) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.vampire"));
					startActivity(intent);
				} catch (Exception e) {
					showToast(this.getRString(R.string.optionNotAvailable));
				}
			}
			else if (dialog == this.update) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// With Play services the store address from the packageName resource is
					// opened, and without them the updateURL resource is opened instead.
					if (storage.playServicesAvailable)
						intent.setData(Uri.parse(getRString(R.string.packageName)));
					else
						intent.setData(Uri.parse(getRString(R.string.updateURL)));
					startActivity(intent);
				} catch (Exception e) {
					showToast(getRString(R.string.optionNotAvailable));
				}
			} else if (dialog == this.goPaid) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getRString(R.string.packageNameFull)));
					startActivity(intent);
				} catch (Exception e) {
					showToast(this.getRString(R.string.optionNotAvailable));
				}	
			} else if (dialog == this.goMandatoryPaid) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getRString(R.string.packageNameFull)));
					startActivity(intent);
					this.finish();
				} catch (Exception e) {
					showToast(this.getRString(R.string.optionNotAvailable));
					loadConsentForm(true);
				}	
			} else if (dialog == this.internalAd) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					if (currentTargetUrl!=null)
					    intent.setData(Uri.parse(currentTargetUrl));
					else
						intent.setData(Uri.parse(storage.getDefaultTargetURL()));
					startActivity(intent);
					webviewUsed = true;
	        		reloadAdUrls = true;
					this.switchToDesiredGameStatus();
				} catch (Exception e) {
					showToast(this.getRString(R.string.operationFailed));
					webviewUsed = true;
	        		reloadAdUrls = true;
					this.switchToDesiredGameStatus();
				}	
			}
		} else if (arg == DialogInterface.BUTTON_NEGATIVE) {
			 if (dialog == this.eula) {
				 finish();
			 } else if (dialog == this.goMandatoryPaid) {
				 determineAdConsentStatus();
			 } else if (dialog ==  vampireDialog) {
					GameConstants.showVampireDialog = false;
			 } else if (dialog == this.internalAd) {
				 	webviewUsed = true;
	        		reloadAdUrls = true;
			    	this.switchToDesiredGameStatus();
			 } else {
				 dialog.dismiss();
			 }
		}
	}

	/**
	 * Handles only the about dialog's OK button, and only while that dialog is showing.
	 */
	@Override
	public void onClick(View view) {
		if ( about != null && about.isShowing()) {
			if (view.getId() == R.id.button_about_ok)
				about.dismiss();
		}
	}

	private ShowRateDialog showRateDialog;

	private HardVisibilityChange hardVisibilityChange;

	private VisibilityChange visibilityChange;

	private boolean shouldDisplayInterstitial;

	class ShowRateDialog implements Runnable {
		@Override
		public void run() {
			showRateDialog();
		}
	}

	/**
	 * INVISIBLE hides the banner but keeps its space in the layout.
	 */
	class HardVisibilityChange implements Runnable {
		@Override
		public void run() {
			if (adView!=null)
				adView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each time the banner goes from hidden to shown, a new ad is requested with the current ar.
	 * Hiding happens only if the banner is currently shown, so repeated posts with the same value
	 * do nothing.
	 */
	class VisibilityChange implements Runnable {
		public boolean visible;
		@Override
		public void run() {
			if (adView!=null) {
				if (visible) {
					if (!adView.isShown()) { 
						adView.loadAd(ar);
						adView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (adView.isShown())
						adView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Requests review info as soon as the activity is created, so it is normally ready by the time
	 * showRateDialog runs. If the request fails, reviewInfo stays null and no review flow is ever
	 * launched.
	 */
	private void initializeRateDialog(){
		manager = ReviewManagerFactory.create(this);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				reviewInfo = task.getResult();
			} else {
				reviewInfo = null;
			}
		});
	}

	/**
	 * Sets ratingShown as soon as the flow is launched, whatever the user then does, so the
	 * request is made at most once per install. The completion listener does nothing.
	 */
	public void showRateDialog() {
		if (this.isFinishing()) return;
		if (!browserAvailable)
			return;
		if (manager != null && reviewInfo != null && !ratingShown) {
			Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
			flow.addOnCompleteListener(task -> {

			});
			ratingShown = true;
		}
	}

	public void confirmLicensed() {
		level.setToLicensed();
	}


	/**
	 * Built once and shown only until accepted. It cannot be cancelled, so the user has to accept
	 * or decline, and declining finishes the activity.
	 */
	public void showEula() {
		if (!eulaAccepted) {
			if (eula==null) {
				TextView tv = new TextView(this);
				tv.setText(R.string.eula_text);
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				eula = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round)
						.setTitle(this.getRString(R.string.eula))
					    .setPositiveButton(this.getRString(R.string.accept), this)
					    .setNegativeButton(this.getRString(R.string.no_accept), this)
					    .setCancelable(false).setView(tv).create();
			}
			if (!isFinishing())
				eula.show();
		}
	}

    /**
     * Resets the game thread's clock, sets the splash status and scenery, and clears all three
     * start flags so no generation, test or solve runs from an earlier screen.
     */
    public void switchToSplash() {
    	gameView.gameThread.resetTime();
    	GameConstants.gameStatus = GameConstants.IN_SPLASH;
    	GameConstants.backgroundPic = 100;
    	gc.actionScenarioSelection(this,currentStoryLevel);
    	GameConstants.startGeneration = false;
    	GameConstants.startTest = false;
    	GameConstants.startSolve = false;
	}

    /**
     * Raises the welcome-sound flag only when arriving from a screen other than intro, generation
     * or level select, so moving between those menus does not restart it. Callers run it before
     * they change gameStatus.
     */
    public void startWelcomeSound() {
    	if (GameConstants.gameStatus!=GameConstants.IN_GENERATION && GameConstants.gameStatus!=GameConstants.IN_INTRO
    			&& GameConstants.gameStatus!=GameConstants.IN_LEVEL_SELECT) {
    		gc.playWelcomeSound = true;
    	}
    }

    /**
     * An interstitial comes first when leaving the map, either end screen or the first two story
     * screens. For example, from IN_MAP the status becomes IN_INTERSTITIAL, the desired status
     * becomes IN_INTRO and the interstitial is posted, and its dismissal later calls
     * innerSwitchToIntro(true).
     */
    public void switchToIntro() {
    	shouldDisplayInterstitial = (GameConstants.gameStatus == GameConstants.IN_MAP || 
    			GameConstants.gameStatus == GameConstants.IN_ENDE1 || 
    			GameConstants.gameStatus == GameConstants.IN_ENDE2 ||
    			GameConstants.gameStatus == GameConstants.IN_STORY1 ||
    			GameConstants.gameStatus == GameConstants.IN_STORY2);
    	if (shouldDisplayInterstitial) {
    		GameConstants.gameStatus = GameConstants.IN_INTERSTITIAL;
    		GameConstants.desiredGameStatus = GameConstants.IN_INTRO;
    		displayInterstitial();
    	} else {
    		innerSwitchToIntro(false);
    	}
    }

	/**
	 * When not forced and coming from the map, level select, end, early story or splash screens,
	 * the intro blends in over 150 ticks from background 1. Otherwise, for example when forced
	 * after an ad or when coming from a game, the scene is set at once through
	 * actionScenarioSelection.
	 */
	public void innerSwitchToIntro(boolean forceIntro) {
		startWelcomeSound();
		Log.i("Sudoku", "Switching to intro");
		if (!forceIntro && (GameConstants.gameStatus == GameConstants.IN_MAP ||
				GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT ||
				(GameConstants.gameStatus >= GameConstants.IN_ENDE1 && GameConstants.gameStatus <= GameConstants.IN_ENDE2) ||
				(GameConstants.gameStatus >= GameConstants.IN_STORY1 && GameConstants.gameStatus <= GameConstants.IN_STORY2) ||
				GameConstants.gameStatus == GameConstants.IN_SPLASH)) {
			GameConstants.gameStatus = GameConstants.IN_INTRO;
			gc.newBackImage = gc.getBackImage(1,gc.old_width,gc.old_height,this, currentStoryLevel);
			GameConstants.backgroundPic = 1;
			gc.oldBackgroundPic = 1;
			gameView.gameThread.transitionType = GameThread.TRANSITION_BLEND_OVER;
			gameView.gameThread.transitionStartCounter = 150;
			gameView.gameThread.transitionCounter = 150;
			// vampireCounter counts blended intro entries, and the prompt appears on odd counts
			// only: 1 shows it, 2 skips it, 3 shows it again. Once the user chooses "no",
			// showVampireDialog is false and the prompt never appears again.
			GameConstants.vampireCounter++;
			if (GameConstants.showVampireDialog && (GameConstants.vampireCounter % 2)==1) {
				showVampireDialog();
			}
		} else {
			GameConstants.gameStatus = GameConstants.IN_INTRO;
			GameConstants.backgroundPic = 1;
			gc.actionScenarioSelection(this,currentStoryLevel);
		}
		GameConstants.startGeneration = false;
		GameConstants.startTest = false;
		GameConstants.startSolve = false;
		handleStatusChange();
	}

    /**
     * Every source other than intro or level select goes through an interstitial first. For
     * example, from IN_AFTERGAME the status becomes IN_INTERSTITIAL with IN_LEVEL_SELECT as the
     * desired status.
     */
    public void switchToLevelSelect() {
    	shouldDisplayInterstitial = (GameConstants.gameStatus != GameConstants.IN_INTRO && GameConstants.gameStatus != GameConstants.IN_LEVEL_SELECT);
    	if (shouldDisplayInterstitial) {
    		GameConstants.gameStatus = GameConstants.IN_INTERSTITIAL;
    		GameConstants.desiredGameStatus = GameConstants.IN_LEVEL_SELECT;
    		displayInterstitial();
    	} else {
    		innerSwitchToLevelSelect(false);
    	}
    }
    
    /**
     * Blends into background 3 only when coming unforced from the intro. Every other case sets the
     * scene at once.
     */
    private void innerSwitchToLevelSelect(boolean forceLevelSelect) {
    	startWelcomeSound();
    	if (!forceLevelSelect && GameConstants.gameStatus == GameConstants.IN_INTRO) {
			GameConstants.gameStatus = GameConstants.IN_LEVEL_SELECT;
	    	gc.newBackImage = gc.getBackImage(3,gc.old_width,gc.old_height,this, currentStoryLevel);
	    	GameConstants.backgroundPic = 3;
	    	gc.oldBackgroundPic = 3;
	    	gameView.gameThread.transitionType = GameThread.TRANSITION_BLEND_OVER;
	    	gameView.gameThread.transitionStartCounter = 150;
	    	gameView.gameThread.transitionCounter = 150;
    	} else {
			GameConstants.gameStatus = GameConstants.IN_LEVEL_SELECT;
			GameConstants.backgroundPic = 3;
			gc.actionScenarioSelection(this,currentStoryLevel);
    	}
    	GameConstants.startGeneration = false;
    	GameConstants.startTest = false;
    	GameConstants.startSolve = false;
		handleStatusChange();
	}

    /**
     * Steps through the end screens: entering from outside sets IN_ENDE1, the next call moves on
     * to IN_ENDE2, and further calls stay at IN_ENDE2. The status value also serves as the
     * background picture index.
     */
    public void switchToEnde() {
    	this.gc.stopSongs();
    	GameConstants.clearStoredLevel();
    	if (GameConstants.gameStatus>=GameConstants.IN_ENDE1
				&& GameConstants.gameStatus<=GameConstants.IN_ENDE2) {
    		if (GameConstants.gameStatus == GameConstants.IN_ENDE1) {
    			GameConstants.gameStatus = GameConstants.IN_ENDE2;
    		}
    	}
    	else {
    		GameConstants.gameStatus = GameConstants.IN_ENDE1;
    	}
    	GameConstants.backgroundPic = GameConstants.gameStatus;
		gc.oldBackgroundPic = GameConstants.gameStatus;
		gc.newBackImage = gc.getBackImage(GameConstants.gameStatus,gc.old_width,gc.old_height,this, currentStoryLevel);
		gameView.gameThread.transitionType = GameThread.TRANSITION_BLEND_OVER;
		gameView.gameThread.transitionStartCounter = 150;
		gameView.gameThread.transitionCounter = 150;
    	GameConstants.startGeneration = false;
    	GameConstants.startTest = false;
    	GameConstants.startSolve = false;
		handleStatusChange();
    }

    /**
     * Advances STORY1 to STORY2 to STORY3 to STORY4 on each call, and stays at STORY4 after that.
     * Entering from any other status starts again at STORY1. The background index follows the
     * status just as it does in switchToEnde.
     */
    public void switchToStory() {
    	this.gc.stopSongs();
    	if (GameConstants.gameStatus>=GameConstants.IN_STORY1
				&& GameConstants.gameStatus<=GameConstants.IN_STORY4) {
    		if (GameConstants.gameStatus == GameConstants.IN_STORY1) {
    			GameConstants.gameStatus = GameConstants.IN_STORY2;
    		}
    		else if (GameConstants.gameStatus == GameConstants.IN_STORY2) {
    			GameConstants.gameStatus = GameConstants.IN_STORY3;
    		}
    		else if (GameConstants.gameStatus == GameConstants.IN_STORY3) {
    			GameConstants.gameStatus = GameConstants.IN_STORY4;
    		}
    	}
    	else {
    		GameConstants.gameStatus = GameConstants.IN_STORY1;
    	}
    	GameConstants.backgroundPic = GameConstants.gameStatus;
		gc.oldBackgroundPic = GameConstants.gameStatus;
		gc.newBackImage = gc.getBackImage(GameConstants.gameStatus,gc.old_width,gc.old_height,this, currentStoryLevel);
		gameView.gameThread.transitionType = GameThread.TRANSITION_BLEND_OVER;
		gameView.gameThread.transitionStartCounter = 150;
		gameView.gameThread.transitionCounter = 150;
    	GameConstants.startGeneration = false;
    	GameConstants.startTest = false;
    	GameConstants.startSolve = false;
		handleStatusChange();
    }

    /**
     * From the intro the map blends in. From any other screen it is set at once, using the
     * previous level's scenery when goToNextChapter is true. From story level 10 onward a rating
     * request is also posted, and showRateDialog itself makes sure it runs only once.
     */
    public void switchToMap() {
    	this.gc.stopSongs();
    	gameView.gameThread.resetTime();
    	if (GameConstants.gameStatus==GameConstants.IN_INTRO) {
        	GameConstants.gameStatus = GameConstants.IN_MAP;
        	GameConstants.backgroundPic = 2;
    		gc.oldBackgroundPic = 2;
        	gc.newBackImage = gc.getBackImage(2,gc.old_width,gc.old_height,this, currentStoryLevel);
        	gameView.gameThread.transitionType = GameThread.TRANSITION_BLEND_OVER;
        	gameView.gameThread.transitionStartCounter = 150;
        	gameView.gameThread.transitionCounter = 150;
    	} else	{
    		GameConstants.gameStatus = GameConstants.IN_MAP;
    		GameConstants.backgroundPic = 2;
    		if (GameConstants.goToNextChapter) {
    			gc.actionScenarioSelection(this, currentStoryLevel-1);
    			Log.i("Sudoku","Switch to map");
    			if (currentStoryLevel>=10) {
    				if (showRateDialog==null)
    					showRateDialog = new ShowRateDialog();
    				rootLayout.post(showRateDialog);
    			}
    		}
    		else {
    			gc.actionScenarioSelection(this,currentStoryLevel);
    		}
    	}
    	GameConstants.startGeneration = false;
    	GameConstants.startTest = false;
    	GameConstants.startSolve = false;
		handleStatusChange();
    }

    /**
     * A new game clears the stored level and loads currentStoryLevel. If loading fails, the level
     * resets to 0 and switchToIntro runs while the status is IN_GAME. That takes the
     * non-interstitial path, and the intro scene is set at once, so the handleStatusChange below
     * ends up seeing IN_INTRO.
     */
    public void switchToGame(boolean restored,int gameType) {
    	gc.stopSongs();
    	GameConstants.gameStatus = GameConstants.IN_GAME;
    	GameConstants.gameType = gameType;
    	GameConstants.startGeneration = false;
    	GameConstants.startTest = false;
    	GameConstants.startSolve = false;
		if (!restored) {
			GameConstants.clearStoredLevel();
			if (!gameView.playfield.loadLevel(currentStoryLevel)) {
				currentStoryLevel = 0;
				switchToIntro();
			}
			else gameView.playfield.setRandomFade();
		}
		else gameView.playfield.setRandomFade();
		handleStatusChange();
    }
    
    /**
     * Clears the saved level, since a finished game should not be resumed, and resets the game
     * thread's clock.
     */
    public void switchToAfterGame() {
    	this.gc.stopSongs();
    	GameConstants.clearStoredLevel();
    	gameView.gameThread.resetTime();
    	GameConstants.gameStatus = GameConstants.IN_AFTERGAME;
    	GameConstants.startGeneration = false;
    	GameConstants.startTest = false;
    	GameConstants.startSolve = false;
		handleStatusChange();
    }

    /**
     * Free-play generation starts by raising startGeneration and clearing emergencyBreak. Any
     * level saved earlier is discarded first.
     */
    public void switchToGenerate() {
    	this.startWelcomeSound();
    	GameConstants.gameType = GameConstants.GAMETYPE_FREE;
		GameConstants.clearStoredLevel();
    	GameConstants.gameStatus = GameConstants.IN_GENERATION;
    	GameConstants.startGeneration = true;
    	GameConstants.startTest = false;
    	GameConstants.startSolve = false;
    	gameView.playfield.emergencyBreak = false;
    	level.isDemo();
		handleStatusChange();
    }

    /**
     * Starts the solver on the current playfield by raising startSolve and clearing
     * emergencyBreak.
     */
    public void switchToSolve() {
    	this.gc.stopSongs();
    	GameConstants.gameStatus = GameConstants.IN_SOLUTION_SEARCH;
    	GameConstants.startGeneration = false;
    	GameConstants.startTest = false;
    	GameConstants.startSolve = true;
    	gameView.playfield.emergencyBreak = false;
		handleStatusChange();
    }

	public class LoadInternalAd implements Runnable {
		@Override
		public void run() {
			loadInternalAd();
		}
	}

	/**
	 * Web views must be created and used on the UI thread, so loading is posted through
	 * rootLayout. The Runnable is created once and reused.
	 */
	public void outerLoadInternalAd() {
		if (li==null) {
			li = new LoadInternalAd();
		}
		rootLayout.post(li);
	}
	
	/**
	 * Creates the main ad web view with JavaScript and a wide viewport. Its client keeps the load
	 * flags up to date and sets currentTargetUrl for the positive button.
	 */
	private WebView createWebView() {
		WebView wv = new WebView(this);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	webviewLoading = true;
		        
		    }
			
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Internal ad has loaded: "+url);
				if (storage.playServicesAvailable) {
					if (storage.targetUrl!=null)
						currentTargetUrl = storage.targetUrl;
					else 
						currentTargetUrl = storage.getDefaultTargetURL();
				}
				else {
					if (storage.targetUrl!=null)
						currentTargetUrl = storage.downloadUrl;
					else 
						currentTargetUrl = storage.getDefaultTargetURL();
				}
		        webviewLoaded = true;
		        webviewUsed = false;
		        webviewLoading = false;
		    }
		    
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		       // On a load error the default target URL is used, and the error flag makes
		       // showInternalAd fall back to the default web view.
		       webviewError = true;
		       currentTargetUrl = storage.getDefaultTargetURL();
		       if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Internal ad failed to load: "+failingUrl);
		    }
		});
		return wv;
	}

	/**
	 * The default and main views are each created once, and any failure leaves them null. The main
	 * view reloads only while webviewUsed is true. The flags are reset first, so until
	 * onPageFinished runs, showInternalAd treats the main view as not ready.
	 */
	private void loadInternalAd() {
		if (defaultWebview==null) {
			try {
				defaultWebview = new WebView(this);
				defaultWebview.getSettings().setLoadWithOverviewMode(true);
				defaultWebview.getSettings().setUseWideViewPort(true);
				defaultWebview.loadUrl(getRString(R.string.defaultWebviewFile));
				if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Internal Ad: Default webView loading");
			} catch (Exception e) {
				if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Internal Ad: Exception ind webView creation");
				e.printStackTrace();
				defaultWebview = null;
			}
		}
		if (webview==null) {
			try {
				webview = createWebView();
				webviewUsed = true;
			} catch (Exception e) {
				if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Internal Ad: Exception ind webView creation");
				e.printStackTrace();
				webview = null;
			}
		}
		if (webviewUsed && webview!=null) {
			webviewError = false;
			webviewLoading = false;
			webviewLoaded = false;
			if (storage.adUrl!=null)
				webview.loadUrl(storage.adUrl);
			else
				webview.loadUrl(storage.getDefaultAdURL());
			if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Starting to load internal ad");
		}
	}
	
	/**
	 * The dialog is built on the first call and reused after that, together with whichever web
	 * view it was built around. The fallback view is used when the main one has not finished
	 * loading, had an error, is missing or was already used. If neither view exists, no dialog is
	 * built and nothing is shown.
	 */
	public void showInternalAd() {
		if (internalAd==null) {
			if (!webviewLoaded || webviewError || webview==null || webviewUsed) {
				if (defaultWebview!=null) {
					if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Internal Ad - Showing default WebView");
					if (storage.playServicesAvailable)
						internalAd = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round)
								.setTitle(this.getRString(R.string.advertisement))
							    .setPositiveButton(this.getRString(R.string.getIt), this)
							    .setNegativeButton(this.getRString(R.string.noThanks), this)
							    .setCancelable(false).setView(defaultWebview).create();
					else
						internalAd = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round)
								.setTitle(this.getRString(R.string.advertisement))
							    .setPositiveButton(this.getRString(R.string.getItOnApptebo), this)
							    .setNegativeButton(this.getRString(R.string.noThanks), this)
							    .setCancelable(false).setView(defaultWebview).create();
				}
			} else if (webview!=null) {
				if (storage.playServicesAvailable)
					internalAd = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round)
							.setTitle(this.getRString(R.string.advertisement))
						    .setPositiveButton(this.getRString(R.string.getIt), this)
						    .setNegativeButton(this.getRString(R.string.noThanks), this)
						    .setCancelable(false).setView(webview).create();
				else
					internalAd = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round)
							.setTitle(this.getRString(R.string.advertisement))
						    .setPositiveButton(this.getRString(R.string.getItOnApptebo), this)
						    .setNegativeButton(this.getRString(R.string.noThanks), this)
						    .setCancelable(false).setView(webview).create();
			}
		}
		if (!isFinishing() && internalAd!=null)
			internalAd.show();
	}
	
	private boolean interstitialReady() {
		return interstitial!=null;
	}

	/**
	 * Runs on the UI thread after being posted. It shows the loaded interstitial when ads are
	 * allowed and one is ready, and otherwise shows the internal ad. Either way gameStatus stays
	 * IN_INTERSTITIAL until a callback or dialog button calls switchToDesiredGameStatus.
	 */
	private class DisplayInterstitial implements Runnable {
		aSudoku app;
		private boolean toggle;

		DisplayInterstitial(aSudoku app){
			this.app = app;
		}
		@Override
		public void run() {
			toggle = toggle ^ true;
			GameConstants.gameStatus = GameConstants.IN_INTERSTITIAL;
			if (okToShowAds()) {
				if (interstitialReady()) {
					if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure", "displayInterstitial: displayInterstitial() executed");
					interstitial.show(app);
				}
				else {
					showInternalAd();
				}
			}
			else {
				if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure", "displayInterstitial: not ok to show Ads");
				showInternalAd();
			}
		}
	}

	/**
	 * The Runnable is created once and reused for every interstitial request.
	 */
	public void displayInterstitial(){
		if (di==null)
			di = new DisplayInterstitial(this);
		rootLayout.post(di);
	}
    /**
     * The interstitial ad displayed in the app
     */
    private InterstitialAd interstitial;

    /**
     * The AdRequest containing all the information about our platform
     */
    private AdRequest ar;

	/**
	 * Every request carries a G maximum content rating. For a non-adult the global
	 * RequestConfiguration is tagged for child-directed and under-age treatment before ar is
	 * built, and without personalized consent "npa" is set to "1".
	 */
	private void createAdRequest() {
	    Bundle extras = new Bundle();
	    extras.putString("max_ad_content_rating", "G");
	    if (!ageVerification.userIsAdult()) {
	    	if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","createAdRequest for child directed treatment");
	    	RequestConfiguration requestConfiguration
	            = new RequestConfiguration.Builder()
	            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
	            .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
	            .build();
	    	MobileAds.setRequestConfiguration(requestConfiguration);
	    }
	    else if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","createAdRequest for adult treatment");

	    if (!personalizedAdsAccepted) {
	        extras.putString("npa", "1");
	    }
	    ar = new AdRequest.Builder()
	    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
		.build();
	}

	/**
	 * Ads need all three: a browser, a valid age confirmation and accepted ads.
	 */
	public boolean okToShowAds() {
		return browserAvailable && ageVerification.confirmationIsValid() && adsAccepted;
	}
	
	/**
	 * Loads asynchronously into interstitial. When the ad shows, the reference is cleared and the
	 * next one is preloaded. When it is dismissed or fails to show, the interrupted screen is
	 * restored. A failed load leaves interstitial null, so DisplayInterstitial falls back to the
	 * internal ad.
	 */
	public void createInterstitial() {
    	InterstitialAd.load(this, getRString(R.string.interstitialAdID),
    			ar, new InterstitialAdLoadCallback() {
    			    @Override
    			    public void onAdLoaded(InterstitialAd interstitialAd) {
    			        interstitial = interstitialAd;
    					if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Interstitial Ad was loaded");
    			        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
    		            @Override
    		            public void onAdDismissedFullScreenContent() {
    		              // Called when fullscreen content is dismissed.
    						if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Interstitial Ad was dismissed");
    		              interstitial = null;
    		              createInterstitial();
    						switchToDesiredGameStatus();
    		              
    		            }

    		            @Override
    		            public void onAdFailedToShowFullScreenContent(AdError adError) {
    		              // Called when fullscreen content failed to show.
    						if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Interstitial Ad failed to show");
    						switchToDesiredGameStatus();
    		            }

    		            @Override
    		            public void onAdShowedFullScreenContent() {
    		              // Called when fullscreen content is shown.
    		              // Make sure to set your reference to null so you don't
    		              // show it a second time.
    		              interstitial = null;
    						if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Interstitial Ad was shown");
    		              createInterstitial();
    						if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","New Interstitial Ad created");
    		            }
    		          });
    			    }

    			    @Override
    			    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
    						if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure",loadAdError.getMessage());
    					interstitial = null;
    			    }
    			});
	}

    public void createAd() {
    	if (okToShowAds()) {
    		// Create the AdView
    		MobileAds.initialize(this, new OnInitializationCompleteListener() {
    			@Override
    			public void onInitializationComplete(InitializationStatus status) {}
    		});
    		// Any exception while building the banner is reported with a toast and a log entry,
    		// and adView may then be left partly set up.
    		adView = null;
    		try {
        		adView = new AdView(this);
	    		adView.setAdUnitId(this.getRString(R.string.bannerAdID));
				adView.setAdSize(getAdSize());
				adView.setBackgroundColor(Color.TRANSPARENT);
				adView.setLayoutParams(relativeParams);
				adView.setVisibility(View.VISIBLE);    		
				// Do the other setup if the view was created successfully
				createAdRequest();
				adView.loadAd(ar);
    		}
    		catch (Exception e) {
    			showToast(this.getRString(R.string.optionNotAvailable));
    			Log.e("SudokuAdventure", "Exception in Ad Creation", e);                  
                e.printStackTrace();			
    		}
    		// ar is built again here if the try block failed before reaching createAdRequest, so
    		// that the interstitial preload still has a request.
    		if (ar==null)
    			createAdRequest();
    		if (ar!=null) 
    			createInterstitial();
	    }
	    
    }

	/**
	 * Converts the screen width to density-independent pixels for the adaptive banner. For
	 * example, 1080 pixels at density 2.625 gives 411.
	 */
	private AdSize getAdSize() {
	    // Determine the screen width (less decorations) to use for the ad width.
	    Display display = getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);

	    float widthPixels = outMetrics.widthPixels;
	    float density = outMetrics.density;

	    int adWidth = (int) (widthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}	
	
	/**
	 * An UNKNOWN status turns ads off, and when update is false it restarts consent determination.
	 * Any other status allows ads, but personalized ones only for OBTAINED or NOT_REQUIRED, so
	 * REQUIRED ends with "npa" set. The banner is then created and attached, or, if it already
	 * exists, only the request is rebuilt.
	 */
	private void actionAdConsentStatus(boolean update) {
		if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Consent Status ="+String.valueOf(consentInformation.getConsentStatus()));
		if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN) {
			adsAccepted = false;
			personalizedAdsAccepted = false;
			if (!update)
				determineAdConsentStatus();
		}
		else {
			adsAccepted = true;
			if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED
					|| consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
				personalizedAdsAccepted = true;
			}
			else {
				personalizedAdsAccepted = false;
			}
		}
		if (adsAccepted) {
			if (adView==null) {
				createAd();
				if (adView!=null)
					rootLayout.addView(adView, relativeParams);
			}
			else {
				createAdRequest();
			}
		}
	}

	private void determineAdConsentStatus() {
		if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","determining Ad Consent Status");
		// Set tag for under age of consent. Here false means users are not under age
	    // of consent.
	    ConsentRequestParameters params = new ConsentRequestParameters
	        .Builder()
	        .setTagForUnderAgeOfConsent(false)
	        .build();
		// A status that needs no form goes straight to actionAdConsentStatus. Otherwise the form
		// is loaded when available. A failed update is only logged, so the ad flags stay as they
		// were.
		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		consentInformation.requestConsentInfoUpdate(
		        this,
		        params,
		        new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
		          @Override
		          public void onConsentInfoUpdateSuccess() {
			      			if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Consent Info was updated");
		            // The consent information state was updated.
		            // You are now ready to check if a form is available.
		          	if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED
		          			|| consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
		          		actionAdConsentStatus(true);
		          	}
		          	else if (consentInformation.isConsentFormAvailable()) {
		          		if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Consent Info was updated - loading Form");
		          		loadConsentForm(false);
		          	}
		          	else {
			      			if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","Consent Info was updated - actioning consent status");
		          		actionAdConsentStatus(true);
		          	}
		          }
		        },
		        new ConsentInformation.OnConsentInfoUpdateFailureListener() {
		          @Override
		          public void onConsentInfoUpdateFailure(FormError formError) {
		    			if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","determineAdConsentStatus - Form Error: "+formError.getMessage());
		          }
		        });
	}

	/**
	 * The form is shown when consent is REQUIRED or UNKNOWN, or when entry is true. Dismissing it
	 * with an error loads it again. Dismissing it cleanly runs actionAdConsentStatus(false), so a
	 * status that is still UNKNOWN starts determination over. A load failure shows a toast.
	 */
	public void loadConsentForm(boolean entry) {
	    if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","loadConsentForm called");
		UserMessagingPlatform.loadConsentForm(
		        this,
		        new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
		          @Override
		          public void onConsentFormLoadSuccess(ConsentForm consentForm) {
		  		      if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","loadConsentForm - Form loaded. Consent Status="+String.valueOf(consentInformation.getConsentStatus()));
		            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED
		            	|| consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN || entry
		            	) {
		  		      if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","loadConsentForm - show the form");
		              consentForm.show(aSudoku.this, new  ConsentForm.OnConsentFormDismissedListener() {
						@Override
						public void onConsentFormDismissed(@Nullable FormError formError) {
							if (formError!=null) {
								if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","loadConsentForm - Form dismissed. Show the form again. FormError="+formError.getMessage());
								loadConsentForm(false);
								}
							else {
								if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","loadConsentForm - Form dismissed. Show the form again. FormError is null");
								actionAdConsentStatus(false);
							}
						}
		              });
		            }
		          }
		        },
		        new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
		          @Override
		          public void onConsentFormLoadFailure(FormError formError) {
		    		if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure","loadConsentForm - Form Error: "+formError.getMessage());
		    		showToast(getRString(R.string.operationFailed));
		          }
		        }
		      );
	}

	/**
	 * The optional full-version offer. Its negative button falls through to the plain dismiss in
	 * onClick.
	 */
	public void showAdFreeDialog() {
		goPaid = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round)
				.setTitle(this.getRString(R.string.getFullVersion))
				.setPositiveButton(this.getRString(R.string.getNow), this)
				.setNegativeButton(this.getRString(R.string.noRate), this)
				.setCancelable(false).setMessage(this.getRString(R.string.whyGet)).create();
		if (!isFinishing())
			goPaid.show();
	}

	/**
	 * The full-version offer that cannot be skipped. Its negative button keeps ads by re-running
	 * the consent flow, and its positive button leaves the app once the store opens.
	 */
	public void showMandatoryAdFreeDialog() {
		goMandatoryPaid = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round)
				.setTitle(this.getRString(R.string.getFullVersion))
				.setPositiveButton(this.getRString(R.string.getNow), this)
				.setNegativeButton(this.getRString(R.string.stayWithAds), this)
				.setCancelable(false).setMessage(this.getRString(R.string.whyGetMandatory)).create();
		if (!isFinishing())
			goMandatoryPaid.show();
	}
	
	/**
	 * Makes an existing banner visible and loads a new ad into it, or creates the banner when none
	 * exists, but only while ads are allowed.
	 */
	private void showAd() {
		 if (okToShowAds()) {
			 if (adView!=null) {
				 adView.setVisibility(View.VISIBLE);
				 adView.loadAd(ar);
			 } else {
				 createAd();
			 }
		 }
	}
	
	/**
	 * With forceConsent false, ads are accepted without a consent form, and the banner is created
	 * and attached or the request is rebuilt. Because createAdRequest checks userIsAdult, requests
	 * for a non-adult are still tagged for child-directed treatment. With forceConsent true, the
	 * consent flow runs instead.
	 */
	public void actionAgeVerificationStatus(boolean forceConsent) {
    	if (!forceConsent) {
   			adsAccepted = true;
    		if (adView==null) {
				createAd();
				if (adView!=null)
					rootLayout.addView(adView, relativeParams);
    		}
			else 
				createAdRequest();
    	}
    	else {
        	determineAdConsentStatus();
        }

	}

}
