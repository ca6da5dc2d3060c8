/*
 * Drives the wallpaper path's main screen, reached from the splash screen. The manufacturer set in
 * @Before selects that path, and a shadowed WallpaperManager reports whether this app's wallpaper
 * is set. Tests start through launch, which waits out the splash and builds the screen it opens,
 * and then press the enable switch and dialog buttons. lastStopEverything drains the
 * started-service queue, so each call sees only the starts since the previous one. The wallpaper
 * flag is static and is reset before each test.
 */
package com.solteno.smartscreenonoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.solteno.intro.SplashActivity;
import com.solteno.service.SmartScreenWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import unnamed.AppUtils;

/** The MIUI main screen: the switch and the live wallpaper that keeps the work alive. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityMiUiTest.LiveWallpaper.class)
public class MainActivityMiUiTest {

	/**
	 * The wallpaper the system has set. Robolectric's own ShadowWallpaperManager names a class
	 * SDK 35 lacks (android.app.wallpaper.WallpaperDescription), so WallpaperManager would not load.
	 */
	@Implements(WallpaperManager.class)
	public static class LiveWallpaper {
		static boolean ours;

		@Implementation
		protected WallpaperInfo getWallpaperInfo() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			// Null means no wallpaper is set; otherwise it is this package's wallpaper service,
			// resolved with its metadata.
			return !ours ? null : new WallpaperInfo(app, app.getPackageManager().resolveService(new Intent(WallpaperService.SERVICE_INTERFACE)
					.setClassName(app, SmartScreenWallpaperService.class.getName()), PackageManager.GET_META_DATA));
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void xiaomi() {
		ShadowBuild.setManufacturer("Xiaomi");
		LiveWallpaper.ours = false;
	}

	private MainActivityMiUi launch() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Six seconds of looper time let the splash delay pass, so the splash starts the next
		// screen.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivityMiUi.class.getName(), next.getComponent().getClassName());
		// Built from the splash's intent, so the main screen gets the same extras.
		return Robolectric.buildActivity(MainActivityMiUi.class, next).setup().get();
	}

	private static SwitchCompat enableSwitch(MainActivityMiUi main) {
		return (SwitchCompat) main.findViewById(R.id.switchEnable);
	}

	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Drains the started services and returns the last one's extraStopEverything, or null. */
	private Boolean lastStopEverything() {
		Intent intent, last = null;
		while ((intent = shadowOf(app).getNextStartedService()) != null) last = intent;
		if (last == null) return null;
		assertEquals(SmartScreenWallpaperService.class.getName(), last.getComponent().getClassName());
		// Returns the flag, with a missing extra read as false.
		return last.getBooleanExtra("extraStopEverything", false);
	}

	@Test
	public void switchLeftOnWithoutTheWallpaperIsTurnedOff() {
		AppUtils.putBoolean(app, "switchEnable", true);
		MainActivityMiUi main = launch();
		// A stored switchEnable without the wallpaper is reset to off without a dialog and without
		// any service start.
		assertFalse(enableSwitch(main).isChecked());
		assertFalse(AppUtils.isEnabled(app));
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(lastStopEverything());
	}

	@Test
	public void turningOnWithoutTheWallpaperAsksForIt() {
		MainActivityMiUi main = launch();
		enableSwitch(main).performClick();
		// The positive button opens the live wallpaper chooser with this wallpaper service
		// preselected, and starts no service.
		click(DialogInterface.BUTTON_POSITIVE);
		Intent asked = shadowOf(main).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, asked.getAction());
		assertEquals(new ComponentName(main, SmartScreenWallpaperService.class),
				asked.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertNull(lastStopEverything());

		enableSwitch(main).performClick();
		// Switch clicked off and on again, then the prompt declined: the switch and the app stay
		// off.
		enableSwitch(main).performClick();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(enableSwitch(main).isChecked());
		assertFalse(AppUtils.isEnabled(app));

		// OK opens the chooser; the screen destroyed meanwhile asks nothing more
		ActivityController<MainActivityMiUi> controller = Robolectric.buildActivity(MainActivityMiUi.class).setup();
		enableSwitch(controller.get()).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// Destroying the screen while the prompt shows must dismiss the prompt.
		controller.pause().stop().destroy();
		assertFalse(prompt.isShowing());
	}

	@Test
	public void withTheWallpaperSetTheSwitchStartsAndStopsTheService() {
		LiveWallpaper.ours = true;
		AppUtils.putBoolean(app, "switchEnable", false);
		MainActivityMiUi main = launch();
		assertNull(lastStopEverything());
		enableSwitch(main).performClick();
		// With the wallpaper set, the first click sends extraStopEverything true and the second
		// sends false.
		assertTrue(lastStopEverything());
		enableSwitch(main).performClick();
		assertFalse(lastStopEverything());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void introDrawerMenuExitAndDeviceAdminAsOnTheMainScreen() {
		LiveWallpaper.ours = true;
		MainActivityMiUi main = launch();
		// Launch with the wallpaper set already starts the wallpaper service with the flag true.
		assertTrue(lastStopEverything());
		// device admin asked for while the switch is on
		click(DialogInterface.BUTTON_POSITIVE);
		// The admin request is started for a result, so the grant comes back through
		// receiveResult.
		Intent admin = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		// granted while the wallpaper service runs: it is not started again
		MainActivityTest.runningService(SmartScreenWallpaperService.class);
		shadowOf(main).receiveResult(admin, Activity.RESULT_OK, null);
		assertNull(lastStopEverything());

		// Finishing the intro shows the main layout and records showedUninstallGuide; the guide
		// dialog is then confirmed.
		main.findViewById(R.id.btn_finish).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());
		assertTrue(AppUtils.getBoolean(app, "showedUninstallGuide"));
		click(DialogInterface.BUTTON_POSITIVE);

		shadowOf(main).clickMenuItem(android.R.id.home);
		// One second of looper time lets the drawer's open animation run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// one drawn frame lets the drawer slide in
		main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_menu_about, 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		shadowOf(main).clickMenuItem(R.id.action_vote);
		assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
		// With activity checking on, a start that no activity resolves fails instead of being
		// recorded, and the queue is emptied so that the null check sees only the email click.
		shadowOf(app).checkActivities(true);
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(R.id.action_email); // no mail app: nothing opens, no crash
		assertNull(shadowOf(main).getNextStartedActivity());

		main.onBackPressed();
		// Back asks to confirm the exit, and the positive button finishes the screen.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
