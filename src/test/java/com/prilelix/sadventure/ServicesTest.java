package com.prilelix.sadventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The publisher's server (update check, the internal ad's URLs), help, sound and persistence.
 */
public class ServicesTest extends Host {
	/**
	 * serve binds exactly this host and port, and every URL in the served file and in the
	 * assertions is built from it, so stored URLs can be compared as plain strings.
	 */
	private static final String SERVER = "http://127.0.0.1:8087/";
	/**
	 * Holds the most recent server. It stays null in tests that never call serve, and a second
	 * serve call replaces it.
	 */
	private HttpServer server;

	/** The publisher's server on the address of the serverURL setting, answering one version. */
	private void serve(int version) throws Exception {
		// Java properties format, one key=value per line. Only the version differs between calls,
		// so a test can vary the update check alone; serve(11) makes the first line version=11.
		String properties = "version=" + version + "\npublisher=" + SERVER + "games.html\nadUrl=" + SERVER
				+ "ad.html\ntargetUrl=" + SERVER + "target.html\ndownloadUrl=" + SERVER + "download.html\n";
		// Backlog 0 lets the JDK pick its default. Binding fails while an earlier server still
		// holds port 8087, which is why tests stop one server before serving again.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8087), 0);
		server.createContext("/SudokuAdventure.properties", exchange -> {
			// The content length is the byte count of the UTF-8 text; every character here is
			// ASCII, so it equals the string length.
			byte[] body = properties.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			// Closing the response body completes the exchange; until then the client keeps
			// waiting for more data.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// server is null when the test never served, and tests without a server rely on this
		// guard.
		if (server != null) server.stop(0);
	}

	private boolean updateShowing() {
		return alertShowing(app.getString(R.string.update));
	}

	@Test
	public void onlyANewerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
		serve(10);
		start();
		// adUrl being set proves the properties were fetched, so the missing dialog below is a
		// real result for version 10 and not a fetch still in flight; the run that follows leaves
		// time for a dialog to appear.
		waitFor(() -> app.storage.adUrl != null, 10000);
		run(200);
		assertFalse(updateShowing());
		leave();
		// Frees port 8087 for the second server.
		server.stop(0);

		// One above the earlier answer: this is the case in which the update dialog must appear.
		serve(11);
		start();
		waitFor(this::updateShowing, 10000);
		click(latestAlert(app.getString(R.string.update)), DialogInterface.BUTTON_POSITIVE);
		// no Play services on this device: the update page
		assertEquals(app.getString(R.string.updateURL), nextIntent(app).getDataString());
	}

	@Test
	public void theInternalAdShowsTheLoadedPageGetItOpensTheLoadedTargetAndTheUrlsPersist() throws Exception {
		// Registering the Play services package lets the availability check find it, so
		// playServicesAvailable is true in this launch.
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
		serve(10);
		startAtTitle();
		assertTrue(app.storage.playServicesAvailable);
		// The WebView and the target URL both have to exist before the loaded page can be
		// inspected.
		waitFor(() -> app.storage.targetUrl != null && app.webview != null, 10000);
		assertEquals(SERVER + "games.html", app.storage.publisher);
		assertEquals(SERVER + "ad.html", shadowOf(app.webview).getLastLoadedUrl());
		// the device's browser engine finishes loading the page
		shadowOf(app.webview).getWebViewClient().onPageFinished(app.webview, SERVER + "ad.html");

		// leaving a story page goes through an ad: no interstitial without an age answer
		tap(app.gc.Button_Story);
		key(KeyEvent.KEYCODE_BACK);
		waitFor(() -> alertShowing(app.getString(R.string.advertisement)), 5000);
		click(latestAlert(app.getString(R.string.advertisement)), DialogInterface.BUTTON_POSITIVE);
		// Getting the ad opens the target URL from the served file, not the default one.
		assertEquals(SERVER + "target.html", nextIntent(app).getDataString());
		assertEquals(GameConstants.IN_INTRO, GameConstants.gameStatus);
		leave();
		server.stop(0);

		// This new launch has no server running, so the two URLs can only come from storage
		// written during the first launch.
		build();
		assertEquals(SERVER + "target.html", app.storage.targetUrl);
		assertEquals(SERVER + "download.html", app.storage.downloadUrl);
	}

	@Test
	public void withoutTheServerTheDefaultsStayAndNoThanksGoesOn() {
		startAtTitle();
		// reloadAdUrls turning false marks the end of the failed fetch, so the null targetUrl
		// below means nothing was loaded, not that loading is still going on.
		waitFor(() -> !app.reloadAdUrls, 5000);
		assertNull(app.storage.targetUrl);
		tap(app.gc.Button_Story);
		key(KeyEvent.KEYCODE_BACK);
		waitFor(() -> alertShowing(app.getString(R.string.advertisement)), 5000);
		// The negative answer returns to the intro and sends no intent at all.
		click(latestAlert(app.getString(R.string.advertisement)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(GameConstants.IN_INTRO, GameConstants.gameStatus);
		assertNull(nextIntent(app));

		tap(app.gc.Button_Story);
		key(KeyEvent.KEYCODE_BACK);
		waitFor(() -> alertShowing(app.getString(R.string.advertisement)), 5000);
		click(latestAlert(app.getString(R.string.advertisement)), DialogInterface.BUTTON_POSITIVE);
		// With nothing fetched, the built-in default target URL is opened.
		assertEquals(app.getString(R.string.defaultTargetURL), nextIntent(app).getDataString());
	}

	@Test
	public void helpOpensTheHelpPageAndSoundTogglesTheWelcomeTrack() throws Exception {
		startAtTitle();
		tap(app.gc.Button_Help);
		assertEquals(app.getString(R.string.helpWeb), nextIntent(app).getDataString());

		waitFor(this::welcomePlaying, 5000);
		// Sound starts on, so this tap turns it off, and the game stays at the intro.
		tap(app.gc.Button_Sound);
		assertFalse(GameConstants.playSound);
		assertEquals(GameConstants.IN_INTRO, GameConstants.gameStatus);
		run(200);
		assertFalse(welcomePlaying());
		tap(app.gc.Button_Sound);
		assertTrue(GameConstants.playSound);
		waitFor(this::welcomePlaying, 5000);
	}

	/**
	 * Reads the private currentPlayer field declared in the framework's Sound class from the
	 * welcome sound. Playing means a player exists and reports isPlaying.
	 */
	private boolean welcomePlaying() {
		try {
			java.lang.reflect.Field player = com.prilelix.framework.Sound.class.getDeclaredField("currentPlayer");
			player.setAccessible(true);
			android.media.MediaPlayer mediaPlayer = (android.media.MediaPlayer) player.get(app.gc.welcomeSound);
			return mediaPlayer != null && mediaPlayer.isPlaying();
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field fails the test instead of reading as silence.
			throw new AssertionError(e);
		}
	}

	@Test
	public void pausingStoresProgressSoundAndGamesANewLaunchAndARecreatedActivityRestoreThem() throws Exception {
		startAtTitle();
		// Turns sound off, so the stored playSound can later be checked as false.
		tap(app.gc.Button_Sound);
		resumeFreeplay(app.level.getLevel(0));
		tap(cell(0, 1));
		key(KeyEvent.KEYCODE_6);
		// The playfield's text form is the snapshot that is compared after recreation, in storage
		// and after the relaunch.
		String game = app.gameView.playfield.toString();

		// a recreated activity (a rotation) goes on with the running game
		controller.recreate();
		app = controller.get();
		// The recreated activity needs a new surface. The game, with its entered 6, must survive
		// the recreation.
		giveSurface(true, true);
		assertEquals(GameConstants.IN_GAME, GameConstants.gameStatus);
		assertEquals(game, app.gameView.playfield.toString());

		leave();
		assertFalse(preferences().getBoolean("playSound", true));
		assertEquals(game, preferences().getString("lastFreeplayLevel", ""));
		// After these steps the separate preferences file must hold exactly the text 0.
		assertEquals("0", new String(Files.readAllBytes(
				RuntimeEnvironment.getApplication().getFileStreamPath(GameConstants.PREFERENCES_FILE).toPath())));

		// Overwrites the in-memory values so the next launch has to read them back from storage.
		// currentStoryLevel 7 is written straight to preferences to check that it is loaded too.
		GameConstants.playSound = true;
		GameConstants.lastFreeplayLevel = "XX";
		preferences().edit().putInt("currentStoryLevel", 7).commit();
		startAtTitle();
		assertFalse(GameConstants.playSound);
		assertEquals(7, app.currentStoryLevel);
		tap(app.gc.Button_Freeplay);
		assertEquals(game, app.gameView.playfield.toString());
	}
}
