/*
 * Robolectric tests that reach MainActivity the way the launcher does: the splash runs, its timer
 * fires, and the intent it starts builds the main screen. Each test seeds state before start(),
 * such as AppUtils flags, sensors, secure settings, resolvable intents or a wallpaper. It then
 * drives views, menus, dialogs and lifecycle calls and checks what the app queued on the shadow
 * application or activity. The helpers share one pattern: act, run the main looper so posted work
 * lands, then read the recorded intent, toast or dialog. A test that seeds showedUninstallGuide
 * does so to keep that one-time dialog from covering the screen.
 */
package com.solteno.smartscreenonoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solteno.intro.SplashActivity;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.service.SmartScreenAccessibilityService;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import unnamed.AppUtils;

/** The main screen's jobs, each run from MainActivity as the splash opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Share text must end with this https store page, and rating falls back to it when the market
	 * scheme cannot be opened.
	 */
	private static final String STORE = "https://play.google.com/store/apps/details?id=com.solteno.smartscreenonoff";
	/**
	 * Robolectric's application for the running test; preferences, secure settings and shadow
	 * queues are read and written through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The launcher's way in: the splash, its timer, then the main screen it starts. */
	private static ActivityController<MainActivity> start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Six seconds of paused-looper time lets the splash's delayed start run; with too little,
		// no started intent would be queued to hand on.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		// Building from the splash's own intent keeps whatever extras it put there; the intro test
		// contrasts this with a main screen built without them.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
	}

	/** The last shown dialog with this title. */
	private static AlertDialog dialog(int titleId) {
		// Each match overwrites found, so the most recently shown dialog with the title wins; it
		// stays null when none matches.
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dialogs without this title view are skipped by the null check.
			TextView title = (TextView) d.findViewById(R.id.alertTitle);
			// The title is resolved in the dialog's own context, so the text compared is the one
			// it displays.
			if (title != null && title.getText().toString().equals(d.getContext().getString(titleId))) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Button handlers may post work, such as dismissal or an activity start, so the looper is
		// run before the caller checks results.
		ShadowLooper.idleMainLooper();
	}

	private static void swipeLeft(View view) {
		// One down time for all four events makes them a single gesture.
		long t = SystemClock.uptimeMillis();
		// A 250-pixel leftward drag at a fixed height of 200, with events 10 ms apart, 30 ms in
		// all.
		float[] xs = {300, 200, 100, 50};
		for (int i = 0; i < xs.length; i++) {
			// Index 0 is the down event, index 3 the up, and indices 1 and 2 are moves.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], 200, 0));
		}
		ShadowLooper.idleMainLooper();
	}

	private static Intent opened(Activity activity) {
		// Each call takes the next queued intent off the shadow's list, so a drained queue returns
		// null, which the tests use to prove nothing opened.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void introEndsByButtonOrSwipeAndShowsTheGuideOnce() {
		MainActivity main = start().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager_introduction);
		View finish = main.findViewById(R.id.btn_finish);
		// Four intro pages; the finish button is shown only on the last one, index 3.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.GONE, finish.getVisibility());
		pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, finish.getVisibility());
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, finish.getVisibility());
		swipeLeft(pager);
		// A swipe from page index 2 ends nothing: the intro stays up.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutIntro).getVisibility());
		pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Only a left swipe on the last page closes the intro, shows the main layout and the
		// uninstall guide, and stores the flag that it was seen.
		swipeLeft(pager);
		assertEquals(View.GONE, main.findViewById(R.id.layoutIntro).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());
		assertTrue(dialog(R.string.uninstall_guide_title).isShowing());
		assertTrue(AppUtils.getBoolean(app, "showedUninstallGuide"));

		// the finish button of a main screen opened without the splash's extra: no second guide
		AlertDialog guide = dialog(R.string.uninstall_guide_title);
		// Built with no intent, so the splash's extra is absent.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		again.findViewById(R.id.btn_finish).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, again.findViewById(R.id.layoutMain).getVisibility());
		// The same dialog is still the latest with that title, so no new guide opened.
		assertEquals(guide, dialog(R.string.uninstall_guide_title));
	}

	@Test
	public void masterSwitchShowsCardsAndStartsOrStopsTheService() {
		// A proximity sensor and the matching system feature are both registered; the test then
		// expects the proximity card to be visible.
		shadowOf((SensorManager) app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
		AppUtils.putBoolean(app, "showedUninstallGuide", true);
		ActivityController<MainActivity> controller = start();
		MainActivity main = controller.get();
		SwitchCompat enable = (SwitchCompat) main.findViewById(R.id.switchEnable);
		View doubleTap = main.findViewById(R.id.cardDoubleTapSettings);
		View proximity = main.findViewById(R.id.cardProximitySensorSettings);
		assertTrue(enable.isChecked());
		assertEquals(View.VISIBLE, proximity.getVisibility());

		enable.performClick();
		assertEquals(View.GONE, doubleTap.getVisibility());
		assertEquals(View.GONE, proximity.getVisibility());
		// The default preferences file is named after the package plus "_preferences", and the
		// switch writes its state under "switchEnable".
		assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getBoolean("switchEnable", true));
		assertEquals(SmartScreenAccessibilityService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Cleared so the next check sees only the start caused by the following click.
		shadowOf(app).clearStartedServices();
		enable.performClick();
		assertEquals(View.VISIBLE, doubleTap.getVisibility());
		assertEquals(View.VISIBLE, proximity.getVisibility());
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("extraStopEverything", false));

		// an enabled accessibility service is told to stop instead
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		// The setting lists enabled services as "package/class" entries.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				app.getPackageName() + "/" + SmartScreenAccessibilityService.class.getName());
		enable.performClick();
		assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("extraStopEverything", true));

		// the switch follows the stored value
		AppUtils.putBoolean(app, "switchEnable", true);
		// The switch shows the stored value only after the main looper has run.
		ShadowLooper.idleMainLooper();
		assertTrue(enable.isChecked());
		assertEquals(View.VISIBLE, doubleTap.getVisibility());

		// double-tap optimisation without the accessibility service asks for it; Cancel turns off
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
		AppUtils.putBoolean(app, "optimizationDoubleTap", true);
		// Two clicks turn the switch off and back on, so the check with optimizationDoubleTap set
		// runs again.
		enable.performClick(); // off, then on again
		enable.performClick();
		// Cancel on the prompt turns the feature off: switch unchecked, stored state disabled,
		// card hidden.
		click(dialog(R.string.conditions_required_title), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(enable.isChecked());
		assertFalse(AppUtils.isEnabled(app));
		assertEquals(View.GONE, doubleTap.getVisibility());

		// OK opens the settings; the screen destroyed meanwhile asks nothing more
		enable.performClick();
		// Intents queued earlier are dropped so opened(main) sees only what OK starts.
		shadowOf(main).clearNextStartedActivities();
		AlertDialog prompt = dialog(R.string.conditions_required_title);
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", opened(main).getAction());
		// Destroying the screen closes the prompt, and nothing further is started afterwards.
		controller.pause().stop().destroy();
		assertFalse(prompt.isShowing());
		assertNull(opened(main));
	}

	/**
	 * Replaces the shadow ActivityManager's whole running-service list with this single entry.
	 */
	static void runningService(Class<?> service) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
				.setServices(Collections.singletonList(info));
	}

	@Test
	public void deviceAdminIsAskedOnEachResumeUntilGranted() {
		AppUtils.putBoolean(app, "showedUninstallGuide", true);
		ActivityController<MainActivity> controller = start();
		MainActivity main = controller.get();
		AlertDialog ask = dialog(R.string.need_permission);
		assertTrue(ask.isShowing());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		// OK asks for device admin through startActivityForResult, with request code 1 and
		// TurnOffReceiver as the admin component.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(1, request.requestCode);
		ComponentName admin = new ComponentName(app, TurnOffReceiver.class);
		assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		shadowOf(app).clearStartedServices();
		// An OK result starts the accessibility service when it is not already running.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(SmartScreenAccessibilityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// a service found running is left alone
		shadowOf(app).clearStartedServices();
		runningService(SmartScreenAccessibilityService.class);
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertNull(shadowOf(app).getNextStartedService());

		// The admin is still inactive, so a resume shows the request again.
		controller.pause().resume();
		assertTrue(ask.isShowing());
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		// Declining shows the deactivate-success toast.
		assertEquals(app.getString(R.string.deactivate_device_admin_success), ShadowToast.getTextOfLatestToast());

		// Once the admin is active, a resume no longer shows the request.
		shadowOf((DevicePolicyManager) app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
		controller.pause().resume();
		assertFalse(ask.isShowing());
	}

	@Test
	public void drawerAndMenuOpenTheirLinks() {
		ResolveInfo shareTarget = new ResolveInfo();
		shareTarget.activityInfo = new ActivityInfo();
		shareTarget.activityInfo.packageName = "share.target";
		shareTarget.activityInfo.name = "share.target.Share";
		shareTarget.activityInfo.applicationInfo = new ApplicationInfo();
		shareTarget.activityInfo.applicationInfo.packageName = "share.target";
		// One resolvable text/plain share target, so the share submenu has an item at index 0.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), shareTarget);
		AppUtils.putBoolean(app, "showedUninstallGuide", true);
		MainActivity main = start().get();
		Menu drawerMenu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
		// Each drawer link opens an https page through ACTION_VIEW.
		for (int id : new int[] {R.id.nav_menu_policy, R.id.nav_menu_web, R.id.nav_menu_about}) {
			drawerMenu.performIdentifierAction(id, 0);
			Intent link = opened(main);
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertTrue(link.getDataString().startsWith("https://"));
		}

		Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// The toolbar's first child is clicked as the drawer toggle.
		toolbar.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		drawer.computeScroll(); // what the next drawn frame does; Robolectric draws none
		ShadowLooper.idleMainLooper();
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));

		Menu menu = toolbar.getMenu();
		menu.performIdentifierAction(R.id.action_share, 0);
		Menu targets = menu.findItem(R.id.action_share).getSubMenu();
		targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
		assertTrue(opened(main).getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
		menu.performIdentifierAction(R.id.action_vote, 0);
		assertEquals("market://details?id=" + app.getPackageName(), opened(main).getDataString());
		menu.performIdentifierAction(R.id.action_email, 0);
		Intent email = opened(main);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());

		// only the https store page can be opened: the links toast, rating falls back
		shadowOf(app).checkActivities(true);
		// Only the https store page resolves, so the market link and mail intents fail.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), shareTarget);
		drawerMenu.performIdentifierAction(R.id.nav_menu_web, 0);
		assertEquals(app.getString(R.string.application_not_found), ShadowToast.getTextOfLatestToast());
		menu.performIdentifierAction(R.id.action_vote, 0);
		// Rating falls back from the market scheme to the https page.
		assertEquals(STORE, opened(main).getDataString());
		menu.performIdentifierAction(R.id.action_email, 0); // no mail app: nothing opens, no crash
		assertNull(opened(main));
	}

	@Test
	public void backAsksBeforeExitAndUninstallDropsTheAdminFirst() {
		AppUtils.putBoolean(app, "showedUninstallGuide", true);
		MainActivity main = start().get();
		ComponentName admin = new ComponentName(app, TurnOffReceiver.class);
		DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(DevicePolicyManager.class);
		shadowOf(policy).setActiveAdmin(admin);
		main.findViewById(R.id.floatingUninstallAction).performClick();
		click(dialog(R.string.action_uninstall), DialogInterface.BUTTON_POSITIVE);
		// The admin is removed before the uninstall intent is sent.
		assertFalse(policy.isAdminActive(admin));
		Intent uninstall = opened(main);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + app.getPackageName(), uninstall.getDataString());

		main.onBackPressed();
		// Negative on the rate dialog opens the market page and keeps the activity; positive
		// finishes it.
		click(dialog(R.string.rate_title), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("market://details?id=" + app.getPackageName(), opened(main).getDataString());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		click(dialog(R.string.rate_title), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	/** Robolectric keeps the wallpaper set but its getDrawable() reads none; this hands it back. */
	@Implements(WallpaperManager.class)
	public static class WallpaperDrawable extends ShadowWallpaperManager {
		/**
		 * Hands back the bitmap stored by setBitmap for the system wallpaper, so code that reads
		 * the wallpaper drawable gets the test image.
		 */
		@Implementation
		protected Drawable getDrawable() {
			return new BitmapDrawable(getBitmap(WallpaperManager.FLAG_SYSTEM));
		}
	}

	@Test
	@Config(shadows = WallpaperDrawable.class)
	public void headerIsAThirdOfTheScreenAndShowsTheWallpaperBlurred() throws Exception {
		Bitmap wallpaper = Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888);
		wallpaper.eraseColor(Color.BLACK);
		// Columns 500 to 999 are white, the left half black.
		for (int x = 500; x < 1000; x++) {
			for (int y = 0; y < 400; y++) {
				wallpaper.setPixel(x, y, Color.WHITE);
			}
		}
		WallpaperManager.getInstance(app).setBitmap(wallpaper);
		// AsyncTask work runs inline on the calling thread, so the blurred header is set before
		// the checks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppUtils.putBoolean(app, "showedUninstallGuide", true);
		MainActivity main = start().get();
		ShadowLooper.idleMainLooper();

		Point screen = new Point();
		main.getWindowManager().getDefaultDisplay().getRealSize(screen);
		// Integer division: a 1920-pixel screen height gives a 640-pixel header.
		assertEquals(screen.y / 3, main.findViewById(R.id.app_bar_layout).getLayoutParams().height);
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.profile_id)).getDrawable()).getBitmap();
		// The 1000 by 400 wallpaper is shown scaled down to 10 by 4, one pixel per 100 by 100
		// block, so columns 0 to 4 are black and 5 to 9 white.
		assertEquals(10, shown.getWidth());
		assertEquals(4, shown.getHeight());
		// 10 columns, black then white; radius 2 mixes two white of five at the edge
		assertEquals(Color.BLACK, shown.getPixel(0, 3));
		// At column 4 a radius of 2 covers columns 2 to 6; columns 5 and 6 are white, so the value
		// is 255 times 2/5, which is 102 per channel.
		assertEquals(Color.rgb(102, 102, 102), shown.getPixel(4, 3));
		assertEquals(Color.WHITE, shown.getPixel(9, 3));
	}
}
