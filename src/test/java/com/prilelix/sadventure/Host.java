package com.prilelix.sadventure;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
		@Override public Canvas lockCanvas() { return new Canvas(screen); }
		@Override public Canvas lockCanvas(Rect dirty) { return new Canvas(screen); }
		@Override public void unlockCanvasAndPost(Canvas canvas) {}
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
		@Override public Surface getSurface() { return null; }
	}

	/** Starts the launcher activity as a device does and hands it a surface. */
	protected aSudoku start() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(aSudoku.class).setup();
		app = controller.get();
		giveSurface();
		return app;
	}

	protected void giveSurface() {
		BitmapHolder holder = holder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
		idle();
	}

	protected BitmapHolder holder() {
		return (BitmapHolder) app.gameView.getHolder();
	}

	/** Starts the game and waits through the splash until the title screen is drawn. */
	protected aSudoku startAtTitle() {
		start();
		waitFor(() -> GameConstants.gameStatus == GameConstants.IN_INTRO && app.gc.imagesCreated, 15000);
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
				Thread.sleep(20);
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
		if (controller != null) {
			controller.pause().stop().destroy();
			idle();
		}
	}
}
