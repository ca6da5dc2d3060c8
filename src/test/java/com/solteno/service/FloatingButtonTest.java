/*
 * Drives the accessibility service's floating button through start commands and synthetic touch
 * events, and reads the button back from the shadow window manager. The helper show sends the
 * start command with the show extra and returns the newest window. The helper tap sends a down and
 * an up at one point. The single test then checks position restore, tap actions, dragging, sizing
 * and colour, the trim-memory hint and removal, in that order. The steps share the service, the
 * stored preferences and the windows list, so later checks rely on earlier ones: the drag leaves
 * the position that the next show must restore.
 */
package com.solteno.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.solteno.activity.ClearViewActivity;
import com.solteno.receiver.TurnOffReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.AppUtils;

/** The floating button the service shows over other apps, started and touched as on a device. */
@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Window views as of the last show call; the restore step checks its size to prove that a
	 * second show does not add a second button.
	 */
	private List<View> windows;

	/**
	 * Sends the start command carrying EXTRA_SHOW_FLOATING and returns the last added window view,
	 * or null when none is attached, which is how the final step sees the button removed.
	 */
	private View show(SmartScreenAccessibilityService service, boolean on) {
		service.onStartCommand(new Intent(app, SmartScreenAccessibilityService.class).putExtra("EXTRA_SHOW_FLOATING", on), 0, 1);
		windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
		return windows.isEmpty() ? null : windows.get(windows.size() - 1);
	}

	private static void touch(View button, int action, float x, float y, long downTime) {
		// Passing the same downTime to every event of a gesture lets the view treat them as one
		// gesture; the event time is always now and metaState is 0.
		button.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/**
	 * Down and up at (5, 5) with no idle between them, so it is a short tap; callers then idle the
	 * looper so that a pending single-tap decision can run.
	 */
	private static void tap(View button) {
		long down = SystemClock.uptimeMillis();
		touch(button, MotionEvent.ACTION_DOWN, 5, 5, down);
		touch(button, MotionEvent.ACTION_UP, 5, 5, down);
	}

	@Test
	public void showsTapsDragsResizesAndRemovesTheButton() {
		// Overlay permission, without which the service could not add its window.
		ShadowSettings.setCanDrawOverlays(true);
		// Stored position that the first show must place the button at.
		AppUtils.putInt(app, "xFloatingPos", 30);
		AppUtils.putInt(app, "yFloatingPos", 40);
		SmartScreenAccessibilityService service = Robolectric.buildService(SmartScreenAccessibilityService.class).create().get();
		// Active device admin, so that a tap is able to lock the screen.
		shadowOf((DevicePolicyManager) service.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(service, TurnOffReceiver.class));
		View button = show(service, true);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(30, params.x);
		assertEquals(40, params.y);

		// one tap locks the screen
		KeyguardManager keyguard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
		assertFalse(keyguard.isKeyguardLocked());
		tap(button);
		// Idling 400 ms lets the wait for a second tap run out, so the tap is taken as single and
		// the keyguard locks.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertTrue(keyguard.isKeyguardLocked());
		// a double tap goes home, a long press opens the recent apps
		tap(button);
		// The second tap comes 50 ms after the first, inside the double-tap wait, so the pair
		// performs HOME instead of two single taps.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		tap(button);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		long down = SystemClock.uptimeMillis();
		touch(button, MotionEvent.ACTION_DOWN, 5, 5, down);
		// Holding the button down for a second before the up makes a long press.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(button, MotionEvent.ACTION_UP, 5, 5, down);
		// Exactly HOME then RECENTS, in that order, so the first single tap recorded no global
		// action.
		assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_RECENTS),
				shadowOf(service).getGlobalActionsPerformed());
		// with the clear view chosen, one tap opens it
		AppUtils.putBoolean(app, "showClearView", true);
		// Runs the posted work so that the preference change reaches the service before the tap.
		ShadowLooper.idleMainLooper();
		tap(button);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(ClearViewActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());

		// a drag moves the button, and the next start restores it there
		down = SystemClock.uptimeMillis();
		touch(button, MotionEvent.ACTION_DOWN, 100, 100, down);
		// A move of (50, 70) from the down point: 30 + 50 = 80 and 40 + 70 = 110.
		touch(button, MotionEvent.ACTION_MOVE, 150, 170, down);
		touch(button, MotionEvent.ACTION_UP, 150, 170, down);
		assertEquals(80, params.x);
		assertEquals(110, params.y);
		button = show(service, true);
		assertEquals(1, windows.size());
		params = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(80, params.x);
		assertEquals(110, params.y);

		// the stored size (dp) and colour apply
		AppUtils.putInt(app, "floating_size_choice", 40);
		AppUtils.putInt(app, "floating_color_choice", 0xFF00FF00);
		service.onStartCommand(new Intent(app, SmartScreenAccessibilityService.class).putExtra("extraChangeFloatingSizeColor", true), 0, 1);
		// Expected side in pixels: 40 dp scaled by xdpi / 160 and rounded, so 80 px at an xdpi of
		// 320.
		int px = Math.round(40 * service.getResources().getDisplayMetrics().xdpi / 160f);
		assertEquals(px, params.width);
		assertEquals(px, params.height);
		Canvas canvas = new Canvas();
		// Laying the view out at that size before drawing gives the circle a radius of half the
		// side.
		button.layout(0, 0, px, px);
		button.draw(canvas);
		ShadowCanvas.CirclePaintHistoryEvent circle = ((ShadowCanvas) Shadow.extract(canvas)).getDrawnCircle(0);
		assertEquals(px / 2f, circle.radius, 0.5f);
		assertEquals(0xFF00FF00, circle.paint.getColor());

		// with only the button on, a trim-memory hint keeps it and the settings still reach it
		AppUtils.putBoolean(app, "showFloatingButton", true);
		// A trim-memory hint while only the button is on must leave its one window in place.
		service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
		assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews().size());
		AppUtils.putBoolean(app, "showClearView", false);
		ShadowLooper.idleMainLooper();
		tap(button);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		// With showClearView turned back off, the tap starts no activity.
		assertNull(shadowOf(service).getNextStartedActivity());

		assertNull(show(service, false));
	}
}
