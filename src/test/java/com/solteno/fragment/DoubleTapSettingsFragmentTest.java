/*
 * Checks the double-tap switch on the main screen: turning it on needs both the overlay permission
 * and usage access, and only once both are granted is the service told to start the feature.
 * launchMain() brings the main screen up through the splash, optionally with a proximity sensor,
 * and clears the service starts made on the way. setUsageAccess() flips usage access through the
 * app-ops shadow. sentToService() drains recorded service starts looking for one extra, and
 * overlayRequest() drains activity-for-result starts looking for the overlay screen; each drain
 * empties its queue, so later calls see only newer starts.
 */
package com.solteno.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;

import com.solteno.intro.SplashActivity;
import com.solteno.smartscreenonoff.MainActivity;
import com.solteno.smartscreenonoff.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

import unnamed.AppUtils;

/** The double-tap card of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DoubleTapSettingsFragmentTest {

	/** The main screen as the launcher reaches it (past the intro) on a phone with a proximity sensor. */
	public static ActivityController<MainActivity> launchMain(boolean withSensor) {
		Application app = RuntimeEnvironment.getApplication();
		if (withSensor) {
			shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
			// A proximity sensor needs both the package-manager feature and a sensor registered
			// with the SensorManager; both are faked before the activities are built so they see
			// them on creation.
			shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		}
		// Skips the intro so the cards are shown.
		AppUtils.putBoolean(app, "showedUninstallGuide", true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Lets the splash's delayed start run so its intent is recorded.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		// Built from the intent the splash recorded, so any extras it set reach the main screen.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		// Drops service starts made during launch, so a test sees only the starts its own clicks
		// cause.
		shadowOf(app).clearStartedServices();
		return main;
	}

	static void setUsageAccess(boolean granted) {
		Application app = RuntimeEnvironment.getApplication();
		// Granted maps to MODE_ALLOWED and not granted to MODE_DEFAULT, so the denied case is the
		// default mode rather than an explicit refusal.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
	}

	/** The extra's value in the last start command holding it, since the last call. */
	public static Boolean sentToService(String extra) {
		// Stays null if no drained start carried the extra; a later start overwrites an earlier
		// one, so the last value wins.
		Boolean value = null;
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (intent.hasExtra(extra)) {
				// The false default is never used, because hasExtra guards the read.
				value = intent.getBooleanExtra(extra, false);
			}
		}
		return value;
	}

	/** The overlay-permission screen, if one was opened for a result. */
	private static ShadowActivity.IntentForResult overlayRequest(Activity main) {
		ShadowActivity.IntentForResult overlay = null;
		// Other result starts are drained and dropped; only the last overlay request is kept, or
		// null if none was made.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
			if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.intent.getAction())) {
				overlay = started;
			}
		}
		return overlay;
	}

	private static SwitchPreference doubleTapSwitch(Activity main) {
		// Reaches the switch through the card fragment's container id and the preference key.
		return (SwitchPreference) ((DoubleTapSettingsFragment) ((MainActivity) main).getSupportFragmentManager()
				.findFragmentById(R.id.fragmentDoubleTapSettings)).findPreference("doubleTapTurnOff");
	}

	@Test
	public void doubleTapAsksForBothPermissionsThenStartsInTheService() {
		MainActivity main = launchMain(true).get();
		setUsageAccess(false);
		Dialog before = ShadowDialog.getLatestDialog();
		SwitchPreference doubleTap = doubleTapSwitch(main);

		doubleTap.performClick();
		ShadowActivity.IntentForResult overlay = overlayRequest(main);
		// Requests started from a fragment carry the fragment's index in the high bits, so only
		// the low 16 bits are the fragment's own request code.
		assertEquals(2, overlay.requestCode & 0xffff);
		AlertDialog usage = (AlertDialog) ShadowDialog.getLatestDialog();
		// Differing from the dialog shown before the click proves this usage dialog was opened by
		// the click.
		assertNotSame(before, usage);
		assertTrue(usage.isShowing());
		// Nothing reaches the service while either permission is missing.
		assertNull(sentToService("EXTRA_DOUBLE_TAP_TURN_OFF"));

		// both granted, back from the overlay screen
		setUsageAccess(true);
		ShadowSettings.setCanDrawOverlays(true);
		// Delivering the overlay result back to the activity makes the fragment check both
		// permissions again and start the feature.
		shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_OK, null);
		assertEquals(true, sentToService("EXTRA_DOUBLE_TAP_TURN_OFF"));

		doubleTap.performClick();
		// A second click turns the feature off, sends false and stores false.
		assertEquals(false, sentToService("EXTRA_DOUBLE_TAP_TURN_OFF"));
		assertFalse(AppUtils.getBoolean(main, "doubleTapTurnOff"));
	}

	/** Cancel in the usage dialog unchecks; on resume the switch is on only with both permissions and the stored value. */
	@Test
	public void switchFollowsThePermissions() {
		ActivityController<MainActivity> controller = launchMain(true);
		MainActivity main = controller.get();
		ShadowSettings.setCanDrawOverlays(true);
		setUsageAccess(false);
		SwitchPreference doubleTap = doubleTapSwitch(main);
		doubleTap.performClick();
		// With the overlay permission already allowed, no overlay screen is requested; only the
		// usage dialog appears.
		assertNull(overlayRequest(main));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the dismissal and its callbacks run before the switch is read.
		ShadowLooper.idleMainLooper();
		assertFalse(doubleTap.isChecked());
		assertFalse(AppUtils.getBoolean(main, "doubleTapTurnOff"));

		AppUtils.putBoolean(main, "doubleTapTurnOff", true);
		controller.pause().resume();
		// On resume the switch is derived again, and the stored true is not enough while usage
		// access is still missing.
		assertFalse(doubleTap.isChecked());

		AppUtils.putBoolean(main, "doubleTapTurnOff", true);
		setUsageAccess(true);
		// Clears earlier starts so the only start read is the one the resumed fragment sends.
		shadowOf(main.getApplication()).clearStartedServices();
		controller.pause().resume();
		// With both permissions and the stored value, resume checks the switch and sends true.
		assertTrue(doubleTap.isChecked());
		assertEquals(true, sentToService("EXTRA_DOUBLE_TAP_TURN_OFF"));
	}
}
