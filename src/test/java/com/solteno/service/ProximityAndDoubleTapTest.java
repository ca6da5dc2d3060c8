/*
 * Exercises the service's proximity-sensor and double-tap locking with fake proximity and
 * accelerometer readings, accessibility events and overlay touches. After each input it advances
 * the main looper by set amounts and checks the keyguard and the wake lock. setUp adds a proximity
 * sensor, marks the screen as on, and stores turn-off after 1000 ms and turn-on after 500 ms. Each
 * test changes preferences before or after startService as its case needs. Timing checks usually
 * idle just short of a delay and then far enough to reach it, so they show both sides of the
 * threshold.
 */
package com.solteno.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.solteno.activity.ClearViewActivity;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.smartscreenonoff.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The service's proximity and double-tap jobs, driven by sensor, accessibility and touch events. */
@RunWith(RobolectricTestRunner.class)
public class ProximityAndDoubleTapTest {

	/**
	 * Package that the click and usage-stats cases treat as the home screen app.
	 */
	private static final String LAUNCHER = "com.android.launcher3";
	private Application app;
	private Sensor proximity;
	private SmartScreenAccessibilityService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// One shared sensor instance; every reading is sent for this same sensor so that it
		// reaches the listener the service registered for it.
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		sensors().addSensor(proximity);
		screenOn(true);
		// Timeouts are stored as strings, and commit writes them synchronously before the service
		// reads them.
		prefs().putBoolean("proximitySensorEnable", true).putBoolean("turnOff", true)
				.putBoolean("turnOn", true).putBoolean("optimizationCover", true)
				.putString("timeOutOff", "1000").putString("timeOutOn", "500").commit();
	}

	/**
	 * Each call returns a new editor on the default preferences, so callers must commit.
	 */
	private android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	private org.robolectric.shadows.ShadowSensorManager sensors() {
		return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	}

	private DevicePolicyManager policy() {
		return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	private void screenOn(boolean on) {
		// Sets what PowerManager reports as interactive; the wake-on-uncover cases need it false.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	/** Starts the service as the system does, with the device admin active. */
	private void startService() {
		// Active admin so that the service can lock; the clear-view test removes it to reach the
		// main-screen case.
		shadowOf(policy()).setActiveAdmin(new ComponentName(app, TurnOffReceiver.class));
		service = Robolectric.buildService(SmartScreenAccessibilityService.class).create().get();
		// Called directly, as the system would call it after binding the accessibility service.
		service.onServiceConnected();
		sense(5); // the first reading after registration is dropped
	}

	private void sense(float distance) {
		// A distance of 0 stands for covered and 5 for uncovered throughout these tests.
		sensors().sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {distance}).build(), proximity);
	}

	private static void idle(long ms) {
		// Advances the main looper clock by ms and runs the delayed posts that fall due.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private boolean locked() {
		return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	private void unlock() {
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
	}

	private boolean wakeLockHeld() {
		// Reads the most recently created wake lock, so it reflects the service's latest attempt
		// to wake the screen.
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	/**
	 * Builds an accessibility event with the given type, package, class and event time; the time
	 * is what the double-tap window is measured on.
	 */
	private void event(int type, String packageName, String className, long time) {
		AccessibilityEvent event = AccessibilityEvent.obtain(type);
		event.setPackageName(packageName);
		event.setClassName(className);
		event.setEventTime(time);
		service.onAccessibilityEvent(event);
	}

	@Test
	public void coverLocksAfterTimeOutOffAndUncoverWakesAfterTimeOutOn() {
		startService();
		sense(0);
		// 900 ms is short of timeOutOff (1000), so the pending lock is still waiting when the
		// uncover cancels it.
		idle(900);
		sense(5); // uncovered before timeOutOff: cancelled
		idle(2000);
		assertFalse(locked());
		sense(0);
		// Covered again for the full 1000 ms, so the screen locks.
		idle(1000);
		assertTrue(locked());

		screenOn(false);
		sense(5);
		// 400 ms is short of timeOutOn (500), so no wake yet; 100 ms more reaches it.
		idle(400);
		assertFalse(wakeLockHeld());
		idle(100);
		assertTrue(wakeLockHeld());
	}

	@Test
	public void duringACallTheFixedDelaysApply() {
		// Long user timeouts of 5000 ms, so a call's shorter fixed delays are visible.
		prefs().putString("timeOutOff", "5000").putString("timeOutOn", "5000").commit();
		startService();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		sense(0);
		// Locked after 1000 ms although timeOutOff is 5000.
		idle(1000);
		assertTrue(locked());
		screenOn(false);
		sense(5);
		// Awake after 300 ms although timeOutOn is 5000.
		idle(300);
		assertTrue(wakeLockHeld());

		// While ringing, covering does not turn the screen off.
		unlock();
		screenOn(true);
		// While ringing, a cover held for 2000 ms leaves the screen unlocked.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		sense(0);
		idle(2000);
		assertFalse(locked());
	}

	@Test
	public void noneCoverWakesOnCoverAndPocketLocksUpsideDownAndNeverWakes() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors().addSensor(accelerometer);
		// Switches from cover mode to none-cover mode, where covering wakes the screen.
		prefs().putBoolean("optimizationCover", false).putBoolean("optimizationNoneCover", true).commit();
		startService();
		screenOn(false);
		sense(0);
		idle(500);
		// In this mode, covering with the screen off wakes it within 500 ms.
		assertTrue(wakeLockHeld());
		sense(5);

		// Pocket: the phone turned upside down with the screen on locks at once.
		screenOn(true);
		prefs().putBoolean("optimizationPocket", true).commit();
		// Gravity along negative y means the phone is upside down.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, -9.8f, 0}).build(), accelerometer);
		assertTrue(locked());
		assertFalse(wakeLockHeld()); // released before locking
		screenOn(false);
		sense(0);
		idle(1000);
		// In pocket mode, covering with the screen off does not wake it.
		assertFalse(wakeLockHeld());

		// after the sensors are turned off and on again, upside down still locks
		unlock();
		screenOn(true);
		// Sensors off and on again must register the accelerometer listener anew, or the next
		// reading would not lock.
		service.onStartCommand(new Intent(app, SmartScreenAccessibilityService.class).putExtra("extraProximitySensor", false), 0, 1);
		service.onStartCommand(new Intent(app, SmartScreenAccessibilityService.class).putExtra("extraProximitySensor", true), 0, 1);
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, -9.8f, 0}).build(), accelerometer);
		assertTrue(locked());
	}

	@Test
	public void aDestroyedServiceLetsGoOfItsSensorAndOverlayAndAsksForARestart() {
		ShadowSettings.setCanDrawOverlays(true);
		// Double tap on, so the service adds its overlay window.
		prefs().putBoolean("doubleTapTurnOff", true).commit();
		startService();
		ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		assertTrue(sensors().hasListener(service));
		assertEquals(1, windows.getViews().size());
		service.onDestroy();
		assertFalse(sensors().hasListener(service));
		assertTrue(windows.getViews().isEmpty());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast sent is the restart request.
		assertEquals("android.intent.action.ACTION_RESTART_SERVICE_PRO", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void clearViewExceptListLandscapeAndMissingAdmin() {
		// Except list with one entry, and disable-in-landscape on.
		prefs().putBoolean("exceptList", true).putInt("exceptListCount", 1)
				.putString("exceptListSelected0", "com.example.game")
				.putBoolean("disableInLandscape", true).commit();
		// Marks the service as an enabled accessibility service in secure settings before it
		// starts.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				app.getPackageName() + "/" + SmartScreenAccessibilityService.class.getName());
		startService();
		// The foreground app is on the except list, so a full cover leaves the screen unlocked.
		event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.game", "Game", 1);
		sense(0);
		idle(1000);
		assertFalse(locked());

		sense(5);
		event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.notes", "Notes", 2);
		// This app is not excepted, but landscape with disableInLandscape still prevents the lock.
		RuntimeEnvironment.setQualifiers("+land");
		sense(0);
		idle(1000);
		assertFalse(locked());

		sense(5);
		RuntimeEnvironment.setQualifiers("+port");
		// Back in portrait with clear view chosen, covering opens ClearViewActivity instead of
		// locking.
		prefs().putBoolean("showClearView", true).commit();
		sense(0);
		idle(1000);
		assertFalse(locked());
		assertEquals(ClearViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		sense(5);
		prefs().putBoolean("showClearView", false).commit();
		// With the admin removed, covering cannot lock and opens MainActivity with hideLayoutIntro
		// set instead.
		policy().removeActiveAdmin(new ComponentName(app, TurnOffReceiver.class));
		sense(0);
		idle(1000);
		assertFalse(locked());
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("hideLayoutIntro", false));
	}

	@Test
	public void twoLauncherClicksWithin230msLockAndAnEditTextClickCancels() {
		ShadowSettings.setCanDrawOverlays(true);
		prefs().putBoolean("doubleTapTurnOff", true).commit();
		startService();
		long t = SystemClock.uptimeMillis();
		event(AccessibilityEvent.TYPE_VIEW_CLICKED, LAUNCHER, "android.widget.TextView", t);
		// An EditText click 200 ms later, inside the window, cancels instead of locking.
		event(AccessibilityEvent.TYPE_VIEW_CLICKED, LAUNCHER, "android.widget.EditText", t + 200);
		idle(100);
		assertFalse(locked());
		event(AccessibilityEvent.TYPE_VIEW_CLICKED, LAUNCHER, "android.widget.TextView", t + 1000);
		// Clicks 300 ms apart are over 230 ms, so no lock.
		event(AccessibilityEvent.TYPE_VIEW_CLICKED, LAUNCHER, "android.widget.TextView", t + 1300);
		idle(100);
		assertFalse(locked());
		// 200 ms after the previous click is inside 230 ms, so the screen locks.
		event(AccessibilityEvent.TYPE_VIEW_CLICKED, LAUNCHER, "android.widget.TextView", t + 1500);
		idle(100);
		assertTrue(locked());
	}

	@Test
	public void overlayDoubleTouchOverTheLauncherLocks() {
		ShadowSettings.setCanDrawOverlays(true);
		// Usage access is allowed and the launcher has the latest use, so usage stats report the
		// launcher in front.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		long now = System.currentTimeMillis();
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
				ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(LAUNCHER)
						.setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setLastTimeUsed(now).build());
		startService();
		// As DoubleTapSettingsFragment does when the switch turns on.
		prefs().putBoolean("doubleTapTurnOff", true).commit();
		// The start command that adds the double-tap overlay.
		service.onStartCommand(new Intent(app, SmartScreenAccessibilityService.class).putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", true), 0, 1);
		ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		View overlay = windows.getViews().get(0);
		long t = SystemClock.uptimeMillis();
		// Two ACTION_OUTSIDE touches 150 ms apart make a double touch over the launcher.
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		idle(100);
		assertTrue(locked());
	}
}
