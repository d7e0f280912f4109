package com.prilelix.sadventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the game under Robolectric, shared by Launch and the tests: media
 * info for MediaPlayer, a 480x800 bitmap surface for GameView with the surfaceCreated and
 * surfaceChanged calls a device makes, and idling the main looper while the game's threads run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Host {
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	protected ActivityController<aSudoku> controller;
	protected aSudoku app;

	/** A SurfaceView whose holder draws into a screen-sized bitmap. */
	@Implements(SurfaceView.class)
	public static class BitmapSurface extends ShadowSurfaceView {
		private final BitmapHolder holder = new BitmapHolder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	static class BitmapHolder implements SurfaceHolder {
		final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		final List<Callback> callbacks = new ArrayList<>();

		@Override public void addCallback(Callback callback) { if (!callbacks.contains(callback)) callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) {}
		@Override public void setFixedSize(int width, int height) {}
		@Override public void setSizeFromLayout() {}
		@Override public void setFormat(int format) {}
		@Override public void setKeepScreenOn(boolean screenOn) {}
		private long nextFrame;

		@Override public Canvas lockCanvas() { return lockCanvas(null); }

		/** Paced like a 60 Hz display: a frame is handed out 16 ms after the last one was posted. */
		@Override public Canvas lockCanvas(Rect dirty) {
			long wait = nextFrame - System.currentTimeMillis();
			try {
				if (wait > 0) Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return new Canvas(screen);
		}

		@Override public void unlockCanvasAndPost(Canvas canvas) { nextFrame = System.currentTimeMillis() + 16; }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
		@Override public Surface getSurface() { return null; }
	}

	/** Starts the launcher activity as a device does, without a surface yet. */
	protected aSudoku build() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(aSudoku.class).setup();
		app = controller.get();
		return app;
	}

	/** Starts the launcher activity and hands it a surface. */
	protected aSudoku start() {
		build();
		giveSurface(true, true);
		return app;
	}

	/** The device's calls when the surface exists and when its size is known. */
	protected void giveSurface(boolean created, boolean changed) {
		BitmapHolder holder = holder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
			if (created) callback.surfaceCreated(holder);
			if (changed) callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
		idle();
	}

	/** The activity's own preferences, where it stores its state. */
	protected static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("aSudoku", Context.MODE_PRIVATE);
	}

	/** Stops the running activity, as leaving the app does. */
	protected void leave() {
		controller.pause().stop().destroy();
		idle();
		controller = null;
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The dialog of that class that was shown last. */
	protected static <T extends Dialog> T shown(Class<T> type) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
		}
		throw new AssertionError("no " + type.getSimpleName() + " showing");
	}

	/** The alert dialog with that title that was shown last, or null. */
	protected static AlertDialog alert(String title) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i) instanceof AlertDialog
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialogs.get(i)).getTitle()))) {
				return (AlertDialog) dialogs.get(i);
			}
		}
		return null;
	}

	protected static boolean alertShowing(String title) {
		AlertDialog dialog = alert(title);
		return dialog != null && dialog.isShowing();
	}

	protected static AlertDialog latestAlert(String title) {
		AlertDialog dialog = alert(title);
		assertTrue(title + " not showing", dialog != null && dialog.isShowing());
		return dialog;
	}

	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static Intent nextIntent(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The age dialog, answered as a kid or as an adult. */
	protected void answerAge(boolean adult) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.button_kid) != null) {
				dialog.findViewById(adult ? R.id.button_adult : R.id.button_kid).performClick();
			}
		}
		waitFor(() -> app.adView != null, 5000);
	}

	/** The rectangle of cell (x, y) on the board. */
	protected Rect cell(int x, int y) {
		int left = app.gc.fieldXOffset + x * app.gc.oneFieldWidth;
		int top = app.gc.fieldYOffset + y * app.gc.oneFieldHeight;
		return new Rect(left, top, left + app.gc.oneFieldWidth, top + app.gc.oneFieldHeight);
	}

	/** Stores a level as the free-play game to resume and resumes it from the title screen. */
	protected void resumeFreeplay(String level) {
		GameConstants.lastFreeplayLevel = level;
		GameConstants.lastFreeplayExcludes = "+".repeat(81);
		tap(app.gc.Button_Freeplay);
		assertEquals(GameConstants.IN_GAME, GameConstants.gameStatus);
	}

	/** Enters the board's solution by touch and keys, as a player does. */
	protected void solveByHand() {
		playfield solver = new playfield(null, app.level);
		solver.fromString(app.gameView.playfield.toString());
		solver.iterationCounter = 0;
		solver.showOneSolution(0, false);
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				if (!app.gameView.playfield.field[x][y].isSet()) {
					tap(cell(x, y));
					key(KeyEvent.KEYCODE_1 + solver.field[x][y].getContent());
				}
			}
		}
	}

	/** Lets the game's threads run for a while. */
	protected static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	protected BitmapHolder holder() {
		return (BitmapHolder) app.gameView.getHolder();
	}

	/** Starts the game and waits through the splash until the title screen is drawn. */
	protected aSudoku startAtTitle() {
		start();
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_INTRO && app.gc.imagesCreated, 15000);
		// the game thread goes on switching to the intro (background, dialogs, banner) a little longer
		run(300);
		return app;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after timeoutMs. */
	protected static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		app.gameView.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** A tap at the centre of a rectangle: down, then up. */
	protected void tap(Rect rect) {
		touch(MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY());
		touch(MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY());
	}

	protected boolean key(int keyCode) {
		boolean handled = app.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
		return handled;
	}

	@After
	public void stopGame() {
		if (controller != null) leave();
	}
}
