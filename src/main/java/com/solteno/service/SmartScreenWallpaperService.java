package com.solteno.service;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper that keeps the app at work on MIUI. It draws one plain colour; each start
 * command, extras and all, goes on to SmartScreenAccessibilityService, which does the work.
 */
public class SmartScreenWallpaperService extends WallpaperService {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent command = new Intent(this, SmartScreenAccessibilityService.class);
		command.putExtras(intent);
		startService(command);
		// The accessibility service holds the state and restarts itself (START_STICKY), so this
		// relay has nothing to redo after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public Engine onCreateEngine() {
		return new ColorEngine();
	}

	private class ColorEngine extends Engine {

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) draw(getSurfaceHolder());
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			draw(holder);
		}

		private void draw(SurfaceHolder holder) {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				canvas.drawColor(Color.BLACK);
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
