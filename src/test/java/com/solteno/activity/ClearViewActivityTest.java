/*
 * Robolectric tests for ClearViewActivity and TurnOffScreenActivity. They set system settings,
 * screen interactivity and the device admin through shadows, then drive the activities through
 * their lifecycle. The checks cover window attributes, restored settings, finishing, and the
 * intent or lock that results.
 */
package com.solteno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.solteno.receiver.TurnOffReceiver;
import com.solteno.smartscreenonoff.MainActivity;
import com.solteno.smartscreenonoff.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The clear view the service opens instead of locking, and the shortcut's TurnOffScreenActivity. */
@RunWith(RobolectricTestRunner.class)
public class ClearViewActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets what PowerManager reports as interactive, which the screen-off part of the swipe test
	 * switches to false.
	 */
	private void screenOn(boolean on) {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	/**
	 * Sends a down at x 0 and, 100 ms later, an up at x equal to distance on the same y, with no
	 * moves in between.
	 */
	private static void swipe(View view, float distance) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, distance, 100, 0));
	}

	@Test
	public void dimsShortensTheTimeoutAndRestoresBothOnPause() throws Exception {
		ContentResolver resolver = app.getContentResolver();
		// Manual brightness mode with known values, so the activity's writes can be told apart
		// from the originals it must restore.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
		Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		ActivityController<ClearViewActivity> controller = Robolectric.buildActivity(ClearViewActivity.class).setup();
		ClearViewActivity activity = controller.get();
		// While the activity is resumed, the test expects window brightness 0.1, full dim, system
		// brightness 10 and a 3000 ms timeout.
		assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0);
		assertEquals(1.0f, activity.getWindow().getAttributes().dimAmount, 0);
		assertEquals(10, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(3000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
		// Pausing must put back the 200 and 60000 set before setup.
		controller.pause();
		assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(60000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void aSwipeOverHalfTheWidthOrTheScreenGoingOffCloses() {
		screenOn(true);
		ClearViewActivity activity = Robolectric.buildActivity(ClearViewActivity.class).setup().get();
		View clock = activity.findViewById(R.id.clockView);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		// Half the screen width is the threshold, so 10 px short must not finish and 10 px past
		// must.
		swipe(clock, width / 2 - 10);
		assertFalse(activity.isFinishing());
		swipe(clock, width / 2 + 10);
		assertTrue(activity.isFinishing());

		activity = Robolectric.buildActivity(ClearViewActivity.class).setup().get();
		// With the screen on, five seconds of looper time pass without finishing. After the screen
		// goes off, 500 ms must be enough for the activity to finish.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertFalse(activity.isFinishing());
		screenOn(false);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void turnOffScreenActivityLocksWithTheAdminElseOpensMainActivity() {
		// No admin is active yet, so the shortcut must open MainActivity with the intro hidden and
		// then finish.
		TurnOffScreenActivity shortcut = Robolectric.buildActivity(TurnOffScreenActivity.class).setup().get();
		Intent main = shadowOf(shortcut).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("hideLayoutIntro", false));
		assertTrue(shortcut.isFinishing());

		// Once the admin is active, the lock from lockNow is read back through KeyguardManager.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, TurnOffReceiver.class));
		shortcut = Robolectric.buildActivity(TurnOffScreenActivity.class).setup().get();
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		assertTrue(shortcut.isFinishing());
	}
}
